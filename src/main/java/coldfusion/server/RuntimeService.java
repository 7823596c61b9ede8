package coldfusion.server;

/**
 * The runtime settings and the server's folders.
 */
public interface RuntimeService {

    /** The most requests of a kind ("cfc", "webservice") served at once. */
    int getQueueLimit(String type);

    /** Whether a request that waits too long in the queue is answered with a timeout. */
    boolean timeoutRequests();

    /** How long a request may wait in the queue, in seconds. */
    long getQueueTimeout();

    String getLibDir();

    String getRootDir();
}
