package coldfusion.sql;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSourceDefTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void root() {
        System.setProperty("coldfusion.rootDir", tmp.getRoot().getPath());
        System.setProperty("coldfusion.datasource.allowed.properties", "autoDeserialize");
    }

    static Map<String, Object> settings(String vendor, Map<String, Object> urlmap) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("name", "cfdocs");
        m.put("DRIVER", vendor);
        m.put("urlmap", urlmap);
        return m;
    }

    static Map<String, Object> urlmap(Object... pairs) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    @Test
    public void definitionFromSettingsMap() {
        Map<String, Object> m = settings("MSSQLServer", urlmap("host", "db1", "port", "1500", "database", "sales",
                "maxconnections", "20", "spylogfile", "spy.log", "usespylog", "true"));
        m.put("username", "sa");
        m.put("timeout", 30);
        m.put("interval", 60);
        m.put("login_timeout", "15");
        m.put("select", "true");
        m.put("delete", "false");
        m.put("validationQuery", "select 1");
        m.put("clientinfo", urlmap("ClientUser", "yes"));
        m.put("url", "jdbc:macromedia:sqlserver://db1:1500;databaseName=sales");
        DataSourceDef def = new DataSourceDef(m);
        assertEquals("cfdocs", def.getDsn());
        assertEquals("macromedia.jdbc.MacromediaDriver", def.getClassName());
        assertEquals(DataSourceDef.SQLSERV, def.getType());
        assertEquals("sa", def.getUsername());
        assertTrue("pooling stays on when the map does not name it", def.isPooling());
        assertEquals(30, def.getTimeout());
        assertEquals(60, def.getInterval());
        assertEquals(15, def.getLoginTimeout());
        assertEquals(1500, def.getPort());
        assertEquals(20, def.getMaxConnections());
        assertEquals("sales", def.getDatabase());
        assertTrue(def.isSQLRestricted());
        assertEquals(Boolean.TRUE, def.get("SELECT"));
        assertEquals(Boolean.FALSE, def.get("delete"));
        assertEquals(Boolean.TRUE, def.getClientInfoProperties().get("clientuser"));
        assertEquals(Boolean.FALSE, def.getClientInfoProperties().get("ApplicationName"));
        assertEquals("select 1", def.getValidationQuery());
        assertTrue(def.getUseSpyLog());
        String url = "jdbc:macromedia:sqlserver://db1:1500;databaseName=sales;useSystemProxyOptions=false;jdbcbehavior=0";
        assertEquals(url, def.getUrl());
        def.setMap(m);
        assertEquals("defaults are appended once", url, def.getUrl());

        m.put("pooling", "false");
        assertFalse(new DataSourceDef(m).isPooling());
    }

    @Test
    public void oracleServiceNameGoesIntoUrl() {
        Map<String, Object> m = settings("Oracle", urlmap("host", "ora", "servicename", "sales.example"));
        m.put("url", "jdbc:macromedia:oracle://ora:1521;SID=orcl");
        DataSourceDef def = new DataSourceDef(m);
        assertEquals("jdbc:macromedia:oracle://ora:1521;ServiceName=sales.example;alwaysSendSetTxnIsoLevel=true"
                + ";useSystemProxyOptions=false;jdbcbehavior=0", def.getUrl());
        assertEquals("jdbc:macromedia:oracle://ora:1521;SID=;ServiceName=sales.example;MaxPooledStatements=1000",
                DataSourceDef.getJDBCUrl(def));
    }

    @Test
    public void jdbcUrlFromDriverTemplate() {
        DataSourceDef def = new DataSourceDef(settings("MSSQLServer", urlmap("host", "fe80::1", "database", " sales ",
                "select_method", "cursor", "sendStringParametersAsUnicode", "true")));
        assertEquals("jdbc:macromedia:sqlserver://[fe80::1]:1433;databaseName=sales;SelectMethod=cursor;"
                + "sendStringParametersAsUnicode=true;querytimeout=0;MaxPooledStatements=1000", DataSourceDef.getJDBCUrl(def));

        def = new DataSourceDef(settings("MySQL", urlmap("host", "db:3307", "port", "3310", "spylogfile", "spy.txt",
                "usespylog", "yes")));
        assertEquals("jdbc:mysql://db:3310/;MaxPooledStatements=1000;SpyAttributes=(log=(file)spy.txt;"
                + " linelimit=80;logTName=yes;timestamp=yes)", DataSourceDef.getJDBCUrl(def));

        def = new DataSourceDef(settings("Informix", urlmap("sid", "s1", "supportLinks", "",
                "supportlinks", "true", "informixServer", "ifx", "database", "d")));
        assertEquals("jdbc:macromedia:informix://localhost:1526;informixServer=ifx;databasename=d;MaxPooledStatements=1000;SupportLinks=true",
                DataSourceDef.getJDBCUrl(def));
        assertNull(DataSourceDef.getJDBCUrl(new DataSourceDef(settings("other", urlmap()))));
    }

    @Test
    public void blockedPropertiesRefused() {
        DataSourceDef.validateBlockedProperties("jdbc:mysql://h/db?useSSL=true");
        DataSourceDef.validateBlockedProperties("jdbc:mysql://h/db?autoDeserialize=true");
        for (String url : new String[] {"jdbc:mysql://h/db?allowLoadLocalInfile=true",
                "jdbc:mariadb://h/db?%61llowUrlInLocalInfile=true", "jdbc:mysql://h/db?%2561llowLoadLocalInfile=true"}) {
            try {
                DataSourceDef.validateBlockedProperties(url);
                fail(url);
            } catch (UnsupportedOperationException e) {
                assertTrue(e.getMessage(), e.getMessage().endsWith("Name it in -Dcoldfusion.datasource.allowed.properties to allow it."));
            }
        }
        try {
            DataSourceDef.validateBlockedProperties(null);
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("The JDBC URL is not allowed: ", e.getMessage());
        }
        String deep = "a";
        for (int i = 0; i < 11; i++) {
            deep = deep.replace("%", "%25").replace("a", "%61");
        }
        try {
            DataSourceDef.validateBlockedProperties(deep);
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("The JDBC URL is encoded more than 10 times deep.", e.getMessage());
        }
    }

    @Test
    public void passwordsKeptEncryptedWithSeed() throws Exception {
        DataSourceDef def = new DataSourceDef(settings("MySQL", urlmap()));
        def.setPassword("s3cret", true);
        assertEquals("s3cret", def.getPassword());
        def.setPassword("plain");
        def.encryptPassword();
        assertEquals("plain", def.getPassword());
        assertTrue(new java.io.File(tmp.getRoot(), "lib/seed.properties").isFile());
        def.setSeed("another");
        try {
            def.getPassword();
            fail("a password encrypted with one seed is not read with another");
        } catch (IllegalArgumentException expected) {
        }
        def.setPassword("", true);
        assertEquals("", def.getPassword());
    }

    @Test
    public void jndiEnvAndSpyLogFile() {
        assertEquals("b=c", DataSourceDef.parseJndiEnv("x=1,a=b=c").get("a"));
        Map<String, Object> urlmap = urlmap("spylogfile", "spy.sh", "usespylog", "true");
        DataSourceDef def = new DataSourceDef(settings("MySQL", urlmap));
        assertFalse(def.getUseSpyLog());
        assertEquals("", def.getSpyLogFile());
        assertEquals(Boolean.FALSE, urlmap.get("usespylog"));
    }
}
