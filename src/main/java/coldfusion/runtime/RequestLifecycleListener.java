package coldfusion.runtime;

import coldfusion.server.ServiceFactory;

/**
 * Told of each request's end.
 */
public class RequestLifecycleListener {

    /**
     * Counts the ended request in the metrics, by type.
     *
     * @param data what the request leaves behind, if anything
     */
    public static void onRequestEnd(int requestType, Object data) {
        ServiceFactory.getMetricsService().updateMetric("requestsEnded." + requestType, 1);
    }
}
