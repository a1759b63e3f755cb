/*
 * Stand-in for what Robolectric's Android host lacks for a VPN (not part of the app): there,
 * VpnService.Builder cannot parse numeric addresses (Android's InetAddress.parseNumericAddress)
 * and establish() has no system VPN to ask. Here establish() makes the tunnel device as a
 * connected pair of loopback UDP sockets, so that each read and write is one whole IP packet,
 * as on a TUN device: the app gets one end, and a run writes IP packets into the other end
 * (device()) and reads back what the app lets through. A packet written as an app (write(uid, …))
 * also makes that app the owner of its connection, as ConnectionOwnerShadow answers.
 */
package vpnhost;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class TunnelBuilderShadow {
    /** Every end handed out stays referenced, so that no cleaner closes a descriptor the app still owns. */
    private static final List<DatagramChannel> ENDS = new ArrayList<>();
    private static DatagramChannel device;
    private static List<String> allowed = new ArrayList<>();
    /** The app of each connection a run opened: protocol, local and remote address of its packets. */
    private static final Map<List<Object>, Integer> OWNERS = new ConcurrentHashMap<>();
    private final List<String> apps = new ArrayList<>();
    @RealObject private VpnService.Builder real;

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return real; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return real; }
    @Implementation protected VpnService.Builder addAllowedApplication(String pkg) { apps.add(pkg); return real; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramChannel app = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        DatagramChannel outside = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        app.connect(outside.getLocalAddress());
        outside.connect(app.getLocalAddress());
        synchronized (ENDS) { ENDS.add(app); ENDS.add(outside); device = outside; allowed = new ArrayList<>(apps); OWNERS.clear(); }
        return new ParcelFileDescriptor(descriptor(app));
    }

    /** The far end of the last tunnel: a write is a packet from the captured apps, a read one sent back to them. */
    public static DatagramChannel device() { synchronized (ENDS) { return device; } }

    /** Writes an IPv4 or IPv6 packet into the last tunnel as sent by the app with this uid. */
    public static void write(int uid, byte[] packet) throws IOException {
        boolean v4 = (packet[0] & 0xF0) == 0x40;
        int at = v4 ? (packet[0] & 0x0F) * 4 : 40, size = v4 ? 4 : 16, from = v4 ? 12 : 8;
        InetAddress source = InetAddress.getByAddress(Arrays.copyOfRange(packet, from, from + size));
        InetAddress destination = InetAddress.getByAddress(Arrays.copyOfRange(packet, from + size, from + 2 * size));
        OWNERS.put(Arrays.asList(packet[v4 ? 9 : 6] & 0xFF,
                new InetSocketAddress(source, ((packet[at] & 0xFF) << 8) | (packet[at + 1] & 0xFF)),
                new InetSocketAddress(destination, ((packet[at + 2] & 0xFF) << 8) | (packet[at + 3] & 0xFF))), uid);
        device().write(ByteBuffer.wrap(packet));
    }

    /** The uid that wrote a connection's packets, or null for one that no run opened. */
    static Integer owner(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        return OWNERS.get(Arrays.asList(protocol, local, remote));
    }

    /** The apps that the last tunnel captures. */
    public static List<String> allowedApplications() { synchronized (ENDS) { return allowed; } }

    static FileDescriptor descriptor(DatagramChannel channel) throws IOException {
        try {
            Method getFd = Class.forName("sun.nio.ch.DatagramChannelImpl").getMethod("getFD");
            getFd.setAccessible(true);
            return (FileDescriptor) getFd.invoke(channel);
        }
        catch (ReflectiveOperationException e) { throw new IOException(e); }
    }
}
