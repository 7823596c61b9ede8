package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

import java.io.IOException;

public class XmlIOException extends ExpressionException {

    public String detail;

    public XmlIOException(IOException e) {
        this.detail = e.toString();
    }
}
