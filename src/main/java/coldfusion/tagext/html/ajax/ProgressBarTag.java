/*
 * Renders a progress bar placeholder div and emits a script that creates the bar in the browser on
 * page load. doStartTag checks that Ajax is enabled, then validates and cleans the attributes,
 * queues the imports and opens a div identified by name. doEndTag closes that div and adds per-id
 * CSS for any colours found in style. When bind is given it also generates a status function from
 * the bind expression. It then writes an init function that calls ColdFusion.ProgressBar.create
 * with every setting as a JavaScript literal, writes head and HTML, and resets the fields through
 * release. Exactly one of bind and duration must be set. Numeric and colour values that fail the
 * restricted patterns are replaced with null before they reach the script text.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.felix.FelixUtil;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/*
 *  The <code >CFProgressBar</code > tag can have the following attributes:
 *  <br/>
 *    1.<code >name</code> - name of the progress bar.<br/>
 *    <br/>
 *    2.<code>autodisplay</code> - true or false. Optional. If true the progress bar will display itself in the formatted area.<br/>
 *    <br/>
 *    3.<code>onComplete</code> - callback handler which will be called when progress reaches 100%.<br/>
 *    <br/>
 *    4.<code>duration</code> - the duration of the pb in milliseconds. This attribute must be provided if we are not using the bind attribute.<br/>
 *    <br/>
 *    5.<code>bind</code> - bind expression which provides the status of the progressbar.<br/>
 *    <br/>
 *    6.<code>interval</code> - milliseconds. Optional. The interval at which the progress bar is updated.<br/>
 *    <br/>
 *    7.<code>height</code> - optional. height of the Progress Bar widget in pixels<br/>
 *    <br/>
 *    8.<code>width</code> - optional. width of the progress bar widget in pixels<br/>
 *    <br/>
 *    9.<code>onError</code> - name of the javascript function to handle the error.<br/>
 *    <br/>
 *    10.<code>style</code> - CSS properties. Supported css properties are : BackgroundColor(bgcolor), textcolor and progresscolor
 */
public class ProgressBarTag extends GenericTag
implements AjaxImport{
    /**
     * Identifies this tag to the shared import generator.
     */
    public static final String IMPORT_TAGNAME = "CFPROGRESSBAR";
    //these are hidden css properties.  these will be mapped to the ext css props
    private static final String BGCOLOR = "bgcolor";
    private static final String TEXT_COLOR = "textcolor";
    private static final String PROGRESS_COLOR = "progresscolor";

    /**
     * Each template's underscore-wrapped token is replaced by a cleaned colour, and
     * generateStyleCustomCSSClass prefixes the rule with "#name ".
     */
    private static final String TEMPLATE_PROGRESSBAR_BGCOLOR
    = " .x-progress-default { background-image: none; background-color: _BGCOLOR_;}";
    private static final String TEMPLATE_PROGRESSBAR_TEXTCOLOR
    = " .x-progress-text { color: _TEXTCOLOR_;}";
    private static final String TEMPLATE_PROGRESSBAR_PROGRESSCOLOR
    = ".x-progress-bar { background-image: none; background-color: _PROGRESSCOLOR_;}";

    private boolean autodisplay = true;
    private String bind = null;
    private String onComplete = null;
    private String onError= null;
    private String duration = null;
    private String height = null;
    /**
     * Default update interval in milliseconds; release sets it back to "1000".
     */
    private String interval = "1000";
    private String name = null;
    private String width = null;
    private String style = null;
    private String bgcolor = null;
    private String textcolor = null;
    private String progresscolor= null;
    /**
     * Becomes true only when custom CSS was emitted. The create call then receives the quoted name
     * in that argument position instead of null.
     */
    private boolean customColorStyleSet=false;

    private HtmlAssembler htmlAssembler;

    private static final String PROGRESSBAR = "progressbar";
    private static final String CFPROGRESSBAR = "cf_progressbar";
    private static final String PROGRESSBARINIT = "ColdFusion.ProgressBar.create(";
    private static final String FN_ERROR_HANDLER = "_cf_progessbar_errorhandler";
    private static final String LOAD_STATUS_FN = "ColdFusion.ProgressBar.loadStatus";
    private static final String ERROR_HANDLER_FN = "ColdFusion.ProgressBar.errorHandler";
    private static final String STATUS_FN = "getStatus";
    private static final String ONFINISH_CALLBACK_FN = "OnFinishCallBack";
    /**
     * The single parameter name of the generated status function.
     */
    private static final String[] STATUS_FN_PARAM = {"_cf_progressBarId"};

    public boolean isAutodisplay() {
        return autodisplay;
    }

    public void setAutodisplay(boolean autodisplay) {
        this.autodisplay = autodisplay;
    }

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getOnComplete() {
        return onComplete;
    }

    public void setOnComplete(String onComplete) {
        this.onComplete = onComplete;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * Queues both stylesheets and all three scripts the bar needs, and flags the page as an Ajax
     * component; tagName is not used.
     */
    public void generateImports(String tagName, HtmlAssembler htmlAssembler){
        htmlAssembler.setAjaxComponent(true);

        htmlAssembler.importStylesheet("/resources/ext/css/ext-all.css");
        htmlAssembler.importStylesheet("/resources/cf/cf.css");
        htmlAssembler.importJS("/package/cfajax.js");
        htmlAssembler.importJS("/ext/ext-all.js");
        htmlAssembler.importJS("/package/cfprogressbar.js");
    }

    public int doStartTag() throws JspException {
        onTagStart();

        FelixUtil.checkAjaxEnabled();

        htmlAssembler = HtmlAssembler.getInstance(this.pageContext,true);

        // Runs before imports are queued, so invalid attributes throw before anything is added to
        // the assembler.
        validateAttribute();
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);

        // The div gets the bar's name, which is also the id the custom CSS selectors target with
        // "#name".
        htmlAssembler.openDivTag(name, null, null);
        JspWriter out = pageContext.getOut();
        try{
            htmlAssembler.writeHtml(out);
        }catch(IOException e){
            // write errors are ignored here
        }
        return EVAL_PAGE;
    }

    public int doEndTag() throws JspException {
        htmlAssembler.closeDivTag();

        // This must run before the create call is built, because it sets customColorStyleSet,
        // which that call reads.
        generateStyleCustomCSSClass(name);

        htmlAssembler.openScriptTag();

        htmlAssembler.appendContent("var ");

        String bindFunction = null;
        String callBackFunction = null;

        // generateBindFunction opens and closes its own function in the assembler, so it runs
        // before the init function is opened.
        if (bind != null){
            bindFunction = generateBindFunction();
        }

        // onComplete is passed to the create call as a raw script reference, for example a
        // function name.
        if (onComplete != null){
            callBackFunction = onComplete;
        }

        String functionName = htmlAssembler.openFunction(PROGRESSBAR, "init", true, true, null);

        htmlAssembler.appendContent("var ").appendContent("_cf_").appendContent(PROGRESSBAR);
        htmlAssembler.appendContent("=");

        // Arguments, in order: quoted name, status function or null, duration, interval, height,
        // width, autodisplay, completion callback or null, quoted name when custom colours exist
        // or null, and onError or null.
        htmlAssembler.appendContent(PROGRESSBARINIT)
        .appendContent(HtmlAssembler.singleQuote(name)).appendContent(',')
        .appendContent(bindFunction == null ? "null" : bindFunction).appendContent(',')
        .appendContent(duration).appendContent(',')
        .appendContent(interval).appendContent(',')
        .appendContent(height).appendContent(',')
        .appendContent(width).appendContent(',')
        .appendContent(autodisplay ? "true" : "false").appendContent(',')
        .appendContent(callBackFunction == null ? "null" : callBackFunction).appendContent(',')
        .appendContent(customColorStyleSet==true? HtmlAssembler.singleQuote(name) : "null").appendContent(',')
        .appendContent(onError == null ? "null" : onError)
        .appendContent(");");

        htmlAssembler.closeFunction();
        if (functionName != null) {
            htmlAssembler.setEventOnLoad(functionName);
        }

        htmlAssembler.closeScriptTag();

        JspWriter out = pageContext.getOut();
        try
        {
            htmlAssembler.writeHead(out);
            htmlAssembler.writeHtml(out);
        }
        catch (IOException e)
        {
            throw new OutputException(e);
        }
        finally
        {
            // The fields are reset even if writing fails, while onTagEnd runs only after a
            // successful write.
            release();
        }

        onTagEnd();

        return EVAL_PAGE;
    }

    /**
     * Builds a status function named from the "cf_progressbar" prefix and "getStatus". The bar's
     * quoted name is bound to the "_cf_progressbarid" parameter, nothing is output directly, and
     * ERROR_HANDLER_FN is the error handler. The function body is the direct call the bind
     * processor generates, and the name openFunction assigned is returned for the create call.
     */
    private String generateBindFunction() throws JspException{
        BindProcessor bindProcessor = new BindProcessor();
        bindProcessor.addBindToParam("_cf_progressbarid", "'" + name + "'");
        bindProcessor.setOutput(false);
        bindProcessor.setBindToFunction(true);
        bindProcessor.setErrorHandler(ERROR_HANDLER_FN);
        /*
         * pattern for bindexpression:
         * function cf_progressbar_getStatus(_cf_progressbarId){   <---- _cf_progressbarid
         *    bind expression;
         *    return result from the call.
         * }
         */
        bindProcessor.processBind(LOAD_STATUS_FN, "true", null, bind, false, htmlAssembler, -1, pageContext);
        // Only bind types 1, 2 and 3 are accepted; any other type throws InvalidBindTypeException
        // before any imports or functions are added.
        if ((bindProcessor.getBindType() !=2)&&
                (bindProcessor.getBindType() !=1)&&
                (bindProcessor.getBindType() !=3)){
            throw new InvalidBindTypeException();
        }
        bindProcessor.assembleImports(htmlAssembler);

        String bindFunction = htmlAssembler.openFunction(CFPROGRESSBAR, STATUS_FN, true, true, STATUS_FN_PARAM);

        bindProcessor.generateDirectCall(htmlAssembler);
        htmlAssembler.closeFunction();
        htmlAssembler.newLine();

        return bindFunction;
    }

    /**
     * Builds at most three rules, one per colour that survived cleaning. They are concatenated
     * into a single style block, and no block is written when no colour is present.
     */
    private void generateStyleCustomCSSClass(String cssclass){
        /*
         * Generating the css property specified. This will generate custom css for a specific progressbar id.
         * FOR EXAMPLE:
         * <CFPROGRESSBAR NAME="sampleprogressbar6" DURATION="10000" STYLE="BGCOLOR:##009900;TEXTCOLOR:##0033CC;PROGRESSCOLOR:BLUE;">
         *
         * produces the following style.
         * #sampleprogressbar6  .x-progress-default
         * {
         *      background-image: none;
         *      background-color: #009900;
         * }
         * #sampleprogressbar6  .x-progress-text
         * {
         *      color: #0033CC;
         * }
         * #sampleprogressbar6  .x-progress-bar
         * {
         *      background-image: none;
         *      background-color: BLUE;
         * }
         * cssclass is the id, in this case: sampleprogressbar6
         */
        String bgcss= null;
        String customStyleCss="";
        if (bgcolor != null){
            bgcss = "#"+cssclass+" "+TEMPLATE_PROGRESSBAR_BGCOLOR.replace("_BGCOLOR_",bgcolor);
            customStyleCss+=bgcss;
        }

        String textcolorcss = null;
        if (textcolor != null){
            textcolorcss = "#"+cssclass+" "+TEMPLATE_PROGRESSBAR_TEXTCOLOR.replace("_TEXTCOLOR_", textcolor);
            customStyleCss+=textcolorcss;
        }

        String progresscolorcss=null;
        if (progresscolor != null){
            progresscolorcss = " #"+cssclass +"  "+TEMPLATE_PROGRESSBAR_PROGRESSCOLOR.replace("_PROGRESSCOLOR_", progresscolor);
            customStyleCss+=progresscolorcss;
        }

        // For example, style "bgcolor:red" on a bar named pb1 gives "#pb1  .x-progress-default {
        // background-image: none; background-color: red;}".
        if (customStyleCss.length()>0){
            htmlAssembler.openStyle(customStyleCss);
            htmlAssembler.closeStyle();
            customColorStyleSet=true;
        }

    }

    /**
     * Expects name to be set, since it is trimmed without a null check. A blank duration or a
     * duration of exactly "0" after trimming is rejected before the numeric cleaning.
     */
    private void validateAttribute(){
        // validating the values.
        if (name.trim().equals("")){
            throw new EmptyProgressNameException();
        }

        if ((bind == null)&&(duration==null)){
            throw new BindOrDurationRequiredException();
        }

        if ((bind != null)&&(duration != null)){
            throw new InvalidPBAttributeCombinationException();
        }

        if (onComplete != null && onComplete.trim().length()==0){
            throw new InvalidCallbackHandlerException();
        }

        if (duration !=null && (duration.trim().length()==0 || duration.trim().equals("0"))){
            throw new InvalidDurationException();
        }

        // Non-numeric values become null; for example, "250" and "2.5" are kept, while "10px" and
        // "-5" become null.
        duration=sanitizeNumeric(duration);
        interval=sanitizeNumeric(interval);
        height=sanitizeNumeric(height);
        width=sanitizeNumeric(width);
        // Each colour is looked up in style by its hidden property name and then cleaned.
        bgcolor = sanitizeCssColor(extractStyleProperty(BGCOLOR));
        textcolor= sanitizeCssColor(extractStyleProperty(TEXT_COLOR));
        progresscolor= sanitizeCssColor(extractStyleProperty(PROGRESS_COLOR));

        // When AjaxUtils reports a hex colour format, a leading "#" is added to the colour.
        if (AjaxUtils.checkHexaColorFormat(bgcolor)){
            bgcolor = '#'+bgcolor;
        }
        if (AjaxUtils.checkHexaColorFormat(textcolor)){
            textcolor = '#'+textcolor;
        }
        if (AjaxUtils.checkHexaColorFormat(progresscolor)){
            progresscolor = '#'+progresscolor;
        }
    }

    /**
     * The trimmed value is tested against digits with an optional decimal part, but a matching
     * value is returned untrimmed, so " 250 " keeps its spaces. Null passes through unchanged.
     */
    static String sanitizeNumeric(String value)
    {
        if (value != null && !(value.trim().matches("\\d+(\\.\\d+)?")))
        {
            return null;
        }
        else return value;
    }

    /**
     * Any character outside the allowed set nulls the whole value, so "red;}" becomes null while
     * "rgb(14%, 51%, 24%)" is kept.
     */
    static String sanitizeCssColor(String color)
    {
        // a-zA-Z for color names (eg. "blue", "red", etc)
        // 0-9    for hex strings  (eg. "#ff25c8")
        // ,      for rgb strings  (eg. "rgb(100, 150, 200)")
        // .()%/  for rgb strings  (eg. "rgb(14%, 51%, 24%)"

        if (color != null && !(color.matches("[A-Za-z0-9#(),.%/ -]*")))
        {
            return null;
        }
        else return color;
    }

    /**
     * Wraps onComplete in a generated function named from "cf_progressbar" and "OnFinishCallBack",
     * whose body is the bind processor's direct call, and returns the assigned function name.
     */
    private String generateCallBackFunction()throws JspException{

        BindProcessor bindProcessor = new BindProcessor();
        bindProcessor.setOutput(false);
        bindProcessor.setBindToFunction(false);
        bindProcessor.processBind(null, "true", null, onComplete, false, htmlAssembler, 1, pageContext);
        bindProcessor.assembleImports(htmlAssembler);

        String callBackFunction = htmlAssembler.openFunction(CFPROGRESSBAR, ONFINISH_CALLBACK_FN, true, true, null);

        bindProcessor.generateDirectCall(htmlAssembler);
        htmlAssembler.closeFunction();
        htmlAssembler.newLine();

        return callBackFunction;
    }

    /**
     * Splits style on semicolons and trims each entry, then skips entries with no colon or a
     * leading colon. Names match ignoring case and the first match wins. The value is not trimmed:
     * "bgcolor;BGCOLOR: red" yields " red", while "bgcolor :red" does not match because the name
     * keeps its trailing space.
     */
    private String extractStyleProperty(String propertyname){
        String value=null;
        if ((style==null)||(style.length()==0)){
            return value;
        }

        StringTokenizer st = new StringTokenizer(style,";");
        while(st.hasMoreTokens()){
            String property = st.nextToken();
            property = property.trim();
            int colonIndex = property.indexOf(':');
            if (colonIndex<=0){
                continue;
            }
            String pname = property.substring(0,colonIndex);
            String pvalue = property.substring(colonIndex+1, property.length());
            if (pname.equalsIgnoreCase(propertyname)){
                value = pvalue;
                break;
            }
        }
        return value;
    }

    /**
     * GenericTag release method implementation
     */
    @Override
    public void release(){
        // Restores each attribute and derived colour to its default, including autodisplay true,
        // interval "1000" and no custom CSS, so a reused handler starts fresh.
        autodisplay = true;
        bind = null;
        onComplete = null;
        duration = null;
        height = null;
        interval = "1000";
        name=null;
        width=null;
        onError=null;

        style=null;
        bgcolor=null;
        textcolor=null;
        progresscolor=null;
        customColorStyleSet=false;

    }


    /**
     * Unlike the validation errors below, this extends ApplicationException and is thrown while
     * the bind function is generated, not during attribute checks.
     */
    public static class InvalidBindTypeException extends ApplicationException {
    }

    /**
     * Each validation failure has its own exception type with no fields, so the type alone
     * identifies which rule was broken.
     */
    public class BindOrDurationRequiredException extends TagValidationException{
    }

    public class InvalidPBAttributeCombinationException extends TagValidationException
    {
    }

    public class EmptyProgressNameException extends TagValidationException
    {
    }

    public class InvalidCallbackHandlerException extends TagValidationException
    {
    }

    public class InvalidDurationException extends TagValidationException
    {
    }

    public class IntervalNotDefinedException extends TagValidationException
    {
    }

}
