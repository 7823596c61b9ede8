package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.xml.rpc.WebServicesStandIn;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the server's services, each once, and loads their settings.
 */
public class ServiceFactory {

    private static final List<ServiceBase> services = new ArrayList<ServiceBase>();

    private static RuntimeServiceImpl runtimeService;

    private static DebuggingService debuggingService;

    private static XmlRpcService xmlRpcService;

    private static final LicenseService licenseService = new LicenseService();

    private static final MetricsService metricsService = new MetricsService();

    public static synchronized RuntimeService getRuntimeService() {
        if (runtimeService == null) {
            runtimeService = new RuntimeServiceImpl();
            register(runtimeService);
        }
        return runtimeService;
    }

    public static synchronized DebuggingService getDebuggingService() {
        if (debuggingService == null) {
            debuggingService = new DebuggingService();
            register(debuggingService);
        }
        return debuggingService;
    }

    public static XmlRpcService getXmlRpcService() {
        return getXmlRpcService(true);
    }

    /**
     * @param load whether to load the web-services module if it is not loaded yet
     */
    public static synchronized XmlRpcService getXmlRpcService(boolean load) {
        if (xmlRpcService == null && load) {
            xmlRpcService = new WebServicesStandIn();
        }
        return xmlRpcService;
    }

    public static LicenseService getLicenseService() {
        return licenseService;
    }

    public static MetricsService getMetricsService() {
        return metricsService;
    }

    private static void register(ServiceBase service) {
        services.add(service);
        service.load();
    }

    /** Every service that has settings. */
    public static synchronized List<ServiceBase> getSettingsServices() {
        return new ArrayList<ServiceBase>(services);
    }
}
