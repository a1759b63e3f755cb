/*
 * Sums per-UID received and sent bytes over the last 24 hours from NetworkStatsManager summaries,
 * kept apart for Wi-Fi and mobile, and formats byte counts for display. load first checks usage
 * access through the policy class and then queries both network types into one Result. A failure
 * in one query keeps the other query's totals and sets a Spanish warning.
 */
package com.calravio.ussd;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class CalraVioFirewallStatsV540 {
    public CalraVioFirewallStatsV540(){}
    /**
     * Totals grow across buckets, since one UID can appear in many buckets.
     */
    public static final class Usage { long wifiRx,wifiTx,mobileRx,mobileTx; public long total(){return wifiRx+wifiTx+mobileRx+mobileTx;} }
    /**
     * An empty warning means both queries worked. A later failure overwrites an earlier message.
     */
    public static final class Result { final Map<Integer,Usage> byUid=new HashMap<>(); String warning=""; }
    // Per-UID traffic of the last 24 hours, Wi-Fi and mobile.
    public static Result load(Context c){Result r=new Result();if(!CalraVioFirewallPolicyV540.usageGranted(c)){r.warning="Concede Acceso a uso para consultar las últimas 24 horas.";return r;}NetworkStatsManager m=(NetworkStatsManager)c.getSystemService(Context.NETWORK_STATS_SERVICE);if(m==null){r.warning="Estadísticas de red no disponibles.";return r;}long end=System.currentTimeMillis(),start=end-86_400_000L;read(m,ConnectivityManager.TYPE_WIFI,start,end,r);read(m,ConnectivityManager.TYPE_MOBILE,start,end,r);return r;}
    /**
     * Buckets with a negative UID are skipped. Any exception stops this network type but keeps the
     * totals already added. The stats object is closed in finally even when the loop fails.
     */
    private static void read(NetworkStatsManager m,int type,long s,long e,Result r){NetworkStats st=null;try{st=m.querySummary(type,null,s,e);if(st==null)return;NetworkStats.Bucket b=new NetworkStats.Bucket();while(st.hasNextBucket()){st.getNextBucket(b);int uid=b.getUid();if(uid<0)continue;Usage u=r.byUid.get(uid);if(u==null){u=new Usage();r.byUid.put(uid,u);}if(type==ConnectivityManager.TYPE_WIFI){u.wifiRx+=b.getRxBytes();u.wifiTx+=b.getTxBytes();}else{u.mobileRx+=b.getRxBytes();u.mobileTx+=b.getTxBytes();}}}catch(Exception ex){r.warning="Android limitó las estadísticas de "+(type==ConnectivityManager.TYPE_WIFI?"Wi-Fi":"datos móviles")+".";}finally{if(st!=null)st.close();}}
    /**
     * Uses decimal units of 1000. For example, 1,500,000 gives "1.5 MB" and 999 gives "999 B".
     */
    public static String bytes(long n){if(n>=1_000_000_000L)return String.format(Locale.US,"%.2f GB",n/1e9);if(n>=1_000_000L)return String.format(Locale.US,"%.1f MB",n/1e6);if(n>=1_000L)return String.format(Locale.US,"%.1f KB",n/1e3);return n+" B";}
}
