package com.calravio.ussd;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Aplicaciones instaladas para la pantalla; el receptor de instalaciones la mantiene al día. */
final class CalraVioFirewallAppCatalogV541 {
    private static List<CalraVioFirewallActivityV540.AppItem> items;
    private CalraVioFirewallAppCatalogV541(){}
    /**
     * Loads once from the PackageManager, without this app; later calls return a copy of the
     * cached list.
     */
    public static synchronized List<CalraVioFirewallActivityV540.AppItem> apps(Context c){if(items==null){items=new ArrayList<>();PackageManager pm=c.getPackageManager();List<ApplicationInfo> all;try{all=pm.getInstalledApplications(0);}catch(Exception e){all=new ArrayList<>();}for(ApplicationInfo info:all)if(!info.packageName.equals(c.getPackageName()))items.add(item(pm,info));}return new ArrayList<>(items);}
    /**
     * Drops the package's items and, when installed, loads it again. Before the first load there
     * is nothing to update: that load sees the change.
     */
    public static synchronized void changed(Context c,String pkg,boolean installed){if(items==null||pkg==null)return;items.removeIf(new PackageMatcher(pkg,0));if(!installed)return;PackageManager pm=c.getApplicationContext().getPackageManager();try{items.add(item(pm,pm.getApplicationInfo(pkg,0)));}catch(PackageManager.NameNotFoundException ignored){}}
    public static boolean matchesPackage(String pkg,CalraVioFirewallActivityV540.AppItem item){return item.pkg.equals(pkg);}
    private static CalraVioFirewallActivityV540.AppItem item(PackageManager pm,ApplicationInfo info){String label;try{label=String.valueOf(pm.getApplicationLabel(info));}catch(Exception e){label=info.packageName;}return new CalraVioFirewallActivityV540.AppItem(label,info.packageName,info.uid,(info.flags&ApplicationInfo.FLAG_SYSTEM)!=0,info.category);}
    private static final String[] CATEGORIES={"Juegos","Audio","Vídeo","Imágenes","Social","Noticias","Mapas","Productividad","Accesibilidad"};
    /**
     * Groups by the app's category, uncategorised apps last, then by label.
     */
    public static String categoryKey(CalraVioFirewallActivityV540.AppItem item){String name=item.category>=0&&item.category<CATEGORIES.length?CATEGORIES[item.category]:"~Otras";return name+"|"+item.label.toLowerCase(Locale.ROOT);}
}
