package coldfusion.filter;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;

import javax.servlet.http.HttpServletResponse;

/**
 * Turns an error of the request into an error response (500) that says what went wrong.
 */
public class ExceptionFilter extends FusionFilter {

    public ExceptionFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        try {
            next.invoke(context);
        } catch (ApplicationException e) {
            context.getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            context.getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
        }
    }
}
