package coldfusion.server;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web-services module: publishes components as SOAP web services (Axis 1: WSDL 1.1 and SOAP 1.1,
 * Axis 2: WSDL 2.0 and SOAP 1.2).
 */
public interface XmlRpcService {

    /** @return the handle of the Axis 1 servlet, handed back to doAxisGet and doAxisPost */
    Object initCFAxisServlet(ServletConfig config) throws javax.servlet.ServletException;

    /** @return the handle of the Axis 2 servlet, handed back to doAxis2Get and doAxis2Post */
    Object initCFAxis2Servlet(ServletConfig config) throws javax.servlet.ServletException;

    /** Answers ?wsdl with the WSDL 1.1 document of the requested component. */
    void doAxisGet(Object axisServlet, HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException;

    /** Answers ?wsdl2 with the WSDL 2.0 document of the requested component. */
    void doAxis2Get(Object axis2Servlet, HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException;

    /** Answers a SOAP 1.1 request. */
    void doAxisPost(Object axisServlet, HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException;

    /** Answers a SOAP 1.2 request. */
    void doAxis2Post(Object axis2Servlet, HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException;
}
