package coldfusion.xml;

import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XsltTransformer;

/**
 * Passes the parameters of XmlTransform and XmlSearch to Saxon.
 */
public class ParamUtil {

    public static void setXsltParams(XsltTransformer transformer, Map params) {
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            transformer.setParameter(new QName(e.getKey().toString()), toXdm(e.getValue()));
        }
    }

    /** Declares each parameter as an XPath variable. */
    public static void declareVariables(XPathCompiler xpath, Map params) {
        for (Object key : params.keySet()) {
            xpath.declareVariable(new QName(key.toString()));
        }
    }

    public static void setXpathParams(XPathSelector selector, Map params) throws net.sf.saxon.s9api.SaxonApiException {
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            selector.setVariable(new QName(e.getKey().toString()), toXdm(e.getValue()));
        }
    }

    private static XdmAtomicValue toXdm(Object value) {
        if (value instanceof Boolean) {
            return new XdmAtomicValue((Boolean) value);
        }
        if (value instanceof Integer || value instanceof Long) {
            return new XdmAtomicValue(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new XdmAtomicValue(((Number) value).doubleValue());
        }
        return new XdmAtomicValue(String.valueOf(value));
    }
}
