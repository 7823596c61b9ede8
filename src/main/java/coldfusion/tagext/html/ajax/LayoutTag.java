package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;

/**
 * The layout tags' rules.
 */
public class LayoutTag {

    /** A tag placed inside a tag that may not hold it. */
    public static class InvalidParentTagException extends TagValidationException {
        public String tag;
        public String parent;

        public InvalidParentTagException(String tag, String parent) {
            this.tag = tag;
            this.parent = parent;
        }
    }
}
