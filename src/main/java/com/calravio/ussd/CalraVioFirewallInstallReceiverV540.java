/*
 * Handles package install and removal broadcasts plus the two notification actions. Installs and
 * removals are passed to the app catalog. A fresh install that the store registers as new gets a
 * notification with Permitir and Bloquear actions. Those actions come back to this receiver, which
 * saves the choice for the package and cancels the notification. The app's own package is ignored
 * on install and on the actions.
 */
package com.calravio.ussd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.roclaussd.plugin.R;

/** Registra instalaciones nuevas en el catálogo y atiende las acciones de su notificación. */
public final class CalraVioFirewallInstallReceiverV540 extends BroadcastReceiver {
    /**
     * Actions for the notification buttons; each intent carries the package in the "pkg" extra.
     */
    public static final String ALLOW = "com.roclaussd.plugin.FW_ALLOW_NEW_V540";
    public static final String BLOCK = "com.roclaussd.plugin.FW_BLOCK_NEW_V540";
    private static final String CHANNEL = "calravio_firewall_new_app_v540";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        CalraVioFirewallStoreV540 store = new CalraVioFirewallStoreV540(context);
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if (intent.getData() == null) return;
            String pkg = intent.getData().getSchemeSpecificPart();
            if (pkg == null || pkg.equals(context.getPackageName())) return;
            CalraVioFirewallAppCatalogV541.changed(context, pkg, true);
            // EXTRA_REPLACING marks an update of an installed app, which is not announced; show
            // runs only when registerNewApp returns true.
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && store.registerNewApp(pkg))
                show(context, pkg, store);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // A removal that is part of an update is skipped, so the catalog keeps the package.
            if (intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
            CalraVioFirewallAppCatalogV541.changed(context, intent.getData().getSchemeSpecificPart(), false);
        } else if (ALLOW.equals(action) || BLOCK.equals(action)) {
            String pkg = intent.getStringExtra("pkg");
            if (pkg == null || pkg.equals(context.getPackageName())) return;
            CalraVioFirewallStoreV540.AppRule rule = store.get(pkg);
            // The same choice is written with both true and false as the first argument, the pair
            // show() reads against the global Wi-Fi and mobile flags, so one tap sets both.
            rule.setBlocked(true, BLOCK.equals(action));
            rule.setBlocked(false, BLOCK.equals(action));
            store.save(rule);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(notificationId(pkg));
        }
    }

    /**
     * Masking with 0x7fff keeps the id non-negative, between 5410 and 38177, and the same package
     * always maps to the same notification.
     */
    private static int notificationId(String pkg) { return (pkg.hashCode() & 0x7fff) + 5410; }

    private static void show(Context context, String pkg, CalraVioFirewallStoreV540 store) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Aplicaciones nuevas", NotificationManager.IMPORTANCE_DEFAULT));
        String label = pkg;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
            label = String.valueOf(context.getPackageManager().getApplicationLabel(info));
        } catch (Exception ignored) {}
        CalraVioFirewallStoreV540.AppRule rule = store.get(pkg);
        // The text reports a restriction when the rule blocks on either network under the current
        // global flags.
        boolean restricted = rule.blocked(true, store.globalWifiBlocked())
                || rule.blocked(false, store.globalMobileBlocked());
        Intent open = new Intent(context, CalraVioFirewallActivityV540.class);
        PendingIntent content = PendingIntent.getActivity(context, notificationId(pkg), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent allowIntent = new Intent(context, CalraVioFirewallInstallReceiverV540.class)
                .setAction(ALLOW).putExtra("pkg", pkg);
        Intent blockIntent = new Intent(context, CalraVioFirewallInstallReceiverV540.class)
                .setAction(BLOCK).putExtra("pkg", pkg);
        // Request codes id*2 for allow and id*2+1 for block keep the two PendingIntents from
        // replacing each other under FLAG_UPDATE_CURRENT.
        PendingIntent allow = PendingIntent.getBroadcast(context, notificationId(pkg) * 2, allowIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent block = PendingIntent.getBroadcast(context, notificationId(pkg) * 2 + 1,
                blockIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.hg_brick_wall_fire_v540)
                .setContentTitle("Nueva aplicación: " + label)
                .setContentText(restricted ? "Internet restringido según las reglas." : "Configura el acceso a Internet.")
                .setContentIntent(content)
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null, "Permitir", allow).build())
                .addAction(new Notification.Action.Builder(null, "Bloquear", block).build());
        manager.notify(notificationId(pkg), builder.build());
    }
}
