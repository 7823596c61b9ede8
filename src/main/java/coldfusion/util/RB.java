package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages of a package: the RB.properties bundle of the owner's package, {0}, {1}... filled with the arguments.
 */
public class RB {

    private static final Map<String, Properties> bundles = new ConcurrentHashMap<String, Properties>();

    /**
     * @param owner a Class, or an object whose class is taken
     * @param key   the message's key; a key the bundle lacks is its own message
     */
    public static String getString(Object owner, String key, Object... args) {
        Class<?> cls = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        String message = bundle(cls).getProperty(key, key);
        for (int i = 0; i < args.length; i++) {
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return message;
    }

    private static Properties bundle(Class<?> cls) {
        String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName();
        return bundles.computeIfAbsent(pkg, p -> {
            Properties props = new Properties();
            try (InputStream in = cls.getResourceAsStream("/" + p.replace('.', '/') + "/RB.properties")) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException e) {
                // no bundle: keys stand for themselves
            }
            return props;
        });
    }
}
