package com.calravio.ussd;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README), not a test: Robolectric as the Android host creates and shows the launcher
 * activity, with a few apps installed as on a phone, prints the texts the screen shows in order,
 * and saves a PNG of it under target/.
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
        }
        View root = Robolectric.buildActivity(CalraVioFirewallActivityV540.class).setup().get().getWindow().getDecorView();
        print(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File("target/firewall-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) { picture.compress(Bitmap.CompressFormat.PNG, 100, stream); }
        System.out.println("Captura: " + out.getAbsolutePath());
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
