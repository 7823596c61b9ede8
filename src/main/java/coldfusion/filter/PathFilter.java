package coldfusion.filter;

import java.io.File;

import javax.servlet.GenericServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds the requested file of the web application; answers 404 when there is none.
 */
public class PathFilter extends FusionFilter {

    private final GenericServlet servlet;

    public PathFilter(FusionFilter next, GenericServlet servlet) {
        super(next);
        this.servlet = servlet;
    }

    public void invoke(FusionContext context) throws Throwable {
        String path = context.getRequest().getServletPath();
        String real = servlet.getServletContext().getRealPath(path);
        if (real == null || !new File(real).isFile()) {
            context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }
        context.setPagePath(real);
        next.invoke(context);
    }
}
