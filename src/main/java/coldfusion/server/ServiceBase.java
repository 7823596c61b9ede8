package coldfusion.server;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.runtime.Struct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A service with settings: they are kept as one line of XML in a file of the lib folder, read through the
 * central configuration when it is on; a missing file gives the built-in defaults.
 */
public abstract class ServiceBase {

    /** This server's id, sent with what it pushes to the central configuration. */
    public static String serverId = UUID.randomUUID().toString();

    protected final Struct settings = new Struct();

    private final String fileName;

    private final Map<String, Object> defaults;

    protected ServiceBase(String fileName, Map<String, Object> defaults) {
        this.fileName = fileName;
        this.defaults = defaults;
    }

    /** The settings file. */
    public File getFile() {
        return CFService.getFile(fileName);
    }

    /**
     * Reads the settings: the central configuration's version when it is on, else the local file.
     */
    public synchronized void load() throws ServiceException {
        File file = getFile();
        settings.clear();
        settings.putAll(defaults);
        try (Reader local = file.isFile() ? new FileReader(file, StandardCharsets.UTF_8) : null) {
            InputSource localSource = local == null ? null : new InputSource(local);
            InputSource source = CentralConfigClientUtil.pullFromCCS(file, localSource);
            if (source != localSource) {
                // the central configuration has no version of this file yet: the local one stands
                String pulled;
                try (BufferedReader in = new BufferedReader(source.getCharacterStream())) {
                    pulled = in.lines().collect(Collectors.joining("\n"));
                }
                source = pulled.isEmpty() ? localSource : new InputSource(new StringReader(pulled));
            }
            if (source == null) {
                return;
            }
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source)
                    .getElementsByTagName("setting");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                settings.put(e.getAttribute("name"), e.getTextContent());
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Writes the settings file, and pushes it to the central configuration when asked.
     */
    public synchronized void store(boolean push) throws ServiceException {
        File file = getFile();
        StringBuilder xml = new StringBuilder("<settings>");
        for (Map.Entry<String, Object> e : settings.entrySet()) {
            xml.append("<setting name=\"").append(escape(e.getKey())).append("\">")
                    .append(escape(String.valueOf(e.getValue()))).append("</setting>");
        }
        xml.append("</settings>");
        try {
            file.getParentFile().mkdirs();
            try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                w.write(xml.toString());
            }
            if (push) {
                CentralConfigClientUtil.pushToCCS(file);
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public Object getSetting(String name) {
        return settings.get(name);
    }

    public void setSetting(String name, Object value) {
        settings.put(name, value);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
