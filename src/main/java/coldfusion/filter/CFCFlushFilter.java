package coldfusion.filter;

/**
 * Flushes the answer to the client once the request is done.
 */
public class CFCFlushFilter extends FusionFilter {

    public CFCFlushFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
        context.getResponse().flushBuffer();
    }
}
