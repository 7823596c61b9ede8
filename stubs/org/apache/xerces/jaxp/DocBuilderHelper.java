/*
 * Replacement: the Xerces build the server ships has this helper; the served Xerces lacks it.
 * It makes a Xerces DocumentBuilder with the given attributes and features.
 */
package org.apache.xerces.jaxp;

import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

public class DocBuilderHelper {

    /**
     * A namespace-aware Xerces builder with each attribute and feature set (features may be null).
     */
    public static DocumentBuilder getDocumentBuilder(Hashtable attributes, Hashtable features, boolean validating) {
        DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
        factory.setNamespaceAware(true);
        factory.setValidating(validating);
        try {
            for (Object o : attributes.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                factory.setAttribute((String) e.getKey(), e.getValue());
            }
            if (features != null) {
                for (Object o : features.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    factory.setFeature((String) e.getKey(), (Boolean) e.getValue());
                }
            }
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new FactoryConfigurationError(e);
        }
    }
}
