/*
 * Stand-in for what Robolectric's Android host lacks (not part of the app): there, no app owns a
 * connection through the VPN. Here ConnectivityManager.getConnectionOwnerUid answers the uid that
 * a run wrote a connection's packets as (TunnelBuilderShadow.write(uid, …)), and
 * Process.INVALID_UID for a connection that no run opened, as Android does; the rest of
 * ConnectivityManager goes on as Robolectric has it.
 */
package vpnhost;

import android.net.ConnectivityManager;
import android.os.Process;

import java.net.InetSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ConnectionOwnerShadow extends ShadowConnectivityManager {
    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        Integer uid = TunnelBuilderShadow.owner(protocol, local, remote);
        return uid == null ? Process.INVALID_UID : uid;
    }
}
