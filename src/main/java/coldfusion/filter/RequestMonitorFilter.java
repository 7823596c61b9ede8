package coldfusion.filter;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

/**
 * Logs a request that runs longer than the runtime setting slowRequestSeconds; on when the runtime
 * setting monitorRequests is.
 */
public class RequestMonitorFilter extends FusionFilter {

    public RequestMonitorFilter(FusionFilter next) {
        super(next);
    }

    public static boolean isFilterEnabled() {
        return Cast._boolean(runtime().getSetting("monitorRequests"));
    }

    public void invoke(FusionContext context) throws Throwable {
        long start = System.currentTimeMillis();
        next.invoke(context);
        long seconds = (System.currentTimeMillis() - start) / 1000;
        if (seconds >= Cast._int(runtime().getSetting("slowRequestSeconds"))) {
            CFLogs.SERVER_LOG.warn(context.getRequest().getRequestURI() + " ran for " + seconds + " seconds.");
        }
    }

    private static RuntimeServiceImpl runtime() {
        return (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
    }
}
