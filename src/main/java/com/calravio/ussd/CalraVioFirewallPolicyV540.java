/*
 * Builds a firewall plan from the stored app and per-host rules, the current network type and, in
 * smart mode, the app in the foreground. prepare decides which packages the tunnel must capture,
 * which of them lose all traffic and which get per-host rules. Plan.sameAs lets a caller compare a
 * new plan with the running one. foregroundPackage keeps static state across calls (last
 * foreground package, its timestamp, last scan time) so each usage-events query covers only a
 * short window. lookup keeps resolved addresses per host for ten minutes in a shared map guarded
 * by its class lock.
 */
package com.calravio.ussd;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CalraVioFirewallPolicyV540 {
    /**
     * 10 × 60 × 1000 = 600,000 ms, the lifetime of a cached host resolution.
     */
    private static final long IP_CACHE_MS = 10 * 60 * 1000L;
    /**
     * Look-back of the very first usage scan, one hour, used before any scan time is stored.
     */
    private static final long USAGE_FALLBACK_MS = 60 * 60 * 1000L;
    /**
     * Keyed by host name and only touched inside the synchronized lookup.
     */
    private static final Map<String, CacheIps> ipCache = new HashMap<>();
    /**
     * The last foreground result, its event time and the end of the last scan, carried between
     * foregroundPackage calls; volatile so another thread reads the latest values.
     */
    private static volatile String cachedForeground;
    private static volatile long cachedForegroundAt;
    private static volatile long lastUsageScanAt;

    public CalraVioFirewallPolicyV540() {}

    public static final class CacheIps {
        final Set<String> ips = new HashSet<>();
        long when;
    }

    /**
     * capture keeps insertion order and lists every package routed into the tunnel; fullBlock is
     * the part of it whose traffic is all dropped; targets holds per-package host rules.
     */
    public static final class Plan {
        boolean wifi;
        boolean globalBlocked;
        final Set<String> capture = new LinkedHashSet<>();
        final Set<String> fullBlock = new HashSet<>();
        final Map<String, List<CalraVioFirewallStoreV540.TargetRule>> targets = new HashMap<>();
        final Map<String, Set<String>> resolvedIps = new HashMap<>();
        int appBlocks;
        int targetRules;
        String mode = "idle";
        String warning = "";

        /**
         * Flattens each target rule into a pipe-joined string prefixed by its package and sorts
         * them, so the comparison ignores map iteration order and rule order.
         */
        private List<String> stableTargets() {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, List<CalraVioFirewallStoreV540.TargetRule>> e : targets.entrySet()) {
                for (CalraVioFirewallStoreV540.TargetRule r : e.getValue()) {
                    out.add(e.getKey() + "|" + r.host + "|" + r.port + "|" + r.protocol + "|" + r.action
                            + "|" + r.enabled + "|" + r.wifi + "|" + r.mobile);
                }
            }
            Collections.sort(out);
            return out;
        }

        public boolean needsTunnel() { return !capture.isEmpty(); }
        /**
         * appBlocks, targetRules, mode and warning are not compared, so plans that differ only in
         * them count as the same.
         */
        public boolean sameAs(Plan o) {
            if (o == null) return false;
            return wifi == o.wifi && globalBlocked == o.globalBlocked
                    && capture.equals(o.capture) && fullBlock.equals(o.fullBlock)
                    && stableTargets().equals(o.stableTargets()) && resolvedIps.equals(o.resolvedIps);
        }
    }

    public static Plan prepare(Context context, CalraVioFirewallStoreV540 store) {
        Plan plan = new Plan();
        plan.wifi = wifi(context);
        boolean smart = store.intelligent();
        plan.globalBlocked = store.globalBlocked(plan.wifi);
        // In smart mode a null foreground (no usage access or a failed query) turns smart mode off
        // for this plan with a warning, rather than blocking every user app.
        String foreground = smart ? foregroundPackage(context) : null;
        if (smart && foreground == null) {
            smart = false;
            plan.warning = "Modo inteligente temporalmente pausado: no se identificó la aplicación activa.";
        }
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps;
        // If listing fails, the list is empty, so no app rule or shared-UID group applies.
        try { apps = pm.getInstalledApplications(0); }
        catch (Exception e) { apps = Collections.emptyList(); }
        // Groups package names by UID, including this app's own package, for the shared-UID check
        // below.
        Map<Integer, List<String>> uids = new HashMap<>();
        for (ApplicationInfo app : apps) {
            List<String> list = uids.get(app.uid);
            if (list == null) {
                list = new ArrayList<>();
                uids.put(app.uid, list);
            }
            list.add(app.packageName);
            String pkg = app.packageName;
            // The own package is recorded in its UID group first, so it is never blocked yet still
            // counts as a member of that group.
            if (pkg == null || pkg.equals(context.getPackageName())) continue;
            CalraVioFirewallStoreV540.AppRule rule = store.get(pkg);
            boolean full = rule.blocked(plan.wifi, plan.globalBlocked);
            boolean user = (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            // Smart mode fully blocks every non-system app that is not the foreground package and
            // has no smartException; when foregroundPackage returns "__screen_off__" or
            // "__no_foreground__", no app matches it by name.
            if (smart && user && !rule.smartException && !pkg.equals(foreground)) {
                full = true;
            }
            if (full) {
                plan.fullBlock.add(pkg);
                plan.capture.add(pkg);
                plan.appBlocks++;
            }
        }
        List<CalraVioFirewallStoreV540.TargetRule> targetRules = store.targets();
        // First pass: packages with at least one enabled, non-allow rule for the current network
        // type.
        Set<String> restrictedPackages = new HashSet<>();
        for (CalraVioFirewallStoreV540.TargetRule rule : targetRules) {
            if (rule.enabled && (plan.wifi ? rule.wifi : rule.mobile) && !rule.allows()) {
                restrictedPackages.add(rule.pkg);
            }
        }
        for (CalraVioFirewallStoreV540.TargetRule rule : targetRules) {
            if (!rule.enabled || !(plan.wifi ? rule.wifi : rule.mobile)) continue;
            // An allow rule is applied only while its package is otherwise restricted.
            if (rule.allows() && !plan.capture.contains(rule.pkg) && !restrictedPackages.contains(rule.pkg)) continue;
            if (rule.pkg == null || rule.pkg.equals(context.getPackageName())) continue;
            // Rules naming a package that is not installed are skipped, so only installed packages
            // are captured.
            try { pm.getApplicationInfo(rule.pkg, 0); }
            catch (PackageManager.NameNotFoundException missing) { continue; }
            // A package already fully blocked can still receive target rules here; it stays in
            // fullBlock.
            plan.capture.add(rule.pkg);
            List<CalraVioFirewallStoreV540.TargetRule> per = plan.targets.get(rule.pkg);
            if (per == null) { per = new ArrayList<>(); plan.targets.put(rule.pkg, per); }
            per.add(rule);
            plan.targetRules++;
        }
        // Packages sharing a UID cannot be told apart by the tunnel. A group where some but not
        // all members are captured, or all are captured but treated differently, is settled as a
        // whole. Example: A is fully blocked and B is not captured, so any is true and all is
        // false. Under global block, and if this app is not in the group, both are fully blocked;
        // otherwise both are released.
        for (List<String> list : uids.values()) {
            if (list.size() < 2) continue;
            boolean any = false, all = true;
            for (String p : list) {
                any |= plan.capture.contains(p);
                all &= plan.capture.contains(p);
            }
            boolean uniform = true;
            if (all) {
                String signature = null;
                for (String p : list) {
                    // "full" stands for a full block; otherwise the sorted rule strings, or ""
                    // when the package has no rules.
                    String current = plan.fullBlock.contains(p) ? "full" : targetSignature(plan.targets.get(p));
                    if (signature == null) signature = current;
                    else uniform &= signature.equals(current);
                }
            }
            if (any && (!all || !uniform)) {
                if (plan.globalBlocked && !list.contains(context.getPackageName())) {
                    for (String p : list) { plan.capture.add(p); plan.fullBlock.add(p); plan.targets.remove(p); }
                    plan.warning = join(plan.warning, "Bloqueo global: apps con UID compartido se bloquean juntas; sus excepciones individuales no se pueden aplicar.");
                } else {
                    for (String p : list) { plan.capture.remove(p); plan.fullBlock.remove(p); plan.targets.remove(p); }
                    plan.warning = join(plan.warning, "Hay aplicaciones con UID compartido sin reglas diferenciables.");
                }
            }
        }
        // mode stays "idle" when nothing is captured.
        if (!plan.capture.isEmpty()) plan.mode = "filter";
        return plan;
    }

    /**
     * Appends a warning after a space, or returns it alone when a is empty.
     */
    private static String join(String a, String b) { return a.isEmpty() ? b : a + " " + b; }

    // Resolves a host to its routable addresses, cached for a short time.
    private static synchronized Set<String> lookup(String host) {
        // A cached entry younger than IP_CACHE_MS is returned as the same set object, so callers
        // share it. A failed resolution is cached as an empty set and is not retried for ten
        // minutes.
        CacheIps cached = ipCache.get(host);
        long now = System.currentTimeMillis();
        if (cached != null && now - cached.when < IP_CACHE_MS) return cached.ips;
        CacheIps fresh = new CacheIps();
        fresh.when = now;
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                // Wildcard, loopback, multicast and link-local addresses are left out.
                if (!address.isAnyLocalAddress() && !address.isLoopbackAddress() && !address.isMulticastAddress()
                        && !address.isLinkLocalAddress()) {
                    fresh.ips.add(address.getHostAddress());
                }
            }
        } catch (Exception e) {}
        // Once more than 64 hosts are cached, the whole cache is cleared before the new entry goes
        // in.
        if (ipCache.size() > 64) ipCache.clear();
        ipCache.put(host, fresh);
        return fresh.ips;
    }

    private static String targetSignature(List<CalraVioFirewallStoreV540.TargetRule> rules) {
        if (rules == null) return "";
        List<String> out = new ArrayList<>();
        // Uses the same fields as stableTargets but without the enabled flag, sorted so rule order
        // does not matter.
        for (CalraVioFirewallStoreV540.TargetRule r : rules) out.add(r.host + ":" + r.port + ":" + r.protocol + "|" + r.action + ":" + r.wifi + ":" + r.mobile);
        Collections.sort(out);
        return out.toString();
    }

    public static boolean usageGranted(Context context) {
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Checks the usage-stats app op for this app's own UID; a missing service or any
            // exception counts as not granted.
            return ops != null && ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) { return false; }
    }

    public static String foregroundPackage(Context context) {
        if (!usageGranted(context)) return null;
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A non-interactive screen yields the "__screen_off__" marker, with no events read.
            if (power != null && !power.isInteractive()) return "__screen_off__";
            UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usage == null) return null;
            long end = System.currentTimeMillis();
            // Later scans start one second before the last scan, but never more than 120 s back.
            // Example: last scan at 1,000,000 and now 1,050,000 gives max(930,000, 999,000) =
            // 999,000. Last scan ten minutes ago gives now − 120,000.
            long begin = lastUsageScanAt == 0L ? end - USAGE_FALLBACK_MS : Math.max(end - 120_000L, lastUsageScanAt - 1_000L);
            UsageEvents events = usage.queryEvents(begin, end);
            if (events == null) return null;
            UsageEvents.Event event = new UsageEvents.Event();
            String fg = cachedForeground;
            long fgAt = cachedForegroundAt;
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                // Skips events older than the cached foreground time, so the overlapping window
                // does not replay older transitions.
                if (event.getTimeStamp() < fgAt) continue;
                int type = event.getEventType();
                String pkg = event.getPackageName();
                if (pkg == null) continue;
                if (type == UsageEvents.Event.ACTIVITY_RESUMED || type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    fgAt = event.getTimeStamp(); fg = pkg;
                } else if ((type == UsageEvents.Event.ACTIVITY_PAUSED || type == UsageEvents.Event.MOVE_TO_BACKGROUND
                        || type == UsageEvents.Event.ACTIVITY_STOPPED) && pkg.equals(fg)) {
                    fg = "__no_foreground__"; fgAt = event.getTimeStamp();
                }
            }
            // State is saved only after a scan completes; a null or an exception leaves the
            // previous values in place.
            cachedForeground = fg; cachedForegroundAt = fgAt; lastUsageScanAt = end;
            return fg;
        } catch (Exception e) { return null; }
    }

    public static boolean wifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network active = cm.getActiveNetwork();
        NetworkCapabilities c = active == null ? null : cm.getNetworkCapabilities(active);
        // The active network decides the answer when it is Wi-Fi or cellular.
        if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true;
        if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return false;
        boolean cell = false;
        Network[] networks = cm.getAllNetworks();
        // Otherwise, for example while a VPN is active, any validated non-VPN network with
        // internet access counts, and Wi-Fi wins at once.
        for (Network n : networks) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc == null || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue;
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true;
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) cell = true;
        }
        // When no validated non-VPN Wi-Fi network is found, the result is false.
        return !cell && c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
