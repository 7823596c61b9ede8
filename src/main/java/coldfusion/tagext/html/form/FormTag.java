package coldfusion.tagext.html.form;

import coldfusion.tagext.GenericTag;

/**
 * The cfform tag.
 */
public class FormTag extends GenericTag {
}
