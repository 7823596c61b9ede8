/*
 * Stand-in for the web-services module (Axis 1 and Axis 2 with the server's skeleton generation, which would
 * outgrow all its callers). It publishes the requested component's remote functions: ?wsdl answers a WSDL 1.1
 * document, ?wsdl2 a WSDL 2.0 one; a SOAP 1.1 or 1.2 request (operation = the body's element, arguments = its
 * children) invokes the function through the CFML engine stand-in and answers a SOAP response or a Fault.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFComponent;
import coldfusion.server.XmlRpcService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebServicesStandIn implements XmlRpcService {

    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";

    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    public Object initCFAxisServlet(ServletConfig config) {
        return "axis";
    }

    public Object initCFAxis2Servlet(ServletConfig config) {
        return "axis2";
    }

    public void doAxisGet(Object axisServlet, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        CFComponent cfc = component();
        String ns = "urn:" + cfc.getName();
        StringBuilder messages = new StringBuilder(), ports = new StringBuilder(), bindings = new StringBuilder();
        for (CFComponent.Function f : cfc.getFunctions()) {
            if (!"remote".equalsIgnoreCase(f.access)) {
                continue;
            }
            messages.append("<wsdl:message name=\"").append(f.name).append("Request\">");
            for (CFComponent.Argument a : f.arguments) {
                messages.append("<wsdl:part name=\"").append(a.name).append("\" type=\"").append(xsd(a.type)).append("\"/>");
            }
            messages.append("</wsdl:message><wsdl:message name=\"").append(f.name).append("Response\"><wsdl:part name=\"")
                    .append(f.name).append("Return\" type=\"").append(xsd(f.returnType)).append("\"/></wsdl:message>");
            ports.append("<wsdl:operation name=\"").append(f.name).append("\"><wsdl:input message=\"tns:").append(f.name)
                    .append("Request\"/><wsdl:output message=\"tns:").append(f.name).append("Response\"/></wsdl:operation>");
            String body = "<soap:body use=\"literal\" namespace=\"" + ns + "\"/>";
            bindings.append("<wsdl:operation name=\"").append(f.name).append("\"><soap:operation soapAction=\"\"/><wsdl:input>")
                    .append(body).append("</wsdl:input><wsdl:output>").append(body).append("</wsdl:output></wsdl:operation>");
        }
        write(resp, 200, "text/xml", "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:tns=\"" + ns + "\" targetNamespace=\"" + ns + "\">" + messages
                + "<wsdl:portType name=\"" + cfc.getName() + "\">" + ports + "</wsdl:portType>"
                + "<wsdl:binding name=\"" + cfc.getName() + "SoapBinding\" type=\"tns:" + cfc.getName() + "\">"
                + "<soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + bindings
                + "</wsdl:binding><wsdl:service name=\"" + cfc.getName() + "Service\"><wsdl:port name=\"" + cfc.getName()
                + "\" binding=\"tns:" + cfc.getName() + "SoapBinding\"><soap:address location=\"" + req.getRequestURL()
                + "\"/></wsdl:port></wsdl:service></wsdl:definitions>");
    }

    public void doAxis2Get(Object axis2Servlet, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        CFComponent cfc = component();
        String ns = "urn:" + cfc.getName();
        StringBuilder elements = new StringBuilder(), operations = new StringBuilder();
        for (CFComponent.Function f : cfc.getFunctions()) {
            if (!"remote".equalsIgnoreCase(f.access)) {
                continue;
            }
            elements.append("<xs:element name=\"").append(f.name).append("\"><xs:complexType><xs:sequence>");
            for (CFComponent.Argument a : f.arguments) {
                elements.append("<xs:element name=\"").append(a.name).append("\" type=\"").append(xsd(a.type).replace("xsd:", "xs:"))
                        .append("\"/>");
            }
            elements.append("</xs:sequence></xs:complexType></xs:element><xs:element name=\"").append(f.name)
                    .append("Response\"><xs:complexType><xs:sequence><xs:element name=\"").append(f.name)
                    .append("Return\" type=\"").append(xsd(f.returnType).replace("xsd:", "xs:"))
                    .append("\"/></xs:sequence></xs:complexType></xs:element>");
            operations.append("<operation name=\"").append(f.name).append("\" pattern=\"http://www.w3.org/ns/wsdl/in-out\">")
                    .append("<input element=\"tns:").append(f.name).append("\"/><output element=\"tns:").append(f.name)
                    .append("Response\"/></operation>");
        }
        write(resp, 200, "application/xml", "<description xmlns=\"http://www.w3.org/ns/wsdl\""
                + " xmlns:wsoap=\"http://www.w3.org/ns/wsdl/soap\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:tns=\"" + ns + "\" targetNamespace=\"" + ns + "\"><types><xs:schema targetNamespace=\"" + ns
                + "\" elementFormDefault=\"qualified\">" + elements + "</xs:schema></types>"
                + "<interface name=\"" + cfc.getName() + "Interface\">" + operations + "</interface>"
                + "<binding name=\"" + cfc.getName() + "Soap12Binding\" interface=\"tns:" + cfc.getName() + "Interface\""
                + " type=\"http://www.w3.org/ns/wsdl/soap\" wsoap:version=\"1.2\""
                + " wsoap:protocol=\"http://www.w3.org/2003/05/soap/bindings/HTTP/\"/>"
                + "<service name=\"" + cfc.getName() + "\" interface=\"tns:" + cfc.getName() + "Interface\"><endpoint name=\""
                + cfc.getName() + "Soap12Endpoint\" binding=\"tns:" + cfc.getName() + "Soap12Binding\" address=\""
                + req.getRequestURL() + "\"/></service></description>");
    }

    public void doAxisPost(Object axisServlet, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        soap(req, resp, SOAP11, "text/xml;charset=UTF-8");
    }

    public void doAxis2Post(Object axis2Servlet, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        soap(req, resp, SOAP12, "application/soap+xml;charset=UTF-8");
    }

    private void soap(HttpServletRequest req, HttpServletResponse resp, String envNs, String type) throws IOException {
        CFComponent cfc = component();
        String ns = "urn:" + cfc.getName();
        String body;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(req.getInputStream()).getDocumentElement();
            Element call = firstElement(envelope.getElementsByTagNameNS(envNs, "Body").item(0));
            CFComponent.Function f = cfc.getFunction(call.getLocalName());
            if (f == null || !"remote".equalsIgnoreCase(f.access)) {
                throw new IllegalArgumentException("No such operation '" + call.getLocalName() + "'");
            }
            Map<String, Object> args = new HashMap<String, Object>();
            for (Element a = firstElement(call); a != null; a = next(a)) {
                args.put(a.getLocalName(), a.getTextContent());
            }
            String result = cfc.invoke(f.name, args).replace("&", "&amp;").replace("<", "&lt;");
            body = "<ns:" + f.name + "Response xmlns:ns=\"" + ns + "\"><" + f.name + "Return>" + result + "</"
                    + f.name + "Return></ns:" + f.name + "Response>";
        } catch (Exception e) {
            status = 500;
            String reason = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;");
            body = envNs.equals(SOAP11)
                    ? "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + reason + "</faultstring></soapenv:Fault>"
                    : "<soapenv:Fault><soapenv:Code><soapenv:Value>soapenv:Receiver</soapenv:Value></soapenv:Code>"
                            + "<soapenv:Reason><soapenv:Text xml:lang=\"en\">" + reason + "</soapenv:Text></soapenv:Reason></soapenv:Fault>";
        }
        write(resp, status, type, "<soapenv:Envelope xmlns:soapenv=\"" + envNs + "\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>");
    }

    private static CFComponent component() throws IOException {
        return CFComponent.load(new File(FusionContext.getCurrent().getPagePath()));
    }

    private static Element firstElement(Node parent) {
        Node n = parent == null ? null : parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static Element next(Element e) {
        Node n = e.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String xsd(String cfType) {
        switch (cfType.toLowerCase()) {
        case "numeric":
            return "xsd:double";
        case "boolean":
            return "xsd:boolean";
        default:
            return "xsd:string";
        }
    }

    private static void write(HttpServletResponse resp, int status, String type, String text) throws IOException {
        resp.setStatus(status);
        resp.setContentType(type.contains("charset") ? type : type + ";charset=UTF-8");
        resp.getWriter().write(text);
    }
}
