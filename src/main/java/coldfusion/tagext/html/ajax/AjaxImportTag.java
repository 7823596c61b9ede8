package coldfusion.tagext.html.ajax;

import coldfusion.tagext.GenericTag;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * The cfajaximport tag: sets the folder the page's scripts are served from (scriptsrc), and imports the
 * scripts and stylesheets of the named tags (tags, a comma-separated list) ahead of their use. It also knows
 * what each ajax tag imports.
 */
public class AjaxImportTag extends GenericTag {

    private static final Map<String, AjaxImport> IMPORTS = new HashMap<String, AjaxImport>();

    static {
        IMPORTS.put(DivTag.IMPORT_TAGNAME, new DivTag());
        IMPORTS.put(PodTag.IMPORT_TAGNAME, new PodTag());
        IMPORTS.put(ProgressBarTag.IMPORT_TAGNAME, new ProgressBarTag());
        IMPORTS.put("CFFORM", (tagName, htmlAssembler) -> {
            htmlAssembler.importJS("/cfform.js", null, false);
            htmlAssembler.importJS("/masks.js", null, false);
        });
    }

    private String scriptSrc;

    private String tags;

    public void setScriptsrc(String scriptSrc) {
        this.scriptSrc = scriptSrc;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * Runs the imports of the named tag (CFDIV, CFPOD, CFPROGRESSBAR, CFFORM).
     */
    public static void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        AjaxImport tag = IMPORTS.get(tagName.trim().toUpperCase());
        if (tag != null) {
            tag.generateImports(tagName, htmlAssembler);
        }
    }

    /**
     * On a page loaded into another one, writes the script that makes the client load the tag's imports that
     * the page it is loaded into lacks.
     */
    public static void generateCheckImportFn(String tagName, HtmlAssembler htmlAssembler) {
        if (!htmlAssembler.isTopPage()) {
            generateImports(tagName, htmlAssembler);
        }
    }

    public int doStartTag() throws JspException {
        onTagStart();
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
        if (scriptSrc != null && scriptSrc.trim().length() > 0) {
            htmlAssembler.setScriptSrc(scriptSrc.trim());
        }
        if (tags != null) {
            for (String tag : tags.split(",")) {
                generateImports(tag, htmlAssembler);
            }
        }
        htmlAssembler.writeHead(pageContext.getOut());
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        scriptSrc = null;
        tags = null;
        onTagEnd();
        return EVAL_PAGE;
    }
}
