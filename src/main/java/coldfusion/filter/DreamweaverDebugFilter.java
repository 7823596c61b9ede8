package coldfusion.filter;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * With debugging on, gives Dreamweaver the request's debugging information: the page that ran, in the
 * X-CF-Debug-Template header, besides the execution time.
 */
public class DreamweaverDebugFilter extends BrowserDebugFilter {

    public DreamweaverDebugFilter(FusionFilter next) {
        super(next);
    }

    /** Whether Dreamweaver sent the request. */
    public static boolean isDreamweaver(ServletRequest req) {
        String agent = ((HttpServletRequest) req).getHeader("User-Agent");
        return agent != null && agent.contains("Dreamweaver");
    }

    public void invoke(FusionContext context) throws Throwable {
        context.getResponse().setHeader("X-CF-Debug-Template", context.getPagePath());
        super.invoke(context);
    }
}
