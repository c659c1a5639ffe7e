package com.xyz.iconv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric on the images folder given as -Dimages, lets the first
 * tab load and writes a PNG of the screen. Left out of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // -Dimages is required: without it getProperty gives null and new File(null) throws
        // NullPointerException.
        Phone.setUp(new File(System.getProperty("images")).getAbsoluteFile());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds for the first tab to load.
        Phone.idleFor(3000);
        View screen = activity.getWindow().getDecorView();
        // The decor view's size follows the qualifiers: 360x640 dp at xhdpi, 2 px per dp.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File png = new File("target/screen.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + png);
    }
}
