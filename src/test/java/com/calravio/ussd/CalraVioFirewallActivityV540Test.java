/*
 * Drives the firewall screen through Robolectric the way a user would: each test opens the
 * activity, finds views by their exact text (or the switches by type), clicks them, and then
 * checks what the store saved or what the screen now shows. Every lookup searches the latest
 * showing dialog before the activity window, so clicks made while a dialog is open land in that
 * dialog. The main looper is idled after every click so that posted UI work has finished before
 * anything is asserted. The cached app catalog is cleared before each test, and log entries are
 * seeded before the screen opens, so each screen starts from the packages and traffic that test
 * set up.
 */
package com.calravio.ussd;

import static com.calravio.ussd.CalraVioFirewallBridgeV540Test.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vpnhost.NetworkStatsHost;

@RunWith(RobolectricTestRunner.class)
public class CalraVioFirewallActivityV540Test {
    static final String APP = CalraVioFirewallRulesTest.APP;
    /**
     * Built on the application context, so it reads what the activity saved; the tests assert on
     * it after each click.
     */
    final CalraVioFirewallStoreV540 store = new CalraVioFirewallStoreV540(RuntimeEnvironment.getApplication());

    /** Each test is a fresh start of the app: the catalog loads again from the package manager. */
    @Before
    public void freshCatalog() throws Exception {
        // `items` is static, so it is reset with a null target object; without this, packages
        // installed by an earlier test would stay in the catalog.
        Field items = CalraVioFirewallAppCatalogV541.class.getDeclaredField("items");
        items.setAccessible(true);
        items.set(null, null);
    }

    /**
     * Depth-first walk that adds a parent before its children, so index 0 is the first match in
     * layout order.
     */
    static List<View> collect(View v, Predicate<View> match, List<View> out) {
        if (match.test(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), match, out);
        return out;
    }

    /** The views showing text (null: the switches), in the latest dialog if one is showing, else on the screen. */
    static List<View> all(Activity a, String text) {
        // Only the latest dialog is searched; an older dialog still showing beneath it is never
        // looked at.
        Dialog d = ShadowDialog.getLatestDialog();
        // A null text selects `HyperSwitchV440` views; otherwise the whole text must match, so
        // multi-line row labels must be given in full with their `\n` separators.
        return collect(d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView(),
                v -> text == null ? v instanceof HyperSwitchV440 : v instanceof TextView && ((TextView) v).getText().toString().equals(text), new ArrayList<>());
    }

    static void click(Activity a, String text) {
        List<View> found = all(a, text);
        // Fails with the missing text in the message instead of an index error from `get(0)`.
        assertFalse("no view " + text, found.isEmpty());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CalraVioFirewallActivityV540 open() {
        // `setup()` runs the activity through create, start, resume and visible, so its views
        // exist before the first lookup.
        return Robolectric.buildActivity(CalraVioFirewallActivityV540.class).setup().get();
    }

    /** A log entry of APP to host, written before the screen opens its own log. */
    static void seed(String host, boolean blocked) throws Exception {
        // A separate log instance, closed by try-with-resources when seeding ends; the screen
        // later opens its own.
        try (CalraVioFirewallLogV540 log = new CalraVioFirewallLogV540(RuntimeEnvironment.getApplication())) {
            CalraVioFirewallDecisionV540.Verdict v = new CalraVioFirewallDecisionV540.Verdict();
            v.pkg = APP; v.host = host; v.blocked = blocked;
            log.record(CalraVioFirewallRulesTest.http(41000, 443, host), v, true);
            // Recording finishes asynchronously, so this polls up to 100 times at 50 ms (about 5
            // s) until the entry is readable; it does not fail if the entry never appears.
            for (int i = 0; i < 100 && log.observedForPackage(APP, 30).isEmpty(); i++) Thread.sleep(50);
        }
    }

    /** Flips the master switch on and answers the VPN consent screen with result. */
    static void switchOn(CalraVioFirewallActivityV540 a, int result) {
        // The first switch in layout order is taken as the master switch; clicking it launches the
        // VPN consent activity for a result.
        all(a, null).get(0).performClick();
        // Takes the intent the activity started for a result and hands `result` back to the
        // activity, as the consent screen would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, result, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void masterSwitchStartsTheFirewallAfterConsentAndStopsIt() {
        CalraVioFirewallActivityV540 a = open();
        switchOn(a, Activity.RESULT_OK);
        assertTrue(store.enabled());
        // `getNextStartedService` consumes the recorded start, so the later null check sees only
        // starts made after this point.
        assertEquals(CalraVioFirewallBridgeV540.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertEquals(1, all(a, "Cortafuegos activo").size());
        all(a, null).get(0).performClick();
        assertFalse(store.enabled());
        assertEquals(CalraVioFirewallBridgeV540.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        // A cancelled consent leaves the store off, records no service start and shows the
        // inactive status text.
        switchOn(a, Activity.RESULT_CANCELED);
        assertFalse(store.enabled());
        assertNull(shadowOf(a).getNextStartedService());
        assertEquals(1, all(a, "Cortafuegos desactivado").size());
    }

    @Test
    public void appsTabPagesBlocksPerNetworkFiltersAndShowsTraffic() throws Exception {
        // Installs 32 packages, app00 to app31, with uids 10500 to 10531; the zero padding makes
        // name order match number order.
        for (int i = 0; i < 32; i++) install(RuntimeEnvironment.getApplication(), String.format("org.example.app%02d", i), 10500 + i);
        // Traffic for uid 10500 (app00); the row expected at the end reads 1.5 MB, the sum
        // 1,000,000 + 200,000 + 250,000 + 50,000 bytes.
        NetworkStatsHost.traffic(10500, 1_000_000, 200_000, 250_000, 50_000);
        CalraVioFirewallActivityV540 a = open();
        // The first page shows 30 rows, each with a Wi-Fi label; "Mostrar más" shows the remaining
        // 2.
        assertEquals(30, all(a, "Wi-Fi").size());
        click(a, "Mostrar más");
        assertEquals(32, all(a, "Wi-Fi").size());
        // Opens the sort chooser and picks package order, so app00 becomes the first row.
        click(a, "Ordenar: Nombre");
        click(a, "Paquete");
        // The child at index 1 of the Wi-Fi label's parent is the control that is clicked; it sets
        // a Wi-Fi-only block.
        View wifi = ((ViewGroup) all(a, "Wi-Fi").get(0).getParent()).getChildAt(1);
        wifi.performClick();
        assertTrue(store.get("org.example.app00").blocked(true));
        assertFalse(store.get("org.example.app00").blocked(false));
        click(a, "Solo bloqueadas");
        // Only app00 is blocked, so after subtracting the master switch the filtered list leaves
        // exactly two switches.
        assertEquals(2, all(a, null).size() - 1);
        String row = "Chat\norg.example.app00\nÚltimas 24 h: 1.5 MB";
        // The traffic figure appears later than the row, so this polls for about 5 s, idling the
        // looper each time so the update is posted.
        for (int i = 0; i < 100 && all(a, row).isEmpty(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(1, all(a, row).size());
    }

    @Test
    public void appDetailResetsRulesAndTurnsASeenConnectionIntoARule() throws Exception {
        install(RuntimeEnvironment.getApplication(), APP, 10123);
        // Seeds an allowed connection to api.example.com before the screen opens, so the app
        // detail lists it as seen.
        seed("api.example.com", false);
        CalraVioFirewallStoreV540.AppRule rule = store.get(APP);
        // An explicit Wi-Fi block gives the reset something to clear; `explicitWifi` is false
        // afterwards.
        rule.setBlocked(true, true);
        store.save(rule);
        CalraVioFirewallActivityV540 a = open();
        // The row reads "sin datos" because no traffic was reported for uid 10123.
        click(a, "Chat\n" + APP + "\nÚltimas 24 h: sin datos");
        click(a, "Restablecer a las reglas globales");
        assertFalse(store.get(APP).explicitWifi);
        click(a, "Excepción del modo inteligente");
        assertTrue(store.get(APP).smartException);
        // "Bloquear" on the seen connection opens a rule dialog whose host field is prefilled.
        click(a, "Bloquear");
        assertEquals("api.example.com", ((EditText) all(a, "api.example.com").get(0)).getText().toString());
        click(a, "Guardar");
        CalraVioFirewallStoreV540.TargetRule saved = store.targets().get(0);
        // Port 443 and tcp come from the seeded packet, which `CalraVioFirewallRulesTest.http`
        // builds as TCP to port 443.
        assertEquals(APP + " api.example.com 443 tcp block", saved.pkg + " " + saved.host + " " + saved.port + " " + saved.protocol + " " + saved.action);
    }

    @Test
    public void ruleDialogRefusesInvalidRulesAndStaysOpen() {
        install(RuntimeEnvironment.getApplication(), APP, 10123);
        CalraVioFirewallActivityV540 a = open();
        click(a, "Chat\n" + APP + "\nÚltimas 24 h: sin datos");
        click(a, "Añadir regla manual");
        // Keeps a reference to the rule dialog, because a refused save also shows a toast and the
        // test must check this dialog is still open.
        Dialog rule = ShadowDialog.getLatestDialog();
        // Saving the empty form is refused with a "Regla no válida" toast, and the dialog stays
        // open.
        click(a, "Guardar");
        assertTrue(rule.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Regla no válida"));
        // The fields are taken in layout order: host first, then port.
        EditText[] fields = collect(rule.getWindow().getDecorView(), v -> v instanceof EditText, new ArrayList<>()).toArray(new EditText[0]);
        fields[0].setText("cdn.example.net");
        // 70000 is above the highest TCP/UDP port (65535), so this save is refused as well.
        fields[1].setText("70000");
        click(a, "Guardar");
        assertTrue(rule.isShowing());
        fields[1].setText("8443");
        // Switches the action to allow before the valid save, which closes the dialog.
        click(a, "Permitir");
        click(a, "Guardar");
        assertFalse(rule.isShowing());
        assertEquals("allow", store.targets().get(0).action);
        assertEquals(8443, store.targets().get(0).port);
    }

    @Test
    public void rulesTabRemovesARuleAfterConfirmation() {
        // Port 0 and protocol "any" appear as "cualquier puerto" and "Cualquiera", and both
        // networks as "Wi-Fi y datos", in the row text clicked below.
        store.addTarget(CalraVioFirewallRulesTest.target(APP, "ads.example.com", 0, "any", "block", true, true));
        CalraVioFirewallActivityV540 a = open();
        click(a, "Reglas");
        click(a, APP + "\nads.example.com · cualquier puerto · Cualquiera · Wi-Fi y datos · Bloquear");
        // "Eliminar" is the confirming button; the rule is gone only after it.
        click(a, "Eliminar");
        assertTrue(store.targets().isEmpty());
        assertEquals(1, all(a, "No hay reglas de destino. Créalas desde el registro o desde una aplicación.").size());
    }

    @Test
    public void logTabFiltersShowsDetailsMakesRulesAndClears() throws Exception {
        seed("tracker.example.com", true);
        CalraVioFirewallActivityV540 a = open();
        click(a, "Registro");
        // The seeded attempt was blocked, so the "Permitidos" filter shows the empty message.
        click(a, "Permitidos");
        assertEquals(1, all(a, "No hay intentos registrados.").size());
        click(a, "Bloqueados");
        // Only the end of the row text is fixed by this test, so the row is found by its suffix
        // rather than through `click`.
        collect(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith("tracker.example.com:443 · TCP · Wi-Fi · Bloqueado"), new ArrayList<>()).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(a, "Permitir destino");
        click(a, "Guardar");
        assertTrue(store.targets().get(0).allows());
        click(a, "Borrar registro");
        click(a, "Borrar");
        click(a, "Todos");
        assertEquals(1, all(a, "No hay intentos registrados.").size());
    }

    @Test
    public void settingsDialogSavesEverySwitch() {
        CalraVioFirewallActivityV540 a = open();
        click(a, "Ajustes");
        // Each label is clicked once to toggle its switch.
        for (String s : new String[]{"Bloquear aplicaciones nuevas", "Modo inteligente", "Bloquear Wi-Fi (global)", "Registrar intentos"}) click(a, s);
        click(a, "Guardar");
        // One click on "Bloquear aplicaciones nuevas" turns on both the Wi-Fi and mobile defaults;
        // logging was on before, so its click turned it off.
        assertTrue(store.newAppWifi() && store.newAppMobile() && store.intelligent() && store.globalWifiBlocked());
        assertFalse(store.globalMobileBlocked() || store.logEnabled());
    }
}
