package coldfusion.log;

import java.util.logging.Level;

/**
 * A named log of the server, written through java.util.logging.
 */
public class Logger {

    private final java.util.logging.Logger log;

    private Logger(String name) {
        log = java.util.logging.Logger.getLogger("coldfusion." + name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void debug(String message) {
        log.fine(message);
    }

    public void warn(String message) {
        log.warning(message);
    }

    public void error(String message) {
        log.severe(message);
    }

    public void error(Throwable t) {
        log.log(Level.SEVERE, t.toString(), t);
    }

    public void error(String message, Throwable t) {
        log.log(Level.SEVERE, message, t);
    }
}
