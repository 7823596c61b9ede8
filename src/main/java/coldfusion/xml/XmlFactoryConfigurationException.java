package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

public class XmlFactoryConfigurationException extends ExpressionException {

    public String factory;

    public XmlFactoryConfigurationException(String factory) {
        this.factory = factory;
    }
}
