package coldfusion.centralconfig.client.discovery;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.log.CFLogs;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

/**
 * Announces this node (host name and port) to the Central Config Servers of the network, by multicast
 * to the group and port of the system properties coldfusion.ccs.multicast.group and .port.
 */
public class CFToCCSMulticastSender {

    public static void startMulticastService() {
        String group = System.getProperty("coldfusion.ccs.multicast.group");
        if (group == null) {
            return;
        }
        int port = Integer.getInteger("coldfusion.ccs.multicast.port", 7072);
        byte[] data = (CentralConfigClientUtil.getHostName() + ":" + CentralConfigClientUtil.getHostport())
                .getBytes(StandardCharsets.UTF_8);
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(group), port));
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }
}
