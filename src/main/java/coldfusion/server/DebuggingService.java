package coldfusion.server;

import coldfusion.runtime.Cast;

import java.util.HashMap;
import java.util.Map;

/**
 * The debugging settings, kept in neo-debug.xml: whether debugging output is on, and robust exception
 * information.
 */
public class DebuggingService extends ServiceBase {

    private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

    static {
        DEFAULTS.put("enabled", "false");
        DEFAULTS.put("robustEnabled", "false");
    }

    public DebuggingService() {
        super("neo-debug.xml", DEFAULTS);
    }

    public boolean isEnabled() {
        return Cast._boolean(getSetting("enabled"));
    }

    public boolean isRobustEnabled() {
        return Cast._boolean(getSetting("robustEnabled"));
    }
}
