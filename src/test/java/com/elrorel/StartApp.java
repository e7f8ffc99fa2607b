/*
 * Renders the launch screen of a 360x640 dp xhdpi window to a PNG once the server's defaults have
 * reached the activity; it asserts nothing.
 */
package com.elrorel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn -Pstart test): starts the stand-in orders server, launches Perspective under
 * Robolectric, waits for the site defaults and saves a screenshot of what shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.server();
        final Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();
        // More than one country is the sign that the defaults reply has been applied.
        AppTestSupport.waitUntil(() -> perspective.countries.size() > 1);
        AppTestSupport.settle(1500);
        View decor = perspective.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in NATIVE graphics mode.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot saved to " + out.getAbsolutePath());
    }
}
