package coldfusion.xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * A CFML XML object: the nodes it stands for. A document fragment stands for its children.
 */
public class XmlNodeList {

    public boolean isCaseSensitive;

    private final List<Node> nodes = new ArrayList<Node>();

    public XmlNodeList(Node node, boolean caseSensitive) {
        this.isCaseSensitive = caseSensitive;
        if (node != null && node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                nodes.add(child);
            }
        } else if (node != null) {
            nodes.add(node);
        }
    }

    public Node getFirstNode() {
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public int size() {
        return nodes.size();
    }

    /**
     * The XML text of the nodes; an attribute is written as its value.
     */
    public String toString() {
        StringWriter writer = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Node node : nodes) {
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    writer.write(node.getNodeValue());
                } else {
                    transformer.transform(new DOMSource(node), new StreamResult(writer));
                }
            }
        } catch (TransformerException e) {
            throw new XmlProcessException("Serializing", e.getMessage());
        }
        return writer.toString();
    }
}
