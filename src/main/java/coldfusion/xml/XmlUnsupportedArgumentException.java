package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

public class XmlUnsupportedArgumentException extends ExpressionException {

    public String function;

    public String type;

    public XmlUnsupportedArgumentException(String function, String type) {
        this.function = function;
        this.type = type;
    }
}
