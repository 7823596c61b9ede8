package coldfusion.filter;

/**
 * Marks the request as served to a browser: nothing to do for remote calls, so it hands on.
 */
public class BrowserFilter extends FusionFilter {

    public BrowserFilter(FusionFilter next) {
        super(next);
    }
}
