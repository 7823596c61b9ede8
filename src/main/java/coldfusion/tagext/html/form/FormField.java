package coldfusion.tagext.html.form;

import java.util.ArrayList;

/**
 * A form field's validation data.
 */
public interface FormField {

    String getName();

    /** The message shown when the value fails validation. */
    String getMessage();

    /** The validation types (upper case), never null. */
    ArrayList getValidate();

    /** Whether the field is checked when the form is submitted. */
    boolean getValidateAt_onSubmit();

    boolean getRequired();

    /** The JavaScript function that validates the field, or null. */
    String getOnValidate();

    /** The field's type (text, password...). */
    String getType();

    /** The most characters, or null. */
    Object getMaxLength();

    /** The regular expression of a regex check, or null. */
    String getPattern();

    /** The bounds of a range check, or null. */
    Object getMin();

    Object getMax();

    /** The JavaScript function that reports a failed check. */
    String getOnError();
}
