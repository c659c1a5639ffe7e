/*
 * Base of the Robolectric tests. Each test gets a temporary folder as external storage, writes
 * images into it, then start sets up Phone on that folder, builds MainActivity and waits for the
 * three pages to load. Helpers find pages by their ViewPager fragment tag, read item titles by
 * reflection, tap shown cells, tabs and menu items, and poll through Phone for toasts and finished
 * loads. Subclasses write their files in @Before, so those exist before start.
 */
package com.xyz.iconv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mediastore.MediaStoreProvider;

/** Runs MainActivity on a phone whose external storage is a fresh folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    /**
     * TemporaryFolder makes a fresh folder for each test and deletes it afterwards, so no files
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Root of the test storage; paths given to image and file are relative to it.
     */
    File storage;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MediaStoreProvider media;
    File a, b, c;

    @Before
    public void storage() {
        storage = temp.getRoot();
    }

    /** Two images in Camera and one in Pictures/Trip, oldest first. */
    void threeImages() throws Exception {
        a = image("Camera/a.jpg", 300, 200, Bitmap.CompressFormat.JPEG);
        b = image("Camera/b.png", 200, 300, Bitmap.CompressFormat.PNG);
        c = image("Pictures/Trip/c.png", 40, 40, Bitmap.CompressFormat.PNG);
        // Distinct times in milliseconds make the newest-first order c, b, a.
        a.setLastModified(1000000);
        b.setLastModified(2000000);
        c.setLastModified(3000000);
    }

    /** An image whose top-left quarter is red and the rest blue, so turns and flips show. */
    File image(String path, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // Red covers x below width/2 and y below height/2: for 300x200 that is the 150x100
        // top-left block.
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) bitmap.setPixel(x, y, Color.RED);
        }
        File file = file(path);
        FileOutputStream out = new FileOutputStream(file);
        // Quality 100; PNG, being lossless, ignores it.
        bitmap.compress(format, 100, out);
        out.close();
        return file;
    }

    File file(String path) {
        File file = new File(storage, path);
        // Makes missing parent folders, not the file itself.
        file.getParentFile().mkdirs();
        return file;
    }

    void start() throws Exception {
        // Phone is set up on this storage before the activity is built, so the first loads see the
        // files.
        media = Phone.setUp(storage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits for pages 0, 1 and 2 (Gallery, Albums, Files) to finish loading before a test
        // touches them.
        for (int i = 0; i < 3; i++) waitLoaded(gallery(i));
    }

    GalleryView gallery(int page) {
        return ((MainActivity.BaseGalleryFragment) activity.getFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.view_pager + ":" + page)).getGalleryView();
    }

    void tab(int page) throws Exception {
        ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(page).performClick();
        // Lets the work posted by the tab click run.
        Phone.idleFor(50);
    }

    void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        Phone.idleFor(50);
    }

    static void waitForToast(final String text) throws Exception {
        Phone.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void waitLoaded(final GalleryView gallery) throws Exception {
        Phone.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A load counts as over once the gallery clears loadThread; the short idle
                // afterwards lets posted UI updates run.
                return gallery.loadThread == null;
            }
        });
        Phone.idleFor(50);
    }

    static List<String> titles(GalleryView gallery) throws Exception {
        List<String> titles = new ArrayList<>();
        for (Object item : gallery.items) {
            // Each item's declared title field is read by reflection, whatever its access.
            Field title = item.getClass().getDeclaredField("title");
            title.setAccessible(true);
            titles.add((String) title.get(item));
        }
        return titles;
    }

    /** The shown cell of an item; a tap on it is the user's. */
    static View cell(GalleryView gallery, String title) throws Exception {
        int position = titles(gallery).indexOf(title);
        // Child views exist only for visible positions, so the list position is shifted by the
        // first visible one.
        return gallery.getChildAt(position - gallery.getFirstVisiblePosition());
    }

    /** Taps a folder or "..." and waits for its items. */
    void open(int page, String title) throws Exception {
        cell(gallery(page), title).performClick();
        waitLoaded(gallery(page));
    }

    String buttonText() {
        return ((android.widget.TextView) activity.findViewById(R.id.button1)).getText().toString();
    }
}
