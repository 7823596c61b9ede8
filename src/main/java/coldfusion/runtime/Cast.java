package coldfusion.runtime;

import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import org.w3c.dom.Node;

/**
 * Conversions between CFML values.
 */
public class Cast {

    /**
     * A value that can't be converted to the asked type.
     */
    public static class CantConvertException extends ExpressionException {
        public Object value;
        public String type;

        public CantConvertException(Object value, String type) {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * yes/no, true/false and numbers (non-zero is true); null is false.
     */
    public static boolean _boolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")) {
            return false;
        }
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            throw new CantConvertException(value, "boolean");
        }
    }

    public static boolean _boolean(Object value, boolean defaultValue) {
        try {
            return value == null ? defaultValue : _boolean(value);
        } catch (CantConvertException e) {
            return defaultValue;
        }
    }

    public static int _int(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        try {
            return (int) Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new CantConvertException(value, "integer");
        }
    }

    /**
     * Casts to the given class; null stays null.
     */
    public static Object _cast(Object value, Class type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == Integer.class) {
            return Integer.valueOf(_int(value));
        }
        if (type == Boolean.class) {
            return Boolean.valueOf(_boolean(value));
        }
        if (type == String.class) {
            return value.toString();
        }
        throw new CantConvertException(value, type.getSimpleName());
    }

    /**
     * XML text is parsed, a DOM node wrapped.
     */
    public static XmlNodeList _Xml(Object value) {
        if (value instanceof XmlNodeList) {
            return (XmlNodeList) value;
        }
        if (value instanceof Node) {
            return new XmlNodeList((Node) value, false);
        }
        if (value instanceof String) {
            return XmlProcessor.parse((String) value, false);
        }
        throw new CantConvertException(value, "XML");
    }
}
