package coldfusion.filter;

/**
 * Sets up the application of the request, and its kind (1 web service, 2 WSDL, 3 CFC), then hands on.
 */
public class ApplicationFilter extends FusionFilter {

    private final int requestType;

    public ApplicationFilter(FusionFilter next, int requestType) {
        super(next);
        this.requestType = requestType;
    }

    public void invoke(FusionContext context) throws Throwable {
        context.setRequestType(requestType);
        next.invoke(context);
    }
}
