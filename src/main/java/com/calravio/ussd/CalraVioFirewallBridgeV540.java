/*
 * Runs the firewall as a VpnService whose setup follows the current plan. onStartCommand and
 * change broadcasts call refresh(), which builds a plan from the store. The tunnel is torn down
 * and reopened only when the set of captured apps changes; other changes are passed to the live
 * decision object. openTunnel connects the tunnel to the TCP/UDP engine through two loopback UDP
 * sockets, one IP packet per datagram. It then starts two threads: runNativeWriter moves packets
 * from tunnel to engine and runNativeReader from engine to tunnel. plan and decision are shared
 * with those threads, and closeTunnel must stop the threads before their channels are nulled.
 */
package com.calravio.ussd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;

/**
 * The firewall's VpnService. Only the apps the plan captures enter the tunnel; each of their
 * packets is judged, logged and, unless blocked, handed to the engine over a packet pair, and the
 * engine's replies go back through the tunnel unless their flow is blocked.
 */
public final class CalraVioFirewallBridgeV540 extends VpnService {
    private CalraVioFirewallStoreV540 store;
    private CalraVioFirewallLogV540 log;
    /**
     * Volatile because the packet threads read the plan while refresh replaces it.
     */
    private volatile CalraVioFirewallPolicyV540.Plan plan;
    /**
     * Volatile for the same reason. It is also replaced on every reopen and nulled by closeTunnel.
     */
    private volatile CalraVioFirewallDecisionV540 decision;
    private ParcelFileDescriptor tun, engineEnd;
    private FileChannel tunIn, tunOut;
    private DatagramChannel bridgeSide, engineSide;
    private CalraVioFirewallSocksV540 socks;
    private CalraVioFirewallHevV540 hev;
    private Thread reader, writer;
    /**
     * Cleared on each openTunnel and appended to the plan warning in refresh.
     */
    private String engineWarning = "";
    private final BroadcastReceiver changes = new Changes(this);

    /** Rule changes inside the app and network changes both ask for a new plan. */
    private static final class Changes extends BroadcastReceiver {
        private final CalraVioFirewallBridgeV540 owner;
        Changes(CalraVioFirewallBridgeV540 owner) { this.owner = owner; }
        @Override public void onReceive(Context context, Intent intent) { owner.refresh(); }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new CalraVioFirewallStoreV540(this);
        log = new CalraVioFirewallLogV540(this);
        IntentFilter filter = new IntentFilter(CalraVioFirewallStoreV540.ACTION_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Store changes and connectivity changes both lead to refresh.
        registerReceiver(changes, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        refresh();
        // Sticky, so a restarted service runs refresh again through onStartCommand.
        return START_STICKY;
    }

    /** Stops when the firewall was switched off; otherwise applies a plan that differs from the current one. */
    synchronized void refresh() {
        // With the firewall off, the service stops. onDestroy then closes the tunnel.
        if (!store.enabled()) {
            stopSelf();
            return;
        }
        CalraVioFirewallPolicyV540.Plan next = CalraVioFirewallPolicyV540.prepare(this, store);
        // No work is done when the new plan matches the current one.
        if (next.sameAs(plan)) return;
        // A rebuild happens on the first plan or when the captured package set differs. Any other
        // change only updates the decision rules.
        boolean rebuild = plan == null || !next.capture.equals(plan.capture);
        plan = next;
        if (decision != null) decision.update(next);
        if (rebuild) {
            closeTunnel();
            // When the plan needs no tunnel, the old one stays closed.
            if (next.needsTunnel()) openTunnel(next);
        }
        // trim removes the joining space when either part is empty. For example, "" and "" give
        // "".
        store.lastWarning((next.warning + " " + engineWarning).trim());
    }

    private void openTunnel(CalraVioFirewallPolicyV540.Plan next) {
        engineWarning = "";
        try {
            // The IPv4 /32 and IPv6 /128 addresses with default routes for both families send all
            // traffic of the allowed apps into the tunnel.
            Builder builder = new Builder().setSession("Cortafuegos").setMtu(1500)
                    .addAddress("10.233.10.1", 32).addAddress("fd42:726f:636c::1", 128)
                    .addRoute("0.0.0.0", 0).addRoute("::", 0);
            for (String pkg : next.capture) {
                // Packages no longer installed are skipped.
                try { builder.addAllowedApplication(pkg); }
                catch (PackageManager.NameNotFoundException ignored) {}
            }
            tun = builder.establish();
            // establish returns null when VPN consent is missing or revoked. The service then
            // keeps running with only a warning.
            if (tun == null) {
                engineWarning = "Android no concedió la VPN.";
                return;
            }
            tunIn = new FileInputStream(tun.getFileDescriptor()).getChannel();
            tunOut = new FileOutputStream(tun.getFileDescriptor()).getChannel();
            InetAddress loopback = InetAddress.getLoopbackAddress();
            // Two loopback sockets on ephemeral ports, connected to each other below, form the
            // packet pair.
            bridgeSide = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
            engineSide = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
            bridgeSide.connect(engineSide.getLocalAddress());
            engineSide.connect(bridgeSide.getLocalAddress());
            // The engine receives its end as a file descriptor.
            engineEnd = ParcelFileDescriptor.fromDatagramSocket(engineSide.socket());
            socks = new CalraVioFirewallSocksV540(this);
            hev = new CalraVioFirewallHevV540(this);
            // An engine start failure only sets a warning. The threads below still start.
            if (!hev.start(engineEnd, socks.start(), socks.username, socks.password)) {
                String reason = CalraVioFirewallHevV540.unavailableReason();
                engineWarning = reason != null ? reason : "No se pudo iniciar el motor TCP/UDP.";
            }
        } catch (IOException e) {
            engineWarning = "No se pudo crear el túnel: " + e.getMessage();
            // Releases whatever was opened before the error. No threads are started.
            closeTunnel();
            return;
        }
        decision = new CalraVioFirewallDecisionV540(this, next);
        writer = new Thread(new BridgeRunnable(this, 1), "calravio-fw-writer");
        reader = new Thread(new BridgeRunnable(this, 0), "calravio-fw-reader");
        writer.start();
        reader.start();
    }

    /** Interrupting a thread closes the channel it reads, which ends its blocked read. */
    private void closeTunnel() {
        // Stops the writer, then the reader, waiting at most two seconds for each.
        for (Thread thread : new Thread[]{writer, reader}) {
            if (thread == null) continue;
            thread.interrupt();
            try { thread.join(2000); } catch (InterruptedException ignored) {}
        }
        writer = reader = null;
        if (hev != null) hev.close();
        if (socks != null) socks.close();
        // Each close is tried separately so one failure doesn't leave the others open.
        for (AutoCloseable c : new AutoCloseable[]{engineEnd, engineSide, bridgeSide, tunIn, tunOut, tun}) {
            try { if (c != null) c.close(); } catch (Exception ignored) {}
        }
        hev = null;
        socks = null;
        engineEnd = tun = null;
        engineSide = bridgeSide = null;
        tunIn = tunOut = null;
        // openTunnel creates a new decision with the next plan.
        decision = null;
    }

    @Override
    public synchronized void onDestroy() {
        // Synchronized with refresh, so a teardown cannot interleave with a rebuild.
        unregisterReceiver(changes);
        closeTunnel();
        log.close();
        super.onDestroy();
    }

    /** Engine to tunnel: replies teach DNS names, and those of a blocked flow are dropped. */
    static void runNativeReader(CalraVioFirewallBridgeV540 owner) {
        // 65535 bytes fits the largest IP packet a single datagram can carry.
        ByteBuffer buffer = ByteBuffer.allocate(65535);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                buffer.clear();
                int n = owner.bridgeSide.read(buffer);
                CalraVioFirewallPacketV540 packet = CalraVioFirewallPacketV540.parse(buffer.array(), n);
                // Called for every reply before the block check, so the decision learns even from
                // replies it then drops.
                owner.decision.incoming(packet);
                // Writes only the n bytes read, not the whole buffer.
                if (!owner.decision.isInboundBlocked(packet)) owner.tunOut.write(ByteBuffer.wrap(buffer.array(), 0, n));
            }
        } catch (IOException ignored) {}
    }

    /** Tunnel to engine: every packet is judged and logged, and only allowed ones go on. */
    static void runNativeWriter(CalraVioFirewallBridgeV540 owner) {
        ByteBuffer buffer = ByteBuffer.allocate(65535);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                buffer.clear();
                int n = owner.tunIn.read(buffer);
                // End of stream on the tunnel ends the loop.
                if (n < 0) break;
                CalraVioFirewallPacketV540 packet = CalraVioFirewallPacketV540.parse(buffer.array(), n);
                CalraVioFirewallDecisionV540.Verdict verdict = owner.decision.outgoing(packet);
                // Every packet is logged before forwarding, blocked ones included, with the
                // network type from the current plan.
                owner.log.record(packet, verdict, owner.plan.wifi);
                if (!verdict.blocked) owner.bridgeSide.write(ByteBuffer.wrap(buffer.array(), 0, n));
            }
        } catch (IOException ignored) {}
    }
}
