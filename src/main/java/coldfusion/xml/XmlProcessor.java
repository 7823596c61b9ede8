/*
 * Handles XML work for the runtime: parsing, well-formedness and schema checks, XSLT transforms
 * and XPath searches, all through static methods. A static initializer turns system properties
 * into shared defaults: an external-entity switch, an entity-expansion limit on one Xerces
 * SecurityManager, and DOM attribute tables. Per-call option maps can override both defaults
 * through the ALLOWEXTERNALENTITIES and ENTITYEXPANSIONLIMIT keys. A reference string is resolved
 * in order as a URL, a file, then a file under the template base directory, and is otherwise
 * treated as literal XML text. Transforms use Saxon when XSLT 2 is requested and not overridden,
 * and JAXP otherwise; searches compile XPath with Saxon against the wrapped DOM and convert
 * results to runtime values.
 */
package coldfusion.xml;

import coldfusion.runtime.Array;
import coldfusion.runtime.ArrayUtil;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.jaxp.DocBuilderHelper;
import org.apache.xerces.util.SecurityManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class XmlProcessor {

	public static final String ALLOW_EXTERNAL_ENTITIES = "coldfusion.xml.allowExternalEntities";

	public static final String ENTITY_EXPANSION_LIMIT = "coldfusion.xml.entityExpansionLimit";

	public static final String ALLOW_PATH_CHARACTERS = "coldfusion.xml.allowPathCharacters";

	public static final String EXTERNAL_ENTITIES_FEATURE = "http://xml.org/sax/features/external-general-entities";

	public static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE = "http://xml.org/sax/features/external-parameter-entities";

	public static final String SECURITY_MANAGER_FEATURE = "http://apache.org/xml/properties/security-manager";

	/**
	 * Defaults to false and changes only when the coldfusion.xml.allowExternalEntities system
	 * property is present. getAllowXXE falls back to this value when an options map does not set
	 * the key.
	 */
	public static boolean allowExternalEntities = false;

	public static final String EXTERNAL_ENTITIES_KEY = "ALLOWEXTERNALENTITIES";

	public static final String ENTITY_EXPANSION_LIMIT_KEY = "ENTITYEXPANSIONLIMIT";

	/**
	 * Shared by both default attribute tables, and returned by getXMLSecurityManager whenever a
	 * call gives no positive limit. Changing it therefore affects every parse that uses the
	 * defaults.
	 */
	static final SecurityManager xmlSecurityManager = new SecurityManager();

    /**
     * Volatile so the double-checked locking in getProcessor publishes a fully built Processor.
     * That one instance then serves all transforms and searches.
     */
    private static volatile Processor processor;
    
    /**
     * When true, doTransform ignores its useXSLT2 argument and always takes the JAXP path.
     */
    private static boolean overrideUseXSLT2 = false;

	/**
	 * Passed to DocBuilderHelper by parse. Turns off DTD grammar loading and external DTD loading,
	 * and attaches the shared security manager.
	 */
	static Hashtable<String, Object> domDefaultAttributes = new Hashtable<String, Object>();

	static Hashtable<String, Object> domDefaultValidationAttributes = new Hashtable<String, Object>();

	static {
		String property = System.getProperty("coldfusion.xml.usexslt1");
		if(property != null) {
			overrideUseXSLT2 = Cast._boolean(property, false);
		}
		property = System.getProperty(ALLOW_EXTERNAL_ENTITIES);
		if(property != null) {
			allowExternalEntities = Cast._boolean(property,true);
		}
		// Integer.getInteger returns the manager's own current limit when the property is absent
		// or not a number. Zero or negative values are skipped, so the manager keeps its existing
		// limit.
		int limit = Integer.getInteger(ENTITY_EXPANSION_LIMIT,
                xmlSecurityManager.getEntityExpansionLimit());
        if (limit > 0) {
            xmlSecurityManager.setEntityExpansionLimit(limit);
        }
		domDefaultAttributes.put(
                "http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
                Boolean.FALSE);
        domDefaultAttributes.put(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                Boolean.FALSE);
        domDefaultAttributes.put(SECURITY_MANAGER_FEATURE,
                xmlSecurityManager);
		domDefaultValidationAttributes.put(
                "http://apache.org/xml/features/validation/schema",
                Boolean.TRUE);
        domDefaultValidationAttributes
                .put("http://apache.org/xml/features/validation/schema-full-checking",
                        Boolean.TRUE);
        domDefaultValidationAttributes.put(SECURITY_MANAGER_FEATURE,
                xmlSecurityManager);
	}

    public static java.util.Map SchemaValidate(String xmlStr)
    {
		return XmlValidator.doValidation(xmlStr);
	}
    
    // the first parameter may be of type String or XmlNodeList, then schemaValidate() function redirects.
    public static java.util.Map SchemaValidate(Object obj, String XmlSchema) {
		java.util.Map retval = null;

		if (obj instanceof String) {
			retval = XmlValidator.doValidation((String) obj, XmlSchema);
		} else {
			// Non-string input is validated as the text its toString() produces.
			retval = XmlValidator.doValidation(obj.toString(), XmlSchema);
		}

		return retval;

	}

	public static java.util.Map SchemaValidate(Object obj, String XmlSchema,
			Map xmlParserOptions) {
		java.util.Map retval = null;

		if (obj instanceof String) {
			retval = XmlValidator.doValidation((String) obj, XmlSchema,
					xmlParserOptions);
		} else {
			retval = XmlValidator.doValidation(obj.toString(), XmlSchema,
					xmlParserOptions);
		}
		return retval;
	}

    public static boolean IsXML(String str) {
		return XmlValidator.isWellFormed(str);
	}

    public static boolean IsXML(String str, Map xmlParserOptions) {
		return XmlValidator.isWellFormed(str, xmlParserOptions);
	}

    // If Object is of type XmlNodeList, get its NodeType.
    public static String getXmlNodeType(Object obj) {
		if (obj instanceof XmlNodeList) {
			if (((XmlNodeList) obj).getFirstNode() == null) {
				throw new XmlUnsupportedArgumentException("XmlGetNodeType",
						"XmlDocument");
			}

			Node node = ((XmlNodeList) obj).getFirstNode();
			short nodeType = node.getNodeType();

			String nodeTypeStr = "ELEMENT_NODE";
			switch (nodeType) {
			case Node.ATTRIBUTE_NODE:
				nodeTypeStr = "ATTRIBUTE_NODE";
				break;

			case Node.CDATA_SECTION_NODE:
				nodeTypeStr = "CDATA_SECTION_NODE";
				break;

			case Node.COMMENT_NODE:
				nodeTypeStr = "COMMENT_NODE";
				break;

			case Node.DOCUMENT_FRAGMENT_NODE:
				nodeTypeStr = "DOCUMENT_FRAGMENT_NODE";
				break;

			case Node.DOCUMENT_NODE:
				nodeTypeStr = "DOCUMENT_NODE";
				break;

			case Node.DOCUMENT_TYPE_NODE:
				nodeTypeStr = "DOCUMENT_TYPE_NODE";
				break;

			case Node.ELEMENT_NODE:
				nodeTypeStr = "ELEMENT_NODE";
				break;

			case Node.ENTITY_NODE:
				nodeTypeStr = "ENTITY_NODE";
				break;

			case Node.ENTITY_REFERENCE_NODE:
				nodeTypeStr = "ENTITY_REFERENCE_NODE";
				break;

			case Node.NOTATION_NODE:
				nodeTypeStr = "NOTATION_NODE";
				break;

			case Node.PROCESSING_INSTRUCTION_NODE:
				nodeTypeStr = "PROCESSING_INSTRUCTION_NODE";
				break;

			case Node.TEXT_NODE:
				nodeTypeStr = "TEXT_NODE";
				break;

			default:
				nodeTypeStr = "unknown";
				break;
			}
			return nodeTypeStr;
		} else {
			throw new XmlUnsupportedArgumentException("XmlGetNodeType",
					"XmlDocument");
		}
	}

    /**
     * With null options, the shared entity default and the shared security manager both apply.
     */
    public static XmlNodeList parse(String xmlStr, boolean caseSensitive) {
		return parse(xmlStr, caseSensitive, (Map) null);
	}

	public static XmlNodeList parse(String xmlStr, boolean caseSensitive,
			Map xmlParserOptions) {

		// xmlStr may be literal XML, a URL or a file path; getXMLInputSource decides which and
		// sets a system id for the non-literal cases.
		InputSource input = getXMLInputSource(xmlStr);
		DocumentBuilder builder = null;
		Document doc = null;
		try {
            // Starts as the shared table and is cloned only before a change, so a per-call
            // security manager never alters the defaults seen by other calls.
            Hashtable<String, Object> attributes = domDefaultAttributes;
            Hashtable<String, Object> features = null;

			// When external entities are not allowed, both general and parameter external entities
			// are switched off. Otherwise features stays null and the builder's own defaults
			// apply.
			boolean allowXXE = getAllowXXE(xmlParserOptions);
			if (!allowXXE) {
				features = new Hashtable<String, Object>();
				features.put(EXTERNAL_ENTITIES_FEATURE, false);
				features.put(EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
			}
			SecurityManager manager = getXMLSecurityManager(xmlParserOptions);
            // Identity comparison: getXMLSecurityManager returns the shared instance unless the
            // options carry a positive limit.
            if (manager != xmlSecurityManager) {
                attributes = (Hashtable) domDefaultAttributes.clone();
                attributes.put(SECURITY_MANAGER_FEATURE, manager);
            }
			builder = DocBuilderHelper.getDocumentBuilder(attributes, features, false);
			doc = builder.parse(input);
		} catch (FactoryConfigurationError e) {
			throw new XmlFactoryConfigurationException("Parser");
		} catch (SAXException e) {
			throw new XmlProcessException("Parsing", e.getMessage());
		} catch (IOException e) {
			throw new XmlProcessException("Parsing", e.getMessage());
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return new XmlNodeList(doc, caseSensitive);
	}

	/**
	 * xmlParser may be a DocumentBuilderFactory or an XMLReader; any other type gets no settings.
	 */
	static void addParserPropertiesFromOptions(Object xmlParser,
			XmlValidator validator, Map xmlParserOptions)
			throws ParserConfigurationException, SAXNotRecognizedException,
			SAXNotSupportedException {
		boolean allowXXE = getAllowXXE(xmlParserOptions);

		boolean allowXXESetOnValidator = false;

		// With a validator present, this method never sets the external-entity features on the
		// parser. The validator receives allowXXE only when it has no schema, so with a schema
		// neither side is touched here.
		if (validator != null) {
			allowXXESetOnValidator = true;
			if (StringUtils.isBlank(validator.getSchema())) {
				validator.setAllowXXE(allowXXE);
			}
		}

		// If a validator is present, it takes care of the external entity features.
		SecurityManager manager = getXMLSecurityManager(xmlParserOptions);
		if (xmlParser instanceof DocumentBuilderFactory) {
			DocumentBuilderFactory factory = (DocumentBuilderFactory) xmlParser;
			if (!allowXXESetOnValidator) {
				factory.setFeature(EXTERNAL_ENTITIES_FEATURE, allowXXE);
				factory.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE,
						allowXXE);
			}
			// The security manager is applied whether or not a validator handled the entity
			// features.
			factory.setAttribute(SECURITY_MANAGER_FEATURE, manager);
		} else if (xmlParser instanceof XMLReader) {
			XMLReader parser = (XMLReader) xmlParser;
			if (!allowXXESetOnValidator) {
				parser.setFeature(EXTERNAL_ENTITIES_FEATURE, allowXXE);
				parser.setFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE, allowXXE);
			}
			parser.setProperty(SECURITY_MANAGER_FEATURE, manager);
		}
	}

	/**
	 * A missing map, or a map without the key, yields the global default. A present value is
	 * converted by Cast._boolean, with the global default passed as its second argument.
	 */
	public static boolean getAllowXXE(Map xmlParserOptions) {
		if (xmlParserOptions != null) {
            Object value = xmlParserOptions.get(EXTERNAL_ENTITIES_KEY);
            if (value != null) {
			return Cast._boolean(value, allowExternalEntities);
			}
		}
		return allowExternalEntities;
	}

	/**
	 * Builds a fresh manager only for a positive integer limit; e.g. {ENTITYEXPANSIONLIMIT: 500}
	 * gives a new manager with limit 500. Zero, negative or unconvertible values such as "abc"
	 * return the shared manager.
	 */
	static SecurityManager getXMLSecurityManager(Map xmlParserOptions) {
		SecurityManager manager = xmlSecurityManager;
		if (xmlParserOptions != null) {
            Object value = xmlParserOptions.get(ENTITY_EXPANSION_LIMIT_KEY);
            if (value != null) {
				try {
					int limit = Cast._int(value);
					if (limit > 0) {
                        manager = new SecurityManager();
                        manager.setEntityExpansionLimit(limit);
					}
                } catch (Exception ex) {
					// default is fine.
				}
			}
		}
		return manager;
	}

	/**
	 * Tries the string as a URL first. A MalformedURLException only means it is not a URL, but an
	 * IOException on a well-formed URL throws XmlIOException instead of falling back to files.
	 * Returns null when no URL, file or template-relative file is found; callers then treat the
	 * string as literal text.
	 */
	public static InputStream getXMLInputStream(String xmlreference) {
		InputStream stream = null;

		try {
			URL url = new URL(xmlreference);

			URLConnection urlConnection = url.openConnection();

			stream = urlConnection.getInputStream();

		} catch (MalformedURLException e) {
			// ignored and not to be handled
		} catch (IOException e) {
			throw new XmlIOException(e);
		}

		if (stream == null) //
		{
			try {
				File file = getFile(xmlreference);
				if (file != null) {
					stream = new FileInputStream(file);

				} else {
					// Use template file base dir to try and load file
					String relPath = XmlPathUtil.getTemplatePathBaseDir();
					if (relPath != null && relPath.length() > 0) {
						// For example, a base dir "/app/web" and the reference "data.xml" give
						// "/app/web/data.xml" on a Unix separator.
						relPath = relPath + File.separatorChar + xmlreference;
						file = getFile(relPath);
						if (file != null) {
							stream = new FileInputStream(file);
						}
					}
				}
			} catch (FileNotFoundException fe) {
				// don't care, if no file found.
			}
		}

		return stream;
	}

	/**
	 * Same classification as getXMLInputSource, but goes through getXMLInputStream and sets no
	 * system id, so relative references inside the document have no location to resolve against.
	 */
	public static InputSource getInputSource(String xmlreference) {
		InputSource input = null;

		// A string whose first non-space character is '<', or one longer than 2000 characters, is
		// always taken as literal XML and never looked up.
		if (!startsWithXMLCharacter(xmlreference)
				&& xmlreference.length() <= 2000) {
			InputStream stream = getXMLInputStream(xmlreference);
			if (stream != null) {
				input = new InputSource(stream);
			} else {
				input = new InputSource(new StringReader(xmlreference));
			}
		} else {
			input = new InputSource(new StringReader(xmlreference));
		}
		return input;
	}

	public static InputSource getXMLInputSource(String xmlreference) {

		InputSource source = null;
		if (!startsWithXMLCharacter(xmlreference)
				&& xmlreference.length() <= 2000) {
			try {
				URL url = new URL(xmlreference);

				URLConnection urlConnection = url.openConnection();

				InputStream stream = urlConnection
						.getInputStream();

				source = new InputSource(stream);
				// The system id lets relative entity and DTD references in the fetched document
				// resolve against its URL.
				source.setSystemId(url.toString());
				// Returns at once on a successful URL open, so a string that parses as a URL is
				// never also tried as a file.
				return source;

			} catch (MalformedURLException e) {
				// ignored.
				// another possiblity - this could be a file.
			} catch (IOException e) {
				throw new XmlIOException(e);
			}

			try {
				File file = getFile(xmlreference);
				if (file != null) {
					source = new InputSource(new FileInputStream(file));
					source.setSystemId(file.toURL().toString());
				} else {
					// Use template file base dir to try and load file
					String relPath = XmlPathUtil.getTemplatePathBaseDir();
					if (relPath != null && relPath.length() > 0) {
						relPath = relPath + File.separatorChar + xmlreference;
						file = getFile(relPath);
						if (file != null) {
							source = new InputSource(new FileInputStream(file));
							source.setSystemId(file.toURL().toString());
						}
					}
				}
			} catch (FileNotFoundException | MalformedURLException fe) {
				// don't care, if no file found.
			}

			// When nothing is found, the reference text itself is parsed as XML. A misspelled path
			// therefore shows up as a parse error on that text.
			if (source == null) {
				return new InputSource(new StringReader(xmlreference));
			}
			return source;
		} else {
			return new InputSource(new StringReader(xmlreference));
		}
	}

	public static StreamSource getStreamSource(String xmlreference) {

		if (!startsWithXMLCharacter(xmlreference)
				&& xmlreference.length() <= 2000) {
			// Any non-literal reference containing '/' or '\' is rejected unless
			// coldfusion.xml.allowPathCharacters is true. This includes absolute paths and URLs
			// such as http addresses.
			if (!Boolean.getBoolean(ALLOW_PATH_CHARACTERS)
					&& (xmlreference.contains("/") || xmlreference
							.contains("\\"))) {
				throw new XmlFilePathException();
			}

			InputStream stream = getXMLInputStream(xmlreference);
			if (stream != null) {
				return new StreamSource(stream);
			} else {
				return new StreamSource(new StringReader(xmlreference));
			}
		} else {
			return new StreamSource(new StringReader(xmlreference));
		}
	}

	/**
	 * Under an installed SecurityManager, the file check runs inside doPrivileged so this class's
	 * permissions apply rather than the caller's.
	 */
	private static File getFile(final String str) {
		if (System.getSecurityManager() == null) {
			return _getFile(str);
		} else {
			return AccessController.doPrivileged(new PrivilegedAction<File>() {
				@Override
				public File run() {
					return _getFile(str);
				}
			});
		}
	}

	/**
	 * Returns null for anything that is not an existing regular file, including directories, and
	 * for any Throwable raised by the check.
	 */
	private static File _getFile(String str) {
		try {
			File file = new File(str);
			if (!file.isFile())
				return null;
			else
				return file;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Skips only space characters, not tabs or newlines. "  <a/>" gives true, while "\n<a/>", an
	 * empty string and an all-space string give false.
	 */
	private static boolean startsWithXMLCharacter(String xmlContent) {
		for (int i = 0; i < xmlContent.length(); i++) {
			char c = xmlContent.charAt(i);
			switch (c) {
			case ' ':
				continue;

			case '<':
				return true;

			default:
				return false;
			}
		}

		return false;
	}

	public static class XmlFilePathException extends ExpressionException {

	}

    public static XmlNodeList parse(String xmlStr, boolean caseSensitive,
                                    String Schema) {
		return XmlValidator.parse(xmlStr, caseSensitive, Schema);
	}

    public static XmlNodeList parse(String xmlStr, boolean caseSensitive,
                                    String Schema, Map xmlParserOptions) {
		return XmlValidator.parse(xmlStr, caseSensitive, Schema,
                xmlParserOptions);
	}

    /**
     * When external entities are not allowed, the string is first run through isWellFormed with
     * the same map used as parser options; its return value is not checked. The map serves both as
     * parser options and as stylesheet parameters, so its ALLOWEXTERNALENTITIES key is also handed
     * to the stylesheet.
     */
    public static String transform(String xmlStr, String xslStr, Map parameters, boolean useXSLT2) {
		boolean allowXXE = getAllowXXE(parameters);
		if (!allowXXE) {
			XmlValidator.isWellFormed(xmlStr, parameters);
		}
		final StringReader xmlReader = new StringReader(xmlStr);

		Source xmlSource = new StreamSource(xmlReader);

		return transform(xmlSource, xslStr, parameters, useXSLT2);
	}

    /**
     * A DOM node is already parsed, so this overload skips the well-formedness step.
     */
    public static String transform(Node xmlNode, String xslStr, Map parameters, boolean useXSLT2) {
        return transform(new DOMSource(xmlNode), xslStr, parameters, useXSLT2);
	}

    private static String transform(final Source xmlSource,
                                    final String xslStr, final Map parameters, final boolean useXSLT2) {
		// Runs in doPrivileged so stylesheet, include and file lookups use this class's
		// permissions. Runtime exceptions from doTransform pass through unchanged.
		return (String) AccessController
				.doPrivileged(new java.security.PrivilegedAction() {
					public Object run() {
                        return doTransform(xmlSource, xslStr, parameters, useXSLT2);
					}
				});
	}

    private static String doTransform(Source xmlSource, String xslStr, Map params, boolean useXSLT2) {

		StringWriter resultWriter = new StringWriter();

		try {
            if (useXSLT2 && !overrideUseXSLT2) {
                // create a compiler
                XsltCompiler comp = getProcessor().newXsltCompiler();

                // When xslStr names an existing file, its parent directory becomes the resolver's
                // base, so relative xsl:include and xsl:import hrefs resolve beside the
                // stylesheet.
                String basePath = null;
                File xslSource = new File(xslStr);
                if (xslSource.isFile()) {
                    basePath = xslSource.getAbsoluteFile().getParentFile().getAbsolutePath();
                }
                URIResolver uriResolver = new XMLURIResolver(basePath);
                comp.setURIResolver(uriResolver);

                // getStreamSource rejects a reference containing path separators, so a stylesheet
                // given as an absolute file path compiles only when
                // coldfusion.xml.allowPathCharacters is true. Its XmlFilePathException is caught
                // below and rewrapped as an XmlProcessException.
                XsltExecutable expr = comp.compile(getStreamSource(xslStr));

                Serializer serializer = getProcessor().newSerializer(resultWriter);

                XsltTransformer transformer = expr.load();

                // The source is copied into a Saxon tree here, so a DOMSource input is read once
                // before the transform starts.
                XdmNode convertedSource = getProcessor().newDocumentBuilder()
                        .build(xmlSource);
                transformer.setInitialContextNode(convertedSource);
                transformer.setDestination(serializer);
                URIResolver docResolver = XmlUtils.newDocFunctionDenyResolverOrNull();
                // Includes at compile time already used uriResolver through the compiler. At run
                // time, the deny resolver from XmlUtils replaces it whenever one is configured.
                transformer.setURIResolver((docResolver != null) ? docResolver : uriResolver);
                transformer.getUnderlyingController().setRecoveryPolicy(0);

                if (params != null) {
                    ParamUtil.setXsltParams(transformer, params);
                }

                transformer.transform();

                return resultWriter.toString();
            }

			// Reached when useXSLT2 is false or the coldfusion.xml.usexslt1 override is set.
			return doXSLT1Transform(resultWriter, xmlSource, xslStr, params);

		} catch (Exception e) {
			throw new XmlProcessException("Transforming", deepestMessage(e));
		}
	}

	private static String doXSLT1Transform(StringWriter resultWriter, Source xmlSource, String xslStr, Map params) {
		TransformerFactory tFactory = null;
		try {
			tFactory = TransformerFactory.newInstance();
		} catch (TransformerFactoryConfigurationError transformerFactoryConfigurationError) {
			throw new XmlConfigurationException("TransformerFactory",
					transformerFactoryConfigurationError.getMessage());
		}

		try {
			Source xslSource = null;
			// Unlike the Saxon path, there is no path-character or length check here. The
			// stylesheet text is tried as a URL and as a file, and only then read as literal text.
			final InputStream stream = getXMLInputStream(xslStr);
			final XmlTransformResolver includeResolver;

			if (stream != null) {
				xslSource = new StreamSource(stream);
				includeResolver = new XmlTransformResolver(stream, xslStr);
			} else {
				Reader reader = new StringReader(xslStr);
				xslSource = new StreamSource(reader);
				includeResolver = new XmlTransformResolver(reader, xslStr);
			}

			// Compose: runtime -> docDeny (if configured) else includeResolver
			PhaseAwareDocDenyResolver resolver = new PhaseAwareDocDenyResolver(
					includeResolver, XmlUtils.newDocFunctionDenyResolverOrNull());

			// Use resolver during *compile*
			tFactory.setURIResolver(resolver);

			// Compilation happens while the resolver is still in compile mode, so xsl:include and
			// xsl:import go to includeResolver.
			Transformer transformer = tFactory.newTransformer(xslSource);

			// Switch to runtime policy and re-apply resolver to transformer
			resolver.enterRuntime();
			transformer.setURIResolver(resolver);

			if (params != null) {
				// Keys are converted with toString(), while values are passed as they are in the
				// map.
				Iterator itr = params.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next().toString();
					transformer.setParameter(key, params.get(key));
				}
			}

			Result result = new StreamResult(resultWriter);

			transformer.transform(xmlSource, result);

		} catch (TransformerFactoryConfigurationError e) {
			throw new XmlFactoryConfigurationException("Transformer");
		} catch (TransformerConfigurationException e) {
			throw new XmlConfigurationException("Transformer", e.getMessage());
		} catch (TransformerException e) {
			throw new XmlProcessException("Transforming", deepestMessage(e));
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		return resultWriter.toString();
    }

	/**
	 * Lazily creates the processor from XmlUtils.getSecureProcessor the first time a transform or
	 * search needs it. The inner null check stops two threads from both creating one.
	 */
	private static Processor getProcessor() {
		if (processor == null) {
			synchronized (XmlProcessor.class) {
				if (processor == null) {
					processor = XmlUtils.getSecureProcessor();
				}
			}
		}
		return processor;
	}

    /**
     * Accepts a string (checked, then converted with Cast._Xml), an XmlNodeList or a DOM Node. Any
     * other type leaves xNodeList null, so the size() call in doSearch throws and surfaces as an
     * XmlSearchException.
     */
    public static Object search(Object xmlList, String xPath, Map params) {

        Object result = null;

        XdmValue xpathReturnObj = null;

		XmlNodeList xNodeList = null;

		if (xmlList instanceof String) {
			boolean allowXXE = getAllowXXE(params);
			if (!allowXXE) {
				XmlValidator.isWellFormed((String) xmlList, params);
			}
            xNodeList = Cast._Xml(xmlList);
		} else if (xmlList instanceof XmlNodeList) {
            xNodeList = (XmlNodeList) xmlList;
		} else if (xmlList instanceof Node) {
            xNodeList = Cast._Xml(xmlList);
		}

        xpathReturnObj = doSearch(xNodeList, xPath, params);
        if (xpathReturnObj == null) {
            return "";
        } else if (xpathReturnObj instanceof XdmEmptySequence) {
            result = new Array();
        } else if (xpathReturnObj.size() > 1) {
            XdmSequenceIterator itr = xpathReturnObj.iterator();

            Array nodeArray = new Array();
            XmlNodeList nodeList = null;
            while (itr.hasNext()) {
                XdmItem item = itr.next();
                if (item instanceof XdmNode) {
                    Node node = getNode((XdmNode) item);
                    if (node != null) {
                        nodeList = new XmlNodeList(getNode((XdmNode) item),
                                xNodeList.isCaseSensitive);
						ArrayUtil.ArrayAppend(nodeArray, nodeList);
                    }
                }
            }

            result = nodeArray;
        } else {

            XdmItem item = xpathReturnObj.itemAt(0);

            // A single boolean becomes a Boolean, and a number becomes a Double parsed from its
            // string form, e.g. count(//a) = 3 gives 3.0. A string stays a String, and any other
            // atomic type leaves result null.
            if (item.isAtomicValue()) {
                if (item.getUnderlyingValue() instanceof BooleanValue) {

                    result = ((BooleanValue) item.getUnderlyingValue())
                            .getBooleanValue();
                } else if (item.getUnderlyingValue() instanceof NumericValue) {
                    result = new Double(
                            ((NumericValue) item.getUnderlyingValue())
                                    .getStringValue());
                } else if (item.getUnderlyingValue() instanceof StringValue) {
                    result = ((StringValue) item.getUnderlyingValue())
                            .getStringValue();
                }
            } else if (item instanceof XdmNode) {

				// A single node is still returned inside a one-element Array, matching the shape
				// of the multi-node case.
				Array nodeArray = new Array();

                XmlNodeList nList = new XmlNodeList(getNode((XdmNode) item),
                        xNodeList.isCaseSensitive);

				ArrayUtil.ArrayAppend(nodeArray, nList);
				result = nodeArray;
            } else {
                // Reached for items that are neither atomic values nor nodes.
                throw new XmlSearchException(xPath);
            }
        }

        return result;

    }

    private static XdmValue doSearch(XmlNodeList xmlList, String xPath, Map params) throws XmlSearchException {
        try {

            // Requires exactly one node. The catch below rewraps every failure, including this
            // one, using the caught exception's message as the new exception's xpath field.
            if (xmlList.size() == 1) {

                XPathCompiler xpath = getProcessor().newXPathCompiler();

                if (params != null) {
                    // Variables are declared on the compiler so that $name references compile;
                    // their values are bound on the selector after loading.
                    ParamUtil.declareVariables(xpath, params);
                }

                StaticContext staticContext = xpath.getUnderlyingStaticContext();

                final Node rootNode = xmlList.getNode(0);

                // Prefixes in the expression are resolved through the root node's in-scope
                // namespace declarations, so prefixes declared in the document work without extra
                // setup. Listing reports only the root's own prefix, or "" when it has none, and
                // lookup failures return null, leaving the prefix unbound.
                if (staticContext instanceof XPathStaticContext) {
                    ((XPathStaticContext) staticContext)
                            .setNamespaceResolver(new NamespaceResolver() {
                                @Override
                                public Iterator<String> iteratePrefixes() {
                                    ArrayList<String> prefixes = new ArrayList<>();
                                    String prefix = null;
                                    prefixes.add((prefix = rootNode.getPrefix()) == null ? "" : prefix);
                                    return prefixes.iterator();
                                }

                                @Override
                                public String getURIForPrefix(String prefix,
                                                              boolean useDefault) {
                                    try {
                                        if (rootNode == null) {
                                            return null;
                                        }
                                        return rootNode
                                                .lookupNamespaceURI(prefix);
                                    } catch (NullPointerException e) {
                                        return null;
                                    }
                                }
                            });
                }

                XPathExecutable executableXpath = xpath.compile(xPath);

                DOMSource domSource = new DOMSource(rootNode);

                net.sf.saxon.s9api.DocumentBuilder dBuilder = getProcessor().newDocumentBuilder();

                // Wrapping keeps the live DOM under the XPath, so result nodes carry DOM external
                // nodes that getNode can unwrap into XmlNodeLists.
                XdmNode wrappedNode = dBuilder.wrap(domSource);

                XPathSelector selector = executableXpath.load();

                if (params != null) {
                    ParamUtil.setXpathParams(selector, params);
                }

                selector.setContextItem(wrappedNode);

                // Locks on the owner document, so evaluations over the same DOM from different
                // threads run one at a time.
                synchronized (getDocument(rootNode)) {
                    return selector.evaluate();
                }
            } else {
                throw new XmlSearchException(xPath);
            }

        } catch (Exception e) {
            throw new XmlSearchException(e.getMessage());
        }
    }

    private static Node getDocument(Node node) {

        // getOwnerDocument returns null for a Document node, so a document locks on itself.
        final Node doc = node.getOwnerDocument();
        if (doc != null) {
            return doc;
        } else
            return node;
    }

    private static Node getNode(XdmNode xdmNode) {
        // Returns null when the Saxon node is not backed by a DOM node.
        if (xdmNode.getExternalNode() instanceof Node) {
            return (Node) xdmNode.getExternalNode();
        }
        return null;
    }

    public static class XmlSearchException extends ExpressionException {

        /**
         * Holds whatever text was passed in: the XPath expression, or an error message when
         * doSearch rewraps a failure.
         */
        public String xpath;


        public XmlSearchException(String path) {
            this.xpath = path;
        }
    }


    public static class XMLURIResolver implements URIResolver {

        private String basePath;

        public XMLURIResolver(String basePath) {
            this.basePath = basePath;
        }

        @Override
        public Source resolve(final String href, final String base) throws TransformerException {
            InputStream stream = null;
            if (base != null && !base.trim().equals("")) {
                stream = getXMLInputStream(URI.create(base).resolve(href).toString());
            } else if(basePath != null) {
                stream = getXMLInputStream(basePath + File.separator + href);
            }
            if (stream == null) {
                stream =  getXMLInputStream(href);

                if (stream == null) {
                    // When no stream is found, the href text itself is offered as the document
                    // content.
                    return new StreamSource(new StringReader(href));
                }
            }

            return new StreamSource(stream);
        }

    }

    /**
     * Walks the cause chain and keeps the last non-empty message, so the innermost cause wins. For
     * example, a TransformerException "Failed" caused by a SAXException "bad tag" yields "bad
     * tag". With no non-empty message, the top-level localized message (possibly null) is
     * returned, and the loop also stops at a cause that points to itself.
     */
    private static String deepestMessage(Throwable t) {
		String message = t.getLocalizedMessage();
		for (Throwable cur = t; cur != null && cur.getCause() != cur; cur = cur.getCause()) {
			String m = cur.getLocalizedMessage();
			if (m != null && !m.isEmpty()){
				message = m;
			}
		}
		return message;
	}

	// Composes two resolvers, activating docDeny only at runtime.
	final static class PhaseAwareDocDenyResolver implements URIResolver {
		/**
		 * Handles lookups during compilation, and also at run time when docDeny is null.
		 */
		private final URIResolver includeResolver;
		private final URIResolver docDeny;
		/**
		 * Set once by enterRuntime and never reset; each transform builds its own instance, so the
		 * flag is not shared between transforms.
		 */
		private volatile boolean runtime = false;

		PhaseAwareDocDenyResolver(URIResolver includeResolver, URIResolver docDeny) {
			this.includeResolver = includeResolver;
			this.docDeny = docDeny;
		}

		/**
		 * Called after the Transformer is compiled; from then on docDeny, when present, answers
		 * every resolve call.
		 */
		void enterRuntime() {
			this.runtime = true;
		}

		@Override
		public Source resolve(String href, String base) throws TransformerException {
			if (runtime && docDeny != null) {
				return docDeny.resolve(href, base);
			}
			return includeResolver.resolve(href, base);
		}
	}
}
