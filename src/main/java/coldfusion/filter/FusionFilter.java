package coldfusion.filter;

/**
 * A link of a request's filter chain: does its part, and hands the request on to the next link.
 */
public class FusionFilter {

    protected final FusionFilter next;

    public FusionFilter(FusionFilter next) {
        this.next = next;
    }

    /**
     * Runs this link; the base hands on to the next.
     */
    public void invoke(FusionContext context) throws Throwable {
        if (next != null) {
            next.invoke(context);
        }
    }
}
