package com.quavirel.favoritecontactsfree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;

import com.quavirel.favoritecontactsfree.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.contacts.ContactsStandInProvider;

/**
 * The start (README: mvn -B clean test -Pstart): launches MainActivity as the launcher would, then
 * plays the Edge host for panel 1, and saves a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A device has its contacts provider; here the stand-in takes its place.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that setup queued on the main looper, so the screenshot shows its results.
        ShadowLooper.idleMainLooper();
        save(main.getWindow().getDecorView(), "main.png");

        PanelHost host = new PanelHost(RuntimeEnvironment.getApplication(), 1);
        host.enable();
        host.update();
        host.setVisible(true);
        save(host.renderContent(480, 1600), "panel-content.png");
        save(host.renderHelp(480, 1600), "panel-help.png");
    }

    private static void save(View view, String name) throws Exception {
        // A view that was never laid out has zero width and height, and createBitmap throws on a
        // zero size, so such a view is laid out at 1080 by 1920 first.
        if (view.getWidth() == 0) {
            PanelHost.layout(view, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        // FileOutputStream fails when the folder is missing. An existing folder is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
