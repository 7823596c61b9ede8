package coldfusion.xml;

import static org.junit.Assert.*;

import coldfusion.runtime.Array;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XmlProcessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String XML = "<books><book id=\"1\">Emma</book><book id=\"2\">Persuasion</book></books>";

    private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xs:element name=\"n\" type=\"xs:int\"/></xs:schema>";

    private static Map<String, Object> options(String key, Object value) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void parsesTextFileAndUrl() throws Exception {
        File f = write("b.xml", XML);
        for (String ref : new String[] {XML, f.getPath(), f.toURI().toString()}) {
            XmlNodeList doc = XmlProcessor.parse(ref, true);
            assertEquals("books", ((Document) doc.getFirstNode()).getDocumentElement().getNodeName());
            assertEquals("DOCUMENT_NODE", XmlProcessor.getXmlNodeType(doc));
        }
    }

    @Test
    public void malformedXmlFailsWithParserMessage() {
        try {
            XmlProcessor.parse("<a><b></a>", false);
            fail();
        } catch (XmlProcessException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("An error occurred while Parsing"));
            assertTrue(e.getMessage(), e.getMessage().contains("\"b\""));
        }
        assertFalse(XmlProcessor.IsXML("<a><b></a>"));
        assertTrue(XmlProcessor.IsXML(XML));
    }

    @Test
    public void externalEntityOnlyWhenAllowed() throws Exception {
        File secret = write("secret.txt", "TOPSECRET");
        String xml = "<!DOCTYPE a [<!ENTITY e SYSTEM \"" + secret.toURI() + "\">]><a>&e;</a>";
        assertFalse(XmlProcessor.parse(xml, false).toString().contains("TOPSECRET"));
        String allowed = XmlProcessor.parse(xml, false, options("ALLOWEXTERNALENTITIES", "yes")).toString();
        assertTrue(allowed, allowed.contains("TOPSECRET"));
        try {
            XmlProcessor.IsXML(xml);
            fail();
        } catch (XmlProcessException e) {
            assertTrue(e.getMessage().contains("external entity e"));
        }
        try {
            XmlProcessor.transform(xml, "<x/>", null, false);
            fail();
        } catch (XmlProcessException expected) {
        }
        // nor in a schema: the element it would declare stays undeclared
        File decl = write("decl.xml", "<xs:element name=\"n\" type=\"xs:int\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>");
        String xsd = "<!DOCTYPE xs:schema [<!ENTITY e SYSTEM \"" + decl.toURI() + "\">]>"
                + "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">&e;</xs:schema>";
        assertEquals(Boolean.FALSE, XmlProcessor.SchemaValidate("<n>3</n>", xsd).get("status"));
    }

    @Test
    public void entityExpansionLimit() {
        String xml = "<!DOCTYPE a [<!ENTITY x \"xx\"><!ENTITY y \"&x;&x;&x;&x;\"><!ENTITY z \"&y;&y;&y;&y;\">]><a>&z;</a>";
        assertEquals(32, ((Document) XmlProcessor.parse(xml, false).getFirstNode()).getDocumentElement().getTextContent().length());
        try {
            XmlProcessor.parse(xml, false, options("ENTITYEXPANSIONLIMIT", 5));
            fail();
        } catch (XmlProcessException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("5"));
        }
    }

    @Test
    public void schemaParseAndValidate() throws Exception {
        File xsd = write("n.xsd", XSD);
        assertNotNull(XmlProcessor.parse("<n>12</n>", false, xsd.getPath()).getFirstNode());
        try {
            XmlProcessor.parse("<n>twelve</n>", false, XSD, null);
            fail();
        } catch (XmlProcessException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("twelve"));
        }
        Map ok = XmlProcessor.SchemaValidate("<n>12</n>", XSD);
        assertEquals(Boolean.TRUE, ok.get("status"));
        Map bad = XmlProcessor.SchemaValidate(XmlProcessor.parse("<n>x</n>", false), XSD);
        assertEquals(Boolean.FALSE, bad.get("STATUS"));
        assertFalse(((Array) bad.get("errors")).isEmpty());
        String hinted = "<n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\""
                + xsd.toURI() + "\">3</n>";
        assertEquals(Boolean.TRUE, XmlProcessor.SchemaValidate(hinted).get("status"));
        Map broken = XmlProcessor.SchemaValidate("<n>", XSD, null);
        assertEquals(1, ((Array) broken.get("fatalerrors")).size());
    }

    @Test
    public void transformsWithXslt1AndXslt2() {
        String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/><xsl:param name=\"sep\"/>"
                + "<xsl:template match=\"/\"><xsl:for-each select=\"//book\"><xsl:value-of select=\"concat(., $sep)\"/>"
                + "</xsl:for-each></xsl:template></xsl:stylesheet>";
        assertEquals("Emma;Persuasion;", XmlProcessor.transform(XML, xsl, options("sep", ";"), false));
        String xsl2 = xsl.replace("1.0", "2.0").replace("concat(., $sep)", "string-join((upper-case(.), $sep), '')");
        Document doc = (Document) XmlProcessor.parse(XML, false).getFirstNode();
        assertEquals("EMMA|PERSUASION|", XmlProcessor.transform(doc, xsl2, options("sep", "|"), true));
    }

    @Test
    public void stylesheetFileWithIncludeBesideIt() throws Exception {
        write("inc.xsl", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"book\">[<xsl:value-of select=\"@id\"/>]</xsl:template></xsl:stylesheet>");
        File main = write("main.xsl", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:include href=\"inc.xsl\"/><xsl:output method=\"text\"/></xsl:stylesheet>");
        assertEquals("[1][2]", XmlProcessor.transform(XML, main.getPath(), null, false));
        try {
            XmlProcessor.transform(XML, main.getPath(), null, true);
            fail();
        } catch (XmlProcessException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("must not hold"));
        }
        System.setProperty(XmlProcessor.ALLOW_PATH_CHARACTERS, "true");
        try {
            assertEquals("[1][2]", XmlProcessor.transform(XML, main.getPath(), null, true));
        } finally {
            System.clearProperty(XmlProcessor.ALLOW_PATH_CHARACTERS);
        }
        // an include is found beside the stylesheet's base, not taken for the base itself
        String based = "<xsl:stylesheet version=\"2.0\" xml:base=\"" + tmp.getRoot().toURI() + "\" "
                + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:include href=\"inc.xsl\"/><xsl:output method=\"text\"/></xsl:stylesheet>";
        assertEquals("[1][2]", XmlProcessor.transform(XML, based, null, true));
    }

    @Test
    public void searchGivesNodesStringNumberAndBoolean() {
        Array nodes = (Array) XmlProcessor.search(XML, "//book", null);
        assertEquals(2, nodes.size());
        assertEquals("Persuasion", ((XmlNodeList) nodes.get(1)).getFirstNode().getTextContent());
        XmlNodeList doc = XmlProcessor.parse(XML, false);
        Array one = (Array) XmlProcessor.search(doc, "//book[@id=$id]", options("id", "2"));
        assertEquals("ELEMENT_NODE", XmlProcessor.getXmlNodeType(one.get(0)));
        assertEquals("Emma", XmlProcessor.search(doc, "string(//book[1])", null));
        assertEquals(2.0, XmlProcessor.search(doc, "count(//book)", null));
        assertEquals(Boolean.TRUE, XmlProcessor.search(doc, "count(//book) = $n", options("n", 2)));
        assertEquals(0, ((Array) XmlProcessor.search(doc, "//none", null)).size());
    }

    @Test
    public void searchedAttributesAreWrittenAsTheirValues() {
        Array ids = (Array) XmlProcessor.search(XmlProcessor.parse(XML, false), "//book/@id", null);
        assertEquals("1", ids.get(0).toString());
        assertEquals("2", ids.get(1).toString());
    }

    @Test
    public void searchOnSeveralNodesFails() {
        Document doc = (Document) XmlProcessor.parse(XML, false).getFirstNode();
        org.w3c.dom.DocumentFragment fragment = doc.createDocumentFragment();
        fragment.appendChild(doc.createElement("a"));
        fragment.appendChild(doc.createElement("b"));
        try {
            XmlProcessor.search(new XmlNodeList(fragment, false), "/a", null);
            fail();
        } catch (XmlProcessor.XmlSearchException e) {
            assertTrue(e.getMessage().startsWith("An error occurred while searching"));
        }
        try {
            XmlProcessor.getXmlNodeType("text");
            fail();
        } catch (XmlUnsupportedArgumentException e) {
            assertTrue(e.getMessage().contains("XmlGetNodeType"));
        }
    }
}
