package coldfusion.filter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The state of one request, bound to the thread that serves it.
 */
public class FusionContext {

    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    /** Whether cfform's script libraries are still to be imported in this request. */
    public boolean includeJavascriptLib = true;

    private Servlet servlet;

    private HttpServletRequest request;

    private HttpServletResponse response;

    private boolean isRemoting;

    private String pagePath;

    private int requestType;

    private Map<String, String> urlScope = new HashMap<String, String>();

    private Map<String, String> formScope = new HashMap<String, String>();

    public static FusionContext getCurrent() {
        return current.get();
    }

    /**
     * Binds the context to this thread.
     *
     * @return the context bound before
     */
    public static FusionContext setCurrent(FusionContext context) {
        FusionContext old = current.get();
        current.set(context);
        return old;
    }

    public void setServletObjects(Servlet servlet, ServletRequest request, ServletResponse response) {
        this.servlet = servlet;
        this.request = (HttpServletRequest) request;
        this.response = (HttpServletResponse) response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /** Whether the request calls a component remotely (CFC or web service request). */
    public void setIsRemoting(boolean isRemoting) {
        this.isRemoting = isRemoting;
    }

    /** The file path of the page being run. */
    public String getPagePath() {
        return pagePath;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    /** The kind of request, as the application filter names it. */
    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    /** The URL's parameters. */
    public Map<String, String> getUrlScope() {
        return urlScope;
    }

    public void setUrlScope(Map<String, String> urlScope) {
        this.urlScope = urlScope;
    }

    /** The posted form's fields. */
    public Map<String, String> getFormScope() {
        return formScope;
    }

    public void setFormScope(Map<String, String> formScope) {
        this.formScope = formScope;
    }

    /** The security of the request: its logged-in user; null outside a request. */
    public SecureTable getSecureTable() {
        return request == null ? null : new SecureTable(request.getRemoteUser());
    }

    public static class SecureTable {

        private final String userName;

        SecureTable(String userName) {
            this.userName = userName;
        }

        /** The logged-in user's name, or empty. */
        public String getUserName() {
            return userName == null ? "" : userName;
        }
    }
}
