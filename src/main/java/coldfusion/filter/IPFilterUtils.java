package coldfusion.filter;

import coldfusion.runtime.ApplicationException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks of the address a request comes from.
 */
public class IPFilterUtils {

    /** The administrator's path. */
    public static final String ADMIN_PATH = "/CFIDE/administrator";

    public static class AdminAccessDeniedException extends ApplicationException {
        public String address;

        public AdminAccessDeniedException(String address) {
            this.address = address;
        }
    }

    /**
     * The administrator is served only to this machine.
     *
     * @throws AdminAccessDeniedException for an administrator path asked from another address
     */
    public static void checkAdminAccess(HttpServletRequest req) {
        String path = req.getServletPath() == null ? "" : req.getServletPath();
        if (path.toLowerCase().startsWith(ADMIN_PATH.toLowerCase()) && !isLocalAddress(req.getRemoteAddr())) {
            throw new AdminAccessDeniedException(req.getRemoteAddr());
        }
    }

    /**
     * Whether the address is one of this machine's own (loopback or an interface's).
     */
    public static boolean isLocalAddress(String address) {
        try {
            InetAddress addr = InetAddress.getByName(address);
            if (addr.isLoopbackAddress() || addr.isAnyLocalAddress()) {
                return true;
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (Collections.list(ni.getInetAddresses()).contains(addr)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // not an address of this machine
        }
        return false;
    }
}
