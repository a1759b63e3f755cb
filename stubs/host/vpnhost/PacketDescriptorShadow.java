/*
 * Stand-in for what Robolectric's Android host lacks (not part of the app): its
 * ParcelFileDescriptor knows files only. This adds a descriptor for a datagram socket, as
 * ParcelFileDescriptor.fromDatagramSocket gives on Android (here the socket's own descriptor,
 * not a copy), and a getFd() that answers for it; files go on as Robolectric has them.
 */
package vpnhost;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class PacketDescriptorShadow extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) throws IOException {
        return new ParcelFileDescriptor(TunnelBuilderShadow.descriptor(socket.getChannel()));
    }

    @Implementation
    @Override
    protected int getFd() {
        try {
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return fd.getInt(getFileDescriptor());
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
}
