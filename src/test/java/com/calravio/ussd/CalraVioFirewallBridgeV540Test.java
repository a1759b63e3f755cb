package com.calravio.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import hev.htproxy.TProxyService;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import vpnhost.TunnelBuilderShadow;

@RunWith(RobolectricTestRunner.class)
public class CalraVioFirewallBridgeV540Test {
    static final String APP = "org.example.chat";

    static void install(Context c, String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(c.getPackageManager()).installPackage(info);
    }

    /** An IPv4 TCP segment with a 20-byte header and the given payload. */
    static byte[] tcp(int[] src, int sport, int[] dst, int dport, byte[] payload) {
        byte[] p = new byte[40 + payload.length];
        p[0] = 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = 6;
        for (int i = 0; i < 4; i++) { p[12 + i] = (byte) src[i]; p[16 + i] = (byte) dst[i]; }
        p[20] = (byte) (sport >> 8); p[21] = (byte) sport; p[22] = (byte) (dport >> 8); p[23] = (byte) dport;
        p[32] = 0x50; p[33] = 0x02;
        System.arraycopy(payload, 0, p, 40, payload.length);
        return p;
    }

    static CalraVioFirewallLogV540.Entry awaitLog(CalraVioFirewallLogV540 log, String action) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (CalraVioFirewallLogV540.Entry e : log.recent(20)) if (e.action.equals(action)) return e;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + action + " entry");
    }

    @Test
    public void tunnelCapturesBlockedAppFiltersItsPacketsAndStopsWithTheSwitch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        install(c, APP, 10123);
        CalraVioFirewallStoreV540 store = new CalraVioFirewallStoreV540(c);
        CalraVioFirewallStoreV540.AppRule rule = store.get(APP);
        rule.setBlocked(true, true);
        rule.setBlocked(false, true);
        store.save(rule);
        store.enabled(true);
        // The log is opened first: two helpers creating the same new database at once would race.
        CalraVioFirewallLogV540 log = new CalraVioFirewallLogV540(c);
        log.recent(1);
        ServiceController<CalraVioFirewallBridgeV540> service = Robolectric.buildService(CalraVioFirewallBridgeV540.class).create().startCommand(0, 1);
        assertEquals(Collections.singletonList(APP), TunnelBuilderShadow.allowedApplications());
        assertTrue(TProxyService.TProxyIsRunning());

        int[] tunnel = {10, 233, 10, 1}, server = {93, 184, 216, 34};
        long before = TProxyService.TProxyGetStats()[0];
        TunnelBuilderShadow.device().write(ByteBuffer.wrap(tcp(tunnel, 40000, server, 80, new byte[0])));
        CalraVioFirewallLogV540.Entry blocked = awaitLog(log, "Bloqueado");
        assertEquals(APP, blocked.pkg);
        assertEquals("93.184.216.34", blocked.ip);
        assertEquals(80, blocked.port);

        CalraVioFirewallStoreV540.TargetRule allow = new CalraVioFirewallStoreV540.TargetRule();
        allow.pkg = APP; allow.host = "93.184.216.34"; allow.action = "allow";
        assertTrue(store.addTarget(allow));
        shadowOf(Looper.getMainLooper()).idle();
        TunnelBuilderShadow.device().write(ByteBuffer.wrap(tcp(tunnel, 40001, server, 443, new byte[0])));
        assertEquals(443, awaitLog(log, "Permitido").port);
        for (int i = 0; i < 100 && TProxyService.TProxyGetStats()[0] == before; i++) Thread.sleep(50);
        Thread.sleep(200);
        assertEquals("only the allowed packet reaches the engine", before + 1, TProxyService.TProxyGetStats()[0]);

        store.enabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(TProxyService.TProxyIsRunning());
        log.close();
    }
}
