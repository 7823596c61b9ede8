package coldfusion.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers.
 */
public class Utils {

    /** The request's query string, or empty. */
    public static String getQueryString(HttpServletRequest req) {
        String query = req.getQueryString();
        return query == null ? "" : query;
    }
}
