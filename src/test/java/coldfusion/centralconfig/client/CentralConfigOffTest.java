package coldfusion.centralconfig.client;

import static org.junit.Assert.*;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/** Without ccs/ccs.properties central config is off: everything answers locally. */
public class CentralConfigOffTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void root() {
        System.setProperty("coldfusion.rootDir", tmp.getRoot().getPath());
    }

    @Test
    public void everyCallAnswersLocally() throws Exception {
        assertFalse(CentralConfigClientUtil.isEnabled());
        assertFalse(CentralConfigClientUtil.isCCSAvailaible());
        InputSource local = new InputSource(new StringReader("<x/>"));
        assertSame(local, CentralConfigClientUtil.pullFromCCS("neo-runtime.xml", local));
        assertNull(CentralConfigClientUtil.pullFromCCSFile("neo-runtime.xml"));
        assertEquals("p", CentralConfigClientUtil.pullFromCCSFilename("neo-runtime.xml", "p"));
        assertEquals("0", CentralConfigClientUtil.getLatestVersion());
        assertTrue(CentralConfigClientUtil.getEnvVersions().isEmpty());
        assertNull(CentralConfigClientUtil.getVersionHistory());
        assertEquals("", CentralConfigClientUtil.isAnyNodeDown());
        assertFalse(new File(tmp.getRoot(), "lib/ccs/ccs.properties").exists());
    }

    @Test
    public void delayStoreStoresAtOnceAndSettingsRoundTrip() throws Exception {
        RuntimeServiceImpl runtime = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        assertEquals(10, runtime.getQueueLimit("webservice"));
        assertFalse(runtime.timeoutRequests());
        runtime.setQueueLimit("webservice", 4);
        runtime.setSetting("CFFormScriptSrc", "/a&b<\"");
        CentralConfigClientUtil.delayStore(runtime);
        File file = new File(tmp.getRoot(), "lib/neo-runtime.xml");
        assertEquals(1, Files.readAllLines(file.toPath()).size());
        runtime.setQueueLimit("webservice", 9);
        runtime.load();
        assertEquals(4, runtime.getQueueLimit("webservice"));
        assertEquals("/a&b<\"", runtime.getCFFormScriptSrc());
    }

    @Test
    public void restartRunsTheServerScript() throws Exception {
        File bin = new File(tmp.getRoot(), "bin");
        bin.mkdirs();
        File done = new File(tmp.getRoot(), "done");
        Files.write(new File(bin, "coldfusion").toPath(), ("echo \"$1\" > " + done.getPath() + "\n").getBytes());
        CentralConfigClientUtil.restartServer();
        for (int i = 0; i < 100 && done.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("restart\n", new String(Files.readAllBytes(done.toPath())));
    }
}
