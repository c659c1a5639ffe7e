/*
 * Drives the main activity under Robolectric through file management. It covers deleting selected
 * images with confirm and cancel, the scroll handle of a long gallery, refresh, state kept across
 * recreation, and the share and rate intents. Each test starts from the fixture files a, b and c
 * made before it. It waits through Phone, whose looper idling keeps pace with real time, so work
 * on the app's threads and delayed posts can finish.
 */
package com.xyz.iconv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class ManageTest extends AppTest {
    @Before
    public void images() throws Exception {
        threeImages();
    }

    /**
     * Counts the rows that the content resolver returns for the external images URI, so a test can
     * check the index as well as the disk. The cursor is closed on each call.
     */
    int mediaRows() {
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void deleteRemovesTheSelectedFilesEverywhere() throws Exception {
        start();
        tab(2);
        // Opening Camera in the third tab first lets the end of the test check that the deletion
        // reached that tab's folder listing too.
        open(2, "Camera");
        tab(0);
        cell(gallery(0), "b.png").performClick();
        cell(gallery(0), "c.png").performClick();
        menu(R.id.action_delete_selected);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to delete all 2 selected image files?",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Files deleted.");
        assertFalse(b.exists() || c.exists());
        assertTrue(a.exists());
        assertEquals(1, mediaRows());
        assertEquals(Arrays.asList("a.jpg"), titles(gallery(0)));
        assertEquals(Arrays.asList("...", "a.jpg"), titles(gallery(2)));
        // The second tab is given 1.2 s of real time before its load is awaited. Camera still
        // appears there, since a.jpg stays in it.
        Phone.idleFor(1200);
        waitLoaded(gallery(1));
        assertEquals(Arrays.asList("Camera"), titles(gallery(1)));
    }

    @Test
    public void cancelDeletesNothingMoreAfterTheCurrentFile() throws Exception {
        start();
        menu(R.id.action_select_all);
        menu(R.id.action_delete_selected);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(a.exists() && b.exists() && c.exists());

        menu(R.id.action_delete_selected);
        // The media store is held, so the first file's deletion waits there until Cancel is in.
        synchronized (media) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // This waits only for a to vanish from disk. Its media-store step is held by the lock
            // above, so the cancel lands while the first file is still in progress.
            Phone.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !a.exists();
                }
            });
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Phone.idleFor(50);
        }
        waitForToast("Canceled.");
        // Only a is gone. The two media rows left match the two files kept, so the cancel stopped
        // the work before b.
        assertTrue(b.exists() && c.exists());
        assertEquals(2, mediaRows());
    }

    @Test
    public void scrollHandleShowsWhileScrollingAndDragsTheList() throws Exception {
        // Forty extra images in their own folder make the list long enough to scroll.
        for (int i = 0; i < 40; i++) image("Many/" + i + ".png", 8, 8, Bitmap.CompressFormat.PNG);
        start();
        GalleryView gallery = gallery(0);
        ViewGroup pane = (ViewGroup) gallery.getParent();
        // The handle is taken as the last child of the gallery's parent, so it must stay added
        // after the gallery.
        ScrollHandle handle = (ScrollHandle) pane.getChildAt(pane.getChildCount() - 1);
        assertEquals(View.GONE, handle.getVisibility());

        long t = SystemClock.uptimeMillis();
        // A finger moving up from y 700 to 300 scrolls the list forward, and that should show the
        // handle.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 700, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 500, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 300, 300, 0));
        Phone.idleFor(50);
        assertEquals(View.VISIBLE, handle.getVisibility());
        assertTrue(gallery.computeVerticalScrollOffset() > 0);
        assertTrue(handle.getY() > 0);

        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, 10, handle.getY() + 5, 0));
        // Dragging the handle to y 5000, far past the view, must scroll to the end, so the last
        // item becomes the last visible one.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, 10, 5000, 0));
        Phone.idleFor(50);
        assertEquals(gallery.getCount() - 1, gallery.getLastVisiblePosition());
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 5000, 0));
        // After release the handle hides on a delay, which 2 s of real time covers.
        Phone.idleFor(2000);
        assertEquals(View.GONE, handle.getVisibility());

        int first = gallery.getFirstVisiblePosition();
        controller.recreate();
        activity = controller.get();
        waitLoaded(gallery(0));
        // The restored first position may differ from the earlier one by up to 8 items.
        assertTrue(Math.abs(gallery(0).getFirstVisiblePosition() - first) <= 8);
    }

    /**
     * new.png is written after start, so finding it first in the list shows that the refresh
     * picked it up.
     */
    @Test
    public void refreshFindsNewImages() throws Exception {
        start();
        image("Camera/new.png", 10, 10, Bitmap.CompressFormat.PNG);
        menu(R.id.action_refresh);
        waitLoaded(gallery(0));
        assertEquals("new.png", titles(gallery(0)).get(0));
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        start();
        tab(2);
        open(2, "Camera");
        tab(1);
        open(1, "Camera");
        cell(gallery(1), "b.png").performClick();
        // The list view menu item gives view mode 3, which is checked after recreation.
        menu(R.id.action_view_list);

        controller.recreate();
        activity = controller.get();
        for (int i = 0; i < 3; i++) waitLoaded(gallery(i));
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(Arrays.asList("...", "b.png", "a.jpg"), titles(gallery(1)));
        assertEquals("Camera", gallery(1).getFolderName());
        assertEquals(Arrays.asList(b.getPath()), Arrays.asList(gallery(1).getSelection().toArray()));
        assertEquals(3, gallery(1).getViewMode());
        assertEquals("Convert selected (1)", buttonText());
        assertEquals(new File(storage, "Camera").getPath(), gallery(2).getFileDir());
    }

    /**
     * Both actions point at the store page of the app id. Share wraps a send intent in a chooser,
     * and rate views the market URI directly.
     */
    @Test
    public void shareAndRateOpenTheStorePage() throws Exception {
        start();
        menu(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.xyz.iconv"));
        menu(R.id.action_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.xyz.iconv", rate.getDataString());
    }
}
