/*
 * Stores firewall switches, per-app network rules and host target rules in one private
 * SharedPreferences file, and its instance accessors are synchronized. Each app rule is a small
 * JSON object under an app_ key, and all target rules are one JSON array under targets; both are
 * parsed again on every read. Writes that change rules, global blocks or the enabled and
 * intelligent switches broadcast ACTION_CHANGED.
 */
package com.calravio.ussd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CalraVioFirewallStoreV540 {
    static final String PREFS = "calravio_firewall_540"; static final String ACTION_CHANGED = "com.roclaussd.plugin.FIREWALL_RULES_CHANGED_V540";
    private final Context app; private final SharedPreferences prefs;
    /**
     * Keeps the application context. With no stored values the firewall starts off, logging starts
     * on and intelligent mode starts off.
     */
    public CalraVioFirewallStoreV540(Context c){app=c.getApplicationContext(); prefs=app.getSharedPreferences(PREFS,Context.MODE_PRIVATE);}    public synchronized boolean enabled(){return prefs.getBoolean("enabled",false);} public synchronized boolean logEnabled(){return prefs.getBoolean("log",true);} public synchronized boolean intelligent(){return prefs.getBoolean("intelligent",false);} public synchronized String lastWarning(){return prefs.getString("last_warning","");}
    /**
     * Only the enabled and intelligent setters broadcast. A null warning is stored as an empty
     * string.
     */
    public synchronized void enabled(boolean e){prefs.edit().putBoolean("enabled",e).apply();notifyChanged();} public synchronized void logEnabled(boolean e){prefs.edit().putBoolean("log",e).apply();} public synchronized void intelligent(boolean e){prefs.edit().putBoolean("intelligent",e).apply();notifyChanged();} public synchronized void lastWarning(String p){prefs.edit().putString("last_warning",p==null?"":p).apply();}
    public synchronized boolean globalWifiBlocked(){return prefs.getBoolean("global_block_wifi",false);} public synchronized boolean globalMobileBlocked(){return prefs.getBoolean("global_block_mobile",false);} public synchronized boolean globalBlocked(boolean wifi){return wifi?globalWifiBlocked():globalMobileBlocked();}
    /**
     * An app counts as known once save has written its seen_ key; only the key's presence is
     * checked, not its value.
     */
    public synchronized boolean newAppWifi(){return prefs.getBoolean("new_app_block_wifi",false);} public synchronized boolean newAppMobile(){return prefs.getBoolean("new_app_block_mobile",false);} public synchronized boolean isKnownApp(String p){return prefs.contains("seen_"+p);}
    public synchronized void setGlobalBlocks(boolean w,boolean m){prefs.edit().putBoolean("global_block_wifi",w).putBoolean("global_block_mobile",m).apply();notifyChanged();} public synchronized void setNewAppDefaults(boolean w,boolean m){prefs.edit().putBoolean("new_app_block_wifi",w).putBoolean("new_app_block_mobile",m).apply();}
    /**
     * Returns true only the first time a package other than this app's own is seen. The current
     * new-app defaults become explicit blocks, so changing the defaults later leaves registered
     * apps as they are. save marks the app seen, so a second call returns false.
     */
    public synchronized boolean registerNewApp(String p){if(p==null||p.equals(app.getPackageName())||isKnownApp(p))return false; AppRule r=get(p); if(newAppWifi())r.setBlocked(true,true); if(newAppMobile())r.setBlocked(false,true); save(r); return true;}
    /**
     * A record without wx or mx uses w or m as the explicit flag. So {"w":true} reads as an
     * explicit Wi-Fi block, while {"w":false} reads as no Wi-Fi override. Unparsable JSON leaves
     * every flag false.
     */
    public synchronized AppRule get(String p){AppRule r=new AppRule(p); try{JSONObject o=new JSONObject(prefs.getString("app_"+p,"{}")); r.explicitWifi=o.optBoolean(o.has("wx")?"wx":"w",false); r.explicitMobile=o.optBoolean(o.has("mx")?"mx":"m",false); r.blockWifi=o.optBoolean("w",false); r.blockMobile=o.optBoolean("m",false); r.smartException=o.optBoolean("s",false);}catch(Exception ignored){} return r;}
    /**
     * w and m are written only for explicit overrides, so clearing an override also drops its
     * stored block value and the next get reads it as false.
     */
    public synchronized void save(AppRule r){ if(r==null||r.pkg==null||r.pkg.equals(app.getPackageName()))return; JSONObject o=new JSONObject(); try{o.put("wx",r.explicitWifi);o.put("mx",r.explicitMobile); if(r.explicitWifi)o.put("w",r.blockWifi); if(r.explicitMobile)o.put("m",r.blockMobile); o.put("s",r.smartException);}catch(Exception ignored){} prefs.edit().putString("app_"+r.pkg,o.toString()).putBoolean("seen_"+r.pkg,true).apply(); notifyChanged();}
    /**
     * removeTarget drops every rule for that app and host, whatever its port or protocol.
     * targets() skips entries with an empty app or host, a port outside 0 to 65535 or an unknown
     * protocol, and reads any action except allow as block. addTarget checks a host after removing
     * any leading *. and rejects a rule that covers neither network. It writes the normalised
     * host, protocol and action back into the rule it is given. For example, an existing Wi-Fi and
     * mobile rule on port 443 is overridden by a new Wi-Fi-only rule and keeps only mobile.
     */
    public synchronized void resetNetworkOverrides(String p){if(p==null||p.equals(app.getPackageName()))return; AppRule r=get(p); r.explicitWifi=false; r.explicitMobile=false; save(r);} public synchronized void removeTarget(String p,String h){ArrayList<TargetRule> l=new ArrayList<>(targets());l.removeIf(r->r.pkg.equals(p)&&r.host.equals(h)); saveTargets(l);} public synchronized void removeTargetExact(TargetRule t){if(t==null)return;ArrayList<TargetRule> l=new ArrayList<>(targets());l.removeIf(new PackageMatcher(t,1));saveTargets(l);}    static boolean isSameTarget(TargetRule a,TargetRule b){return b.pkg.equals(a.pkg)&&b.host.equals(a.host)&&b.port==a.port&&b.protocol.equals(a.protocol)&&b.wifi==a.wifi&&b.mobile==a.mobile&&b.action.equals(a.action);}    public synchronized List<TargetRule> targets(){ArrayList<TargetRule> out=new ArrayList<>(); try{JSONArray a=new JSONArray(prefs.getString("targets","[]"));for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o==null)continue; TargetRule t=new TargetRule(); t.pkg=o.optString("p",""); t.host=o.optString("h","").trim().toLowerCase(Locale.ROOT); t.port=o.optInt("port",0); t.protocol=o.optString("proto","any").toLowerCase(Locale.ROOT); t.action="allow".equals(o.optString("a","block"))?"allow":"block"; t.wifi=o.optBoolean("w",true); t.mobile=o.optBoolean("m",true); t.enabled=o.optBoolean("e",true); if(!t.pkg.isEmpty()&&!t.host.isEmpty()&&t.port>=0&&t.port<=65535&&(t.protocol.equals("any")||t.protocol.equals("tcp")||t.protocol.equals("udp")||t.protocol.equals("icmp")))out.add(t);}}catch(Exception ignored){} return Collections.unmodifiableList(out);}    public synchronized boolean addTarget(TargetRule r){if(r==null||r.pkg==null||r.pkg.isEmpty()||r.host==null)return false;String h=r.host.trim().toLowerCase(Locale.ROOT); String p=h.startsWith("*.")&&h.length()>2?h.substring(2):h; if(h.length()>253||p.isEmpty()||p.startsWith(".")||p.endsWith(".")||p.contains("..")||p.contains("/")||!p.matches("[a-z0-9:._-]+")||r.port<0||r.port>65535)return false; if(r.protocol==null)r.protocol="any"; r.protocol=r.protocol.toLowerCase(Locale.ROOT); if(!(r.protocol.equals("any")||r.protocol.equals("tcp")||r.protocol.equals("udp")||r.protocol.equals("icmp")))return false; r.host=h; r.action="allow".equals(r.action)?"allow":"block"; if(!r.wifi&&!r.mobile)return false; ArrayList<TargetRule> l=new ArrayList<>(targets());        // An existing rule for the same app, host, port and protocol gives up
        // the networks the new rule covers and is dropped when none remain.
        for(int i=l.size()-1;i>=0;i--){TargetRule e=l.get(i); if(e.pkg.equals(r.pkg)&&e.host.equals(h)&&e.port==r.port&&e.protocol.equals(r.protocol)){if(r.wifi)e.wifi=false; if(r.mobile)e.mobile=false; if(!e.wifi&&!e.mobile)l.remove(i);}} l.add(r); saveTargets(l); return true;}    private void saveTargets(List<TargetRule> l){JSONArray a=new JSONArray(); try{for(TargetRule r:l){JSONObject o=new JSONObject();o.put("p",r.pkg);o.put("h",r.host);o.put("port",r.port);o.put("w",r.wifi);o.put("m",r.mobile);o.put("e",r.enabled);o.put("proto",r.protocol);o.put("a",r.allows()?"allow":"block");a.put(o);}}catch(Exception ignored){} prefs.edit().putString("targets",a.toString()).apply(); notifyChanged(); }
    /**
     * Without an explicit override, blocked returns the smart flag, so in smart mode an app is
     * blocked unless it is explicitly allowed; isException is true exactly in that allowed case.
     * setBlocked marks the network as explicit even when it unblocks.
     */
    public static final class AppRule{String pkg;boolean blockWifi,blockMobile,smartException,explicitWifi,explicitMobile; public AppRule(String p){pkg=p;} public boolean blocked(boolean wifi){return blocked(wifi,false);} public boolean blocked(boolean wifi,boolean smart){return wifi?(explicitWifi?blockWifi:smart):(explicitMobile?blockMobile:smart);} public boolean isException(boolean wifi,boolean smart){return smart&&!blocked(wifi,smart);} public void setBlocked(boolean wifi,boolean v){if(wifi){blockWifi=v;explicitWifi=true;}else{blockMobile=v;explicitMobile=true;}}}
    public static final class TargetRule{String pkg,host;int port;String protocol="any",action="block";boolean wifi=true,mobile=true,enabled=true; public boolean allows(){return "allow".equals(action);} public boolean isIp(){return host.matches("[0-9.]+")||host.contains(":");}}

    /**
     * Setting the package limits delivery to receivers in this app.
     */
    private void notifyChanged(){Intent i=new Intent(ACTION_CHANGED);i.setPackage(app.getPackageName());app.sendBroadcast(i);}
}
