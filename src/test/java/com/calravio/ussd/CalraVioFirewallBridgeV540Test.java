/*
 * Builds raw IPv4 TCP, UDP and DNS packets byte by byte and uses them to drive the tunnel service
 * end to end. Packets are written into the tunnel as a given app uid; the service judges them
 * against stored rules, writes a log entry for each, and passes only allowed ones to the engine,
 * whose packet count shows what got through. The helpers install fake packages and poll the log
 * and the engine, because judging and logging finish on other threads. The single test also checks
 * that a DNS answer comes back unchanged and its name is learned, that a rule added while running
 * applies to later packets, and that turning the store off stops the service.
 */
package com.calravio.ussd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import hev.htproxy.TProxyService;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import vpnhost.HevEngineShadow;
import vpnhost.TunnelBuilderShadow;

@RunWith(RobolectricTestRunner.class)
public class CalraVioFirewallBridgeV540Test {
    static final String APP = "org.example.chat", NEWS = "org.example.news";

    /**
     * Every package gets the label "Chat", which is why rows and notifications in the other tests
     * read "Chat".
     */
    static void install(Context c, String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(c.getPackageManager()).installPackage(info);
    }

    /** An IPv4 packet with the payload: TCP (6) with a 20-byte header, or UDP (17). */
    static byte[] ip(int protocol, int[] src, int sport, int[] dst, int dport, byte[] payload) {
        // 40 bytes is the 20-byte IPv4 header plus a 20-byte TCP header; 28 is the IPv4 header
        // plus the 8-byte UDP header.
        int header = protocol == 6 ? 40 : 28;
        byte[] p = new byte[header + payload.length];
        // 0x45 means version 4 with a five-word (20-byte) header; bytes 2–3 hold the total length
        // big-endian, byte 8 the TTL of 64, and byte 9 the protocol. Checksums stay zero.
        p[0] = 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = (byte) protocol;
        // Source address in bytes 12–15, destination in 16–19.
        for (int i = 0; i < 4; i++) { p[12 + i] = (byte) src[i]; p[16 + i] = (byte) dst[i]; }
        // TCP and UDP both start with the source and destination ports, so bytes 20–23 serve
        // either protocol.
        p[20] = (byte) (sport >> 8); p[21] = (byte) sport; p[22] = (byte) (dport >> 8); p[23] = (byte) dport;
        // For TCP, 0x50 sets a data offset of five words and 0x02 the SYN flag; for UDP, the
        // length is the total minus the IP header, e.g. 8 for an empty payload.
        if (protocol == 6) { p[32] = 0x50; p[33] = 0x02; } else { p[24] = (byte) ((p.length - 20) >> 8); p[25] = (byte) (p.length - 20); }
        System.arraycopy(payload, 0, p, header, payload.length);
        return p;
    }

    static byte[] tcp(int[] src, int sport, int[] dst, int dport, byte[] payload) { return ip(6, src, sport, dst, dport, payload); }

    /**
     * The Host header is where the service reads a flow's name, as in the "tracker" and "www"
     * cases below.
     */
    static byte[] request(String host) { return ("GET / HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII); }

    /** A DNS query for name or, with an address, the response that answers it. */
    static byte[] dns(String name, int[] address) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // A 12-byte header with id 0x1234: flags 0x0100 for a query, or 0x8180 for a response; one
        // question, and one answer only when an address is given.
        m.writeBytes(new byte[]{0x12, 0x34, (byte) (address == null ? 0x01 : 0x81), (byte) (address == null ? 0 : 0x80), 0, 1, 0, (byte) (address == null ? 0 : 1), 0, 0, 0, 0});
        // Each label is written as its length byte followed by its ASCII characters.
        for (String label : name.split("\\.")) { m.write(label.length()); m.writeBytes(label.getBytes(StandardCharsets.US_ASCII)); }
        // A zero byte ends the name, followed by type A (1) and class IN (1).
        m.writeBytes(new byte[]{0, 0, 1, 0, 1});
        // The answer names offset 12 through the pointer 0xC00C, then gives type A, class IN, a
        // TTL of 60 and 4 bytes of address.
        if (address != null) { m.writeBytes(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}); for (int b : address) m.write(b); }
        return m.toByteArray();
    }

    /** The log entry of "package host-or-ip:port". */
    static CalraVioFirewallLogV540.Entry awaitLog(CalraVioFirewallLogV540 log, String attempt) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // An entry without a host is matched by its IP; the 20 newest entries are checked
            // every 50 ms for about 5 s.
            for (CalraVioFirewallLogV540.Entry e : log.recent(20)) if (attempt.equals(e.pkg + " " + (e.host.isEmpty() ? e.ip : e.host) + ":" + e.port)) return e;
            Thread.sleep(50);
        }
        throw new AssertionError("no entry " + attempt);
    }

    static void awaitEngine(long packets) throws InterruptedException {
        for (int i = 0; i < 100 && TProxyService.TProxyGetStats()[0] < packets; i++) Thread.sleep(50);
        // The extra 200 ms lets any packet that should have been dropped reach the engine, so the
        // exact count below catches it.
        Thread.sleep(200);
        assertEquals("only allowed packets reach the engine", packets, TProxyService.TProxyGetStats()[0]);
    }

    @Test
    public void tunnelJudgesEachCapturedAppAsItselfLearnsDnsNamesAndStopsWithTheSwitch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        install(c, APP, 10123);
        install(c, NEWS, 10124);
        CalraVioFirewallStoreV540 store = new CalraVioFirewallStoreV540(c);
        CalraVioFirewallStoreV540.AppRule rule = store.get(APP);
        rule.setBlocked(true, true);
        rule.setBlocked(false, true);
        store.save(rule);
        // `addTarget` returns true when the rule is accepted.
        assertTrue(store.addTarget(CalraVioFirewallRulesTest.target(NEWS, "tracker.example.org", 0, "any", "block", true, true)));
        store.enabled(true);
        // The log is opened first: two helpers creating the same new database at once would race.
        CalraVioFirewallLogV540 log = new CalraVioFirewallLogV540(c);
        // Creates the log database before the service opens it too.
        log.recent(1);
        ServiceController<CalraVioFirewallBridgeV540> service = Robolectric.buildService(CalraVioFirewallBridgeV540.class).create().startCommand(0, 1);
        // APP is captured because it is blocked and NEWS because it has a destination rule; both
        // appear as the tunnel's allowed applications.
        assertEquals(Arrays.asList(APP, NEWS), TunnelBuilderShadow.allowedApplications());
        assertTrue(TProxyService.TProxyIsRunning());

        int[] tunnel = {10, 233, 10, 1}, server = {93, 184, 216, 34}, resolver = {192, 0, 2, 53}, cdn = {198, 51, 100, 7};
        // Baseline for the engine's packet count; every later check counts from it.
        long before = TProxyService.TProxyGetStats()[0];
        // An empty SYN from APP carries no name, so it is logged by IP and blocked because APP is
        // blocked on both networks.
        TunnelBuilderShadow.write(10123, tcp(tunnel, 40000, server, 80, new byte[0]));
        assertEquals("Bloqueado", awaitLog(log, APP + " 93.184.216.34:80").action);
        // NEWS's flows are named from the HTTP Host header: the tracker matches the block rule and
        // the other host is allowed.
        TunnelBuilderShadow.write(10124, tcp(tunnel, 40001, server, 80, request("tracker.example.org")));
        assertEquals("Bloqueado", awaitLog(log, NEWS + " tracker.example.org:80").action);
        TunnelBuilderShadow.write(10124, tcp(tunnel, 40002, server, 80, request("www.example.org")));
        assertEquals("Permitido", awaitLog(log, NEWS + " www.example.org:80").action);
        awaitEngine(before + 1);

        // The DNS query to port 53 is allowed and logged under the queried name.
        TunnelBuilderShadow.write(10124, ip(17, tunnel, 40053, resolver, 53, dns("cdn.example.net", null)));
        assertEquals("Permitido", awaitLog(log, NEWS + " cdn.example.net:53").action);
        awaitEngine(before + 2);
        byte[] answer = ip(17, resolver, 53, tunnel, 40053, dns("cdn.example.net", cdn));
        // The engine's reply must come out of the tunnel device byte for byte, read within a 5 s
        // timeout.
        HevEngineShadow.answer(answer);
        DatagramPacket back = new DatagramPacket(new byte[1500], 1500);
        TunnelBuilderShadow.device().socket().setSoTimeout(5000);
        TunnelBuilderShadow.device().socket().receive(back);
        assertArrayEquals(answer, Arrays.copyOf(back.getData(), back.getLength()));
        // This connection to the answered address is logged under the learned name
        // "cdn.example.net", with the IP kept alongside.
        TunnelBuilderShadow.write(10124, tcp(tunnel, 40003, cdn, 443, new byte[0]));
        assertEquals("198.51.100.7", awaitLog(log, NEWS + " cdn.example.net:443").ip);

        CalraVioFirewallStoreV540.TargetRule allow = new CalraVioFirewallStoreV540.TargetRule();
        allow.pkg = APP; allow.host = "93.184.216.34"; allow.action = "allow";
        assertTrue(store.addTarget(allow));
        // Idling the main looper lets the running service pick up the newly added allow rule
        // before the next packet.
        shadowOf(Looper.getMainLooper()).idle();
        TunnelBuilderShadow.write(10123, tcp(tunnel, 40004, server, 443, new byte[0]));
        assertEquals("Permitido", awaitLog(log, APP + " 93.184.216.34:443").action);
        // Four packets have passed: the "www" request, the DNS query, the connection to the
        // answered address and this one.
        awaitEngine(before + 4);

        // Turning the store off makes the service stop itself; destroying it then stops the
        // engine.
        store.enabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(TProxyService.TProxyIsRunning());
        log.close();
    }
}
