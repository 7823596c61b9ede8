package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * a block container element
 */
public class DivTag extends GenericTag implements BodyTag, AjaxContainer,
        AjaxImport {

    /**
     * name of the tag to import the supporting javascript
     */
    public static final String IMPORT_TAGNAME = "CFDIV";

    /**
     * default HTML element name, used when no valid tag name is given
     */
    private static final String DEFAULT_TAGNAME = "div";

    /**
     * prefix for ID generated when server does not declare an ID for this tag
     */
    private static final String IDPREFIX = "cf_div";

    /**
     * name of the inner html attribute
     */
    private static final String INNERHTML = "innerHTML";

    /**
     * unique id that associates this range and its dom element.
     */
    private String id;

    /**
     * bound expression
     */
    private String bind;

    /**
     * true to bind with a server call on page load.
     */
    private boolean bindOnLoad = true;

    /**
     * event handler invoked when binding error is encountered
     */
    private String onBindError;

    private String tagName = DEFAULT_TAGNAME;
    /**
     * attribute collection of additional HTML attributes
     */
    private Map props = new HashMap();

    /**
     * gets the bind expression
     * 
     * @return bind expression
     */
    public String getBind() {
        return bind;
    }

    /**
     * sets the bind expression
     * 
     * @param bind
     *            bind expression
     */
    public void setBind(String bind) {
        this.bind = bind;
    }

    /**
     * true to make a call during page load to initialize binding
     * 
     * @param bindOnLoad
     *            true for initial binding
     */
    public void setBindOnLoad(boolean bindOnLoad) {
        this.bindOnLoad = bindOnLoad;
    }

    /**
     * gets the flag initial binding on page load
     * 
     * @return bindOnLoad
     */
    public boolean getBindOnLoad() {
        return bindOnLoad;
    }

    /**
     * initializes optional error handler function
     * 
     * @param onBindError
     *            name of the error handler
     */
    public void setOnBindError(String onBindError) {
        this.onBindError = onBindError;
    }

    /**
     * gets the name of the error handler function
     * 
     * @return onBindError name of the error handler function
     */
    public String getOnBindError() {
        return onBindError;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    /**
     * an ID entry in the attribute collection is dropped; the id attribute
     * must be used instead
     */
    public void setAttributecollection(Map o) {
        o.remove("ID");
        // The caller's map is kept after its "ID" entry is removed.
        props = o;
    }

    public Map getProps() {
        return props;
    }

    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.importJS("/package/cfajax.js");
    }

    public String getBodyId() {
        return id;
    }

    private void validate() {
        if (id != null && id.trim().length() == 0) {
            throw new EmptyAttributeException("ID");
        }
        if (tagName != null && tagName.trim().length() == 0) {
            throw new EmptyAttributeException("TAGNAME");
        }
        //If the tag name is invalid then use the default tag name.
        if (tagName != null && !tagName.matches("[A-Za-z][A-Za-z0-9-]*")) {
            // An invalid name falls back to "div" rather than failing: "my-box" is kept, "1div" or
            // "div onclick" becomes "div". The opening and closing tags both use this value, so
            // they always match.
            tagName = DEFAULT_TAGNAME;
        }
        if (onBindError != null && onBindError.trim().length() == 0) {
            throw new EmptyAttributeException("ONBINDERROR");
        }
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // Runs before anything is appended, so an empty attribute throws before any output for
        // this tag.
        validate();
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext,
                false);
        // generate javascript import
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);
        // If id is not declared by the server, generate an id for this element
        if (id == null) {
            // Only a null id gets a generated one. A blank id was already rejected by validate.
            id = IDPREFIX + htmlAssembler.getId();
        }
        // Marks this element as the current container until doEndTag resets it.
        htmlAssembler.setContainerId(id);

        if (bind != null) {
            htmlAssembler.openScriptTag();
            String bindAttr = null;
            // bind type 3 binds without a target attribute
            if (BindProcessor.getBindType(bind) != 3) {
                bindAttr = INNERHTML;
            }
            BindProcessor bp = new BindProcessor();
            bp.setErrorHandler(onBindError);
            bp.processBind(id, bindAttr, null, bind, bindOnLoad, htmlAssembler,
                    -1, pageContext);
            htmlAssembler.closeScriptTag();
        }
        htmlAssembler.appendContent('<').appendContent(tagName);
        htmlAssembler.appendContent(" id=\"").appendContent(
                HtmlAssembler.htmlAttributeEncode(id)).appendContent("\"");
        // iterate through the properties and write into the output
        Iterator keys = this.props.keySet().iterator();
        while (keys.hasNext()) {
            // Keys are lowercased before lookup and before the name check, so the emitted
            // attribute name is always lowercase.
            String thisKey = String.valueOf(keys.next()).toLowerCase();
            String thisValue = String.valueOf(this.props.get(thisKey));
            // Empty values and keys outside the pattern are dropped without error; "data-x"
            // passes, while "on click" or "1x" are skipped.
            if ((thisValue.length() > 0)
                    && (thisKey.matches("[a-z][a-z0-9:_.-]*"))) {
                htmlAssembler.appendContent(" ").appendContent(thisKey)
                        .appendContent("=").appendContent("\"").appendContent(
                                HtmlAssembler.htmlAttributeEncode(thisValue))
                        .appendContent("\"");
            }
        }
        htmlAssembler.appendContent('>');
        JspWriter out = pageContext.getOut();
        try {
            // Head content, such as imports and the bind script, is written before the opening
            // tag.
            htmlAssembler.writeHead(out);
            htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new OutputException(e);
        }
        // The body is written straight to the page and runs once, because doAfterBody returns
        // SKIP_BODY.
        return EVAL_BODY_INCLUDE;
    }

    public int doAfterBody() throws JspException {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext,
                false);
        htmlAssembler.appendContent('<').appendContent('/').appendContent(
                tagName).appendContent('>');
        JspWriter out = pageContext.getOut();
        try {
            htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new OutputException(e);
        } finally {
            // In finally, so the container id is cleared and the fields are reset to defaults even
            // when writing fails. On failure onTagEnd is not reached.
            htmlAssembler.resetContainerId();
            release();
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    @Override
    public void release() {
        // Restores the same defaults as the field initializers, so a reused instance starts clean.
        id = null;
        bind = null;
        bindOnLoad = true;
        onBindError = null;
        tagName = DEFAULT_TAGNAME;
        props = new HashMap();
        super.release();
    }

    /**
     * Non-static, so an instance can only be created through an enclosing DivTag.
     */
    public class EmptyAttributeException extends TagValidationException {

        public String attributeName;

        EmptyAttributeException(String attributeName) {
            super();
            this.attributeName = attributeName;
        }
    }
}
