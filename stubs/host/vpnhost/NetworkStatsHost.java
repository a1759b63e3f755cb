/*
 * Stand-in for what Robolectric's Android host lacks (not part of the app): it publishes no network
 * statistics service ("netstats"), so getSystemService(NETWORK_STATS_SERVICE) gives null. A run
 * gives traffic per uid on Wi-Fi and on mobile (traffic()), which publishes this service; the
 * framework's NetworkStatsManager.querySummary then reads it, through a session, as buckets of the
 * network type that it asks for.
 */
package vpnhost;

import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowServiceManager;

public class NetworkStatsHost extends INetworkStatsService.Default {
    /** Per uid: Wi-Fi received and sent bytes, then mobile received and sent bytes. */
    private static final Map<Integer, long[]> TRAFFIC = new ConcurrentHashMap<>();

    public static void traffic(int uid, long wifiRx, long wifiTx, long mobileRx, long mobileTx) {
        TRAFFIC.put(uid, new long[]{wifiRx, wifiTx, mobileRx, mobileTx});
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, new NetworkStatsHost());
    }

    @Override
    public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
        return new INetworkStatsSession.Default() {
            @Override
            public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end, boolean includeTags) {
                int at = template.getMatchRule() == NetworkTemplate.MATCH_WIFI ? 0 : template.getMatchRule() == NetworkTemplate.MATCH_MOBILE ? 2 : -1;
                NetworkStats stats = new NetworkStats(SystemClock.elapsedRealtime(), TRAFFIC.size());
                if (at < 0) return stats;
                for (Map.Entry<Integer, long[]> e : TRAFFIC.entrySet()) {
                    stats = stats.insertEntry(NetworkStats.IFACE_ALL, e.getKey(), NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, e.getValue()[at], 0, e.getValue()[at + 1], 0, 0);
                }
                return stats;
            }
        };
    }
}
