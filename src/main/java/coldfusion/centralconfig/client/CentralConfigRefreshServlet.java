package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;

/**
 * Reloads the settings of the server's modules when the central configuration changes.
 */
public class CentralConfigRefreshServlet {

    /**
     * Loads the settings of every service again.
     */
    public static void reloadAllModules() {
        for (ServiceBase service : ServiceFactory.getSettingsServices()) {
            try {
                service.load();
            } catch (RuntimeException e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }
}
