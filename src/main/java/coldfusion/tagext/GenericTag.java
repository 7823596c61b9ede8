package coldfusion.tagext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the server's tag handlers: the JSP page context and parent, and the Tag constants. For a BodyTag,
 * the body is included as it is, never buffered.
 */
public class GenericTag extends TagSupport {

    /**
     * Hook called first by doStartTag; the base does nothing.
     */
    protected void onTagStart() {
    }

    /**
     * Hook called last by doEndTag; the base does nothing.
     */
    protected void onTagEnd() {
    }

    public void setBodyContent(BodyContent bodyContent) {
    }

    public void doInitBody() throws JspException {
    }
}
