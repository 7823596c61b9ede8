package coldfusion.util;

/**
 * IP address helpers.
 */
public class IPAddressUtils {

    /**
     * Whether the host is an IPv6 address literal (with or without brackets and zone).
     */
    public static boolean isIPV6(String host) {
        if (host == null) {
            return false;
        }
        String h = host.replaceAll("^\\[|\\]$", "").replaceAll("%.*$", "");
        return h.indexOf(':') != h.lastIndexOf(':') && h.matches("[0-9A-Fa-f:.]+");
    }
}
