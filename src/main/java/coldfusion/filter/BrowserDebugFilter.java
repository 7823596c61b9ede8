package coldfusion.filter;

/**
 * With debugging on, tells the browser how long the request ran, in the X-CF-Execution-Time header (ms).
 */
public class BrowserDebugFilter extends FusionFilter {

    public BrowserDebugFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        long start = System.currentTimeMillis();
        try {
            next.invoke(context);
        } finally {
            context.getResponse().setHeader("X-CF-Execution-Time", String.valueOf(System.currentTimeMillis() - start));
        }
    }
}
