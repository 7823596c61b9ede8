package coldfusion.server;

import java.io.File;

/**
 * The server's folders.
 */
public class CFService {

    /**
     * A file under the server's lib folder.
     */
    public static File getFile(String name) {
        return new File(ServiceFactory.getRuntimeService().getLibDir(), name);
    }
}
