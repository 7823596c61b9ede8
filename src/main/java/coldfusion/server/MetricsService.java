package coldfusion.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counters of the server's activity.
 */
public class MetricsService {

    private final Map<String, Integer> metrics = new ConcurrentHashMap<String, Integer>();

    /** Adds the amount to the named counter. */
    public void updateMetric(String name, int amount) {
        metrics.merge(name, amount, Integer::sum);
    }

    public int getMetric(String name) {
        return metrics.getOrDefault(name, 0);
    }
}
