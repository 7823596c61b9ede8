package coldfusion.tagext.html.form;

import coldfusion.runtime.Array;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.html.ajax.HtmlAssembler;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.jsp.JspException;

/**
 * The cfinput tag: writes its input and gives its form a copy of its data (the JSP host reuses a tag handler for
 * the next tag of the page). Validating onBlur, the input checks itself when it loses the focus.
 */
public class InputTagData extends FormChildTag implements FormField, Cloneable {

    public String name;

    public String mask;

    public FormTag _parentFormTag;

    private String type = "text";

    private String value;

    private String message;

    private ArrayList validate = new ArrayList();

    private String validateAt = "onSubmit";

    private String onValidate;

    private String onError = "_CF_onError";

    private String pattern;

    private String min;

    private String max;

    private String maxLength;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** A comma-separated list of validation types. */
    public void setValidate(String types) {
        validate = new ArrayList();
        for (String t : types.split(",")) {
            if (t.trim().length() > 0) {
                validate.add(t.trim().toUpperCase());
            }
        }
    }

    /** Where to validate: a comma-separated list of onSubmit, onBlur. */
    public void setValidateAt(String validateAt) {
        this.validateAt = validateAt;
    }

    public void setOnValidate(String onValidate) {
        this.onValidate = onValidate;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /** The bounds of a range check: "min,max", either may be left out. */
    public void setRange(String range) {
        String[] bounds = range.split(",", -1);
        min = bounds[0].trim().isEmpty() ? null : bounds[0].trim();
        max = bounds.length < 2 || bounds[1].trim().isEmpty() ? null : bounds[1].trim();
    }

    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList getValidate() {
        return validate;
    }

    public boolean getValidateAt_onSubmit() {
        return validateAt.toLowerCase().contains("onsubmit");
    }

    public boolean getRequired() {
        return required;
    }

    public String getOnValidate() {
        return onValidate;
    }

    public String getType() {
        return type;
    }

    public Object getMaxLength() {
        return maxLength;
    }

    public String getPattern() {
        return pattern;
    }

    public Object getMin() {
        return min;
    }

    public Object getMax() {
        return max;
    }

    public String getOnError() {
        return onError;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        _parentFormTag = (FormTag) findAncestorWithClass(this, FormTag.class);
        StringBuilder input = new StringBuilder("<input type=\"").append(HtmlAssembler.htmlAttributeEncode(type))
                .append("\" name=\"").append(HtmlAssembler.htmlAttributeEncode(name)).append("\" id=\"")
                .append(HtmlAssembler.htmlAttributeEncode(name)).append('"');
        if (value != null) {
            input.append(" value=\"").append(HtmlAssembler.htmlAttributeEncode(value)).append('"');
        }
        if (maxLength != null) {
            input.append(" maxlength=\"").append(HtmlAssembler.htmlAttributeEncode(maxLength)).append('"');
        }
        if (validateAt.toLowerCase().contains("onblur")) {
            Array types = new Array();
            types.addAll(validate);
            String onBlur = JavascriptHelper.getOnBlur(this, types, message, pattern, min, max, maxLength, required);
            if (onBlur.length() > 0) {
                input.append(" onblur=\"").append(HtmlAssembler.htmlAttributeEncode(onBlur)).append('"');
            }
        }
        input.append("/>");
        try {
            pageContext.getOut().write(input.toString());
            if (_parentFormTag != null) {
                _parentFormTag.addChild(clone());
            }
        } catch (IOException e) {
            throw new OutputException(e);
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        release();
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release() {
        name = null;
        mask = null;
        _parentFormTag = null;
        type = "text";
        value = null;
        message = null;
        validate = new ArrayList();
        validateAt = "onSubmit";
        onValidate = null;
        onError = "_CF_onError";
        pattern = null;
        min = null;
        max = null;
        maxLength = null;
        required = false;
        super.release();
    }
}
