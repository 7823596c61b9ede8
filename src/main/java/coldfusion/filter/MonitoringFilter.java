package coldfusion.filter;

import coldfusion.server.ServiceFactory;

/**
 * Counts the requests of a kind (its label) in the metrics.
 */
public class MonitoringFilter extends FusionFilter {

    private final String label;

    public MonitoringFilter(FusionFilter next, String label) {
        super(next);
        this.label = label;
    }

    public void invoke(FusionContext context) throws Throwable {
        ServiceFactory.getMetricsService().updateMetric(label, 1);
        next.invoke(context);
    }
}
