package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceBase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The runtime service: its settings are kept in neo-runtime.xml. The server's root folder is named by the
 * system property coldfusion.rootDir; the lib folder is under it.
 */
public class RuntimeServiceImpl extends ServiceBase implements RuntimeService {

    public static final String ROOT_DIR_PROPERTY = "coldfusion.rootDir";

    private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

    static {
        DEFAULTS.put("CFFormScriptSrc", "");
        DEFAULTS.put("cfcQueueLimit", "10");
        DEFAULTS.put("webserviceQueueLimit", "10");
        DEFAULTS.put("timeoutRequests", "false");
        DEFAULTS.put("queueTimeout", "60");
        DEFAULTS.put("monitorRequests", "false");
        DEFAULTS.put("slowRequestSeconds", "30");
    }

    public RuntimeServiceImpl() {
        super("neo-runtime.xml", DEFAULTS);
    }

    public int getQueueLimit(String type) {
        return Cast._int(getSetting(type + "QueueLimit"));
    }

    public void setQueueLimit(String type, int limit) {
        setSetting(type + "QueueLimit", String.valueOf(limit));
    }

    public boolean timeoutRequests() {
        return Cast._boolean(getSetting("timeoutRequests"));
    }

    public long getQueueTimeout() {
        return Cast._int(getSetting("queueTimeout"));
    }

    /** The URL folder that cfform's scripts are served from, or empty for the context path. */
    public String getCFFormScriptSrc() {
        return (String) getSetting("CFFormScriptSrc");
    }

    public String getRootDir() {
        return new File(System.getProperty(ROOT_DIR_PROPERTY, "cfusion")).getAbsolutePath();
    }

    public String getLibDir() {
        return getRootDir() + File.separator + "lib";
    }
}
