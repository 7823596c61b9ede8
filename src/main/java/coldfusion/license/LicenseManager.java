package coldfusion.license;

/**
 * The server's licence. No licence key exists: the server runs as the single-IP developer edition,
 * serving only requests from this machine.
 */
public class LicenseManager {

    public static boolean isSingleIP() {
        return true;
    }
}
