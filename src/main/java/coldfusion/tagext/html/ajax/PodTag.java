/*
 * Renders a titled pod as nested HTML divs through a shared HtmlAssembler, then emits a script
 * that initializes it in the browser on page load. doStartTag validates attributes, queues
 * imports, settles the pod name, writes the outer div, the header and the opening body div, and
 * then lets the tag body flow straight into the page. doEndTag closes the body and outer divs,
 * builds an init function that can clear the body and bind source into it, writes head and HTML,
 * and resets every field through release. The body div id (name plus "_body") is the assembler's
 * container id between the two calls, and getBodyId also returns it. doStartTag must run first,
 * because it sets htmlAssembler, name and bodyName.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.html.form.FormTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class PodTag extends GenericTag implements BodyTag, AjaxContainer, AjaxImport {
    /**
     * Passed both to the import generator and to the invalid-parent error message.
     */
    public static final String IMPORT_TAGNAME = "CFPOD";

    private String          name;
    /**
     * Height and width fall back to 100 and 500 pixels, and release restores these values when the
     * handler is reused.
     */
    private int             height       = DEFAULT_HEIGHT;
    private int             width        = DEFAULT_WIDTH;
    private String          source;
    private String          title;
    private String          bodystyle;
    private String          headerstyle;
    private String          onBindError;

    /**
     * Checked by validateAttributes against the values AjaxUtils allows for cfpod, and written
     * only into the body div's style.
     */
    private String          overflow     = "auto";

    /**
     * Fetched again on each doStartTag, written to on both sides of the body, and set to null by
     * release.
     */
    HtmlAssembler           htmlAssembler;

    /**
     * Set in doStartTag, used in doEndTag as the target id for clearing and binding, and returned
     * by getBodyId.
     */
    private String          bodyName;

    private static final String PODNAME_PREFIX = "cf_pod";
    private static final String BODY_SUFFIX = "_body";
    private static final String TITLE_SUFFIX = "_title";
    private static final String POD = "pod";

    private static final String WIDTH     = "width";
    private static final String HEIGHT    = "height";
    private static final String PIXEL     = "px";
    private static final String BACKGROUND_COLOR = "background-color";

    private static final String OPEN_BTAG          = "<B ";
    private static final String CLOSE_BTAG         = "</B>";

    private static final String SET_INNERHTML_INIT = "document.getElementById(";
    private static final String SET_INNERHTML_END  = ").innerHTML = \"\";";
    private static final String INIT_PODFUNCTION   = "ColdFusion.Pod.init(";

    private static final int DEFAULT_HEIGHT = 100;
    private static final int DEFAULT_WIDTH = 500;

    public void setName(String name){
        this.name = name;
    }

    public void setHeight(int height) {
        this.height = height;
    }


    public void setSource(String source) {
        this.source = source;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setBodystyle(String bodystyle) {
        this.bodystyle = bodystyle;
    }

    public void setHeaderstyle(String headerstyle) {
        this.headerstyle = headerstyle;
    }

    public void setOverflow(String overflow){
        this.overflow = overflow;
    }

    public void setOnBindError(String onBindError) {
        this.onBindError = onBindError;
    }

    /**
     * Walks every ancestor up to the root, not only the direct parent, so a form several levels up
     * still throws.
     */
    private void checkIfChild() {
        // pod cannot be within form
        // form is not currently supported inside pod.
        Tag t = getParent();
        while (t != null) {
            if (t instanceof FormTag) {
                throw new LayoutTag.InvalidParentTagException(IMPORT_TAGNAME,
                                                              "CFFORM");
            }
            t = t.getParent();
        }
    }


    /**
     * Only an explicit name is checked, and a whitespace-only name such as "  " counts as empty; a
     * null name is allowed because doStartTag generates one.
     */
    private void validateAttributes() {
        if (name != null) {
            if (name.trim().equals("")) {
                throw new PodTagAttributeEmptyException("NAME");
            }
        }
        AjaxUtils.validateOverFlowValues(overflow, "cfpod");
    }
    // Implementation of AjaxImport.
    public void generateImports(String tagName, HtmlAssembler htmlAssembler){
        htmlAssembler.setAjaxComponent(true);
        htmlAssembler.importStylesheet("/resources/cf/cf.css");
        htmlAssembler.importJS("/package/cfajax.js");
    }


    /**
     * Overriden method of GenericTag
     */
    public int doStartTag() throws JspException {
        onTagStart();

        htmlAssembler = HtmlAssembler.getInstance(this.pageContext,true);

        validateAttributes();
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);

        // A missing name becomes "cf_pod" followed by the assembler id; for example, an id of 3
        // gives "cf_pod3".
        if(name==null)
            name = PODNAME_PREFIX + htmlAssembler.getId();
        // This stays set while the body is evaluated and is cleared in the finally block of
        // doEndTag.
        htmlAssembler.setContainerId(name +BODY_SUFFIX);

        checkIfChild();

        // With the default width this builds "width: 500px;overflow: visible". The outer div never
        // scrolls, and the overflow setting applies only to the body div.
        StringBuffer style = new StringBuffer();
        style.append(WIDTH).append(':')
                .append(" ")
                .append(new Integer(width).toString())
                .append(PIXEL).append(';');
        style.append("overflow:").append(" ").append("visible");

        String classname = "ypod";
        htmlAssembler.openDivTag(name, classname, style.toString());
        htmlAssembler.newLine();

        // The match ignores case and finds a substring anywhere, so "Background-Color:red" and
        // "x-background-color:red" both turn on the coloured-corner markup.
        boolean backgroundColorPresent=false;
        if (headerstyle != null) {
            String tempheaderstyle = headerstyle.toLowerCase();
            int indexofBgColor = tempheaderstyle.indexOf(BACKGROUND_COLOR);
            if (indexofBgColor>=0){
                backgroundColorPresent=true;
            }
        }
        // Builds one B with class "corner" holding four filler B tags, and each filler carries the
        // header style so it takes the header colour.
        if (backgroundColorPresent){
            openBTag("corner", null);
            for(int i = 1; i<=4;i++){
                openBTag("filler"+i, headerstyle);
                closeBTag();
            }
            closeBTag();
            classname = "ypod-bgcolor-hd";
            htmlAssembler.openDivTag(name+TITLE_SUFFIX, classname, headerstyle);
        }else{
            classname = "ypod-hd-left";
            htmlAssembler.openDivTag(null, classname, null);
            classname = "ypod-hd-right";
            htmlAssembler.openDivTag(null, classname, null);
            //Using the id naming convention
            classname = "ypod-hd";
            htmlAssembler.openDivTag(name+TITLE_SUFFIX, classname, headerstyle);
        }

        // The title is HTML-encoded. When there is no title, a non-breaking space keeps the header
        // div from being empty.
        if (title != null){
            htmlAssembler.appendContent(HtmlAssembler.htmlTextEncode(title));
        }else{
            htmlAssembler.appendContent("&nbsp;");
        }

        //end of title div
        htmlAssembler.closeDivTag();
        // These two closes match the wrappers opened only in the else branch above; both steps
        // must test the same flag or the divs go out of balance.
        if (!backgroundColorPresent){
            // close of left div
            htmlAssembler.closeDivTag();
            //close of right div
            htmlAssembler.closeDivTag();
        }

        htmlAssembler.newLine();

        //Body Start
        bodyName=name+BODY_SUFFIX;
        classname = "ypod-dlg-body";
        style = new StringBuffer();
        // For example, height 100, overflow "auto" and bodystyle "color:red" give "height:
        // 100px;overflow:auto;color:red". The bodystyle is appended as given, after the fixed
        // properties.
        style.append(HEIGHT).append(':')
                .append(" ")
                .append(new Integer(height).toString())
                .append(PIXEL).append(';')
                .append("overflow:").append(overflow).append(';');
        if (bodystyle != null)
            style.append(bodystyle);
        // Both the body div and the outer div are left open here, and doEndTag closes them.
        htmlAssembler.openDivTag(bodyName, classname, style.toString());
        htmlAssembler.newLine();
        JspWriter out = pageContext.getOut();
        try
        {
            // The markup built so far is written now, so the tag body's output follows the open
            // body div.
            htmlAssembler.writeHtml(out);
        }
        catch (IOException e)
        {
            throw new OutputException(e);
        }

        // EVAL_BODY_INCLUDE sends the body straight to the page output, so doAfterBody only has to
        // stop further evaluation.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * The style value is attribute-encoded but the class name is written as given.
     */
    private void openBTag(String classname, String style){
        htmlAssembler.appendContent(OPEN_BTAG).appendContent(" ");
        if (classname != null)
            htmlAssembler.appendContent(" class=\"").appendContent(classname).appendContent("\"");
        if (style != null)
            htmlAssembler.appendContent(" style=\"").appendContent(HtmlAssembler.htmlAttributeEncode(style)).appendContent("\"");
        htmlAssembler.appendContent('>');
    }

    private void closeBTag(){
        htmlAssembler.appendContent(CLOSE_BTAG);
    }

    public int doAfterBody() throws JspException {
        // There is no handling for BodyContent at this point in time.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        //Need to close DIVTAG, for Body and container.

        htmlAssembler.closeDivTag();
        htmlAssembler.closeDivTag();

        htmlAssembler.openScriptTag();

        htmlAssembler.appendContent("var ");

        // openFunction can return null, and the function is registered as an onload handler only
        // when a name comes back.
        String functionName = htmlAssembler.openFunction(POD, "init", true, true, null);
        htmlAssembler.newLine();
        // Emits ColdFusion.Pod.init with the pod name in single quotes.
        htmlAssembler.appendContent(INIT_PODFUNCTION).appendContent(HtmlAssembler.singleQuote(name)).appendContent(");");
        htmlAssembler.newLine();

        // Clear the body before loading the source into it
        if (source != null){
            // The body's innerHTML is cleared before the bind loads source into the body div, with
            // onBindError as the bind's error handler.
            htmlAssembler.appendContent(SET_INNERHTML_INIT).appendContent(HtmlAssembler.singleQuote(bodyName))
                    .appendContent(SET_INNERHTML_END);
            BindProcessor bp = new BindProcessor();
            bp.setErrorHandler(onBindError);
            bp.processBind(bodyName, null, null,
                    source, true, htmlAssembler, 3, pageContext);
        }

        htmlAssembler.newLine();
        htmlAssembler.closeFunction();

        if (functionName != null) {
            htmlAssembler.setEventOnLoad(functionName);
        }

        htmlAssembler.closeScriptTag();

        JspWriter out = pageContext.getOut();
        try
        {
            // Head content is written before the HTML.
            htmlAssembler.writeHead(out);
            htmlAssembler.writeHtml(out);
        }
        catch (IOException e)
        {
            throw new OutputException(e);
        }
        finally
        {
            // Runs even when writing fails, so the container id and all fields are always reset;
            // onTagEnd runs only after a successful write.
            htmlAssembler.resetContainerId();
            release();
        }

        onTagEnd();

        return EVAL_PAGE;
    }


    @Override
    public void release() {
        name = null;
        height = DEFAULT_HEIGHT;
        width = DEFAULT_WIDTH;
        source = null;
        title = null;
        bodystyle = null;
        headerstyle = null;
        onBindError = null;

        overflow = "auto";

        htmlAssembler = null;
        bodyName = null;
        super.release();
    }

    /**
     * Returns null before doStartTag runs and after release.
     */
    public String getBodyId(){
        return bodyName;
    }


    /**
     * Holds the name of the empty attribute; this class only passes "NAME".
     */
    public class PodTagAttributeEmptyException extends TagValidationException{
        public String attribute;
        PodTagAttributeEmptyException(String attribute) {
            this.attribute = attribute;
        }
    }

}
