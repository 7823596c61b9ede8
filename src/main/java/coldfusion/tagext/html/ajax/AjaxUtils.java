package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;

/**
 * Attribute checks shared by the ajax tags.
 */
public class AjaxUtils {

    public static class InvalidOverflowException extends TagValidationException {
        public String value;
        public String tag;

        public InvalidOverflowException(String value, String tag) {
            this.value = value;
            this.tag = tag;
        }
    }

    /**
     * @throws InvalidOverflowException unless the value is auto, hidden, scroll or visible
     */
    public static void validateOverFlowValues(String overflow, String tagName) {
        if (overflow == null || !overflow.toLowerCase().matches("auto|hidden|scroll|visible")) {
            throw new InvalidOverflowException(overflow, tagName);
        }
    }

    /** Whether the value is a hex colour written without '#' (3 or 6 hex digits). */
    public static boolean checkHexaColorFormat(String color) {
        return color != null && color.trim().matches("[0-9A-Fa-f]{3}|[0-9A-Fa-f]{6}");
    }
}
