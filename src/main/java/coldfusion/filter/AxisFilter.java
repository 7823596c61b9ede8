package coldfusion.filter;

import coldfusion.util.Utils;
import coldfusion.xml.rpc.CFCServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands a web-service request to the servlet's Axis 1 or Axis 2 side: a GET asks a WSDL (?wsdl2: WSDL 2.0),
 * a POST is a SOAP call (SOAP 1.2 when its content type is application/soap+xml).
 */
public class AxisFilter extends FusionFilter {

    public static final int GET = 1, POST = 2;

    private final CFCServlet servlet;

    private final int method;

    public AxisFilter(CFCServlet servlet, int method) {
        super(null);
        this.servlet = servlet;
        this.method = method;
    }

    public void invoke(FusionContext context) throws Throwable {
        HttpServletRequest req = context.getRequest();
        HttpServletResponse resp = context.getResponse();
        if (method == GET) {
            if (Utils.getQueryString(req).toLowerCase().startsWith("wsdl2")) {
                servlet.doAxis2Get(req, resp);
            } else {
                servlet.doAxisGet(req, resp);
            }
        } else {
            String type = req.getContentType();
            if (type != null && type.contains("application/soap+xml")) {
                servlet.doAxis2Post(req, resp);
            } else {
                servlet.doAxisPost(req, resp);
            }
        }
    }
}
