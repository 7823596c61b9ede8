package coldfusion.filter;

/**
 * The state of one request, bound to the thread that serves it.
 */
public class FusionContext {

    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    private String pagePath;

    public static FusionContext getCurrent() {
        return current.get();
    }

    /**
     * Binds the context to this thread.
     *
     * @return the context bound before
     */
    public static FusionContext setCurrent(FusionContext context) {
        FusionContext old = current.get();
        current.set(context);
        return old;
    }

    /** The file path of the page being run. */
    public String getPagePath() {
        return pagePath;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }
}
