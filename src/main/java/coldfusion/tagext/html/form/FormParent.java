package coldfusion.tagext.html.form;

import java.util.List;

/**
 * A tag that holds form fields.
 */
public interface FormParent {

    /** The fields, and parents of fields, it holds, in page order. */
    List getChildren();
}
