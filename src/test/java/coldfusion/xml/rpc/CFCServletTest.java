package coldfusion.xml.rpc;

import static org.junit.Assert.*;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** Requests through the servlet's filter chains, on the webapp's example component. */
public class CFCServletTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static CFCServlet servlet;

    @BeforeClass
    public static void init() throws Exception {
        System.setProperty("coldfusion.rootDir", tmp.newFolder("root").getPath());
        File webapp = tmp.newFolder("webapp");
        new File(webapp, "WEB-INF").mkdirs();
        Files.copy(Paths.get("src/main/webapp/hello.cfc"), new File(webapp, "hello.cfc").toPath());
        servlet = new CFCServlet();
        servlet.init(new MockServletConfig(new MockServletContext("file:" + webapp.getPath())));
    }

    static MockHttpServletResponse call(String method, String path, String query, String type, String body) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest(method, path);
        req.setServletPath(path);
        req.setQueryString(query);
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                req.addParameter(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        if (type != null) {
            req.setContentType(type);
            req.setContent(body.getBytes("UTF-8"));
        }
        MockHttpServletResponse resp = new MockHttpServletResponse();
        servlet.service(req, resp);
        return resp;
    }

    @Test
    public void cfcRequestsGetAndPost() throws Exception {
        MockHttpServletResponse resp = call("GET", "/hello.cfc", "method=greet&name=Ann", null, null);
        assertEquals("Hello, Ann!", resp.getContentAsString());
        assertEquals("no-cache", resp.getHeader("Cache-Control"));
        MockHttpServletRequest post = new MockHttpServletRequest("POST", "/hello.cfc");
        post.setServletPath("/hello.cfc");
        post.setQueryString("method=GREET");
        post.addParameter("method", "GREET");
        post.addParameter("NAME", "Bo");
        resp = new MockHttpServletResponse();
        servlet.service(post, resp);
        assertEquals("Hello, Bo!", resp.getContentAsString());
        // a posted field named like a query parameter: the posted value is the form's
        post.setQueryString("method=greet&name=Url");
        post.removeParameter("NAME");
        post.setParameter("name", "Url", "Ann");
        resp = new MockHttpServletResponse();
        servlet.service(post, resp);
        assertEquals("Hello, Ann!", resp.getContentAsString());
    }

    @Test
    public void cfcErrors() throws Exception {
        MockHttpServletResponse resp = call("GET", "/hello.cfc", "name=Ann", null, null);
        assertEquals(500, resp.getStatus());
        assertTrue(resp.getErrorMessage().startsWith("The method to invoke was not specified"));
        resp = call("GET", "/hello.cfc", "method=secret", null, null);
        assertEquals("The method secret in the component hello cannot be called remotely: its access is not remote.",
                resp.getErrorMessage());
        resp = call("GET", "/hello.cfc", "method=nope", null, null);
        assertEquals("The method nope was not found in the component hello.", resp.getErrorMessage());
        resp = call("GET", "/hello.cfc", "method=greet", null, null);
        assertTrue(resp.getErrorMessage().contains("argument name of the function greet is required"));
        assertEquals(404, call("GET", "/missing.cfc", "method=greet", null, null).getStatus());

        MockHttpServletRequest remote = new MockHttpServletRequest("GET", "/hello.cfc");
        remote.setServletPath("/hello.cfc");
        remote.setQueryString("method=greet&name=x");
        remote.setRemoteAddr("203.0.113.9");
        resp = new MockHttpServletResponse();
        servlet.service(remote, resp);
        assertEquals(403, resp.getStatus());
        assertEquals("", resp.getContentAsString());
    }

    @Test
    public void wsdlAndSoap() throws Exception {
        String wsdl = call("GET", "/hello.cfc", "wsdl", null, null).getContentAsString();
        assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"greet\">"));
        assertTrue(wsdl.contains("<soap:address location=\"http://localhost/hello.cfc\"/>"));
        assertFalse(wsdl.contains("secret"));
        String wsdl2 = call("GET", "/hello.cfc", "wsdl2", null, null).getContentAsString();
        assertTrue(wsdl2, wsdl2.startsWith("<description xmlns=\"http://www.w3.org/ns/wsdl\""));
        assertTrue(wsdl2.contains("<operation name=\"greet\""));

        String soap11 = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<greet xmlns=\"urn:hello\"><name>Cy</name></greet></s:Body></s:Envelope>";
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/hello.cfc");
        req.setServletPath("/hello.cfc");
        req.addHeader("SOAPAction", "\"\"");
        req.setContentType("text/xml");
        req.setContent(soap11.getBytes("UTF-8"));
        MockHttpServletResponse resp = new MockHttpServletResponse();
        servlet.service(req, resp);
        assertTrue(resp.getContentAsString(), resp.getContentAsString().contains("<greetReturn>Hello, Cy!</greetReturn>"));

        String soap12 = soap11.replace("http://schemas.xmlsoap.org/soap/envelope/", "http://www.w3.org/2003/05/soap-envelope");
        resp = call("POST", "/hello.cfc", null, "application/soap+xml", soap12);
        assertTrue(resp.getContentAsString().contains("<greetReturn>Hello, Cy!</greetReturn>"));
        resp = call("POST", "/hello.cfc", null, "application/soap+xml", soap12.replace("greet", "secret"));
        assertEquals(500, resp.getStatus());
        assertTrue(resp.getContentAsString().contains("<soapenv:Text xml:lang=\"en\">No such operation 'secret'</soapenv:Text>"));
    }

    @Test
    public void requestLimitsAndTimeout() throws Exception {
        RuntimeServiceImpl runtime = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        assertEquals(10, servlet.getCFCRequestLimit());
        assertEquals(10, servlet.getWebServiceRequestLimit());
        assertEquals(0, servlet.getCFCRequestsRunning());
        runtime.setSetting("timeoutRequests", "true");
        runtime.setSetting("queueTimeout", "1");
        servlet.setCFCRequestLimit(0);
        MockHttpServletResponse resp = call("GET", "/hello.cfc", "method=greet&name=Ann", null, null);
        assertEquals(503, resp.getStatus());
        assertEquals("The request has exceeded the allowable time limit: too many CFC requests are queued.", resp.getErrorMessage());
        assertEquals(1, servlet.getCFCRequestsTimedout());
        assertEquals(1, ServiceFactory.getMetricsService().getMetric("errorCount"));
        servlet.setCFCRequestLimit(10);
        servlet.setWebServiceRequestLimit(0);
        assertEquals(503, call("GET", "/hello.cfc", "wsdl", null, null).getStatus());
        assertEquals(1, servlet.getWebServiceRequestsTimedout());
        servlet.setWebServiceRequestLimit(10);
        assertEquals(200, call("GET", "/hello.cfc", "method=greet&name=Ann", null, null).getStatus());
    }
}
