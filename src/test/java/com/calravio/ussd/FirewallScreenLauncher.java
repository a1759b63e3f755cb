package com.calravio.ussd;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import vpnhost.NetworkStatsHost;

/**
 * The start (README), not a test: Robolectric as the Android host creates and shows the launcher
 * activity, with a few apps installed as on a phone and their traffic of the last day, prints the
 * texts the screen shows in order, and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class FirewallScreenLauncher {
    @Test
    public void start() throws Exception {
        String[][] apps = {{"org.example.mensajes", "Mensajes"}, {"org.example.mapas", "Mapas"}, {"org.example.noticias", "Noticias"}};
        for (int i = 0; i < apps.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = apps[i][0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = apps[i][0];
            info.applicationInfo.uid = 10100 + i;
            info.applicationInfo.nonLocalizedLabel = apps[i][1];
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            NetworkStatsHost.traffic(10100 + i, 900_000L << i, 300_000L << i, 250_000L * i, 50_000L * i);
        }
        View root = Robolectric.buildActivity(CalraVioFirewallActivityV540.class).setup().get().getWindow().getDecorView();
        // The traffic loads in the background, as on a phone, and shows when it arrives.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 100 && (texts.isEmpty() || String.join("\n", texts).contains("sin datos")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            texts.clear();
            collect(root, texts);
        }
        texts.forEach(System.out::println);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target/firewall-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) { picture.compress(Bitmap.CompressFormat.PNG, 100, stream); }
        System.out.println("Captura: " + out.getAbsolutePath());
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
