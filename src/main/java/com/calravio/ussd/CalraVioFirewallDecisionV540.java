/*
 * Decides per packet whether VPN traffic is blocked, using a policy plan and per-connection state.
 * outgoing() creates or reuses a Flow keyed by the packet's flow id and resolves the owning app
 * through the connectivity and package managers. It then takes a hostname from the packet or from
 * the DNS cache and applies the app-wide block followed by the best-scoring destination rule.
 * incoming() fills that cache from DNS replies, and isInboundBlocked() reaches the same Flow
 * through the reversed id, so replies follow the outbound verdict.
 */
package com.calravio.ussd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.system.OsConstants;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CalraVioFirewallDecisionV540 {

    public static final class Verdict {
        boolean blocked;
        String pkg = "Sin identificar";
        String host = "";
        String reason = "";
        int uid = -1;
    }

    /**
     * Per-connection state shared by outbound and inbound checks. decided stays false until
     * outgoing() stores its first verdict, and uid stays -1 while the owner is unresolved, even
     * when pkg holds a fallback name.
     */
    public static final class Flow {
        volatile String pkg;
        volatile String host = "";
        volatile boolean verifiedHost = false;
        int protocol;
        volatile int uid = -1;
        int ownerAttempts;
        long lastOwnerAttempt;
        volatile long updated;
        volatile boolean blocked;
        volatile boolean decided;
    }

    private final Context app;
    private final ConnectivityManager cm;
    /**
     * Keyed by packet.flowId(); inbound lookups use reverseId() to reach the same entry.
     */
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();
    /**
     * Holds the verdict for each fragmented datagram's first fragment, keyed by fragmentId(), so
     * later fragments, which carry no ports, can reuse it.
     */
    private final Map<String, Boolean> fragmentDecisions = new ConcurrentHashMap<>();
    /**
     * Maps "package|ip" to the name a DNS reply gave for that address; hostnameAges stores the
     * capture time under the same key.
     */
    private final Map<String, String> hostnameCache = new ConcurrentHashMap<>();
    private final Map<String, Long> hostnameAges = new ConcurrentHashMap<>();
    private volatile CalraVioFirewallPolicyV540.Plan plan;
    private long newFlows;

    public CalraVioFirewallDecisionV540(Context context, CalraVioFirewallPolicyV540.Plan initial) {
        app = context.getApplicationContext();
        plan = initial;
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Clearing flows forces every connection to be judged again under the new plan rather than
     * keep an old verdict.
     */
    public void update(CalraVioFirewallPolicyV540.Plan next) {
        plan = next;
        flows.clear();
        fragmentDecisions.clear();
    }

    /**
     * Only UDP replies from port 53 that match a known outbound flow are used, so a cached name is
     * tied to the package that sent the query.
     */
    public void incoming(CalraVioFirewallPacketV540 packet) {
        if (packet == null || !packet.valid || packet.ipProtocol != OsConstants.IPPROTO_UDP || packet.sourcePort != 53) return;
        Flow flow = flows.get(packet.reverseId());
        if (flow == null) return;
        String host = packet.dnsAnswerQuestion();
        if (host == null || host.length() > 253) return;
        for (String ip : CalraVioFirewallDnsV540.answers(packet)) {
            String key = flow.pkg + "|" + ip;
            // Past 5000 entries both maps are emptied together, which keeps their keys in step.
            if (hostnameCache.size() > 5000) {
                hostnameCache.clear();
                hostnameAges.clear();
            }
            hostnameCache.put(key, host);
            hostnameAges.put(key, System.currentTimeMillis());
        }
    }

    public boolean isInboundBlocked(CalraVioFirewallPacketV540 packet) {
        if (packet == null || !packet.valid) return true;
        Flow flow = flows.get(packet.reverseId());
        // With no matching flow, a reply is dropped only under a global block or when every
        // captured package is fully blocked, e.g. capture {a, b} with fullBlock {a, b, c}.
        if (flow == null) return plan.globalBlocked || (!plan.capture.isEmpty() && plan.fullBlock.containsAll(plan.capture));
        return flow.decided ? flow.blocked : plan.fullBlock.contains(flow.pkg);
    }

    public Verdict outgoing(CalraVioFirewallPacketV540 packet) {
        Verdict verdict = new Verdict();
        if (packet == null || !packet.valid) {
            verdict.blocked = true;
            verdict.reason = "Paquete inválido";
            return verdict;
        }
        // A non-first fragment takes the first fragment's verdict, and it is blocked if that
        // verdict was never recorded.
        if (packet.fragmented && !packet.firstFragment) {
            Boolean inherited = fragmentDecisions.get(fragmentId(packet));
            verdict.blocked = inherited == null || inherited;
            verdict.reason = inherited == null ? "Fragmento sin cabecera inicial" : "Fragmento de flujo filtrado";
            return verdict;
        }

        String id = packet.flowId();
        Flow flow = flows.get(id);
        if (flow == null) {
            flow = new Flow();
            flow.protocol = packet.ipProtocol;
            resolveOwner(flow, packet);
            // (++newFlows & 0xFF) == 0 holds on every 256th new flow; pruning runs before the put,
            // so the new flow cannot be removed by it.
            if ((++newFlows & 0xFF) == 0 || flows.size() > 6000) pruneFlows();
            flows.put(id, flow);
        } else if (flow.uid == -1 && flow.ownerAttempts < 4 && System.currentTimeMillis() - flow.lastOwnerAttempt >= 150) {
            resolveOwner(flow, packet);
        }
        flow.updated = System.currentTimeMillis();

        verdict.pkg = flow.pkg;
        verdict.uid = flow.uid;
        // The DNS question comes first, then TLS SNI, then HTTP Host; only a name read from the
        // packet itself marks the host as verified.
        String host = packet.dnsQuestion();
        if (host == null) host = packet.tlsSni();
        if (host == null) host = packet.httpHost();
        if (host != null && !host.isEmpty()) { flow.host = host; flow.verifiedHost = true; }
        // A cached name younger than ten minutes fills in the host but stays unverified, so
        // destinationRank receives an empty host and only IP rules can match.
        if (flow.host.isEmpty()) {
            String cached = hostnameCache.get(flow.pkg + "|" + packet.destination);
            if (cached != null && System.currentTimeMillis() - hostnameAges.getOrDefault(flow.pkg + "|" + packet.destination, 0L) < 600000L) flow.host = cached;
        }
        verdict.host = flow.host;

        verdict.blocked = plan.fullBlock.contains(flow.pkg);
        if ("Sin identificar".equals(flow.pkg) && (plan.globalBlocked || (!plan.capture.isEmpty() && plan.fullBlock.containsAll(plan.capture)))) {
            // Durante un bloqueo general, el tráfico sin origen identificable también se bloquea.
            verdict.blocked = true;
        }
        if (verdict.blocked) verdict.reason = "Sin identificar".equals(flow.pkg)
                ? "Origen no identificable durante bloqueo general" : "Aplicación bloqueada";

        // With exactly one captured package, resolveOwner falls back to it, so destination rules
        // still apply without a resolved uid.
        boolean sameIdentity = plan.capture.size() == 1 && plan.capture.contains(flow.pkg);
        if (flow.uid != -1 || sameIdentity) {
            List<CalraVioFirewallStoreV540.TargetRule> targets = plan.targets.get(flow.pkg);
            if (targets != null) {
                CalraVioFirewallStoreV540.TargetRule best = null;
                int bestScore = -1;
                for (CalraVioFirewallStoreV540.TargetRule rule : targets) {
                    if (!rule.enabled || !(plan.wifi ? rule.wifi : rule.mobile)) continue;
                    if (rule.port > 0 && rule.port != packet.destinationPort) continue;
                    if (!protocolMatches(rule.protocol, packet.ipProtocol)) continue;
                    // Example: for host api.example.com on TCP 443, a rule "*.example.com" with
                    // port 443 and protocol tcp scores 20+5+2 = 27, while a rule naming the
                    // destination IP with any port and protocol scores 50 and wins.
                    int score = destinationRank(rule, packet, flow.verifiedHost ? flow.host : "");
                    // A igual puntuación, una regla de bloqueo prevalece sobre una excepción.
                    if (score >= 0 && (score > bestScore || (score == bestScore && best != null && best.allows() && !rule.allows()))) {
                        best = rule;
                        bestScore = score;
                    }
                }
                // The chosen rule overrides the app-wide result in either direction, so an allow
                // rule can open one destination inside a blocked app.
                if (best != null) {
                    verdict.blocked = !best.allows();
                    verdict.reason = best.allows() ? "Excepción por destino" : "Regla por destino";
                }
            }
        }

        flow.blocked = verdict.blocked;
        flow.decided = true;
        if (packet.fragmented) fragmentDecisions.put(fragmentId(packet), verdict.blocked);
        if (fragmentDecisions.size() > 1500) fragmentDecisions.clear();
        return verdict;
    }

    public int unknownCount() {
        int count = 0;
        long now = System.currentTimeMillis();
        for (Flow flow : flows.values()) {
            if ("Sin identificar".equals(flow.pkg) && (flow.protocol == OsConstants.IPPROTO_TCP
                    || flow.protocol == OsConstants.IPPROTO_UDP) && now - flow.updated < 30000) count++;
        }
        return count;
    }

    /**
     * Only TCP and UDP sockets can be queried; any failure maps to -1.
     */
    private int owner(CalraVioFirewallPacketV540 packet) {
        if (cm == null) return -1;
        if (packet.ipProtocol != OsConstants.IPPROTO_TCP
                && packet.ipProtocol != OsConstants.IPPROTO_UDP) return -1;
        try {
            return cm.getConnectionOwnerUid(packet.ipProtocol,
                    new InetSocketAddress(InetAddress.getByName(packet.source), packet.sourcePort),
                    new InetSocketAddress(InetAddress.getByName(packet.destination), packet.destinationPort));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * A shared uid can map to several packages. The first one found in the capture set is
     * returned, and null means there is no package or none of them is captured.
     */
    private String packageForUid(int uid) {
        if (uid < 0) return null;
        try {
            String[] packages = app.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length == 0) return null;
            if (packages.length == 1) return packages[0];
            for (String pkg : packages) {
                if (plan.capture.contains(pkg)) return pkg;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }


    /**
     * Each call counts as an attempt even when it fails. An unresolved flow is named after the
     * single captured package, or "Sin identificar", and keeps uid -1 so it can be retried.
     */
    private void resolveOwner(Flow flow, CalraVioFirewallPacketV540 packet) {
        flow.ownerAttempts++;
        flow.lastOwnerAttempt = System.currentTimeMillis();
        int resolvedUid = owner(packet);
        String resolvedPackage = packageForUid(resolvedUid);
        if (resolvedPackage != null) {
            flow.uid = resolvedUid;
            flow.pkg = resolvedPackage;
        } else {
            flow.pkg = plan.capture.size() == 1 ? plan.capture.iterator().next() : "Sin identificar";
        }
    }

    private String fragmentId(CalraVioFirewallPacketV540 packet) {
        return packet.ipVersion + "|" + packet.source + "|" + packet.destination + "|" + packet.ipProtocol + "|" + packet.fragmentId;
    }

    /**
     * A null or "any" protocol matches everything, "icmp" covers both ICMP versions, and unknown
     * names match nothing.
     */
    private static boolean protocolMatches(String protocol, int actual) {
        if (protocol == null || "any".equals(protocol)) return true;
        if ("tcp".equals(protocol)) return actual == OsConstants.IPPROTO_TCP;
        if ("udp".equals(protocol)) return actual == OsConstants.IPPROTO_UDP;
        if ("icmp".equals(protocol)) return actual == OsConstants.IPPROTO_ICMP || actual == OsConstants.IPPROTO_ICMPV6;
        return false;
    }

    /**
     * Flows idle for more than three minutes go first; remove(key, value) leaves an entry alone if
     * it was replaced in the meantime. If more than 6000 remain, up to 1500 are dropped in map
     * iteration order regardless of age.
     */
    private void pruneFlows() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Flow> entry : flows.entrySet()) {
            if (now - entry.getValue().updated > 180000L) flows.remove(entry.getKey(), entry.getValue());
        }
        if (flows.size() <= 6000) return;
        int removed = 0;
        for (String key : flows.keySet()) {
            if (flows.remove(key) != null && ++removed >= 1500) break;
        }
    }

    /**
     * Returns -1 when the rule does not apply. An exact IP scores 50, an exact host 40 and a "*."
     * suffix 20; a fixed port adds 5 and a protocol other than "any" adds 2.
     */
    private int destinationRank(CalraVioFirewallStoreV540.TargetRule rule, CalraVioFirewallPacketV540 packet, String host) {
        int score = -1;
        if (rule.host.equals(packet.destination)) score = 50;
        else if (host != null && !host.isEmpty()) {
            if (rule.host.equalsIgnoreCase(host)) score = 40;
            else if (rule.host.startsWith("*.")) {
                String suffix = rule.host.substring(1);
                // "*.example.com" becomes ".example.com", so "a.example.com" matches but
                // "example.com" does not, and the length check rejects a host equal to the suffix
                // itself.
                if (host.toLowerCase(Locale.ROOT).endsWith(suffix) && host.length() > suffix.length()) score = 20;
            }
        }
        if (score < 0) return -1;
        if (rule.port > 0) score += 5;
        if (!"any".equals(rule.protocol)) score += 2;
        return score;
    }

}
