/*
 * Tests the layer below the screen and the service: how the store checks and merges destination
 * rules and applies new-app defaults, which apps the policy plan captures or blocks outright, the
 * verdict given to each parsed packet, and the log's skipping of repeats and its on/off switch.
 * The `target` and `http` helpers build unvalidated rules and parsed HTTP packets that the other
 * test classes reuse.
 */
package com.calravio.ussd;

import static com.calravio.ussd.CalraVioFirewallBridgeV540Test.install;
import static com.calravio.ussd.CalraVioFirewallBridgeV540Test.request;
import static com.calravio.ussd.CalraVioFirewallBridgeV540Test.tcp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the firewall's jobs rest on: stored rules, plans, verdicts and the log. */
@RunWith(RobolectricTestRunner.class)
public class CalraVioFirewallRulesTest {
    static final String APP = "org.example.chat";
    static final int[] TUNNEL = {10, 233, 10, 1}, SERVER = {93, 184, 216, 34};
    final Context c = RuntimeEnvironment.getApplication();
    final CalraVioFirewallStoreV540 store = new CalraVioFirewallStoreV540(c);

    /**
     * Fields are set directly; nothing is checked until the rule reaches `addTarget`.
     */
    static CalraVioFirewallStoreV540.TargetRule target(String pkg, String host, int port, String protocol, String action, boolean wifi, boolean mobile) {
        CalraVioFirewallStoreV540.TargetRule r = new CalraVioFirewallStoreV540.TargetRule();
        r.pkg = pkg; r.host = host; r.port = port; r.protocol = protocol; r.action = action; r.wifi = wifi; r.mobile = mobile;
        return r;
    }

    static CalraVioFirewallPacketV540 http(int sport, int dport, String host) {
        byte[] p = tcp(TUNNEL, sport, SERVER, dport, request(host));
        return CalraVioFirewallPacketV540.parse(p, p.length);
    }

    @Test
    public void storeNormalisesTargetsSplitsNetworksAndRefusesInvalidOnes() {
        // Host and protocol are stored trimmed and in lower case.
        assertTrue(store.addTarget(target(APP, " *.Example.COM ", 443, "TCP", "block", true, true)));
        // Same host, port and protocol but allow on Wi-Fi: the Wi-Fi half leaves the block rule,
        // which keeps mobile only, and a separate allow takes Wi-Fi.
        assertTrue(store.addTarget(target(APP, "*.example.com", 443, "tcp", "allow", true, false)));
        List<CalraVioFirewallStoreV540.TargetRule> rules = store.targets();
        assertEquals(2, rules.size());
        assertEquals("*.example.com", rules.get(0).host);
        assertFalse(rules.get(0).wifi);
        assertTrue(rules.get(0).mobile);
        assertTrue(rules.get(1).allows() && rules.get(1).wifi && !rules.get(1).mobile);
        // Allowing mobile as well turns the remaining rule into an allow, so there are still two
        // rules and both allow.
        assertTrue(store.addTarget(target(APP, "*.example.com", 443, "tcp", "allow", false, true)));
        rules = store.targets();
        assertEquals(2, rules.size());
        assertTrue(rules.get(0).allows() && rules.get(1).allows());
        store.removeTargetExact(rules.get(0));
        assertEquals(1, store.targets().size());
        // Refused in turn: a space in the host, an empty label, port 70000, an unknown protocol,
        // and no network at all.
        for (CalraVioFirewallStoreV540.TargetRule bad : Arrays.asList(target(APP, "bad host", 0, "any", "block", true, true),
                target(APP, "a..b", 0, "any", "block", true, true), target(APP, "a.b", 70000, "any", "block", true, true),
                target(APP, "a.b", 0, "sctp", "block", true, true), target(APP, "a.b", 0, "any", "block", false, false)))
            assertFalse(store.addTarget(bad));
    }

    @Test
    public void newAppDefaultsApplyOnceAndNeverToThisApp() {
        store.setNewAppDefaults(true, false);
        // The first registration applies the Wi-Fi-only default and returns true; a second
        // registration, or this app's own package, returns false.
        assertTrue(store.registerNewApp(APP));
        assertTrue(store.get(APP).blocked(true));
        assertFalse(store.get(APP).blocked(false));
        assertFalse(store.registerNewApp(APP));
        assertFalse(store.registerNewApp(c.getPackageName()));
        // After the reset, `blocked(true)` reads false while `blocked(true, true)` still reads
        // true.
        store.resetNetworkOverrides(APP);
        assertFalse(store.get(APP).blocked(true));
        assertTrue(store.get(APP).blocked(true, true));
    }

    @Test
    public void planCapturesBlockedAppsAndReleasesSharedUidGroupsItCannotSplit() {
        install(c, APP, 10123);
        // Both packages share uid 10300, but only "org.example.a" is blocked below.
        install(c, "org.example.a", 10300);
        install(c, "org.example.b", 10300);
        install(c, "org.example.free", 10400);
        for (String pkg : new String[]{APP, "org.example.a"}) {
            CalraVioFirewallStoreV540.AppRule rule = store.get(pkg);
            rule.setBlocked(true, true);
            rule.setBlocked(false, true);
            store.save(rule);
        }
        store.addTarget(target("org.example.free", "example.com", 0, "any", "allow", true, true));
        CalraVioFirewallPolicyV540.Plan plan = CalraVioFirewallPolicyV540.prepare(c, store);
        // Only APP is captured: the blocked package shares its uid with an unblocked one, so the
        // pair is released with a shared-uid warning, and the package with only an allow rule is
        // not captured.
        assertEquals(Arrays.asList(APP), Arrays.asList(plan.capture.toArray()));
        assertTrue(plan.warning.contains("UID compartido"));
        assertTrue(plan.needsTunnel());
        assertTrue(plan.sameAs(CalraVioFirewallPolicyV540.prepare(c, store)));
        // With global blocks on both networks, every installed package lands in `fullBlock`,
        // shared uids included.
        store.setGlobalBlocks(true, true);
        plan = CalraVioFirewallPolicyV540.prepare(c, store);
        assertTrue(plan.fullBlock.containsAll(Arrays.asList(APP, "org.example.a", "org.example.b", "org.example.free")));
    }

    @Test
    public void verdictsFollowTheBestDestinationRuleOfTheFlowHost() {
        // The plan is built by hand, so the verdicts depend only on the rules below.
        CalraVioFirewallPolicyV540.Plan plan = new CalraVioFirewallPolicyV540.Plan();
        plan.capture.add(APP);
        plan.fullBlock.add(APP);
        plan.targets.put(APP, Arrays.asList(target(APP, "*.example.com", 0, "any", "allow", true, true),
                target(APP, "api.example.com", 443, "tcp", "block", true, true)));
        CalraVioFirewallDecisionV540 decision = new CalraVioFirewallDecisionV540(c, plan);
        // The Host header carries ":8080"; the verdict's host has the port removed and matches the
        // wildcard allow.
        CalraVioFirewallPacketV540 www = http(40000, 80, "www.example.com:8080");
        assertFalse(decision.outgoing(www).blocked);
        assertEquals("www.example.com", decision.outgoing(www).host);
        // api.example.com on 443/tcp matches the narrower block rule, which wins over the wildcard
        // allow.
        assertTrue(decision.outgoing(http(40001, 443, "api.example.com")).blocked);
        // Bare example.com does not match "*.example.com", so the app-wide block applies.
        assertTrue(decision.outgoing(http(40002, 80, "example.com")).blocked);
        byte[] syn = tcp(TUNNEL, 40003, SERVER, 80, new byte[0]);
        CalraVioFirewallDecisionV540.Verdict plain = decision.outgoing(CalraVioFirewallPacketV540.parse(syn, syn.length));
        assertTrue(plain.blocked);
        assertEquals(APP, plain.pkg);
        assertEquals("Aplicación bloqueada", plain.reason);

        // A reply to the allowed flow's port 40000 passes, while a reply to the blocked SYN's port
        // 40003 is dropped.
        byte[] reply = tcp(SERVER, 80, TUNNEL, 40000, new byte[0]);
        assertFalse(decision.isInboundBlocked(CalraVioFirewallPacketV540.parse(reply, reply.length)));
        reply = tcp(SERVER, 80, TUNNEL, 40003, new byte[0]);
        assertTrue(decision.isInboundBlocked(CalraVioFirewallPacketV540.parse(reply, reply.length)));

        byte[] fragment = tcp(TUNNEL, 40004, SERVER, 80, new byte[0]);
        // A fragment offset of 10 (80 bytes) marks a later fragment without the TCP header, which
        // the verdict names as its reason.
        fragment[7] = 10;
        assertEquals("Fragmento sin cabecera inicial", decision.outgoing(CalraVioFirewallPacketV540.parse(fragment, fragment.length)).reason);
        // Parsing only 30 bytes stops inside the TCP header, and such a packet is blocked.
        assertTrue(decision.outgoing(CalraVioFirewallPacketV540.parse(syn, 30)).blocked);
        byte[] hello = new byte[43];
        // A TLS handshake record of type 1 with length 38 whose body is all zeros, so no server
        // name is read and the blocked app's flow stays blocked.
        hello[0] = 0x16; hello[1] = 3; hello[2] = 1; hello[4] = 38; hello[5] = 1;
        byte[] cut = tcp(TUNNEL, 40005, SERVER, 443, hello);
        assertTrue(decision.outgoing(CalraVioFirewallPacketV540.parse(cut, cut.length)).blocked);
    }

    @Test
    public void logSkipsRepeatsWithinTwelveSecondsAndHonoursItsSwitch() throws Exception {
        try (CalraVioFirewallLogV540 log = new CalraVioFirewallLogV540(c)) {
            log.recent(1);
            CalraVioFirewallDecisionV540.Verdict verdict = new CalraVioFirewallDecisionV540.Verdict();
            verdict.pkg = APP;
            log.record(http(40000, 80, "a.example.com"), verdict, true);
            // Same app, host and port 80 within twelve seconds of the first, so it is not logged
            // again.
            log.record(http(40001, 80, "a.example.com"), verdict, true);
            store.logEnabled(false);
            // Logging is off, so this port-81 attempt is dropped.
            log.record(http(40002, 81, "a.example.com"), verdict, true);
            store.logEnabled(true);
            // `false` is the mobile network, logged as "Datos"; the verdict was never marked
            // blocked, so it reads "Permitido".
            log.record(http(40003, 82, "a.example.com"), verdict, false);
            List<CalraVioFirewallLogV540.Entry> seen = log.observedForPackage(APP, 30);
            for (int i = 0; i < 100 && seen.size() < 2; i++) { Thread.sleep(50); seen = log.observedForPackage(APP, 30); }
            assertEquals(2, seen.size());
            assertEquals("Datos", seen.get(0).network);
            assertEquals("Permitido", seen.get(0).action);
            // The newest entry comes first, so the port-80 entry is second.
            assertEquals(80, seen.get(1).port);
        }
    }
}
