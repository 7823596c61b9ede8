package coldfusion.xml;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolves the includes and imports of a stylesheet: against the including document when it has a
 * location, else next to the stylesheet file, else next to the page being run.
 */
public class XmlTransformResolver implements URIResolver {

    private final String xsl;

    public XmlTransformResolver(InputStream stylesheet, String xsl) {
        this.xsl = xsl;
    }

    public XmlTransformResolver(Reader stylesheet, String xsl) {
        this.xsl = xsl;
    }

    public Source resolve(String href, String base) throws TransformerException {
        if (base != null && base.length() > 0) {
            String uri = URI.create(base).resolve(href).toString();
            return new StreamSource(uri);
        }
        File dir = null;
        if (xsl.length() <= 2000 && new File(xsl).isFile()) {
            dir = new File(xsl).getAbsoluteFile().getParentFile();
        } else if (XmlPathUtil.getTemplatePathBaseDir() != null) {
            dir = new File(XmlPathUtil.getTemplatePathBaseDir());
        }
        File file = dir == null ? new File(href) : new File(dir, href);
        if (file.isFile()) {
            return new StreamSource(file);
        }
        InputStream stream = XmlProcessor.getXMLInputStream(href);
        return stream == null ? null : new StreamSource(stream);
    }
}
