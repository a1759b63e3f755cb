/*
 * Checks the package broadcast receiver: a fresh install joins the cached app catalog and raises a
 * notification whose second action blocks the app on both networks and dismisses the notification.
 * A replacement is listed without a notification, and a removal takes the app out of the catalog.
 * Broadcasts are delivered by calling the receiver directly.
 */
package com.calravio.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalraVioFirewallInstallReceiverV540Test {
    static boolean listed(Context c, String pkg) {
        for (CalraVioFirewallActivityV540.AppItem item : CalraVioFirewallAppCatalogV541.apps(c)) if (item.pkg.equals(pkg)) return true;
        return false;
    }

    /**
     * Robolectric registers manifest receivers by action only, so a broadcast carrying a package:
     * URI matches none there: it goes straight to the receiver that the manifest registered.
     */
    static void broadcast(Context c, String action, String pkg, boolean replacing) {
        // Exactly one receiver must be registered for the action, so the call below cannot reach
        // the wrong one.
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action));
        assertEquals(1, receivers.size());
        // `EXTRA_REPLACING` is what separates an update from a fresh install.
        receivers.get(0).onReceive(c, new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    @Test
    public void freshInstallIsListedAndOffersRulesReplacementIsQuietRemovalUnlists() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        NotificationManager notifications = c.getSystemService(NotificationManager.class);
        // Loads the catalog before installing, so the listing checks show the receiver updating
        // the loaded list.
        CalraVioFirewallAppCatalogV541.apps(c);
        CalraVioFirewallBridgeV540Test.install(c, "org.example.nuevo", 10200);
        broadcast(c, Intent.ACTION_PACKAGE_ADDED, "org.example.nuevo", false);
        assertTrue(listed(c, "org.example.nuevo"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Nueva aplicación: Chat", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bloquear", shown.actions[1].title.toString());

        // Sends the action's PendingIntent; idling the looper lets its work finish before the rule
        // is read.
        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        CalraVioFirewallStoreV540.AppRule rule = new CalraVioFirewallStoreV540(c).get("org.example.nuevo");
        assertTrue(rule.blocked(true) && rule.blocked(false));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        CalraVioFirewallBridgeV540Test.install(c, "org.example.update", 10201);
        broadcast(c, Intent.ACTION_PACKAGE_ADDED, "org.example.update", true);
        assertTrue(listed(c, "org.example.update"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // The package is deleted before the broadcast, as the system does on removal.
        shadowOf(c.getPackageManager()).deletePackage("org.example.nuevo");
        broadcast(c, Intent.ACTION_PACKAGE_REMOVED, "org.example.nuevo", false);
        assertFalse(listed(c, "org.example.nuevo"));
    }
}
