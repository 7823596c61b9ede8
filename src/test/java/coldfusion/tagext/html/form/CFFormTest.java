package coldfusion.tagext.html.form;

import static org.junit.Assert.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.html.ajax.AjaxImportTag;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** cfform and cfinput run as a JSP page runs them. */
public class CFFormTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    MockHttpServletRequest request;

    MockPageContext page;

    @BeforeClass
    public static void root() {
        System.setProperty("coldfusion.rootDir", tmp.getRoot().getPath());
    }

    @Before
    public void newRequest() {
        request = new MockHttpServletRequest("GET", "/app/page.jsp");
        request.setContextPath("/app");
        page = new MockPageContext(new MockServletContext(), request, new MockHttpServletResponse());
    }

    InputTagData input(String name, String validate, String validateAt) {
        InputTagData in = new InputTagData();
        in.setName(name);
        in.setValidate(validate);
        in.setValidateAt(validateAt);
        in.setMessage(name + " is wrong");
        return in;
    }

    /** Runs a form around the inputs and returns the page's output. */
    String form(FormTag form, InputTagData... inputs) throws Exception {
        form.setPageContext(page);
        form.doStartTag();
        for (InputTagData in : inputs) {
            in.setPageContext(page);
            in.setParent(form);
            in.doStartTag();
            in.doEndTag();
        }
        form.doEndTag();
        page.getOut().flush();
        return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
    }

    @Test
    public void checkFunctionOfSeveralFields() throws Exception {
        InputTagData email = input("email", "noblanks,email", "onSubmit");
        email.setRequired(true);
        InputTagData name = input("name", "noblanks", "onSubmit");
        name.setRequired(true);
        InputTagData all = input("all", "boolean,creditcard,date,eurodate,float,guid,integer,numeric,range,regex,"
                + "maxlength,ssn,telephone,time,url,uuid,zipcode,submitonce,required", "onSubmit");
        all.setRange("1,");
        all.setPattern("^a+$");
        all.setMaxLength("5");
        all.setOnValidate("myCheck");
        all.setOnError("myError");
        FormTag form = new FormTag();
        form.setName("my-form");
        form.setOnSubmit("beforeSend();");
        String out = form(form, email, name, all);
        assertTrue(out, out.startsWith("<form name=\"my-form\" id=\"my-form\" method=\"post\" onsubmit=\"return _CF_checkmy_form(this)\">"));
        assertTrue(out.contains("_CF_submit_status[\"my-form\"]=null;\n    _CF_checkmy_form = function(_CF_this)"));
        assertTrue(out.contains("if( _CF_hasValue(_CF_this['email'], \"TEXT\", true ) )"));
        assertTrue(out.contains("if (!_CF_checkEmail(_CF_this['email'].value, true))"));
        assertTrue(out.contains("if( !_CF_hasValue(_CF_this['name'], \"text\", true ) )"));
        assertTrue(out.contains("_CF_onError(_CF_this, \"name\", _CF_this['name'].value, \"name is wrong\");"));
        for (String check : new String[] {"_CF_checkBoolean(", "_CF_checkcreditcard(", "_CF_checkdate(", "_CF_checkeurodate(",
                "_CF_checkGUID(", "_CF_checkssn(", "_CF_checkphone(", "_CF_checktime(", "_CF_checkURL(", "_CF_checkUUID(", "_CF_checkzip("}) {
            assertTrue(check, out.contains("if (!" + check + "_CF_this['all'].value, false))"));
        }
        assertEquals(2, out.split("_CF_checknumber\\(_CF_this\\['all'\\].value, false,true\\)").length - 1);
        assertTrue(out.contains("if (!_CF_checkinteger(_CF_this['all'].value, false,true))"));
        assertTrue(out.contains("if  (!_CF_checkrange(_CF_this['all'].value, 1,null, false))"));
        assertTrue(out.contains("if (!_CF_checkregex(_CF_this['all'].value, /^a+$/, false))"));
        assertTrue(out.contains("if( _CF_this['all'].value.length > 5 )"));
        assertTrue(out.contains("if (!myCheck(_CF_this, _CF_this['all'], _CF_this['all'].value))"));
        assertTrue(out.contains("    myError(_CF_this, \"all\", _CF_this['all'].value, \"all is wrong\");"));
        assertFalse("SUBMITONCE, NOBLANKS and REQUIRED are no type checks",
                out.contains("'SUBMITONCE'") || out.contains("'NOBLANKS'") || out.contains("'REQUIRED'"));
        assertTrue(out.contains("            beforeSend();\n            return true;"));
        assertTrue(out.endsWith("</script>\n</form>"));
    }

    @Test
    public void scriptsImportedOncePerRequestFromTheirSource() throws Exception {
        String out = form(new FormTag());
        assertTrue(out, out.contains("<script type=\"text/javascript\" src=\"/app/cf_scripts/scripts/cfform.js\"></script>\n"
                + "<script type=\"text/javascript\" src=\"/app/cf_scripts/scripts/masks.js\"></script>"));
        assertTrue(out.contains("_CF_checkCFForm_1 = function"));
        assertFalse(form(new FormTag()).substring(out.length()).contains("cfform.js"));

        newRequest();
        FormTag own = new FormTag();
        own.setScriptSrc("/own/");
        assertTrue(form(own).contains("src=\"/own/cfform.js\""));

        newRequest();
        RuntimeServiceImpl runtime = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        runtime.setSetting("CFFormScriptSrc", "/settings");
        try {
            assertTrue(form(new FormTag()).contains("src=\"/settings/masks.js\""));
            newRequest();
            AjaxImportTag ajaxImport = new AjaxImportTag();
            ajaxImport.setPageContext(page);
            ajaxImport.setScriptsrc("/imported/");
            ajaxImport.doStartTag();
            assertTrue(form(new FormTag()).contains("src=\"/imported/cfform.js\""));
        } finally {
            runtime.setSetting("CFFormScriptSrc", "");
        }

        newRequest();
        request.setParameter("_cf_containerId", "d");
        out = form(new FormTag());
        assertTrue(out, out.contains("<script type=\"text/javascript\">ColdFusion.Ajax.importJS('/app/cf_scripts/scripts/cfform.js');</script>"));
        assertFalse(out.contains("src="));
    }

    @Test
    public void masksAndOnBlurChecks() throws Exception {
        InputTagData phone = input("phone", "", "onSubmit");
        phone.setMask("999-9999");
        InputTagData qty = input("qty", "integer,range,regex,submitonce", "onBlur");
        qty.setRequired(true);
        InputTagData code = input("code", "range,regex,maxlength", "onBlur");
        code.setRange("2,4");
        code.setPattern("[a-z]+");
        code.setMaxLength("4");
        InputTagData age = input("age", "required,integer", "onBlur");
        String out = form(new FormTag(), phone, qty, code, age);
        assertTrue(out.contains("phoneMask = new Mask('999-9999');\nphoneMask.attach(document.all['CFForm_1']['phone']);"));
        assertTrue(out, out.contains("name=\"qty\" id=\"qty\" onblur=\"if( !_CF_hasValue(this, &#39;TEXT&#39;, false) &amp;&amp; "
                + "!_CF_checkinteger(this.value, true) ){ _CF_onErrorAlert(new Array(&#39;qty is wrong&#39;)); }\""));
        assertTrue(out, out.contains("name=\"code\" id=\"code\" maxlength=\"4\" onblur=\"if( !_CF_checkrange(this.value,2,4, false) || "
                + "!_CF_checkregex(this.value,/[a-z]+/, false) || ( this.value.length &gt; 4) ){"));
        assertTrue(out, out.contains("name=\"age\" id=\"age\" onblur=\"if( !_CF_checkinteger(this.value, false) ){"));
        assertFalse("onblur fields are not checked on submit", out.contains("_CF_this['qty']"));
    }

    @Test
    public void scriptSourceAndActiveContent() {
        assertEquals("/cf_scripts/scripts/", JavascriptHelper.getScriptSrc());
        FusionContext context = new FusionContext();
        context.setServletObjects(null, request, null);
        FusionContext.setCurrent(context);
        try {
            assertEquals("/app/cf_scripts/scripts/", JavascriptHelper.getScriptSrc());
            assertEquals("<script type=\"text/javascript\" charset='utf-8' src='/app/cf_scripts/scripts/CF_RunActiveContent.js'></script>\n"
                    + "<script type=\"text/javascript\" charset='utf-8'>\nCF_RunContent('<p a=\\'1\\'>x\\\\y\\nz</p>');\n</script>\n",
                    JavascriptHelper.wrapActiveContent("<p a='1'>x\\y\nz</p>", null));
            assertTrue(JavascriptHelper.wrapActiveContent("", "/s").contains("src='/s/CF_RunActiveContent.js'"));
        } finally {
            FusionContext.setCurrent(null);
        }
    }
}
