package coldfusion.tagext.html.form;

import coldfusion.filter.FusionContext;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.html.ajax.HtmlAssembler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * The cfform tag: writes the form and, at its end, the client-side validation script of its fields and their
 * masks. A JSP page has no FusionContext: the form makes one for the request.
 */
public class FormTag extends GenericTag implements FormParent {

    /** The request's context. */
    public FusionContext fsncntx;

    public boolean submitOnce;

    public String name;

    /** The name as a JavaScript identifier part. */
    public String nameForFunction;

    public String onSubmit;

    /** The folder cfform.js and masks.js are served from. */
    public String scriptSrc;

    public javax.servlet.jsp.PageContext pgcontxt;

    /** Whether the page set scriptSrc. */
    public boolean isScriptSrcSet;

    private String action;

    private String method = "post";

    private final List children = new ArrayList();

    private FusionContext previousContext;

    public void setName(String name) {
        this.name = name;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setOnSubmit(String onSubmit) {
        this.onSubmit = onSubmit;
    }

    public void setScriptSrc(String scriptSrc) {
        this.scriptSrc = scriptSrc;
        isScriptSrcSet = true;
    }

    public List getChildren() {
        return children;
    }

    /** Adds a field's data to the form. */
    public void addChild(Object child) {
        children.add(child);
    }

    public int doStartTag() throws JspException {
        onTagStart();
        pgcontxt = pageContext;
        fsncntx = (FusionContext) pageContext.getRequest().getAttribute(FusionContext.class.getName());
        if (fsncntx == null) {
            fsncntx = FusionContext.getCurrent() != null ? FusionContext.getCurrent() : new FusionContext();
            fsncntx.setServletObjects(null, pageContext.getRequest(), pageContext.getResponse());
            pageContext.getRequest().setAttribute(FusionContext.class.getName(), fsncntx);
        }
        previousContext = FusionContext.setCurrent(fsncntx);
        if (name == null) {
            name = "CFForm_" + HtmlAssembler.getInstance(pageContext, false).getId();
        }
        nameForFunction = name.replaceAll("\\W", "_");
        if (scriptSrc == null) {
            scriptSrc = JavascriptHelper.getScriptSrc();
        }
        StringBuilder form = new StringBuilder("<form name=\"").append(HtmlAssembler.htmlAttributeEncode(name))
                .append("\" id=\"").append(HtmlAssembler.htmlAttributeEncode(name)).append('"');
        if (action != null) {
            form.append(" action=\"").append(HtmlAssembler.htmlAttributeEncode(action)).append('"');
        }
        form.append(" method=\"").append(HtmlAssembler.htmlAttributeEncode(method))
                .append("\" onsubmit=\"return _CF_check").append(nameForFunction).append("(this)\">");
        write(form.toString());
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        for (Object child : children) {
            if (child instanceof FormField && ((FormField) child).getValidate().contains("SUBMITONCE")) {
                submitOnce = true;
            }
        }
        try {
            JavascriptHelper helper = new JavascriptHelper(this);
            write(helper.getJSString() + helper.generateJSMasks(this) + "</form>");
        } finally {
            FusionContext.setCurrent(previousContext);
            release();
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    private void write(String s) {
        JspWriter out = pageContext.getOut();
        try {
            out.write(s);
        } catch (IOException e) {
            throw new OutputException(e);
        }
    }

    public void release() {
        fsncntx = null;
        submitOnce = false;
        name = null;
        nameForFunction = null;
        onSubmit = null;
        scriptSrc = null;
        isScriptSrcSet = false;
        action = null;
        method = "post";
        children.clear();
        previousContext = null;
        super.release();
    }
}
