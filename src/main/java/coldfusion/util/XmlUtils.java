package coldfusion.util;

import java.io.StringReader;

import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.Processor;

import org.xml.sax.InputSource;

/**
 * XML helpers shared by the XML functions.
 */
public class XmlUtils {

    /** When true, the document() function of stylesheets is refused every document. */
    public static final String DENY_DOC_FUNCTION = "coldfusion.xml.denyDocFunction";

    /**
     * A Saxon processor that reaches no external resource: every URI it would resolve by itself,
     * and every external entity or DTD of a parsed document, is refused.
     */
    public static Processor getSecureProcessor() {
        Processor processor = new Processor(false);
        Configuration config = processor.getUnderlyingConfiguration();
        config.setURIResolver(denyResolver());
        config.getParseOptions().setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return processor;
    }

    /**
     * A resolver refusing every document when {@link #DENY_DOC_FUNCTION} is on, else null.
     */
    public static URIResolver newDocFunctionDenyResolverOrNull() {
        return Boolean.getBoolean(DENY_DOC_FUNCTION) ? denyResolver() : null;
    }

    private static URIResolver denyResolver() {
        return (href, base) -> {
            throw new TransformerException("Access to the document " + href + " is not allowed.");
        };
    }
}
