package coldfusion.tagext.html.ajax;

import static org.junit.Assert.*;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.form.FormTag;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** The ajax tags run as a JSP page runs them, on one request. */
public class AjaxTagsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    MockPageContext page;

    MockHttpServletResponse response;

    int seen;

    @BeforeClass
    public static void root() {
        System.setProperty("coldfusion.rootDir", tmp.getRoot().getPath());
    }

    @Before
    public void newRequest() {
        response = new MockHttpServletResponse();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page.jsp");
        request.setContextPath("/app");
        page = new MockPageContext(new MockServletContext(), request, response);
    }

    String run(GenericTag tag) throws Exception {
        tag.setPageContext(page);
        tag.doStartTag();
        tag.doEndTag();
        page.getOut().flush();
        String all = response.getContentAsString();
        String out = all.substring(seen);
        seen = all.length();
        return out;
    }

    String refused(GenericTag tag) throws Exception {
        try {
            run(tag);
            fail();
            return null;
        } catch (TagValidationException | ProgressBarTag.InvalidBindTypeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void divWithBindsOfEachType() throws Exception {
        DivTag div = new DivTag();
        div.setTagName("section");
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("ID", "dropped");
        props.put("class", "box");
        div.setAttributecollection(props);
        String out = run(div);
        assertTrue(out, out.contains("<script type=\"text/javascript\" src=\"/app/cf_scripts/scripts/ajax/package/cfajax.js\"></script>"));
        assertTrue(out, out.endsWith("<section id=\"cf_div1\" class=\"box\"></section>"));

        div.setId("d");
        div.setBind("url:news.cfm?q={query@keyup}");
        div.setOnBindError("showError");
        out = run(div);
        assertFalse("imported once a request", out.contains("cfajax.js"));
        assertTrue(out, out.contains("ColdFusion.Bind.load('d','news.cfm?q='+encodeURIComponent(ColdFusion.Bind.getValue('query'))+'',showError);"));
        assertTrue(out.contains("ColdFusion.Bind.onEvent('query','keyup',_cf_bind_run2);"));
        assertTrue(out.contains("ColdFusion.Event.registerOnLoad(_cf_bind_run2);"));

        div.setId("d");
        div.setBind("cfc:app.users.find({first},{last})");
        div.setBindOnLoad(false);
        out = run(div);
        assertTrue(out, out.contains("ColdFusion.Bind.cfc('/app/users.cfc','find',{'first':ColdFusion.Bind.getValue('first'),"
                + "'last':ColdFusion.Bind.getValue('last')},function(_r){ColdFusion.Bind.assign('d','innerHTML',_r);},null);"));
        assertFalse(out.contains("registerOnLoad"));

        div.setId("d");
        div.setBind("javascript:total({a},2)");
        assertTrue(run(div).contains("ColdFusion.Bind.assign('d','innerHTML',total(ColdFusion.Bind.getValue('a'),2));"));
        div.setId("d");
        div.setBind("Hi {name}!");
        assertTrue(run(div).contains("ColdFusion.Bind.assign('d','innerHTML','Hi '+ColdFusion.Bind.getValue('name')+'!');"));
    }

    @Test
    public void podMarkupSourceAndInit() throws Exception {
        PodTag pod = new PodTag();
        pod.setTitle("A & B");
        pod.setWidth(300);
        pod.setHeight(50);
        pod.setOverflow("hidden");
        pod.setBodystyle("color:red;");
        pod.setSource("news.cfm");
        String out = run(pod);
        assertTrue(out, out.contains("<div id=\"cf_pod1\" class=\"ypod\" style=\"width: 300px;overflow: visible\">"));
        assertTrue(out.contains("<div class=\"ypod-hd-left\"><div class=\"ypod-hd-right\"><div id=\"cf_pod1_title\" class=\"ypod-hd\">A &amp; B</div></div></div>"));
        assertTrue(out.contains("<div id=\"cf_pod1_body\" class=\"ypod-dlg-body\" style=\"height: 50px;overflow:hidden;color:red;\">"));
        assertTrue(out.contains("var _cf_pod_init2=function(){\nColdFusion.Pod.init('cf_pod1');"));
        assertTrue(out, out.contains("document.getElementById('cf_pod1_body').innerHTML = \"\";"
                + "var _cf_bind_run3=function(){ColdFusion.Bind.load('cf_pod1_body','news.cfm',null);};"));
        assertTrue(out.contains("ColdFusion.Event.registerOnLoad(_cf_pod_init2);"));
        assertTrue(out.contains("href=\"/app/cf_scripts/scripts/ajax/resources/cf/cf.css\""));

        pod.setName("p");
        pod.setHeaderstyle("Background-Color: red");
        out = run(pod);
        assertTrue(out, out.contains("<B   class=\"filler4\" style=\"Background-Color: red\"></B></B><div id=\"p_title\" class=\"ypod-bgcolor-hd\""));
        assertFalse(out.contains("cf.css"));
    }

    @Test
    public void progressBarInitBindAndStyle() throws Exception {
        ProgressBarTag bar = new ProgressBarTag();
        bar.setName("up");
        bar.setDuration("5000");
        bar.setInterval("x");
        bar.setWidth("200");
        bar.setAutodisplay(false);
        bar.setOnComplete("done");
        bar.setOnError("oops");
        bar.setStyle("bgcolor:abc; textcolor: blue; progresscolor:a{b}");
        String out = run(bar);
        assertTrue(out, out.startsWith("<div id=\"up\">"));
        assertTrue(out.contains("<style type=\"text/css\">#up  .x-progress-default { background-image: none; background-color: #abc;}"
                + "#up  .x-progress-text { color:  blue;}</style>"));
        assertTrue(out.contains("ColdFusion.ProgressBar.create('up',null,5000,null,null,200,false,done,'up',oops);"));

        bar.setName("up2");
        bar.setBind("cfc:app.job.status()");
        out = run(bar);
        assertTrue(out, out.contains("var _cf_cf_progressbar_getStatus2=function(_cf_progressBarId){ColdFusion.Bind.cfc('/app/job.cfc',"
                + "'status',{},function(_r){ColdFusion.ProgressBar.loadStatus(_r,'up2');},ColdFusion.ProgressBar.errorHandler);};"));
        assertTrue(out.contains("ColdFusion.ProgressBar.create('up2',_cf_cf_progressbar_getStatus2,null,1000,"));
    }

    @Test
    public void cfcBindSendsArgumentsUnderTheirNames() throws Exception {
        DivTag div = new DivTag();
        div.setId("d2");
        div.setBind("cfc:hello.greet(name={a}, greeting='Hi', {b@keyup})");
        String out = run(div);
        assertTrue(out, out.contains("ColdFusion.Bind.cfc('/hello.cfc','greet',{'name':ColdFusion.Bind.getValue('a'),"
                + "'greeting':'Hi','b':ColdFusion.Bind.getValue('b')},"));
        assertTrue(out.contains("ColdFusion.Bind.onEvent('a','change',"));
        assertTrue(out.contains("ColdFusion.Bind.onEvent('b','keyup',"));
    }

    @Test
    public void attributeRules() throws Exception {
        DivTag div = new DivTag();
        div.setId(" ");
        assertEquals("The ID attribute of cfdiv must not be empty.", refused(div));
        div = new DivTag();
        div.setTagName("");
        assertEquals("The TAGNAME attribute of cfdiv must not be empty.", refused(div));
        div = new DivTag();
        div.setOnBindError("");
        assertEquals("The ONBINDERROR attribute of cfdiv must not be empty.", refused(div));

        PodTag pod = new PodTag();
        pod.setName("");
        assertEquals("The NAME attribute of cfpod must not be empty.", refused(pod));
        pod = new PodTag();
        pod.setOverflow("wide");
        assertEquals("The overflow value wide of cfpod is not valid: use auto, hidden, scroll or visible.", refused(pod));
        pod = new PodTag();
        pod.setParent(new FormTag());
        assertEquals("The CFPOD tag cannot be placed inside CFFORM.", refused(pod));

        String[][] bars = {{null, null, null, "cfprogressbar needs either a bind or a duration."},
                {"url:s.cfm", "10", null, "cfprogressbar takes a bind or a duration, not both."},
                {null, "10", " ", "The ONCOMPLETE attribute of cfprogressbar must not be empty."},
                {null, "0", null, "The DURATION of cfprogressbar must be a number greater than 0."},
                {"{field}", null, null, "The bind of cfprogressbar must be a javascript:, cfc: or url: bind."}};
        for (String[] b : bars) {
            ProgressBarTag bar = new ProgressBarTag();
            bar.setName("b");
            bar.setBind(b[0]);
            bar.setDuration(b[1]);
            bar.setOnComplete(b[2]);
            assertEquals(b[3], refused(bar));
        }
    }
}
