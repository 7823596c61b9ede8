package coldfusion.sql;

import coldfusion.runtime.Struct;
import coldfusion.server.CFService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

/**
 * The datasource executive: the JDBC drivers the server knows (drivers.properties beside this class) and
 * the seed that stored passwords are encrypted with, made once and kept in the lib folder.
 */
public class Executive {

    private static Executive instance;

    private final Struct drivers = new Struct();

    private String seed;

    private Executive() {
        Properties props = new Properties();
        try (InputStream in = Executive.class.getResourceAsStream("drivers.properties")) {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : props.stringPropertyNames()) {
            int dot = key.indexOf('.');
            String vendor = key.substring(0, dot);
            if (!drivers.containsKey(vendor)) {
                drivers.put(vendor, new Struct());
            }
            ((Struct) drivers.get(vendor)).put(key.substring(dot + 1), props.getProperty(key));
        }
    }

    public static synchronized Executive getInstance() {
        if (instance == null) {
            instance = new Executive();
        }
        return instance;
    }

    /**
     * The drivers by vendor: each a map with class, url (a template with [host], [port], [database]...
     * placeholders) and port.
     */
    public Map getDrivers() {
        return drivers;
    }

    /**
     * The seed of password encryption; made and stored in lib/seed.properties the first time.
     */
    public synchronized String getSeed() {
        if (seed == null) {
            File file = CFService.getFile("seed.properties");
            Properties props = new Properties();
            try {
                if (file.isFile()) {
                    try (InputStream in = Files.newInputStream(file.toPath())) {
                        props.load(in);
                    }
                }
                if (props.getProperty("seed") == null) {
                    byte[] bytes = new byte[24];
                    new SecureRandom().nextBytes(bytes);
                    props.setProperty("seed", Base64.getEncoder().encodeToString(bytes));
                    file.getParentFile().mkdirs();
                    try (OutputStream out = Files.newOutputStream(file.toPath())) {
                        props.store(out, null);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            seed = props.getProperty("seed");
        }
        return seed;
    }
}
