/*
 * Stand-in for what Robolectric's Android host lacks (not part of the app): its VpnService
 * protects a Socket but not a DatagramSocket, whose descriptor only Android's DatagramSocket
 * exposes. Here protect(DatagramSocket) answers as Robolectric does for a Socket; the rest of
 * VpnService goes on as Robolectric has it.
 */
package vpnhost;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class DatagramProtectShadow extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
