package coldfusion.xml;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;

import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.apache.xerces.jaxp.validation.XMLSchemaFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Well-formedness and schema validation of XML documents (IsXML, XmlValidate, XmlParse with a schema).
 * The XML and the schema may each be given as text, as a file path or as a URL.
 */
public class XmlValidator {

    private static final String SCHEMA_FEATURE = "http://apache.org/xml/features/validation/schema";

    private static final String DECLARATION_HANDLER = "http://xml.org/sax/properties/declaration-handler";

    private final String schema;

    private boolean allowXXE = XmlProcessor.allowExternalEntities;

    XmlValidator(String schema) {
        this.schema = schema;
    }

    public String getSchema() {
        return schema;
    }

    public void setAllowXXE(boolean allowXXE) {
        this.allowXXE = allowXXE;
    }

    public static Map doValidation(String xml) {
        return doValidation(xml, null, null);
    }

    public static Map doValidation(String xml, String schema) {
        return doValidation(xml, schema, null);
    }

    /**
     * Validates against the given schema, or the one the document names.
     *
     * @return status (true when valid), errors, warnings and fatalerrors (arrays of messages)
     */
    public static Map doValidation(String xml, String schema, Map xmlParserOptions) {
        final Array errors = new Array();
        final Array warnings = new Array();
        final Array fatalErrors = new Array();
        XmlValidator validator = new XmlValidator(schema);
        try {
            XMLReader reader = validator.newReader(xmlParserOptions, true);
            reader.setErrorHandler(new DefaultHandler2() {
                public void warning(SAXParseException e) {
                    warnings.add(e.getMessage());
                }

                public void error(SAXParseException e) {
                    errors.add(e.getMessage());
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            reader.parse(XmlProcessor.getXMLInputSource(xml));
        } catch (SAXException | IOException | ParserConfigurationException e) {
            fatalErrors.add(e.getMessage());
        }
        Struct result = new Struct();
        result.put("status", Boolean.valueOf(errors.isEmpty() && fatalErrors.isEmpty()));
        result.put("errors", errors);
        result.put("warnings", warnings);
        result.put("fatalerrors", fatalErrors);
        return result;
    }

    public static boolean isWellFormed(String xml) {
        return isWellFormed(xml, null);
    }

    /**
     * @return whether the XML parses
     * @throws XmlProcessException when it declares an external entity and the options don't allow them
     */
    public static boolean isWellFormed(String xml, Map xmlParserOptions) {
        XmlValidator validator = new XmlValidator(null);
        try {
            XMLReader reader = validator.newReader(xmlParserOptions, false);
            if (!validator.allowXXE) {
                reader.setProperty(DECLARATION_HANDLER, new DefaultHandler2() {
                    public void externalEntityDecl(String name, String publicId, String systemId) {
                        throw new XmlProcessException("Parsing", "The external entity " + name + " is not allowed.");
                    }
                });
            }
            reader.parse(XmlProcessor.getXMLInputSource(xml));
            return true;
        } catch (SAXException | IOException | ParserConfigurationException e) {
            return false;
        }
    }

    public static XmlNodeList parse(String xml, boolean caseSensitive, String schema) {
        return parse(xml, caseSensitive, schema, null);
    }

    /**
     * Parses the XML and validates it against the schema; an invalid document is an error.
     */
    public static XmlNodeList parse(String xml, boolean caseSensitive, String schema, Map xmlParserOptions) {
        if (StringUtils.isBlank(schema)) {
            return XmlProcessor.parse(xml, caseSensitive, xmlParserOptions);
        }
        XmlValidator validator = new XmlValidator(schema);
        try {
            DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
            factory.setNamespaceAware(true);
            factory.setSchema(validator.loadSchema());
            XmlProcessor.addParserPropertiesFromOptions(factory, validator, xmlParserOptions);
            factory.setFeature(XmlProcessor.EXTERNAL_ENTITIES_FEATURE, validator.allowXXE);
            factory.setFeature(XmlProcessor.EXTERNAL_PARAMETER_ENTITIES_FEATURE, validator.allowXXE);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler2() {
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            Document doc = builder.parse(XmlProcessor.getXMLInputSource(xml));
            return new XmlNodeList(doc, caseSensitive);
        } catch (SAXException | IOException e) {
            throw new XmlProcessException("Parsing", e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new XmlFactoryConfigurationException("Parser");
        }
    }

    private XMLReader newReader(Map xmlParserOptions, boolean validating)
            throws ParserConfigurationException, SAXException {
        SAXParserFactoryImpl factory = new SAXParserFactoryImpl();
        factory.setNamespaceAware(true);
        if (validating && StringUtils.isNotBlank(schema)) {
            factory.setSchema(loadSchema());
        } else if (validating) {
            factory.setValidating(true);
            factory.setFeature(SCHEMA_FEATURE, true);
        }
        XMLReader reader = factory.newSAXParser().getXMLReader();
        XmlProcessor.addParserPropertiesFromOptions(reader, this, xmlParserOptions);
        reader.setFeature(XmlProcessor.EXTERNAL_ENTITIES_FEATURE, allowXXE);
        reader.setFeature(XmlProcessor.EXTERNAL_PARAMETER_ENTITIES_FEATURE, allowXXE);
        return reader;
    }

    private Schema loadSchema() throws SAXException, ParserConfigurationException {
        SAXParserFactoryImpl factory = new SAXParserFactoryImpl();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setFeature(XmlProcessor.EXTERNAL_ENTITIES_FEATURE, allowXXE);
        reader.setFeature(XmlProcessor.EXTERNAL_PARAMETER_ENTITIES_FEATURE, allowXXE);
        return new XMLSchemaFactory().newSchema(new SAXSource(reader, XmlProcessor.getXMLInputSource(schema)));
    }
}
