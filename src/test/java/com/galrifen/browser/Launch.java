/*
 * Starts the app as its host does, for a person to try: the stand-ins of stubs/ (the Worker on a
 * loopback port with "sync.server" pointed at it, the AndroidKeyStore provider), then MainActivity
 * built by Robolectric with the url as intent data, laid out at a phone's size and drawn to
 * target/launch.png. Run: mvn test -Dtest=Launch [-Durl=https://...]
 */
package com.galrifen.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.galrifen.stubs.DeviceKeyStore;
import com.galrifen.stubs.Worker;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void launch() throws Exception {
        Worker.start();
        DeviceKeyStore.install();
        String url = System.getProperty("url", "");
        Intent in = url.isEmpty() ? new Intent(Intent.ACTION_MAIN)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        View root = a.getWindow().getDecorView();
        int w = a.getResources().getDisplayMetrics().widthPixels;
        int h = a.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Faner: " + AppCase.count(root, android.webkit.WebView.class)
            + ", aktiv fane: " + shadowOf(a.activeTab().wv).getLastLoadedUrl());
    }
}
