package coldfusion.tagext.html.ajax;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.security.JSEncodeUtils;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.OutputException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Assembles the output of the ajax tags of one request: a head part (the imports of scripts and stylesheets,
 * each written once a request) and a content part. A page loaded into another page by the ajax client (its
 * request carries _cf_containerId) is not the top page: its imports are asked of the client instead.
 */
public class HtmlAssembler {

    private static final String ATTRIBUTE = HtmlAssembler.class.getName();

    /** The request parameter of a page loaded into a container of another page. */
    public static final String CONTAINER_PARAM = "_cf_containerId";

    private final StringBuilder head = new StringBuilder();

    private final StringBuilder content = new StringBuilder();

    private final Set<String> imported = new HashSet<String>();

    private final boolean topPage;

    private String scriptSrc;

    private boolean scriptSrcSet;

    private boolean ajaxComponent;

    private String containerId;

    private int id;

    private HtmlAssembler(HttpServletRequest request) {
        topPage = request.getParameter(CONTAINER_PARAM) == null;
        String src = ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
        scriptSrc = src == null || src.trim().isEmpty() ? request.getContextPath() + "/cf_scripts/scripts" : src.trim();
        scriptSrc = scriptSrc.replaceAll("/+$", "");
    }

    /**
     * The request's assembler, made on first use.
     *
     * @param ajaxComponent whether the calling tag is an ajax component
     */
    public static HtmlAssembler getInstance(PageContext pageContext, boolean ajaxComponent) {
        HtmlAssembler assembler = (HtmlAssembler) pageContext.getRequest().getAttribute(ATTRIBUTE);
        if (assembler == null) {
            assembler = new HtmlAssembler((HttpServletRequest) pageContext.getRequest());
            pageContext.getRequest().setAttribute(ATTRIBUTE, assembler);
        }
        if (ajaxComponent) {
            assembler.setAjaxComponent(true);
        }
        return assembler;
    }

    /** The next number of the request, for ids of tags that have none. */
    public int getId() {
        return ++id;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public void resetContainerId() {
        containerId = null;
    }

    public HtmlAssembler appendContent(String s) {
        content.append(s);
        return this;
    }

    public HtmlAssembler appendContent(char c) {
        content.append(c);
        return this;
    }

    public void newLine() {
        content.append('\n');
    }

    /** Opens a div; the parts that are null are left out. */
    public void openDivTag(String id, String cssClass, String style) {
        content.append("<div");
        if (id != null) {
            content.append(" id=\"").append(htmlAttributeEncode(id)).append('"');
        }
        if (cssClass != null) {
            content.append(" class=\"").append(htmlAttributeEncode(cssClass)).append('"');
        }
        if (style != null) {
            content.append(" style=\"").append(htmlAttributeEncode(style)).append('"');
        }
        content.append('>');
    }

    public void closeDivTag() {
        content.append("</div>");
    }

    public void openScriptTag() {
        content.append("<script type=\"text/javascript\">\n");
    }

    public void closeScriptTag() {
        content.append("</script>\n");
    }

    public void openStyle(String css) {
        content.append("<style type=\"text/css\">").append(css);
    }

    public void closeStyle() {
        content.append("</style>\n");
    }

    /**
     * Writes NAME=function(params){ and returns NAME: _cf_PREFIX_NAME, with the request's next number when unique.
     *
     * @param global false to declare the function with var
     */
    public String openFunction(String prefix, String name, boolean unique, boolean global, String[] params) {
        String functionName = "_cf_" + prefix + "_" + name + (unique ? String.valueOf(getId()) : "");
        content.append(global ? "" : "var ").append(functionName).append("=function(")
                .append(params == null ? "" : String.join(",", params)).append("){");
        return functionName;
    }

    public void closeFunction() {
        content.append("};");
    }

    /** Runs the function when the page has loaded. */
    public void setEventOnLoad(String functionName) {
        content.append("ColdFusion.Event.registerOnLoad(").append(functionName).append(");\n");
    }

    /** Imports a script of the ajax folder of the script source. */
    public void importJS(String path) {
        importJS(path, null, true);
    }

    /**
     * Imports a script, once a request.
     *
     * @param scriptSrc the folder it is under, or null for the page's script source
     * @param ajax      whether it is under the script source's ajax folder
     */
    public void importJS(String path, String scriptSrc, boolean ajax) {
        String url = (scriptSrc != null ? scriptSrc : this.scriptSrc) + (ajax ? "/ajax" : "") + path;
        if (imported.add(url)) {
            head.append(topPage ? "<script type=\"text/javascript\" src=\"" + htmlAttributeEncode(url) + "\"></script>\n"
                    : "<script type=\"text/javascript\">ColdFusion.Ajax.importJS(" + singleQuote(url) + ");</script>\n");
        }
    }

    /** Imports a stylesheet of the ajax folder of the script source, once a request. */
    public void importStylesheet(String path) {
        String url = scriptSrc + "/ajax" + path;
        if (imported.add(url)) {
            head.append(topPage ? "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + htmlAttributeEncode(url) + "\"/>\n"
                    : "<script type=\"text/javascript\">ColdFusion.Ajax.importCSS(" + singleQuote(url) + ");</script>\n");
        }
    }

    public void setAjaxComponent(boolean ajaxComponent) {
        this.ajaxComponent = ajaxComponent;
    }

    public boolean isTopPage() {
        return topPage;
    }

    /** Sets the folder the scripts are served from, as cfajaximport's scriptsrc does. */
    public void setScriptSrc(String scriptSrc) {
        this.scriptSrc = scriptSrc.replaceAll("/+$", "");
        scriptSrcSet = true;
    }

    public boolean isScriptSrcSet() {
        return scriptSrcSet;
    }

    /** Writes the imports not written yet. */
    public void writeHead(JspWriter out) {
        try {
            out.write(head.toString());
        } catch (IOException e) {
            throw new OutputException(e);
        }
        head.setLength(0);
    }

    /** Writes the content assembled since the last call. */
    public void writeHtml(JspWriter out) throws IOException {
        out.write(content.toString());
        content.setLength(0);
    }

    public static String htmlAttributeEncode(String s) {
        return htmlTextEncode(s).replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static String htmlTextEncode(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The text as a single-quoted JavaScript string. */
    public static String singleQuote(String s) {
        return "'" + JSEncodeUtils.escapeForJSString(s) + "'";
    }
}
