package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

public class XmlProcessException extends ExpressionException {

    public String phase;

    public String detail;

    public XmlProcessException(String phase, String detail) {
        this.phase = phase;
        this.detail = detail;
    }
}
