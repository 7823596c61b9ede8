package coldfusion.tagext.html.form;

import coldfusion.tagext.GenericTag;

/**
 * A tag of a form's field.
 */
public abstract class FormChildTag extends GenericTag {

    public boolean required;

    public abstract String getType();

    public void setRequired(boolean required) {
        this.required = required;
    }
}
