package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the server's services, each once, and loads their settings.
 */
public class ServiceFactory {

    private static final List<ServiceBase> services = new ArrayList<ServiceBase>();

    private static RuntimeServiceImpl runtimeService;

    public static synchronized RuntimeService getRuntimeService() {
        if (runtimeService == null) {
            runtimeService = new RuntimeServiceImpl();
            register(runtimeService);
        }
        return runtimeService;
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
