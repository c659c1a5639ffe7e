/*
 * Tests browsing over the three images from threeImages: the tabs and start state, gallery order
 * and thumbnails, albums with a "..." entry to go up, the Files tab listing folders first and
 * telling images by content, its file watcher, folder shortcuts in the menu, grid columns per view
 * mode, selection counts, the long-press details and empty lists without storage permission. Tests
 * that need more files write them before calling start.
 */
package com.xyz.iconv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.FileObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class BrowseTest extends AppTest {
    @Before
    public void images() throws Exception {
        threeImages();
    }

    String header(int page) {
        ViewGroup pane = (ViewGroup) gallery(page).getParent();
        TextView header = pane.findViewById(R.id.header);
        // Gives null for a hidden header, so a test can tell it from one with empty text.
        return header.getVisibility() == View.VISIBLE ? header.getText().toString() : null;
    }

    @Test
    public void startShowsTabsAndTheEmptySelection() throws Exception {
        start();
        ViewGroup tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("Gallery", ((TextView) tabs.getChildAt(0)).getText());
        assertEquals("Albums", ((TextView) tabs.getChildAt(1)).getText());
        assertEquals("Files", ((TextView) tabs.getChildAt(2)).getText());
        // Gallery is the first tab and is selected at start.
        assertTrue(tabs.getChildAt(0).isSelected());
        assertEquals("Convert selected (0)", buttonText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptySelectionView).getVisibility());
        // config_frame is INVISIBLE, not GONE, while main_container shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_container).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.config_frame).getVisibility());
        android.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_refresh).isVisible());
    }

    @Test
    public void galleryListsEveryImageNewestFirstWithThumbnails() throws Exception {
        start();
        final GalleryView gallery = gallery(0);
        // Newest first follows the times threeImages set: c at 3000000, b at 2000000, a at
        // 1000000.
        assertEquals(Arrays.asList("c.png", "b.png", "a.jpg"), titles(gallery));
        Phone.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (String title : titles(gallery)) {
                    GridItemView cell = cell(gallery, title).findViewById(R.id.grid_item_view);
                    // Thumbnails load in the background, so this is polled until every shown
                    // cell's bitmapAlpha reaches 1.
                    if (cell.bitmapAlpha != 1) return false;
                }
                return true;
            }
        });
    }

    @Test
    public void albumsListFoldersAndOpenOne() throws Exception {
        start();
        GalleryView albums = gallery(1);
        tab(1);
        assertEquals(View.VISIBLE, ((View) albums.getParent()).getVisibility());
        // Switching tabs shows the Albums page and hides the Gallery page.
        assertEquals(View.INVISIBLE, ((View) gallery(0).getParent()).getVisibility());
        assertEquals(Arrays.asList("Trip", "Camera"), titles(albums));
        assertEquals("Gallery Folders", header(1));
        open(1, "Camera");
        // Inside a folder, "..." comes first to go back up, then the images newest first.
        assertEquals(Arrays.asList("...", "b.png", "a.jpg"), titles(albums));
        assertEquals("Gallery / Camera", header(1));
        open(1, "...");
        assertEquals(Arrays.asList("Trip", "Camera"), titles(albums));
    }

    @Test
    public void filesBrowseFoldersThenImagesByContent() throws Exception {
        // fake.jpg is empty and noext is a real PNG without an extension, so the listing shows
        // whether images are told by content rather than by name.
        file("Camera/fake.jpg").createNewFile();
        image("Camera/noext", 10, 10, Bitmap.CompressFormat.PNG);
        // Sub is a folder inside Camera that holds an image.
        image("Camera/Sub/d.png", 10, 10, Bitmap.CompressFormat.PNG);
        start();
        GalleryView files = gallery(2);
        tab(2);
        assertEquals(Arrays.asList("...", "Camera", "Pictures"), titles(files));
        open(2, "Camera");
        // Folders come before images and images sort by name; fake.jpg is left out and noext is
        // kept.
        assertEquals(Arrays.asList("...", "Sub", "a.jpg", "b.png", "noext"), titles(files));
        assertEquals(new File(storage, "Camera").getPath(), header(2));

        image("Camera/e.png", 10, 10, Bitmap.CompressFormat.PNG);
        // Gives the folder watcher time to see the new e.png and reload the list.
        Phone.idleFor(1500);
        waitLoaded(files);
        assertTrue(titles(files).contains("e.png"));

        open(2, "...");
        // "..." from Camera goes up to the storage root.
        assertEquals(storage.getPath(), files.getFileDir());

        // Once the screen is gone, the watcher stops and a change just seen reloads nothing.
        files.fileObserver.onEvent(FileObserver.CREATE, "f.png");
        Phone.idleFor(50);
        controller.pause().stop().destroy();
        // The long idle covers any delayed reload the event may have scheduled.
        Phone.idleFor(2000);
        assertNull(files.fileObserver);
        assertNull(files.loadThread);
    }

    @Test
    public void filesMenuShortcutsOpenTheirFolders() throws Exception {
        start();
        GalleryView files = gallery(2);
        tab(2);
        menu(R.id.action_pictures);
        waitLoaded(files);
        // Pictures holds only the folder Trip, since c.png lies inside Pictures/Trip.
        assertEquals(Arrays.asList("...", "Trip"), titles(files));
        menu(R.id.action_root);
        waitLoaded(files);
        assertEquals("/", files.getFileDir());
        // At "/" no "..." entry is offered, as nothing is above it.
        assertFalse(titles(files).contains("..."));
        menu(R.id.action_sd);
        waitLoaded(files);
        assertEquals(storage.getPath(), files.getFileDir());
        menu(R.id.action_dcim);
        waitLoaded(files);
        // DCIM was never created in storage, yet the shortcut still sets that folder.
        assertEquals(new File(storage, "DCIM").getPath(), files.getFileDir());
    }

    @Test
    public void cellsFillTheirColumnsAfterStartAndTap() throws Exception {
        start();
        GalleryView gallery = gallery(0);
        // Four columns on the 360dp-wide screen from @Config, before any view mode is chosen.
        assertEquals(4, gallery.getNumColumns());
        assertCellsFitColumns(gallery);
        // A tap selects the cell and redraws it; the check is repeated to show the layout holds.
        cell(gallery, "b.png").performClick();
        Phone.idleFor(50);
        assertCellsFitColumns(gallery);
    }

    static void assertCellsFitColumns(GalleryView gallery) {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View cell = gallery.getChildAt(i);
            assertEquals(gallery.getColumnWidth(), cell.getWidth());
            // With three images and four columns every cell is in row one, so cell i starts at i
            // column widths.
            assertEquals(i * gallery.getColumnWidth(), cell.getLeft());
        }
    }

    @Test
    public void tapsSelectAndSelectAllCountsOnlyImages() throws Exception {
        start();
        GalleryView gallery = gallery(0);
        cell(gallery, "b.png").performClick();
        assertEquals("Convert selected (1)", buttonText());
        // The empty-selection hint hides once anything is selected.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.emptySelectionView).getVisibility());
        cell(gallery, "b.png").performClick();
        assertEquals("Convert selected (0)", buttonText());

        GalleryView albums = gallery(1);
        tab(1);
        open(1, "Camera");
        // Select all in Camera counts b.png and a.jpg but not "...", giving 2.
        menu(R.id.action_select_all);
        assertEquals("Convert selected (2)", buttonText());
        assertEquals(2, albums.countSelectable());
        menu(R.id.action_clear_selection);
        assertEquals("Convert selected (0)", buttonText());
    }

    @Test
    public void viewModesFollowTheMenu() throws Exception {
        start();
        GalleryView gallery = gallery(0);
        menu(R.id.action_view_large);
        assertEquals(3, gallery.getNumColumns());
        menu(R.id.action_view_small);
        assertEquals(6, gallery.getNumColumns());
        android.view.Menu menu = ((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The menu is rebuilt so its check marks reflect the current view mode.
        activity.invalidateOptionsMenu();
        Phone.idleFor(50);
        assertTrue(menu.findItem(R.id.action_view_small).isChecked());
        assertFalse(menu.findItem(R.id.action_view_list).isChecked());
        assertFalse(menu.findItem(R.id.action_view_medium).isChecked());
        // The folder shortcut action_pictures is hidden while the Gallery tab is shown.
        assertFalse(menu.findItem(R.id.action_pictures).isVisible());
        menu(R.id.action_view_list);
        assertEquals(1, gallery.getNumColumns());
        // List mode cells carry a fast_text_view.
        assertTrue(cell(gallery, "a.jpg").findViewById(R.id.fast_text_view) != null);
    }

    @Test
    public void longPressShowsDetails() throws Exception {
        start();
        cell(gallery(0), "a.jpg").performLongClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        String details = ((TextView) dialog.findViewById(R.id.details)).getText().toString();
        // Details begin with the 300x200 pixel size, include the formatted file size and end with
        // the path on its own line.
        assertTrue(details, details.startsWith("300 x 200 px    "));
        assertTrue(details, details.endsWith("\n" + a.getPath()));
        assertTrue(details.contains(android.text.format.Formatter.formatFileSize(activity, a.length())));
    }

    @Test
    public void withoutStorageAccessTheListsAreEmpty() throws Exception {
        // start is not used, since it waits for all three pages; here the permissions are denied
        // before the activity is built and only the Gallery load is awaited.
        Phone.setUp(storage);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitLoaded(gallery(0));
        assertTrue(titles(gallery(0)).isEmpty());
        View empty = ((ViewGroup) gallery(0).getParent()).findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Starting without access leads the activity to ask for read storage.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
    }
}
