package coldfusion.filter;

/**
 * Tells the browser not to cache the answer.
 */
public class NoCacheFilter extends FusionFilter {

    public NoCacheFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        context.getResponse().setHeader("Cache-Control", "no-cache");
        context.getResponse().setHeader("Pragma", "no-cache");
        next.invoke(context);
    }
}
