package coldfusion.server;

/**
 * The licence service: the developer edition, which has the enterprise features but not the Standard
 * edition's limits.
 */
public class LicenseService {

    public boolean isStandard() {
        return false;
    }
}
