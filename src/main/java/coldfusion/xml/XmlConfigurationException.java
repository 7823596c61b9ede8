package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

public class XmlConfigurationException extends ExpressionException {

    public String component;

    public String detail;

    public XmlConfigurationException(String component, String detail) {
        this.component = component;
        this.detail = detail;
    }
}
