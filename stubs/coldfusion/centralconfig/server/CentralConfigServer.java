/*
 * Replacement for the Central Config Server, another server program: a small working server on the JDK's
 * HTTP server that serves the paths the central-config client calls and keeps every version of each
 * cluster/environment's settings files in its data folder.
 *
 * Run: java -cp target/classes coldfusion.centralconfig.server.CentralConfigServer PORT DATA_FOLDER [NODE...]
 * where each NODE is the host name of a server registered with it.
 */
package coldfusion.centralconfig.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class CentralConfigServer {

    /** A node not heard from for this long is down. */
    static final long NODE_TIMEOUT_MILLIS = 60000;

    private final File data;

    private final List<String> nodes;

    private final Map<String, Long> lastSeen = new ConcurrentHashMap<String, Long>();

    private final HttpServer server;

    public CentralConfigServer(int port, File data, List<String> nodes) throws IOException {
        this.data = data;
        this.nodes = nodes;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new CentralConfigServer(Integer.parseInt(args[0]), new File(args[1]),
                Arrays.asList(args).subList(2, args.length)).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String[] p = ex.getRequestURI().getPath().replaceAll("^/|/$", "").split("/");
        String host = q.getOrDefault("hostname", "");
        String answer;
        int status = 200;
        if (p[0].equals("health") && p.length == 1) {
            boolean registered = nodes.contains(host);
            if (registered) {
                lastSeen.put(host, System.currentTimeMillis());
            }
            answer = registered ? "OK" : "notregistered";
        } else if (!nodes.contains(host)) {
            answer = "notregistered";
            status = 403;
        } else if (p[0].equals("health")) {
            List<String> down = new ArrayList<String>();
            for (String node : nodes) {
                Long seen = lastSeen.get(node);
                if (seen == null || System.currentTimeMillis() - seen > NODE_TIMEOUT_MILLIS) {
                    down.add(node);
                }
            }
            answer = String.join(",", down);
        } else if (p[0].equals("neo") && p.length == 5) {
            File file = new File(versionDir(p[1], p[2], p[3]), p[4]);
            answer = file.isFile() ? read(file) : "";
        } else if (p[0].equals("neo") && p.length == 6) {
            answer = write(p[1], p[2], p[3], p[4], p[5], q);
        } else if (p[0].equals("action")) {
            File log = new File(envDir(p[1], p[2]), "actions.log");
            log.getParentFile().mkdirs();
            Files.write(log.toPath(), (q.get("action") + " " + q.get("data") + "\n").getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            answer = "OK";
        } else if (p[0].equals("latestversion")) {
            answer = String.valueOf(latest(p[1], p[2]));
        } else if (p[0].equals("env")) {
            StringBuilder json = new StringBuilder("{");
            File[] envs = new File(data, p[2]).listFiles(File::isDirectory);
            for (File env : envs == null ? new File[0] : envs) {
                json.append(json.length() > 1 ? "," : "").append(quote(env.getName())).append(":[");
                List<Integer> versions = versions(p[2], env.getName());
                for (int i = 0; i < versions.size(); i++) {
                    json.append(i > 0 ? "," : "").append(quote(String.valueOf(versions.get(i))));
                }
                json.append("]");
            }
            answer = json.append("}").toString();
        } else if (p[0].equals("versions") && p.length == 3) {
            StringBuilder json = new StringBuilder("{");
            for (int v : versions(p[1], p[2])) {
                Properties meta = new Properties();
                meta.load(new java.io.StringReader(read(new File(versionDir(p[1], p[2], String.valueOf(v)), ".meta"))));
                json.append(json.length() > 1 ? "," : "").append(quote(String.valueOf(v))).append(":{");
                int i = 0;
                for (String key : new TreeSet<String>(meta.stringPropertyNames())) {
                    json.append(i++ > 0 ? "," : "").append(quote(key)).append(":").append(quote(meta.getProperty(key)));
                }
                json.append("}");
            }
            answer = json.append("}").toString();
        } else if (p[0].equals("versions") && p.length == 4 && "DELETE".equals(ex.getRequestMethod())) {
            File dir = versionDir(p[1], p[2], p[3]);
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
            answer = dir.delete() ? "OK" : "-1";
        } else {
            answer = "";
            status = 404;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Saves a new version of env: the files of loadedEnv's version (-1: latest) with this file changed.
     * Answers the new version, or -2 when the file is unchanged.
     */
    private String write(String cluster, String env, String loadedEnv, String version, String name,
            Map<String, String> q) throws IOException {
        String content = q.getOrDefault("data", "");
        File base = versionDir(cluster, loadedEnv, version);
        File latest = versionDir(cluster, env, "-1");
        if (new File(latest, name).isFile() && read(new File(latest, name)).equals(content)) {
            return "-2";
        }
        File next = versionDir(cluster, env, String.valueOf(latest(cluster, env) + 1));
        next.mkdirs();
        File[] files = base.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (!f.getName().equals(".meta")) {
                Files.copy(f.toPath(), new File(next, f.getName()).toPath());
            }
        }
        Files.write(new File(next, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        Properties meta = new Properties();
        meta.setProperty("file", name);
        meta.setProperty("key", q.getOrDefault("key", "null"));
        meta.setProperty("username", q.getOrDefault("username", ""));
        meta.setProperty("serverid", q.getOrDefault("serverid", ""));
        meta.setProperty("hostname", q.getOrDefault("hostname", ""));
        meta.setProperty("time", String.valueOf(System.currentTimeMillis()));
        try (OutputStream out = Files.newOutputStream(new File(next, ".meta").toPath())) {
            meta.store(out, null);
        }
        return next.getName();
    }

    private File envDir(String cluster, String env) {
        return new File(new File(data, cluster), env);
    }

    private File versionDir(String cluster, String env, String version) {
        if (version.equals("-1")) {
            version = String.valueOf(latest(cluster, env));
        }
        return new File(envDir(cluster, env), version);
    }

    private List<Integer> versions(String cluster, String env) {
        TreeSet<Integer> versions = new TreeSet<Integer>();
        String[] names = envDir(cluster, env).list();
        for (String n : names == null ? new String[0] : names) {
            if (n.matches("\\d+")) {
                versions.add(Integer.valueOf(n));
            }
        }
        return new ArrayList<Integer>(versions);
    }

    private int latest(String cluster, String env) {
        List<Integer> versions = versions(cluster, env);
        return versions.isEmpty() ? 0 : versions.get(versions.size() - 1);
    }

    private static String read(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }
}
