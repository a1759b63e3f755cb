/*
 * Builds the whole firewall screen in code and redraws it from a few fields. The fields are the
 * tab, the log filter, the sort, the page size and the two list toggles. render() empties the body
 * column and rebuilds the header, menu, tabs and current tab from those fields and the store. The
 * static handlers take the activity as owner, change a field, the store or the log, and usually
 * call render() again. The change receiver is registered in onResume and unregistered in onPause,
 * so it redraws only while the screen is visible. The 24-hour traffic is loaded on a background
 * thread and the UI is redrawn when it arrives.
 */
package com.calravio.ussd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Firewall screen: master switch, menu, and the apps, log and rules tabs, all built in code. */
public final class CalraVioFirewallActivityV540 extends Activity {
    /**
     * PAGE is the number of app rows added per page: shown starts at PAGE and grows by PAGE in
     * showMoreApps. The colours are ARGB values.
     */
    private static final int PAGE=30, ACCENT=0xFF1565C0, RED=0xFFC62828, GREEN=0xFF2E7D32;
    /**
     * The arrays are read by index. FILTERS[i] pairs with FILTER_ACTIONS[i], and the empty action
     * at 0 is never compared because renderLog treats filter 0 as "all". MENU entries 3 and 4 are
     * drawn marked from showSystem and onlyBlocked.
     */
    private static final String[] MENU={"Cerrar","Acceso a uso","Ajustes","Apps del sistema","Solo bloqueadas","Borrar registro"}, TABS={"Aplicaciones","Registro","Reglas"}, FILTERS={"Todos","Bloqueados","Permitidos"}, FILTER_ACTIONS={"","Bloqueado","Permitido"}, SORTS={"Nombre","Paquete","Categoría"}, PROTOCOL_LABELS={"Cualquiera","TCP","UDP","ICMP"};
    /**
     * Must keep the order of PROTOCOL_LABELS. renderRules maps a stored protocol to its label
     * through indexOf, and saveTargetRule maps the checked radio position back to a value here.
     */
    private static final List<String> PROTOCOLS=Arrays.asList("any","tcp","udp","icmp");
    /**
     * usage stays null until the background load finishes. apps holds the filtered, sorted list of
     * the last renderApps, which appRows and showMoreApps page through. shown is not reset by
     * render, so an expanded list stays expanded across redraws. tab is 0 for apps, 1 for log and
     * anything else for rules.
     */
    private CalraVioFirewallStoreV540 store; private CalraVioFirewallLogV540 log; private CalraVioFirewallStatsV540.Result usage; private LinearLayout body; private List<AppItem> apps; private int tab,filter,sort,shown=PAGE; private boolean showSystem,onlyBlocked; private final BroadcastReceiver changes=new ChangeReceiver();

    /** An installed app as listed on the screen. */
    public static final class AppItem{final String label,pkg;final int uid;final boolean system;final int category;AppItem(String label,String pkg,int uid,boolean system,int category){this.label=label;this.pkg=pkg;this.uid=uid;this.system=system;this.category=category;}}
    /**
     * Receives the dialog it was started from, so an action can dismiss it when done.
     */
    public interface DialogAction{void accept(Dialog dialog);}
    /** Re-renders on in-app rule and setting changes while the screen is resumed. */
    private final class ChangeReceiver extends BroadcastReceiver{@Override public void onReceive(Context c,Intent i){render();}}

    /**
     * Store and log are created once here. The log is closed in onDestroy. render only replaces
     * the children of body, never the scroll view.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b);store=new CalraVioFirewallStoreV540(this);log=new CalraVioFirewallLogV540(this);body=column();body.setPadding(dp(12),dp(8),dp(12),dp(8));ScrollView s=new ScrollView(this);s.addView(body);setContentView(s);}
    /** Renders, listens for changes and loads the 24-hour traffic off the main thread. */
    @Override protected void onResume(){super.onResume();render();IntentFilter f=new IntentFilter(CalraVioFirewallStoreV540.ACTION_CHANGED);if(Build.VERSION.SDK_INT>=33)registerReceiver(changes,f,RECEIVER_NOT_EXPORTED);else registerReceiver(changes,f);new Thread(()->runOnUiThread(new ClientTask(this,CalraVioFirewallStatsV540.load(this),0))).start();}
    /**
     * Pairs with the registration in onResume. Broadcasts sent while paused are missed, but
     * onResume renders again anyway.
     */
    @Override protected void onPause(){unregisterReceiver(changes);super.onPause();}
    @Override protected void onDestroy(){log.close();super.onDestroy();}
    /** Result of the VPN consent screen: start the service, or turn the firewall back off. */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(result==RESULT_OK)startService(new Intent(this,CalraVioFirewallBridgeV540.class));else{store.enabled(false);render();}}

    /** Rebuilds the header, menu, tabs and the current tab; the scroll view keeps its position. */
    void render(){body.removeAllViews();LinearLayout head=row(body);TextView status=text(head,store.enabled()?"Cortafuegos activo":"Cortafuegos desactivado");status.setTextSize(18);status.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1f));HyperSwitchV440 master=new HyperSwitchV440(this);master.setChecked(store.enabled());master.setOnChangeListener(new DialogToggleAction(this,0));head.addView(master);
        // Shows the warning that the bridge's refresh stores, in red and only when non-empty.
        if(!store.lastWarning().isEmpty())text(body,store.lastWarning()).setTextColor(RED);
        // && binds tighter than ||, so only chip 3 follows showSystem and only chip 4 follows
        // onlyBlocked.
        HorizontalScrollView strip=new HorizontalScrollView(this);body.addView(strip);LinearLayout menu=row(strip);for(int i=0;i<MENU.length;i++)chip(menu,MENU[i],i==3&&showSystem||i==4&&onlyBlocked,new MenuClickListener(this,i));
        LinearLayout tabs=row(body);for(int i=0;i<TABS.length;i++)chip(tabs,TABS[i],i==tab,new IndexClickListener(this,i,1));
        // Any tab value other than 0 and 1 shows the rules.
        if(tab==0)renderApps();else if(tab==1)renderLog();else renderRules();}
    /**
     * The catalog returns a fresh list, so filtering and sorting here never change its cache.
     * System apps are kept only with showSystem. With onlyBlocked, only apps blocked on Wi-Fi or
     * data are kept, where a global block counts too.
     */
    private void renderApps(){apps=new ArrayList<>();for(AppItem a:CalraVioFirewallAppCatalogV541.apps(this))if((showSystem||!a.system)&&(!onlyBlocked||blockedAny(a)))apps.add(a);apps.sort(Comparator.comparing(new AppLabelFunction(sort)));
        // The traffic warning can only appear after the background stats have loaded. Rows always
        // start again from index 0.
        TextView order=button(body,"Ordenar: "+SORTS[sort],null);order.setOnClickListener(new RowClickListener(this,order,5));if(usage!=null&&!usage.warning.isEmpty())text(body,usage.warning).setTextColor(RED);LinearLayout list=column();body.addView(list);appRows(list,0);}
    /** Adds the rows from index from up to the shown count, then "Mostrar más" if apps remain. */
    private void appRows(LinearLayout list,int from){for(int i=from;i<Math.min(shown,apps.size());i++)appRow(list,apps.get(i));if(shown<apps.size())button(list,"Mostrar más",new RowClickListener(this,list,4));}
    /**
     * Traffic is looked up by uid, and "sin datos" covers both stats not yet loaded and a uid
     * absent from them. The zero width with weight 1 lets the text take the space left beside the
     * switches.
     */
    private void appRow(LinearLayout list,AppItem a){LinearLayout r=row(list);CalraVioFirewallStatsV540.Usage u=usage==null?null:usage.byUid.get(a.uid);TextView t=text(r,a.label+"\n"+a.pkg+"\nÚltimas 24 h: "+(u==null?"sin datos":CalraVioFirewallStatsV540.bytes(u.total())));t.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1f));t.setOnClickListener(new RowClickListener(this,a,3));
        // Each switch shows the effective state: the app's own rule, or the global block passed as
        // default when the app has none. paintRow then tints the new row to match.
        LinearLayout nets=column();r.addView(nets);CalraVioFirewallStoreV540.AppRule rule=store.get(a.pkg);switchRow(nets,"Wi-Fi",rule.blocked(true,store.globalWifiBlocked()),2).setOnChangeListener(new AppToggleListener(this,a,r,0));switchRow(nets,"Datos",rule.blocked(false,store.globalMobileBlocked()),2).setOnChangeListener(new AppToggleListener(this,a,r,1));paintRow(a,r);}
    /**
     * The label map is built once per render and used for every log line.
     */
    private void renderLog(){LinearLayout f=row(body);for(int i=0;i<FILTERS.length;i++)chip(f,FILTERS[i],i==filter,new IndexClickListener(this,i,0));Map<String,String> names=labels();boolean any=false;
        // Only the newest 200 entries are read. Filter 1 keeps action "Bloqueado" and filter 2
        // keeps "Permitido". A package with no installed label is shown by its package name.
        for(CalraVioFirewallLogV540.Entry e:log.recent(200))if(filter==0||FILTER_ACTIONS[filter].equals(e.action)){any=true;TextView t=text(body,DateFormat.format("dd/MM HH:mm:ss",e.time)+" · "+names.getOrDefault(e.pkg,e.pkg)+"\n"+dest(e)+" · "+e.protocol+" · "+e.network+" · "+e.action);t.setTextColor("Bloqueado".equals(e.action)?RED:GREEN);t.setOnClickListener(new RowClickListener(this,e,1));}
        // Also shown when the log has entries but none pass the current filter.
        if(!any)text(body,"No hay intentos registrados.");}
    private void renderRules(){List<CalraVioFirewallStoreV540.TargetRule> l=store.targets();text(body,l.isEmpty()?"No hay reglas de destino. Créalas desde el registro o desde una aplicación.":"Toca una regla para eliminarla.");Map<String,String> names=labels();
        // Port 0 means any port. The network text is "Datos" whenever Wi-Fi alone isn't set. The
        // label lookup relies on r.protocol being one of the PROTOCOLS values, which
        // saveTargetRule writes.
        for(CalraVioFirewallStoreV540.TargetRule r:l)text(body,names.getOrDefault(r.pkg,r.pkg)+"\n"+r.host+" · "+(r.port==0?"cualquier puerto":"puerto "+r.port)+" · "+PROTOCOL_LABELS[PROTOCOLS.indexOf(r.protocol)]+" · "+(r.wifi&&r.mobile?"Wi-Fi y datos":r.wifi?"Wi-Fi":"Datos")+" · "+(r.allows()?"Permitir":"Bloquear")).setOnClickListener(new RowClickListener(this,r,0));}

    // Menu, tabs and filters.
    static void closeScreen(CalraVioFirewallActivityV540 owner,View v){owner.finish();}
    /**
     * Opens the system screen where usage access is granted. The app cannot change that grant
     * itself.
     */
    static void openUsageSettings(CalraVioFirewallActivityV540 owner,View v){owner.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));}
    /**
     * Flips the filter and redraws. The current page count is kept.
     */
    static void toggleSystemApps(CalraVioFirewallActivityV540 owner,View v){owner.showSystem=!owner.showSystem;owner.render();}
    static void toggleOnlyBlocked(CalraVioFirewallActivityV540 owner,View v){owner.onlyBlocked=!owner.onlyBlocked;owner.render();}
    /**
     * Nothing is cleared until the confirm dialog's action runs.
     */
    static void confirmClearLog(CalraVioFirewallActivityV540 owner,View v){owner.confirm("Borrar registro","¿Borrar todos los intentos registrados?","Borrar",new DialogToggleAction(owner,0));}
    /**
     * Clears the stored log, then redraws so the log tab shows the empty message.
     */
    static void clearLogAndRender(CalraVioFirewallActivityV540 owner,Dialog dialog){owner.log.clear();dialog.dismiss();owner.render();}
    /**
     * index is the TABS position: 0, 1 or 2.
     */
    static void selectTab(CalraVioFirewallActivityV540 owner,int index,View v){owner.tab=index;owner.render();}
    /**
     * index is the FILTERS position and selects the FILTER_ACTIONS value compared in renderLog.
     */
    static void setAttemptFilter(CalraVioFirewallActivityV540 owner,int index,View v){owner.filter=index;owner.render();}
    /** On: saves the flag, asks for VPN consent if needed and starts the service. Off: stops it. */
    static void applyMasterSwitch(CalraVioFirewallActivityV540 owner,boolean checked){Intent service=new Intent(owner,CalraVioFirewallBridgeV540.class);owner.store.enabled(checked);if(!checked){owner.stopService(service);return;}Intent consent=VpnService.prepare(owner);if(consent!=null)owner.startActivityForResult(consent,1);else owner.startService(service);}

    // Apps tab.
    static String labelSortKey(AppItem item){return item.label.toLowerCase(Locale.ROOT);}
    /**
     * Unlike labelSortKey, which lowercases with Locale.ROOT for a locale-independent order,
     * package names are compared as they are, case-sensitively.
     */
    static String packageSortKey(AppItem item){return item.pkg;}
    /** The sort label opens the choices; a choice (its index in the tag) applies the sort. */
    static void showSortMenu(CalraVioFirewallActivityV540 owner,TextView label,View v){if(v!=label){owner.sort=(Integer)v.getTag();((Dialog)label.getTag()).dismiss();owner.render();return;}LinearLayout box=owner.column();Dialog d=owner.dialog("Ordenar por",box);label.setTag(d);for(int i=0;i<SORTS.length;i++)owner.button(box,SORTS[i],new RowClickListener(owner,label,5)).setTag(i);d.show();}
    /**
     * v is the "Mostrar más" button, which is removed before the next page is appended. With 75
     * apps and shown 30: shown becomes 60, rows 30–59 are added, and the button returns because 60
     * < 75. The next click adds rows 60–74 and no button.
     */
    static void showMoreApps(CalraVioFirewallActivityV540 owner,LinearLayout list,View v){list.removeView(v);owner.shown+=PAGE;owner.appRows(list,owner.shown-PAGE);}
    /**
     * true selects the Wi-Fi side of the app rule.
     */
    static void setWifiBlocked(CalraVioFirewallActivityV540 owner,AppItem item,LinearLayout layout,boolean checked){owner.block(item,layout,true,checked);}
    /**
     * false selects the mobile-data side of the app rule.
     */
    static void setMobileBlocked(CalraVioFirewallActivityV540 owner,AppItem item,LinearLayout layout,boolean checked){owner.block(item,layout,false,checked);}
    /**
     * Saves only the one network and retints the row in place without a full render, so the list
     * keeps its page and scroll.
     */
    private void block(AppItem a,LinearLayout row,boolean wifi,boolean blocked){CalraVioFirewallStoreV540.AppRule r=store.get(a.pkg);r.setBlocked(wifi,blocked);store.save(r);paintRow(a,row);}
    /** Tints the row of an app blocked on some network. */
    private void paintRow(AppItem a,View row){row.setBackgroundColor(blockedAny(a)?0x22C62828:0);}
    /**
     * True when the app is effectively blocked on either network. The global flag is the fallback
     * for a network the rule doesn't set itself.
     */
    private boolean blockedAny(AppItem a){CalraVioFirewallStoreV540.AppRule r=store.get(a.pkg);return r.blocked(true,store.globalWifiBlocked())||r.blocked(false,store.globalMobileBlocked());}
    /**
     * Runs on the UI thread after the background load. The redraw fills in the per-app traffic and
     * any usage warning.
     */
    static void applyUsage(CalraVioFirewallActivityV540 owner,CalraVioFirewallStatsV540.Result r){owner.usage=r;owner.render();}

    // App detail.
    static void openAppDetail(CalraVioFirewallActivityV540 owner,AppItem item,View v){LinearLayout box=owner.column();Dialog d=owner.dialog(item.label,box);owner.text(box,item.pkg+"\nUID "+item.uid);owner.switchRow(box,"Excepción del modo inteligente",owner.store.get(item.pkg).smartException,2).setOnChangeListener(new TargetDialogAction(owner,item,0));
        // The summary view is handed to the reset listener so the text can be refreshed in place
        // after a reset.
        TextView summary=owner.text(box,owner.networkSummary(item));owner.button(box,"Restablecer a las reglas globales",new ItemClickListener(owner,item,summary));owner.text(box,"Conexiones observadas").setTypeface(Typeface.DEFAULT_BOLD);LinearLayout seen=owner.column();box.addView(seen);
        // The observed list is filled by a task posted to seen, so it runs after d.show() rather
        // than while the dialog is being built.
        owner.button(box,"Añadir regla manual",new ItemClickListener(owner,d,item));owner.button(box,"Cerrar",new RowClickListener(new DialogToggleAction(owner,1),d,2));d.show();seen.post(new DeferredTask(owner,item,d,seen,0));}
    /**
     * Gives one line per network, with the effective state and whether it comes from the app's own
     * override.
     */
    private String networkSummary(AppItem a){CalraVioFirewallStoreV540.AppRule r=store.get(a.pkg);return "Wi-Fi: "+state(r.explicitWifi,r.blocked(true,store.globalWifiBlocked()))+"\nDatos: "+state(r.explicitMobile,r.blocked(false,store.globalMobileBlocked()));}
    /**
     * For example, own=false and blocked=true gives "bloqueado (regla global)".
     */
    private static String state(boolean own,boolean blocked){return (blocked?"bloqueado":"permitido")+(own?" (regla propia)":" (regla global)");}
    /**
     * Saved as soon as the switch changes, not when the dialog closes.
     */
    static void setSmartException(CalraVioFirewallActivityV540 owner,AppItem item,boolean checked){CalraVioFirewallStoreV540.AppRule r=owner.store.get(item.pkg);r.smartException=checked;owner.store.save(r);}
    /**
     * Only the dialog summary is refreshed. The app rows behind it keep their old tint until the
     * next render.
     */
    static void resetNetworkRules(CalraVioFirewallActivityV540 owner,AppItem item,TextView summary,View v){owner.store.resetNetworkOverrides(item.pkg);summary.setText(owner.networkSummary(item));}
    /** One line per observed destination with Bloquear/Permitir; internetFirst = the entry has a host name. */
    static void loadObservedConnections(CalraVioFirewallActivityV540 owner,AppItem item,Dialog dialog,LinearLayout layout){List<CalraVioFirewallLogV540.Entry> l=owner.log.observedForPackage(item.pkg,30);if(l.isEmpty())owner.text(layout,"Aún no se han visto conexiones de esta aplicación.");
        // Lists at most 30 entries. Both buttons carry the same entry and app, and the uid is
        // passed as text for the dialog title.
        for(CalraVioFirewallLogV540.Entry e:l){owner.text(layout,dest(e)+" · "+e.protocol+" · "+e.network+" · "+e.action);LinearLayout r=owner.row(layout);owner.button(r,"Bloquear",new AppRuleClickListener(owner,dialog,item,item.pkg,e,String.valueOf(item.uid),!e.host.isEmpty(),0));owner.button(r,"Permitir",new AppRuleClickListener(owner,dialog,item,item.pkg,e,String.valueOf(item.uid),!e.host.isEmpty(),1));}}
    /**
     * Opens the rule dialog with Bloquear preselected.
     */
    static void openBlockRuleFromApp(CalraVioFirewallActivityV540 owner,Dialog dialog,AppItem app,String packageName,CalraVioFirewallLogV540.Entry entry,String uid,boolean internetFirst,View v){owner.ruleDialog(app.label+" (UID "+uid+")",packageName,entry,internetFirst,false);}
    /**
     * Opens the rule dialog with Permitir preselected.
     */
    static void openAllowRuleFromApp(CalraVioFirewallActivityV540 owner,Dialog dialog,AppItem app,String packageName,CalraVioFirewallLogV540.Entry entry,String uid,boolean internetFirst,View v){owner.ruleDialog(app.label+" (UID "+uid+")",packageName,entry,internetFirst,true);}
    /**
     * With no entry, host and port start empty and the protocol starts at "Cualquiera".
     */
    static void addManualRuleFromApp(CalraVioFirewallActivityV540 owner,Dialog dialog,AppItem item,View v){owner.ruleDialog(item.label+" (UID "+item.uid+")",item.pkg,null,false,false);}
    /**
     * Redraws after closing so changes made in the dialog show in the list.
     */
    static void closeDialogAndRender(CalraVioFirewallActivityV540 owner,Dialog dialog){dialog.dismiss();owner.render();}

    // Destination rule dialog.
    /** Rule dialog for pkg, prefilled from e (host when named, else IP) or empty when e is null. */
    private void ruleDialog(String title,String pkg,CalraVioFirewallLogV540.Entry e,boolean named,boolean allow){LinearLayout box=column();Dialog d=dialog(title,box);
        // The host is prefilled with the name when the entry has one, otherwise with the IP. Port
        // 0 is shown as empty, which also means any port when saved.
        EditText host=new EditText(this);host.setHint("Host o IP (admite *.dominio)");host.setText(e==null?"":named?e.host:e.ip);box.addView(host);EditText port=new EditText(this);port.setHint("Puerto (vacío = cualquiera)");port.setInputType(InputType.TYPE_CLASS_NUMBER);port.setText(e==null||e.port==0?"":String.valueOf(e.port));box.addView(port);
        // The one-element checked array is both the radio group's tag and the slot saveTargetRule
        // writes. A protocol not in PROTOCOLS gives -1, clamped to 0 ("Cualquiera"). For example,
        // "TCP" becomes "tcp", which gives index 1.
        int[] checked={e==null?0:Math.max(0,PROTOCOLS.indexOf(e.protocol.toLowerCase(Locale.ROOT)))};RadioGroup g=new RadioGroup(this);g.setTag(checked);for(String p:PROTOCOL_LABELS){RadioButton b=new RadioButton(this);b.setText(p);g.addView(b);}((RadioButton)g.getChildAt(checked[0])).setChecked(true);box.addView(g);
        // Both networks start on. flags[0] holds the chosen action (true means allow) and is
        // shared by the two buttons and the save action. The task is run once so the initial
        // choice is marked before any click.
        HyperSwitchV440 wifi=switchRow(box,"Wi-Fi",true,2),mobile=switchRow(box,"Datos móviles",true,2);boolean[] flags={allow};LinearLayout acts=row(box);TextView blockTv=button(acts,"Bloquear",null),allowTv=button(acts,"Permitir",null);DeferredTask task=new DeferredTask(this,blockTv,flags,allowTv,1);blockTv.setOnClickListener(new ToggleClickListener(flags,task,0));allowTv.setOnClickListener(new ToggleClickListener(flags,task,1));task.run();
        // The save action receives every input view plus the shared checked and flags holders.
        actions(box,d,"Guardar",new DialogConfirmAction(this,host,port,wifi,mobile,pkg,checked,flags));d.show();}
    /**
     * Sets the choice to block, then reruns the task to repaint the buttons.
     */
    static void chooseBlockAction(boolean[] flags,DeferredTask task,View v){flags[0]=false;task.run();}
    /**
     * Sets the choice to allow, then reruns the task to repaint the buttons.
     */
    static void chooseAllowAction(boolean[] flags,DeferredTask task,View v){flags[0]=true;task.run();}
    /**
     * Exactly one of the two buttons is marked at any time.
     */
    static void updateActionButtons(CalraVioFirewallActivityV540 owner,TextView block,boolean[] flags,TextView allow){mark(block,!flags[0]);mark(allow,flags[0]);}
    /**
     * Clicking the switch itself makes a tap on the label fire the switch's listener the same way
     * a direct tap would.
     */
    static void toggleLineSwitch(HyperSwitchV440 s,View v){s.performClick();}
    /** Reads the protocol group (tagged with checked) and stores the rule; an invalid rule keeps the dialog open. */
    static void saveTargetRule(CalraVioFirewallActivityV540 owner,EditText host,EditText port,HyperSwitchV440 wifi,HyperSwitchV440 mobile,String pkg,int[] checked,boolean[] flags,Dialog dialog){RadioGroup g=((View)host.getParent()).findViewWithTag(checked);checked[0]=g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId()));
        // An empty port gives 0 and unparseable text gives -1, which is left for addTarget to
        // judge. For example, "" gives 0, "443" gives 443 and "abc" gives -1. The host is stored
        // as typed.
        CalraVioFirewallStoreV540.TargetRule r=new CalraVioFirewallStoreV540.TargetRule();r.pkg=pkg;r.host=host.getText().toString();r.protocol=PROTOCOLS.get(checked[0]);r.action=flags[0]?"allow":"block";r.wifi=wifi.isChecked();r.mobile=mobile.isChecked();String p=port.getText().toString().trim();try{r.port=p.isEmpty()?0:Integer.parseInt(p);}catch(NumberFormatException ex){r.port=-1;}
        // A rejected rule keeps the dialog open so the input can be corrected. On success the
        // redraw refreshes the rules tab.
        if(!owner.store.addTarget(r)){Toast.makeText(owner,"Regla no válida: revisa el host, el puerto (0-65535) y activa al menos una red.",Toast.LENGTH_LONG).show();return;}dialog.dismiss();owner.render();Toast.makeText(owner,"Regla guardada",Toast.LENGTH_SHORT).show();}

    // Rules tab.
    static void confirmRemoveRule(CalraVioFirewallActivityV540 owner,CalraVioFirewallStoreV540.TargetRule rule,View v){owner.confirm("Eliminar regla","¿Eliminar la regla para "+rule.host+"?","Eliminar",new TargetDialogAction(owner,rule,0));}
    /**
     * Removes only a stored rule that matches this one exactly, then redraws the rules list.
     */
    static void removeRuleConfirmed(CalraVioFirewallActivityV540 owner,CalraVioFirewallStoreV540.TargetRule rule,Dialog dialog){owner.store.removeTargetExact(rule);dialog.dismiss();owner.render();}

    // Log tab.
    static void showConnectionDetails(CalraVioFirewallActivityV540 owner,CalraVioFirewallLogV540.Entry e,View v){String label=owner.labels().getOrDefault(e.pkg,e.pkg);LinearLayout box=owner.column();Dialog d=owner.dialog("Detalles de la conexión",box);Dialog[] dialogs={d};boolean blocked="Bloqueado".equals(e.action);
        // An entry without a host name shows a dash.
        owner.text(box,"Aplicación: "+label+"\nPaquete: "+e.pkg+"\nHost: "+(e.host.isEmpty()?"—":e.host)+"\nIP: "+e.ip+"\nPuerto: "+e.port+"\nProtocolo: "+e.protocol+"\nRed: "+e.network+"\nAcción: "+e.action+"\nHora: "+DateFormat.format("dd/MM/yyyy HH:mm:ss",e.time));
        owner.button(box,"Bloquear destino",new LogRuleClickListener(owner,dialogs,e,e.pkg,label,blocked,0));owner.button(box,"Permitir destino",new LogRuleClickListener(owner,dialogs,e,e.pkg,label,blocked,1));owner.button(box,"Cerrar",new ActionClickListener(d,3));d.show();}
    /**
     * Dismisses the details dialog first so only the rule dialog stays on screen. The host name is
     * prefilled when the entry has one.
     */
    static void openBlockRuleFromLog(CalraVioFirewallActivityV540 owner,Dialog[] dialogs,CalraVioFirewallLogV540.Entry entry,String packageName,String label,boolean blocked,View v){dialogs[0].dismiss();owner.ruleDialog(label+(blocked?" · ahora bloqueado":" · ahora permitido"),packageName,entry,!entry.host.isEmpty(),false);}
    /**
     * Same as the block variant, with Permitir preselected.
     */
    static void openAllowRuleFromLog(CalraVioFirewallActivityV540 owner,Dialog[] dialogs,CalraVioFirewallLogV540.Entry entry,String packageName,String label,boolean blocked,View v){dialogs[0].dismiss();owner.ruleDialog(label+(blocked?" · ahora bloqueado":" · ahora permitido"),packageName,entry,!entry.host.isEmpty(),true);}
    static void dismissDialog(Dialog dialog,View v){dialog.dismiss();}
    private static String dest(CalraVioFirewallLogV540.Entry e){return (e.host.isEmpty()?e.ip:e.host)+":"+e.port;}
    /**
     * A new map on each call, from the catalog's current list of apps.
     */
    private Map<String,String> labels(){Map<String,String> m=new HashMap<>();for(AppItem a:CalraVioFirewallAppCatalogV541.apps(this))m.put(a.pkg,a.label);return m;}

    // Settings dialog.
    static void openSettings(CalraVioFirewallActivityV540 owner,View v){CalraVioFirewallStoreV540 s=owner.store;LinearLayout box=owner.column();Dialog d=owner.dialog("Ajustes",box);
        // The new-app switch is on if either network's new-app default is set. saveSettings writes
        // its value to both.
        HyperSwitchV440 newApp=owner.switchRow(box,"Bloquear aplicaciones nuevas",s.newAppWifi()||s.newAppMobile(),1),smart=owner.switchRow(box,"Modo inteligente",s.intelligent(),1),usage=owner.switchRow(box,"Acceso a uso",CalraVioFirewallPolicyV540.usageGranted(owner),1),wifi=owner.switchRow(box,"Bloquear Wi-Fi (global)",s.globalWifiBlocked(),1),mobile=owner.switchRow(box,"Bloquear datos (global)",s.globalMobileBlocked(),1),logSw=owner.switchRow(box,"Registrar intentos",s.logEnabled(),1);
        // The usage switch acts at once through its own listener instead of waiting for Guardar.
        usage.setOnChangeListener(new TargetDialogAction(owner,usage,1));owner.button(box,"Conceder acceso a uso",new RowClickListener(new DialogToggleAction(owner,2),d,2));owner.actions(box,d,"Guardar",new DialogConfirmAction(owner,s,newApp,smart,usage,wifi,mobile,logSw));d.show();}
    /**
     * Lets a tap on a settings label toggle its switch.
     */
    static void toggleSettingSwitch(HyperSwitchV440 s,View v){s.performClick();}
    /** Usage access is a system grant: a change opens its settings and the switch shows the real state. */
    static void onUsageAccessToggled(CalraVioFirewallActivityV540 owner,HyperSwitchV440 sw,boolean checked){if(checked!=CalraVioFirewallPolicyV540.usageGranted(owner))openUsageSettings(owner,sw);sw.setChecked(CalraVioFirewallPolicyV540.usageGranted(owner));}
    /**
     * Leaving for system settings dismisses the dialog, and any unsaved switch changes are
     * dropped.
     */
    static void openUsageAccessFromDialog(CalraVioFirewallActivityV540 owner,Dialog dialog){dialog.dismiss();openUsageSettings(owner,null);}
    /** Writes the store settings; usage access is not stored here (see onUsageAccessToggled). */
    static void saveSettings(CalraVioFirewallActivityV540 owner,CalraVioFirewallStoreV540 store,HyperSwitchV440 newApp,HyperSwitchV440 smart,HyperSwitchV440 usage,HyperSwitchV440 wifi,HyperSwitchV440 mobile,HyperSwitchV440 log,Dialog dialog){store.setNewAppDefaults(newApp.isChecked(),newApp.isChecked());store.intelligent(smart.isChecked());store.setGlobalBlocks(wifi.isChecked(),mobile.isChecked());store.logEnabled(log.isChecked());dialog.dismiss();owner.render();}
    /**
     * Adapts a view click into a DialogAction call on the given dialog.
     */
    static void runDialogAction(DialogAction action,Dialog dialog,View v){action.accept(dialog);}

    // View helpers.
    private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);}
    /**
     * Unlike row, the column is not added to any parent, so the caller must add it.
     */
    private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * Adds itself to parent before returning.
     */
    private LinearLayout row(ViewGroup parent){LinearLayout l=new LinearLayout(this);l.setGravity(Gravity.CENTER_VERTICAL);parent.addView(l);return l;}
    /**
     * Adds itself to parent and uses vertical padding only.
     */
    private TextView text(ViewGroup parent,String s){TextView t=new TextView(this);t.setText(s);t.setPadding(0,dp(6),0,dp(6));parent.addView(t);return t;}
    /**
     * Replaces the text padding with padding on all sides. The listener may be null and set later,
     * as for the sort label.
     */
    private TextView button(ViewGroup parent,String s,View.OnClickListener l){TextView t=text(parent,s);t.setPadding(dp(10),dp(10),dp(10),dp(10));t.setTypeface(Typeface.DEFAULT_BOLD);t.setTextColor(ACCENT);t.setOnClickListener(l);return t;}
    /**
     * Creates an accent button, then marks it when on.
     */
    private void chip(ViewGroup parent,String s,boolean on,View.OnClickListener l){mark(button(parent,s,l),on);}
    /** Selected items are drawn white on the accent colour. */
    private static void mark(TextView t,boolean on){t.setBackgroundColor(on?ACCENT:0);t.setTextColor(on?Color.WHITE:ACCENT);}
    /** A label and a switch; a click on the label toggles the switch through kind 1 or 2. */
    private HyperSwitchV440 switchRow(ViewGroup parent,String label,boolean on,int kind){LinearLayout r=row(parent);TextView t=text(r,label);t.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1f));HyperSwitchV440 s=new HyperSwitchV440(this);s.setChecked(on);r.addView(s);t.setOnClickListener(new ActionClickListener(s,kind));return s;}
    /**
     * Wraps the box in a padded ScrollView so long dialogs can scroll. The dialog is created but
     * not shown, and callers call show().
     */
    private Dialog dialog(String title,LinearLayout box){ScrollView s=new ScrollView(this);s.setPadding(dp(20),dp(8),dp(20),dp(8));s.addView(box);return new AlertDialog.Builder(this).setTitle(title).setView(s).create();}
    /** Adds the ok button running action and "Cancelar". */
    private void actions(LinearLayout box,Dialog d,String ok,DialogAction action){LinearLayout r=row(box);button(r,ok,new RowClickListener(action,d,2));button(r,"Cancelar",new RowClickListener(new DismissDialogAction(),d,2));}
    /**
     * The dialog closes only through its ok action or "Cancelar".
     */
    private void confirm(String title,String message,String ok,DialogAction action){LinearLayout box=column();Dialog d=dialog(title,box);text(box,message);actions(box,d,ok,action);d.show();}
}
