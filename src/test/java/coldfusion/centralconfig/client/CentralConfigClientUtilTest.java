package coldfusion.centralconfig.client;

import static org.junit.Assert.*;

import coldfusion.centralconfig.server.CentralConfigServer;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.xml.sax.InputSource;

/** The client against the Central Config Server replacement, in the order a node uses it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CentralConfigClientUtilTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static CentralConfigServer server;

    static List<String> nodes = new ArrayList<String>(Arrays.asList("node1", "node2"));

    static File lib;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("coldfusion.rootDir", tmp.getRoot().getPath());
        lib = tmp.newFolder("lib");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new CentralConfigServer(port, tmp.newFolder("data"), nodes);
        server.start();
        new File(lib, "ccs").mkdirs();
        Files.write(new File(lib, "ccs/ccs.properties").toPath(), ("server=127.0.0.1\nport=" + port
                + "\nenabled=true\nhostname=node1\nhostport=8500\nexcludefiles=neo-mail.xml\n").getBytes());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Properties ccsProperties() throws Exception {
        Properties p = new Properties();
        try (FileReader r = new FileReader(new File(lib, "ccs/ccs.properties"))) {
            p.load(r);
        }
        return p;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void a_startMakesSecretKeyOnce() throws Exception {
        assertTrue(CentralConfigClientUtil.isEnabled());
        String key = CentralConfigClientUtil.getSecretKey();
        assertEquals(36, key.length());
        assertEquals(key, ccsProperties().getProperty("ccssecretkey"));
        assertEquals(CentralConfigClientUtil.computeEnvironmentFingerprint(), ccsProperties().getProperty("ccssecretkeyfingerprint"));
        assertFalse(CentralConfigClientUtil.shouldRegenerateSecretKey(key, "f", "f"));
        assertTrue(CentralConfigClientUtil.shouldRegenerateSecretKey(key, "f", "g"));
        assertTrue(CentralConfigClientUtil.shouldRegenerateSecretKey("", "f", "f"));
    }

    @Test
    public void b_health() {
        assertTrue(CentralConfigClientUtil.isCCSRunning());
        assertTrue(CentralConfigClientUtil.isCCSAvailaible());
        assertFalse(CentralConfigClientUtil.isCCSEnbledButNotRunning());
        assertEquals("node2", CentralConfigClientUtil.isAnyNodeDown());
    }

    @Test
    public void c_pushThenPull() throws Exception {
        File runtime = new File(lib, "neo-runtime.xml");
        String pushed = "<settings>\n<setting name=\"a\">1</setting>\n</settings>\n";
        Files.write(runtime.toPath(), pushed.getBytes());
        CentralConfigClientUtil.pushToCCS(runtime);
        assertEquals(pushed, read(CentralConfigClientUtil.pullFromCCSFile("neo-runtime.xml")));
        // the node now stands on the version it pushed
        assertEquals(CentralConfigClientUtil.getLatestVersion(), CentralConfigClientUtil.getCurrentVersion());
        assertEquals(CentralConfigClientUtil.getCurrentVersion(), ccsProperties().getProperty("loadversionfrom"));
        assertNotEquals(runtime.getPath(), CentralConfigClientUtil.pullFromCCSFilename("neo-runtime.xml", runtime.getPath()));
        InputSource local = new InputSource(new StringReader("local"));
        assertNotSame(local, CentralConfigClientUtil.pullFromCCS(runtime, local));
        assertNotSame(local, CentralConfigClientUtil.pullFromCCS("neo-runtime.xml", local));
        // outside the settings list, or excluded: local
        assertSame(local, CentralConfigClientUtil.pullFromCCS("other.xml", local));
        assertSame(local, CentralConfigClientUtil.pullFromCCS("neo-mail.xml", local));
        assertEquals("x", CentralConfigClientUtil.pullFromCCSFilename("neo-mail.xml", "x"));
        // an error answer is no settings file
        nodes.remove("node1");
        assertNull(CentralConfigClientUtil.pullFromCCSFile("neo-runtime.xml"));
        nodes.add(0, "node1");

        String version = CentralConfigClientUtil.getLatestVersion();
        CentralConfigClientUtil.pushToCCS("neo-runtime.xml", "secret", "adminPassword", "p", "q");
        CentralConfigClientUtil.pushToCCS("neo-runtime.xml", "script", "CFFormScriptSrc", "/s", "");
        CentralConfigClientUtil.pushToCCS(new File("neo-runtime.xml"), "<x/>", "unrelatedKey", lib.getPath(), "");
        assertEquals(version, CentralConfigClientUtil.getLatestVersion());

        Properties props = new Properties();
        props.setProperty("k", "v");
        CentralConfigClientUtil.pushToCCS("quartz.properties", props);
        assertEquals("k=v" + System.lineSeparator(), read(CentralConfigClientUtil.pullFromCCSFile("quartz.properties")));
        CentralConfigClientUtil.pushToCCS(runtime, "key", "v", "old");
        CentralConfigClientUtil.pushToCCS(runtime, "<y/>", "key", "v", "old");
        assertEquals("<y/>", read(CentralConfigClientUtil.pullFromCCSFile("neo-runtime.xml")));

        CentralConfigClientUtil.pushActionToCCS("clearcache", "all");
        File actions = new File(tmp.getRoot(), "data/_CF_DEFAULT/development/actions.log");
        assertEquals("clearcache all\n", read(actions));
    }

    @Test
    public void d_serviceStoreAndLoadGoThroughTheServer() throws Exception {
        RuntimeServiceImpl runtime = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        runtime.setQueueLimit("cfc", 7);
        runtime.store(true);
        runtime.setQueueLimit("cfc", 3);
        runtime.store(false);
        runtime.load();
        assertEquals(7, runtime.getQueueLimit("cfc"));
    }

    @Test
    public void e_versions() throws Exception {
        String latest = CentralConfigClientUtil.getLatestVersion();
        int n = Integer.parseInt(latest);
        assertTrue(n >= 4);
        assertEquals(CentralConfigClientUtil.getAvailableVersions(), CentralConfigClientUtil.getEnvVersions().get("DEVELOPMENT"));
        assertTrue(CentralConfigClientUtil.getAvailableVersions().endsWith("," + latest));
        assertEquals("neo-runtime.xml", CentralConfigClientUtil.getVersionHistory().getJsonObject("1").getString("file"));
        CentralConfigClientUtil.deleteVersion("2");
        assertFalse(("," + CentralConfigClientUtil.getAvailableVersions() + ",").contains(",2,"));
        try {
            CentralConfigClientUtil.deleteVersion(latest);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Current version can not be deleted", e.getMessage());
        }
        RuntimeServiceImpl runtime = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        CentralConfigClientUtil.loadVersion("1", "development");
        assertEquals("1", runtime.getSetting("a"));
        assertEquals("1", ccsProperties().getProperty("loadversionfrom"));
        CentralConfigClientUtil.loadVersion("-1", "development");
        assertEquals(7, runtime.getQueueLimit("cfc"));
    }

    static int versionsOf(String fileName) {
        int n = 0;
        JsonObject history = CentralConfigClientUtil.getVersionHistory();
        for (String version : JsonObject.getNames(history)) {
            n += fileName.equals(history.getJsonObject(version).getString("file")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void ea_watcherPushesAHandEditOnce() throws Exception {
        CentralConfigClientUtil.setEnabled("false");
        CentralConfigClientUtil.setEnabled("true");
        Thread.sleep(500);
        Files.write(new File(lib, "neo-document.xml").toPath(), "<settings/>\n".getBytes());
        for (int i = 0; i < 100 && versionsOf("neo-document.xml") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, versionsOf("neo-document.xml"));
        // the mark of the push sets off no other push, here or in another env
        new CentralConfigClientUtil().setEnv("qa");
        Thread.sleep(1000);
        CentralConfigClientUtil.stopCFConfigFilesWatcher();
        assertEquals(0, versionsOf("neo-document.xml"));
    }

    @Test
    public void f_enableDisablePushAndSetters() throws Exception {
        CentralConfigClientUtil.initHostname("stranger");
        try {
            CentralConfigClientUtil.setEnabled("true");
            fail();
        } catch (CentralConfigClientUtil.NodeNotRegisteredException e) {
            assertEquals("This server is not registered with the Central Config Server.", e.getMessage());
        }
        CentralConfigClientUtil.initHostname("node1");
        CentralConfigClientUtil.setEnabled("false");
        assertEquals("false", ccsProperties().getProperty("enabled"));
        assertNull(CentralConfigClientUtil.pullFromCCSFile("neo-runtime.xml"));

        Files.write(new File(lib, "neo-debug.xml").toPath(), "<debug/>\n".getBytes());
        CentralConfigClientUtil.setEnabled("push");
        assertTrue(CentralConfigClientUtil.isEnabled());
        assertEquals("<debug/>\n", read(CentralConfigClientUtil.pullFromCCSFile("neo-debug.xml")));

        new CentralConfigClientUtil().setEnv("beta");
        new CentralConfigClientUtil().setClusterName("c2");
        CentralConfigClientUtil.setLoadEnvFrom("beta");
        CentralConfigClientUtil.setLoadVersionFrom("-1");
        CentralConfigClientUtil.setCcsServerProtocol("http");
        CentralConfigClientUtil.setServer("localhost");
        Properties p = ccsProperties();
        assertEquals("beta", p.getProperty("environment"));
        assertEquals("c2", p.getProperty("clustername"));
        assertEquals("beta", p.getProperty("loadenvfrom"));
        assertEquals("localhost", p.getProperty("server"));
        assertNull(CentralConfigClientUtil.getAvailableVersions());

        server.stop();
        assertNull(CentralConfigClientUtil.pullFromCCSFile("neo-debug.xml"));
        assertTrue(CentralConfigClientUtil.isCCSEnbledButNotRunning());
        CentralConfigClientUtil.setPort("1");
        assertEquals("1", ccsProperties().getProperty("port"));
        try {
            CentralConfigClientUtil.setEnabled("true");
            fail();
        } catch (CentralConfigClientUtil.CCSNotReachableException expected) {
        }
    }
}
