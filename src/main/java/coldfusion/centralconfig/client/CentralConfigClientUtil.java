package coldfusion.centralconfig.client;

import coldfusion.centralconfig.client.discovery.CFToCCSMulticastSender;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheException;
import coldfusion.util.RB;
import coldfusion.util.URLEncoder;

import com.adobe.coldfusion.entman.ProcessServer;
import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.swing.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

public class CentralConfigClientUtil {
    private static String ccsServerProtocol = "http";
    private static String hostname = "";
    private static String hostPort = "";
    private static String context = "";
    private static String ccsServerIP = "localhost";
    private static String ccsEnv = "development";
    private static int ccsServerPort = 7071;
    private static String ccsClusterName = "_CF_DEFAULT";
    private static boolean isCCSEnabled = false;
    private static String filesToBeExcluded = "";
    private static boolean isCCSRunning = false;
    private static boolean ccsCheckDone = false;
    private static String currentVersion = "1";
    private static String loadVersionFrom = "-1";
    private static String loadEnvFrom = "development";
    private static String latestVersion = "-1";
    private static String ccsSecretKey = "";
    private static String ccsSecretKeyFingerprint = "";

    public static boolean carMigrationStarted = false;

    private static boolean CCS_SELF_SIGNED_CERT_ENABLE = Boolean
            .parseBoolean(System.getProperty("coldfusion.ccs.selfsignedcert", "false"));

    public static Set<String> cfSettingsFiles;
    public static class NodeNotRegisteredException extends CacheException {}
    public static class CCSNotReachableException extends CacheException {}

    // Keys that should be local setting(per machine).
    // Don't push(pollute) these keys to configuration management system.
    static Map<String, String> localSettingsMap;

    static {
        init();
        cfSettingsFiles = new HashSet<String>();
        cfSettingsFiles.add("neo-security.xml");
        cfSettingsFiles.add("cache.ccf");
        cfSettingsFiles.add("jvm.config");
        cfSettingsFiles.add("memcachedcache.properties");
        cfSettingsFiles.add("neo_updates.xml");
        cfSettingsFiles.add("neo-clientstore.xml");
        cfSettingsFiles.add("neo-cloud-config.xml");
        cfSettingsFiles.add("neo-comobjmap.xml");
        cfSettingsFiles.add("neo-datasource.xml");
        cfSettingsFiles.add("neo-debug.xml");
        cfSettingsFiles.add("neo-document.xml");
        cfSettingsFiles.add("neo-dotnet.xml");
        cfSettingsFiles.add("neo-drivers.xml");
        cfSettingsFiles.add("neo-event.xml");
        cfSettingsFiles.add("neo-graphing.xml");
        cfSettingsFiles.add("neo-jaxrs.xml");
        cfSettingsFiles.add("neo-logging.xml");
        cfSettingsFiles.add("neo-mail.xml");
        cfSettingsFiles.add("neo-metric.xml");
        cfSettingsFiles.add("neo-monitoring.xml");
        cfSettingsFiles.add("neo-nosql-datasource.xml");
        cfSettingsFiles.add("neo-probe.xml");
        cfSettingsFiles.add("neo-registry.xml");
        cfSettingsFiles.add("neo-runtime.xml");
        cfSettingsFiles.add("neo-saml.xml");
        cfSettingsFiles.add("neo-search.xml");
        cfSettingsFiles.add("neo-secureprofile.xml");
        cfSettingsFiles.add("neo-solr.xml");
        cfSettingsFiles.add("neo-watch.xml");
        cfSettingsFiles.add("neo-websocket.xml");
        cfSettingsFiles.add("neo-xmlrpc.xml");
        cfSettingsFiles.add("rediscache.properties");
        cfSettingsFiles.add("quartz.properties");
        cfSettingsFiles.add("license.properties");
        cfSettingsFiles.add("neo-graphql-config.xml");

        localSettingsMap = new HashMap<String, String>();
        localSettingsMap.put("neo-logging.xml", "logDirectory");
        localSettingsMap.put("neo-runtime.xml", "ORMSearchIndexDirectory,CFFormScriptSrc");
        localSettingsMap.put("neo-security.xml", "admin.userid.root.salt");
        localSettingsMap.put("neo-mail.xml", "password");
        localSettingsMap.put("neo-websocket.xml", "keystorePassword");
    }

    public static String pullFromCCSFilename(final String fileName, final String path) throws Exception {
        File file = pullFromCCSFile(fileName);
        if (null == file) {
            return path;
        }
        return file.getAbsolutePath();
    }
    public static InputSource pullFromCCS(final File file, final InputSource source) throws Exception {
        return pullFromCCS(file.getName(), source);
    }

    public static File pullFromCCSFile(final String fileName) {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<File>() {
                public File run() throws Exception {
                    return _pullFromCCSFile(fileName);
                }
            });
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static File _pullFromCCSFile(String fileName) throws Exception{
        if (!isCCSAvailaible()) {
            return null;
        }
        if (!isModuleAllowedInCCS(fileName)) {
            return null;
        }
        if (excludeFile(fileName)) {
            return null;
        }
        String url = getReadServerURL();
        url = url + fileName;
        url = appendMetadata(url);
        HttpGet get = new HttpGet(url);
        String content = "";
        try (CloseableHttpClient httpClient = getHttpClient()){
            try (CloseableHttpResponse response = httpClient.execute(get)){
                if (response.getStatusLine().getStatusCode() != 200) {
                    return null;
                }
                content = EntityUtils.toString(response.getEntity());
            }
            catch(Exception ex) {
                throw ex;
            }
        }catch(Exception ex) {
            ex.printStackTrace();
            ccsCheckDone = false;        
            isCCSRunning = false;   
            return null;         
        }

        File tempFile = File.createTempFile("prefix-", "-suffix");
        FileWriter fw = null;
        try {
          tempFile.deleteOnExit();
          fw = new FileWriter(tempFile.getAbsolutePath());
          fw.write(content);
        } catch (IOException e) {
            CFLogs.SERVER_LOG.error(e);
            return null;
        }finally {
            if (null != fw) {
                fw.close();
            }
        }
        return tempFile;
    }

    public static InputSource pullFromCCS(String fileName, InputSource source) throws Exception {
        if (!isCCSAvailaible()) {
            return source;
        }
        if (!isModuleAllowedInCCS(fileName)) {
            return source;
        }
        if (excludeFile(fileName)) {
            return source;
        }
        File pulledFile = pullFromCCSFile(fileName);
        if (null == pulledFile) {
            return source;
        }
        source = new InputSource(new FileReader(pulledFile));
        return source;
    }

    private static boolean isModuleAllowedInCCS(String fileName) {
        Iterator<String> it = cfSettingsFiles.iterator();
        while (it.hasNext()) {
            String settingsFile = it.next();
            if (fileName.equals(settingsFile)) {
                return true;
            }
        }
        return false;
    }

    public static String getCurrentVersion() {
        return currentVersion;
    }

    private static String getReadServerURL() {
        String profile = getLoadEnvFrom();
        String version = loadVersionFrom; 
        return getCcsBaseUrl() + "/neo/" + getClusterName() + "/" + profile + "/" + version + "/";
    }

    private static String appendHostnamePort(String url) {

        url += "?"
            + "hostname"
            + "=" + hostname
            + "&" + "hostport" + "=" + hostPort
            + "&" + "context" + "=" + context
            + "&" + "secretkey" + "=" + ccsSecretKey
        ;
        return url;
    }

    public static String getClusterName() {
        return ccsClusterName;
    }

    private static String getWriteServerURL() {
        String env = getEnv();
        String loadedEnv = getLoadEnvFrom();
        String version = loadVersionFrom; 
        return getCcsBaseUrl() + "/neo/" + getClusterName() + "/" + env + "/" + loadedEnv + "/" + version + "/";
    }

    private static String getActionURL() {
        String env = getEnv();

        return getCcsBaseUrl() + "/action/" + getClusterName() + "/" + env + "/";
    }

    private static void storeCCSServerConfig() {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    _storeCCSServerConfig();
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
        }
    }
    
    private static void _storeCCSServerConfig() {
        File file = getCCSPropertiesFile();
        Properties props = new Properties();
        props.put("protocol", ccsServerProtocol);
        props.put("server", ccsServerIP);
        props.put("environment", ccsEnv);
        props.put("port", ccsServerPort + "");
        props.put("context", context);
        props.put("enabled", isCCSEnabled + "");
        props.put("clustername", ccsClusterName + "");
        props.put("loadenvfrom", loadEnvFrom + "");
        props.put("loadversionfrom", loadVersionFrom + "");
        props.put("currentversion", currentVersion);
        props.put("ccssecretkey", ccsSecretKey);
        props.put("ccssecretkeyfingerprint", ccsSecretKeyFingerprint);
        props.put("hostname", hostname);
        props.put("hostport", hostPort);
        props.put("excludefiles", filesToBeExcluded);

        try (OutputStream stream = new FileOutputStream(file)){
           props.store(stream, null);
        }catch(Exception ex) {
            ex.printStackTrace();
        }

        if (isCCSEnabled) {
            ccsCheckDone = false;
            isCCSRunning = false;
            isCCSRunning();
        }
    }

    private static File getCCSPropertiesFile() {
        return CFService.getFile("ccs" + File.separator + "ccs.properties");
    }

    private static void init() {
        initClientConfig();
    }

    private static void initMulticast() {
        CFToCCSMulticastSender.startMulticastService();
    }

    public static void initHostname(String hostName) {
        if (null == hostName) {
          InetAddress localHost = null;
          try {
              localHost = InetAddress.getLocalHost();
          } catch (UnknownHostException e) {
              e.printStackTrace();
          }

          if (localHost != null) {
              hostname = localHost.getHostName();
          }
        }
        else {
            hostname = hostName;
        }

        storeCCSServerConfig();
    }

    public static void initHostport(int port) {
        if (hostPort == null || hostPort.length() == 0) {
            hostPort = port + "";
            storeCCSServerConfig();
        }
    }

    public static void initContext(String contextPath) {
        if (context == null || context.length() == 0) {
            context = contextPath;
            storeCCSServerConfig();
        }
    }

    public static void initHostport() {
        if (FusionContext.getCurrent() != null && 
            FusionContext.getCurrent().getRequest() != null) {
            hostPort = FusionContext.getCurrent().getRequest().getServerPort() + "";
            storeCCSServerConfig();
        }
    }

    public static String getHostport() {
        return hostPort;
    }

    private static void initClientConfig() {
        File file = getCCSPropertiesFile();
        if (null == file || !file.exists()) {
            isCCSEnabled = false;
            return;
        }
        String ccsPath = file.getAbsolutePath();
        if (!(new File(ccsPath).exists())) {
            CFLogs.SERVER_LOG.warn("Could not find : " + ccsPath);
            return;
        }
        try (DataInputStream input = new DataInputStream(new FileInputStream(ccsPath))) {
            Properties props = new Properties();
            props.load(input);

            if (props.getProperty("enabled") != null) {
                isCCSEnabled = Boolean.valueOf(props.getProperty("enabled"));
            }
            if (props.getProperty("server") != null) {
                ccsServerIP = props.getProperty("server");
            }
            if (props.getProperty("hostname") != null) {
                hostname = props.getProperty("hostname");
            }
            if (props.getProperty("hostport") != null) {
                hostPort = props.getProperty("hostport");
            }
            if (props.getProperty("clustername") != null) {
                ccsClusterName = props.getProperty("clustername");
            }
            if (props.getProperty("excludefiles") != null) {
                filesToBeExcluded = props.getProperty("excludefiles");
            }
            if (props.getProperty("port") != null) {
                ccsServerPort = Integer.valueOf(props.getProperty("port")).intValue();
            }
            if (props.getProperty("protocol") != null) {
                ccsServerProtocol = props.getProperty("protocol");
            }
            if (props.getProperty("currentversion") != null) {
                currentVersion = props.getProperty("currentversion");
            }
            if (props.getProperty("environment") != null) {
                ccsEnv = props.getProperty("environment");
            }
            if (props.getProperty("context") != null) {
                context = props.getProperty("context");
            }
            if (props.getProperty("loadenvfrom") != null) {
                loadEnvFrom = props.getProperty("loadenvfrom");
            }
            if (props.getProperty("loadversionfrom") != null) {
                loadVersionFrom = props.getProperty("loadversionfrom");
            }

            ccsSecretKey = props.getProperty("ccssecretkey", "");
            ccsSecretKeyFingerprint = props.getProperty("ccssecretkeyfingerprint", "");
            String currentFingerprint = computeEnvironmentFingerprint();
            if (shouldRegenerateSecretKey(ccsSecretKey, ccsSecretKeyFingerprint, currentFingerprint)) {
                generateSecretKey(currentFingerprint);
            }
            // stored only once every property is read
            if (props.getProperty("hostname") == null) {
                initHostname(null);
            }
            if (props.getProperty("hostport") == null) {
                initHostport();
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }

    static boolean shouldRegenerateSecretKey(String currentKey, String storedFingerprint, String currentFingerprint) {
        if (null == currentKey || currentKey.isEmpty()) {
            return true;
        }
        if (null == currentFingerprint || currentFingerprint.isEmpty()) {
            return false;
        }
        return !currentFingerprint.equals(storedFingerprint);
    }

    /**
     * Derive a best-effort fingerprint string representing the host environment. This should remain stable across JVM
     * restarts in practice while allowing regeneration if the environment materially changes (e.g., different hostname,
     * filesystem path layout, or user).
     */
    static String computeEnvironmentFingerprint() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(InetAddress.getLocalHost().getHostName()).append('|');
        }
        catch (Exception ignored) {
            // ignore
        }
        String envHost = System.getenv("HOSTNAME");
        if (envHost == null)
            envHost = System.getenv("COMPUTERNAME");
        if (envHost != null)
            sb.append(envHost).append('|');
        try {
            File ccsFile = getCCSPropertiesFile();
            if (ccsFile != null)
                sb.append(ccsFile.getAbsolutePath()).append('|');
        }
        catch (Throwable ignored) {
            // ignore
        }
        sb.append(System.getProperty("user.name", "")).append('|');

        String machineId = readFirstLine("/etc/machine-id");
        if (machineId == null)
            machineId = readFirstLine("/var/lib/dbus/machine-id");
        if (machineId != null)
            sb.append(machineId).append('|');

        if (sb.length() == 0)
            return "";
        return sha256Hex(sb.toString());
    }

    private static String readFirstLine(String path) {
        try {
            File file = new File(path);
            if (!file.isFile())
                return null;
            String content = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            return content.isEmpty() ? null : content;
        }
        catch (Exception ignored) {
            return null;
        }
    }

    private static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit((b & 0xF), 16));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            CFLogs.SERVER_LOG.error(e);
            return "";
        }
    }

    private static void generateSecretKey(String fingerprint) {
        ccsSecretKey = UUID.randomUUID().toString();
        ccsSecretKeyFingerprint = fingerprint == null ? "" : fingerprint;
        storeCCSServerConfig();
    }

    public static boolean isCCSRunning() {
        String url = getHealthURL();
        url = appendMetadata(url);
        HttpGet get = new HttpGet(url);
        String content = "";
        try (CloseableHttpClient httpClient = getHttpClient()){
            try (CloseableHttpResponse response = httpClient.execute(get)){
                content = EntityUtils.toString(response.getEntity());
                if (content.equals("OK")) {
                    isCCSRunning = true;
                    return true;
                }
            }
            catch(Exception ex) {
                throw ex;
            }
        }catch(Exception ex) {
            // log the URL without the secret key metadata
            CFLogs.SERVER_LOG.error(RB.getString(CentralConfigClientUtil.class, "CCS.server.not.running", getHealthURL(), ex.toString()), ex);
        } finally {
            ccsCheckDone = true;
        }
        return false;
    }

    public static boolean isCCSAvailaible() {
        if (!isCCSEnabled) {
            return false;
        }
        if (isCCSRunning) {
            return true;
        }
        if (ccsCheckDone) {
            return false;
        }
        isCCSRunning = isCCSRunning();
        if (!isCCSRunning) {
            CFLogs.SERVER_LOG.error(
                RB.getString(CentralConfigClientUtil.class, "CCS.server.not.accessible", getHealthURL()));
        }
        return isCCSRunning;
    }

    private static String getHealthURL() {
        return getCcsBaseUrl() + "/health/";
    }

    public static void pushToCCS(final String fileName, final Properties props) throws Exception {
        String data = "";
        Iterator<Object> it = props.keySet().iterator();
        while (it.hasNext()) {
          Object key = it.next();
          data += key + "=" + props.getProperty(key.toString()) + System.lineSeparator();
        }
        pushToCCS(fileName, data, fileName, null, null);
    }

    public static void pushToCCS(final String fileName, Properties props, Object keyStr, Object value, Object oldValue) throws Exception {
        String data = "";
        Iterator<Object> it = props.keySet().iterator();
        while (it.hasNext()) {
          Object key = it.next();
          data += key + "=" + props.getProperty(key.toString()) + System.lineSeparator();
        }
        pushToCCS(fileName, data, keyStr, value, oldValue);
    }

    public static void pushToCCS(File file) throws Exception {
        modifyFileMetadata(file);
        Path path = Paths.get(file.getAbsolutePath());
        String data = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        pushToCCS(file.getName(), data, null, null, null);
    }

    public static void pushToCCS(final File file, Object key, Object value, Object oldValue) throws Exception {
        modifyFileMetadata(file);
        Path path = Paths.get(file.getAbsolutePath());
        String data = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        pushToCCS(file.getName(), data, key, value, oldValue);
    }

    public static void pushToCCS(File file, String data, Object key, Object value, Object oldValue) throws Exception {
        pushToCCS(file.getName(), data, key, value, oldValue);
    }

    public static void _modifyFileMetadata(File file) {
        if (!isCCSAvailaible()) {
            return;
        }
        String ct = System.currentTimeMillis() + "";
        ct = ct.substring(0, ct.length() - 4) + "0000";
        file.setLastModified(Long.valueOf(ct).longValue());
    }
    
    public static void modifyFileMetadata(final File file) {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    _modifyFileMetadata(file);
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
        }
    }

    public static void pushActionToCCS(String action, String param) throws Exception {
        if (!isCCSAvailaible()) {
            return;
        }
        String username = getUsername();

        String encodedAction = action;
        if (encodedAction != null) {
            encodedAction = URLEncoder.encode(encodedAction);
        }
        String url = getActionURL();
        url = appendMetadata(url);
        url +=  "&"  + "serverid" + "=" + ServiceBase.serverId
              + "&username=" + URLEncoder.encode(username)
              + "&action=" + encodedAction 
              + "&" + "carmigrationstarted" + "=" + carMigrationStarted
        ;

        HttpPost post = new HttpPost(url);
        List<NameValuePair> urlParameters = new ArrayList<>();
        urlParameters.add(new BasicNameValuePair("data", param));
        post.setEntity(new UrlEncodedFormEntity(urlParameters));
        RequestConfig requestConfig = RequestConfig.custom().
                setConnectTimeout(10000).
                setConnectionRequestTimeout(10000).
                setSocketTimeout(10000).build();
        
        try (CloseableHttpClient httpClient = getHttpClient()){
            try (CloseableHttpResponse response = httpClient.execute(post)){
                String body = EntityUtils.toString(response.getEntity());
                System.out.println(body);
            }
            catch(Exception ex) {
                throw ex;
            }
        }catch(Exception ex) {
            ex.printStackTrace();
            ccsCheckDone = false;        
            isCCSRunning = false;           
        }
    }

    public static void pushToCCS(final String fileName, final String data, final Object key, Object value,
            Object oldValue) throws Exception {

        if (!isCCSAvailaible()) {
            return;
        }
        if (!isModuleAllowedInCCS(fileName)) {
            return;
        }
        if (isLocalSetting(fileName, key, value)) {
            return;
        }
        if (handleMiscSettings(key, oldValue)) {
            return;
        }
        if (excludeFile(fileName)) {
            return;
        }
        String username = getUsername();

        String encodedKey = null;
        if (null != key) {
            encodedKey = URLEncoder.encode((String) key);
        }
        String url = getWriteServerURL() + fileName;
        url = appendMetadata(url);        
        url +=  "&"  + "serverid" + "=" + ServiceBase.serverId
              + "&username=" + URLEncoder.encode(username)
              + "&key=" + encodedKey
              + "&" + "carmigrationstarted" + "=" + carMigrationStarted
        ;

        HttpPost post = new HttpPost(url);
        List<NameValuePair> urlParameters = new ArrayList<>();
        urlParameters.add(new BasicNameValuePair("data", data));
        urlParameters.add(new BasicNameValuePair("value", String.valueOf(value)));
        urlParameters.add(new BasicNameValuePair("oldvalue", String.valueOf(oldValue)));
        post.setEntity(new UrlEncodedFormEntity(urlParameters));
        RequestConfig requestConfig = RequestConfig.custom().
                setConnectTimeout(10000).
                setConnectionRequestTimeout(10000).
                setSocketTimeout(10000).build();
        
        try (CloseableHttpClient httpClient = getHttpClient()){
            try (CloseableHttpResponse response = httpClient.execute(post)){
                final String version = EntityUtils.toString(response.getEntity());
                if (version.equals("-2")) {
                    return;
                }
                latestVersion = version;
                if (!loadVersionFrom.equals(latestVersion) || !ccsEnv.equals(loadEnvFrom)) {
                    currentVersion = latestVersion;
                    loadVersionFrom = currentVersion;
                    loadEnvFrom = ccsEnv;
                    loadVersion(loadVersionFrom, loadEnvFrom);
                }
                currentVersion = latestVersion;
                storeCCSServerConfig();
            }
            catch(Exception ex) {
                throw ex;
            }            
        }catch(Exception ex) {
            ex.printStackTrace();
            ccsCheckDone = false;        
            isCCSRunning = false;           
        }
    }

    private static boolean isLocalSetting(String fileName, Object key, Object value) {
        if (null != value && value instanceof String) {
            String svalue = (String) value;
            File file = new File(svalue);
            if (file.exists()) {
                return true;
            }
        }
        if (!(key instanceof String)) {
            return false;
        }
        if (isPassword((String) key)) {
            return true;
        }
        String localKeys = localSettingsMap.get(fileName);
        boolean isLocal = false;
        if (null != localKeys && key != null) {
            isLocal = localKeys.toLowerCase().contains(((String) key).toLowerCase());
        }
        return isLocal;
    }

    private static boolean isPassword(String key) {
        return key != null && key.toLowerCase().contains("password");
    }

    private static boolean handleMiscSettings(Object key, Object value) {
        if (key == null) {
            return false;
        }
        if (!(key instanceof String)) {
            return false;
        }
        String sKey = (String) key;
        if (sKey.equals("corePoolSizeCloudServices") || sKey.equals("maxPoolSizeCloudServices")) {
            if (value != null && (value instanceof Integer) && ((Integer) value).intValue() == 0) {
                return true;
            }
            if (value != null && (value instanceof Double) && ((Double) value).doubleValue() == 0.0) {
                return true;
            }
        }

        if (sKey.equals("CFFormScriptSrc") && 
            value != null && (value instanceof String) && ((String) value).equals("") ) {
            return true;
        }
        
        return false;
    }

    private static boolean excludeFile(String fileName) {
        String[] files = filesToBeExcluded.split(",");
        for (String file : files) {
            if (file.equalsIgnoreCase(fileName)) {
                return true;
            }
        }
        return false;
    }

    private static String getUsername() {
        if (FusionContext.getCurrent() != null && FusionContext.getCurrent().getSecureTable() != null) {
            return FusionContext.getCurrent().getSecureTable().getUserName();
        }
        return "";
    }
    
    public static void loadVersion(String version, String env) {
        loadVersion(version, env, false);
    }

    public static void loadVersion(String version, String env, boolean force) {
        if (!force && version.equals(loadVersionFrom) && loadEnvFrom.equals(env)) {
            return;
        }
        loadVersionFrom = version;
        loadEnvFrom = env;
        storeCCSServerConfig();

        CentralConfigRefreshServlet.reloadAllModules();
    }

    private static String getCcsBaseUrl() {
        return ccsServerProtocol + "://" + ccsServerIP + ":" + ccsServerPort;
    }

    public static void setCcsServerProtocol(String ccsProtocol) {
        if (ccsServerProtocol.equals(ccsProtocol)) {
            return;
        }
        ccsServerProtocol = ccsProtocol;
        storeCCSServerConfig();
        ccsCheckDone = false;
    }

    public static String getLatestVersion() {
        if (!isCCSAvailaible()) {
            return "0";
        }
        String url = getCcsBaseUrl() + "/latestversion/" + getClusterName() + "/" + getEnv();
        url = appendMetadata(url);
        HttpPost post = new HttpPost(url);
        try (CloseableHttpClient httpClient = getHttpClient()){
            try (CloseableHttpResponse response = httpClient.execute(post)){
                return EntityUtils.toString(response.getEntity());
            }
            catch(Exception ex) {
                throw ex;
            }
        }catch(Exception ex) {
            CFLogs.SERVER_LOG.error(ex);
            return latestVersion;
        }
       
    }

    private static String appendMetadata(String url) {

        url = appendHostnamePort(url);
        url += "&" + "secretkey" + "=" + getSecretKey();
        return url;
    }

    public static Struct getEnvVersions() {
        Struct struct = new Struct() ;
        if (!isCCSAvailaible()) {
            return struct;
        }
        String url = getCcsBaseUrl() + "/env/versions/" + getClusterName();
        url = appendMetadata(url);
        HttpGet get = new HttpGet(url);

        try (CloseableHttpClient httpClient = getHttpClient()){
            try (CloseableHttpResponse response = httpClient.execute(get)){
                String envVersions = EntityUtils.toString(response.getEntity());
                JsonObject jObj = new JsonObject(envVersions);
                Iterator<String> keys = jObj.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    JsonArray array = jObj.getJsonArray(key);
                    String versions = "";
                    for (int i = 0; i< array.length(); i++) {
                        String version = array.getString(i);
                        versions += version + ",";
                    }
                    if (versions.endsWith(",")) {
                        versions = versions.substring(0, versions.length() - 1);
                    }
                    struct.put(key, versions);
                }
                return struct;
            }
            catch(Exception ex) {
                throw ex;
            }            
        }catch(Exception ex) {
            CFLogs.SERVER_LOG.error(ex);
            return null;
        } 
    }

    public static String getAvailableVersions() {
        Struct struct = getEnvVersions();
        if (null == struct) {
            return "";
        }
        return (String)struct.get(getEnv()) ;
    }

    public static JsonObject getVersionHistory() {
        if (!isCCSAvailaible()) {
            return null;
        }
        String url = getCcsBaseUrl() + "/versions/" + getClusterName() + "/" + getEnv();
        url = appendMetadata(url);
        HttpGet get = new HttpGet(url);
        try (CloseableHttpClient httpClient = getHttpClient()){
            try (CloseableHttpResponse response = httpClient.execute(get)){
                String versionHistory = EntityUtils.toString(response.getEntity());
                return new JsonObject(versionHistory);
            }
        }catch(Exception ex) {
            CFLogs.SERVER_LOG.error(ex);
            return null;
        }
    }

    public static void deleteVersion(String version) {
        if (!isCCSAvailaible()) {
            return;
        }
        String cv = getCurrentVersion();
        if (cv.equals("-1")) {
            cv = getLatestVersion();
        }
        if (cv.equals(version) || 
          (getLoadVersionFrom().equals(version) && getLoadEnvFrom().equals(getEnv()))){
            throw new RuntimeException("Current version can not be deleted");
        }
        String url = getCcsBaseUrl() + "/versions/" + getClusterName() + "/" + getEnv() + "/" + version;
        url = appendMetadata(url);
        HttpDelete delete = new HttpDelete(url);
        try (CloseableHttpClient httpClient = getHttpClient();
                CloseableHttpResponse response = httpClient.execute(delete)){
            String versionHistory = EntityUtils.toString(response.getEntity());
        }catch(Exception ex) {
            CFLogs.SERVER_LOG.error(ex);
        }
    }

    public static void delayStore(final ServiceBase service) {
        if (!isCCSAvailaible()) {
            try {
                service.store(false);
            } catch (ServiceException e) {
                CFLogs.SERVER_LOG.error(e);
            }
            return;
        }
        Timer timer = new Timer(20000, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    service.store(false);
                } catch (ServiceException e) {
                    CFLogs.SERVER_LOG.error(e);
                }

            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    public static void setServer(String server) {
        if (ccsServerIP.equals(server)) {
            return;
        }
        ccsServerIP = server;
        storeCCSServerConfig();
        ccsCheckDone = false;
    }

    public void setClusterName(String cluster) {
        if (ccsClusterName.equals(cluster)) {
          return;
        }
        ccsClusterName = cluster;
        storeCCSServerConfig();
        ccsCheckDone = false;
        CentralConfigRefreshServlet.reloadAllModules();
    }

    public void setEnv(String env) {
        if (ccsEnv.equals(env)) {
            return;
        }
        ccsEnv = env;
        storeCCSServerConfig();
        CentralConfigRefreshServlet.reloadAllModules();
    }

    public static void setPort(String port) {
        int portLocal = Integer.valueOf(port);
        if (portLocal == ccsServerPort) {
            return;
        }

        ccsServerPort = portLocal;
        storeCCSServerConfig();
        ccsCheckDone = false;
    }

    public static void setEnabled(String enabled) {
        if (!enabled.equalsIgnoreCase("false")) {
            checkIfRegisteredWithCCS();
        }
        if (enabled.equalsIgnoreCase("push")) {
            setEnabledAndPush();
            return;
        }
        boolean enabledLocal = Boolean.valueOf(enabled);
        if (isCCSEnabled == enabledLocal) {
          return;
        }
        isCCSEnabled = enabledLocal;
        if (isCCSEnabled) {
            startCFConfigFilesWatcher();
        }
        else {
            stopCFConfigFilesWatcher();
        }

        storeCCSServerConfig();
        loadVersion(loadVersionFrom, loadEnvFrom, true);
    }

    public static void pushLocalToCCS() throws Exception {
        Iterator<String> it = cfSettingsFiles.iterator();
        while (it.hasNext()) {
            String neoFile = it.next();
            neoFile = ServiceFactory.getRuntimeService().getLibDir() + File.separator + neoFile;
            File file = new File(neoFile);
            if (!file.exists()) {
                continue;
            }
            Path path = Paths.get(file.getAbsolutePath());
            String data = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            pushToCCS(file.getName(), data, "push", "", "");
        }
    }

    public static void setEnabledAndPush() {
        if (isCCSEnabled) {
            return;
        }
        isCCSEnabled = true;
        startCFConfigFilesWatcher();
        storeCCSServerConfig();
        try {
            pushLocalToCCS();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }

    public static void restartServer() {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    _restartServer();
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
        }
    }

    public static void _restartServer() {
        String directory = ServiceFactory.getRuntimeService().getRootDir();
        try {
            String executablePath = directory + File.separator + "bin";
            String executable = executablePath + File.separator + "coldfusion";
            if (File.separatorChar == '\\') {
              executable += ".exe";
              ProcessBuilder processBuilder = new ProcessBuilder(executable, "restart");
              processBuilder.directory(new File(executablePath));
              processBuilder.start();
            }
            else {
              String jvmConfig = directory + File.separator + "bin" + File.separator + "jvm.config";
              ProcessBuilder processBuilder = new ProcessBuilder(ProcessServer.LinuxCommandUtils.getCommand(jvmConfig, directory, "restart"));
              processBuilder.directory(new File(executablePath));
              processBuilder.start();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }  
    }

    private static void checkIfRegisteredWithCCS() {
        String url = getHealthURL();
        url = appendMetadata(url);
        HttpGet get = new HttpGet(url);
        String content = "";
        try (CloseableHttpClient httpClient = getHttpClient()){
            try (CloseableHttpResponse response = httpClient.execute(get)){
                content = EntityUtils.toString(response.getEntity());
                if (content.equals("notregistered")) {
                    throw new NodeNotRegisteredException();
                }
            }
            catch(Exception ex) {
                throw ex;
            }
        }catch(IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex){

            throw new CCSNotReachableException();

        }
    }

    public static String getServer() {
        initHostport();
        return ccsServerIP;
    }

    public static String getEnv() {
        return ccsEnv;
    }

    public static String getLoadEnvFrom() {
        return loadEnvFrom;
    }

    public static void setLoadEnvFrom(String env) {
        loadEnvFrom = env;
    }

    public static String getLoadVersionFrom() {
        return loadVersionFrom;
    }

    public static void setLoadVersionFrom(String version) {
        loadVersionFrom = version;
    }

    public static String[] getEnvs() {
        Struct envVersions = getEnvVersions();
        Set<String> envsSet = new HashSet<String>();
        if (envVersions != null) {
            Set<String> envs = envVersions.keySet();
            envsSet.addAll(envs);
        }
        envsSet.add("development");
        envsSet.add("beta");
        envsSet.add("production");
        return envsSet.toArray(new String[envsSet.size()]);
    }

    public static String getCcsServerProtocol() {
        return ccsServerProtocol;
    }

    public static int getPort() {
        return ccsServerPort;
    }

    public static String getHostName() {
        return hostname;
    }

    public static boolean isEnabled() {
        return isCCSEnabled;
    }

    public static String getSecretKey() {
        return ccsSecretKey;
    }

    public static boolean isCCSEnbledButNotRunning() {
        if (isEnabled()) {
            return !isCCSAvailaible();
        }
        return false;
    }

    public static String isAnyNodeDown() {
        if (!isCCSAvailaible()) {
            return "";
        }
        String url = getCcsBaseUrl() + "/health/nodes";
        url = appendMetadata(url);
        HttpGet get = new HttpGet(url);
        String content = "";
        try (CloseableHttpClient httpClient = getHttpClient()){
            try (CloseableHttpResponse response = httpClient.execute(get)){
                content = EntityUtils.toString(response.getEntity());
                if (content.length() > 0) {
                    return content;
                }
            }
            catch(Exception ex) {
                throw ex;
            }
        }catch(IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex){
 
            throw new RuntimeException("CCS server is not reachable.");
 
        }
        return "";
    }

    public static void setCCSServerStatus(boolean running) {
        if (running) {
            isCCSRunning = true;
            startCFConfigFilesWatcher();
        }
        else {
            isCCSRunning = false;
            stopCFConfigFilesWatcher();
        }
        ccsCheckDone = true;
    }

    public static void startCFConfigFilesWatcher() {
        if (!isCCSAvailaible()) {
            return;
        }
        if (null != watcherThread) {
            return;
        }
        CFConfigFilesWatcher watcher = new CFConfigFilesWatcher();
        watcherThread = new Thread(watcher);
        watcherThread.start();
    }

    public static void stopCFConfigFilesWatcher() {
        if (watcherThread != null)
            watcherThread.interrupt();
        watcherThread = null;
    }

    private static Thread watcherThread = null;
    public static CloseableHttpClient getHttpClient() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException{
          CloseableHttpClient httpClient = null;
          if (CCS_SELF_SIGNED_CERT_ENABLE){
              SSLContextBuilder builder = new SSLContextBuilder();
              builder.loadTrustMaterial(null, new TrustSelfSignedStrategy()); 
              SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(),NoopHostnameVerifier.INSTANCE);
              httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();

          }else{
              httpClient = HttpClients.createDefault();
          }
          return httpClient;
    }    
}
