/*
 * Hosts three tabbed gallery pages (Gallery, Albums, Files) in a ViewPager and drives convert and
 * delete actions from the selection on the page now shown. Each page is a BaseGalleryFragment
 * subclass that finds its GalleryView in its layout, reports selection changes back to the
 * activity, and saves and restores its own selection, view mode and scroll position. Pressing
 * button1 copies the current selection into convertSelection. updateVisibility then derives, from
 * convertSelection, showConvertFragment and the BatchConverter state, which of the main, config
 * and convert frames is shown. Deletion runs on a worker thread that posts progress and gallery
 * updates back through the activity's handler. The two activity fields are saved into the instance
 * bundle and read back by restoreState, which then recomputes the frames.
 */
package com.xyz.iconv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MainActivity extends AppCompatActivity {
    /**
     * Paths handed to the config screen. Non-null means the config frame is visible and a back
     * press clears the list instead of leaving the activity. The convert button never stores an
     * empty list.
     */
    private ArrayList<String> convertSelection = null;
    /**
     * Set by showConvert and forced on while BatchConverter reports running. Only hideConvert
     * clears it, and only when no conversion is running.
     */
    private boolean showConvertFragment = false;

    /**
     * Writes both fields under the keys that restoreState reads. A null selection is stored as
     * null, so after a restore the config frame stays hidden.
     */
    private void saveState(Bundle savedInstanceState) {
        savedInstanceState.putStringArrayList("convert_selection", this.convertSelection);
        savedInstanceState.putBoolean("show_convert_fragment", this.showConvertFragment);
    }

    /**
     * Nothing is deleted unless the positive button is pressed. The set is passed on unchanged,
     * and deleteFiles sorts and copies it before it starts.
     */
    private void confirmDelete(final Set<String> set) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Image Files")
                .setMessage("Do you really want to delete all " + set.size() + " selected image files?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFiles(set);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * A null bundle leaves both fields as they are. The frames are recomputed in every case, so
     * the views match whatever state results.
     */
    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            this.convertSelection = savedInstanceState.getStringArrayList("convert_selection");
            this.showConvertFragment = savedInstanceState.getBoolean("show_convert_fragment");
        }
        updateVisibility(false);
    }

    /**
     * Deletes each path from disk and from the MediaStore images table on a background thread,
     * then drops the paths it reached from every gallery view on the UI thread.
     */
    private void deleteFiles(final Set<String> set) {
        final ContentResolver resolver = getApplicationContext().getContentResolver();
        // Works on a sorted copy, so the order of deletion and the index used for progress stay
        // fixed even if the set passed in changes later.
        final ArrayList<String> files = new ArrayList<>(new TreeSet<>(set));
        // Cleared before each run so that a Cancel from an earlier run does not stop this one. The
        // UI thread writes this field and the worker reads it.
        deleteCanceled = false;
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Deleting...");
        progressDialog.setMessage("");
        // Back presses and outside touches cannot dismiss the dialog. The Cancel button is
        // therefore the only way to set deleteCanceled.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        // The maximum equals the file count, and each progress post uses the loop index against
        // it.
        progressDialog.setMax(files.size());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The worker checks the flag only at the start of each iteration, so the
                        // file being deleted at that moment is still finished.
                        deleteCanceled = true;
                        dialog.dismiss();
                    }
                }
        );
        progressDialog.show();

        deleteThread = new Thread() {
            @Override
            public void run() {
                final int size = files.size();
                // Declared outside the loop so that afterwards it holds how many files were tried.
                // That is size when the loop runs to the end, or the index of the first untried
                // file when it is canceled.
                int i;
                for (i = 0; i < size; i++) {
                    if (deleteCanceled) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        MainActivity.this,
                                        "Canceled.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }

                    String path = files.get(i);
                    File file = new File(path);
                    // The file delete and the MediaStore row delete are evaluated while building
                    // this log message, so this statement is what performs the deletion. exists()
                    // is evaluated before delete(), so the line logs whether the file existed,
                    // whether the file delete succeeded, and how many rows were removed.
                    Log.i("MainActivity",
                            path + " " +
                                    file.exists() + " " +
                                    file.delete() + " " +
                                    resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Images.Media.DATA + "=?",
                                            new String[] {file.getAbsolutePath()}));

                    // Shows i, the count of files finished before this one, so the bar never
                    // reaches the maximum inside the loop.
                    final int progress = i;
                    long time = System.currentTimeMillis();
                    // Posts to the UI at most once per 100 ms. lastProgressUpdate starts at 0 and
                    // carries over between runs, so the first file of a new run normally posts.
                    // Example: if files take 30 ms each, roughly every fourth file updates the
                    // dialog.
                    if (time - lastProgressUpdate >= 100) {
                        lastProgressUpdate = time;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setProgress(progress);
                                progressDialog.setMessage(new File(path).getName());
                            }
                        });
                    }
                }

                // Fills the bar to the maximum even when the last in-loop updates were throttled
                // away. This also happens after a cancel.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage("Synchronizing gallery...");
                        progressDialog.setProgress(size);
                    }
                });
                try {
                    // The worker pauses between the posted steps, so each dialog state is on
                    // screen at least this long before the next post.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Runs on the UI thread because the gallery views are views; only the paths tried
                // before a cancel are removed.
                final List<String> tried = files.subList(0, i);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GalleryView[] views = getGalleryViews();
                        for(GalleryView view : views) {
                            view.removeItems(tried);
                        }
                    }
                });

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Switches the bar to indeterminate for the 2 s pause that comes before
                        // the dialog is dismissed.
                        progressDialog.setIndeterminate(true);
                    }
                });

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // True only when no cancel interrupted the loop. A canceled run has already posted
                // "Canceled." and gets no "Files deleted." toast.
                final boolean completed = i == size;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is reached even when the Cancel button has already dismissed the
                        // dialog.
                        progressDialog.dismiss();
                        if(completed) {
                            Toast.makeText(
                                    MainActivity.this,
                                    "Files deleted.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        deleteThread.start();
    }

    /**
     * Counts the selection of the page now shown, or 0 before that page's fragment or view exists.
     * The empty-selection hint is visible only at zero. Both the page-change listener and every
     * fragment's selection listener call this.
     */
    private void updateSelectionButton() {
        GalleryView gallery = getCurrentGallery();
        int size = gallery != null ? gallery.getSelectionSize() : 0;
        ((TextView)findViewById(R.id.button1)).setText("Convert selected (" + size + ")");
        findViewById(R.id.emptySelectionView).setVisibility(size == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Files page: opens in view mode 3, the mode the list menu item selects, and keeps its
     * directory across recreation under "file_dir".
     */
    public static class FilesFragment extends BaseGalleryFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Assigned here because onCreateView runs before onActivityCreated, where the base
            // class applies defaultViewMode when there is no saved state.
            defaultViewMode = 3;
            return inflater.inflate(R.layout.page_files, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.i("MainActivity", "FilesFragment.onActivityCreated");
            if(savedInstanceState != null) {
                String fileDir = savedInstanceState.getString("file_dir");
                Log.i("MainActivity", "FilesFragment.onActivityCreated file_dir " + fileDir);
                // Runs after super, so the selection and view mode are already restored before the
                // directory is set.
                getGalleryView().setFileDir(fileDir);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("file_dir", getGalleryView().getFileDir());
        }
    }

    /**
     * Albums page: saves the folder id and name together and restores both with one setFolder
     * call.
     */
    public static class FolderFragment extends BaseGalleryFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.page_folder, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.i("MainActivity", "FolderFragment.onActivityCreated");
            if(savedInstanceState != null) {
                String folderId = savedInstanceState.getString("folder_id");
                String folderName = savedInstanceState.getString("folder_name");
                Log.i("MainActivity", "FolderFragment.onActivityCreated folder_id " + folderId);
                getGalleryView().setFolder(folderId, folderName);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("folder_id", getGalleryView().getFolderId());
            outState.putString("folder_name", getGalleryView().getFolderName());
        }
    }


    /**
     * Gallery page: uses only its layout plus the base defaults, which means view mode 1, the
     * medium mode.
     */
    public static class GalleryFragment extends BaseGalleryFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.page_gallery, container, false);
        }
    }

    /**
     * Shared base of all three pages. It wires selection changes to the activity button and saves
     * the selection, view mode and a middle visible position in onSaveInstanceState.
     * onActivityCreated reads them back, and onResume scrolls to the saved position once.
     */
    public static class BaseGalleryFragment extends Fragment {
        int defaultViewMode = 1;
        /**
         * -1 means no pending scroll. onActivityCreated sets a position from saved state, and
         * onResume consumes it.
         */
        int scrollPosition = -1;

        @Override
        public void onResume() {
            super.onResume();
            Log.i("MainActivity", "Fragment.onResume");
            final GalleryView gallery = getGalleryView();
            // The position is read and cleared together, so a later resume without new saved state
            // reloads instead of scrolling back again.
            final int position = scrollPosition;
            scrollPosition = -1;
            Log.i("MainActivity", "gallery_scroll " + position);
            if(position >= 0) {
                // The scroll is posted to the view from inside the callback passed to refresh, so
                // it is queued behind any pending layout pass on the view.
                gallery.refresh(new Runnable() {
                    @Override
                    public void run() {
                        gallery.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("MainActivity", "gallery_scroll set " + position);
                                ((LinearLayoutManager)gallery.getLayoutManager()).scrollToPositionWithOffset(position, gallery.getHeight() / 2);
                            }
                        });
                    }
                });
            } else {
                // With no saved position, the page just reloads its contents.
                gallery.reload();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.i("MainActivity", "Fragment.onPause");
        }

        /**
         * Returns null when the fragment has no view, that is, before onCreateView or after the
         * view is destroyed.
         */
        GalleryView getGalleryView() {
            View v = getView();
            if(v == null) return null;
            return (GalleryView)v.findViewById(R.id.galleryView);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            GalleryView gv = getGalleryView();
            gv.setOnSelectionChangedListener(new GalleryView.OnSelectionChangedListener() {
                @Override
                public void onSelectionChanged(GalleryView gv) {
                    // getActivity is null once the fragment is detached, and then the button
                    // update is skipped.
                    MainActivity activity = (MainActivity)BaseGalleryFragment.this.getActivity();
                    if(activity != null) activity.updateSelectionButton();
                }
            });
            // Reset before reading saved state, so a fresh creation leaves no pending scroll.
            scrollPosition = -1;
            if (savedInstanceState != null) {
                // These keys are the ones written in onSaveInstanceState below, so each restored
                // value pairs with its saved counterpart.
                ArrayList<String> selection = savedInstanceState.getStringArrayList("gallery_selection");
                gv.setSelection(selection);
                int viewMode = savedInstanceState.getInt("gallery_view_mode");
                gv.setViewMode(viewMode);
                scrollPosition = savedInstanceState.getInt("gallery_scroll");
                Log.i("MainActivity", "scroll get " + scrollPosition);
            } else {
                gv.setViewMode(defaultViewMode);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            GalleryView gv = getGalleryView();
            outState.putStringArrayList("gallery_selection", new ArrayList<>(gv.getSelection()));
            outState.putInt("gallery_view_mode", gv.getViewMode());
            LinearLayoutManager lm = (LinearLayoutManager)gv.getLayoutManager();
            // Saves the midpoint of the visible range, rounded up. Example: first 10 and last 19
            // give (10 + 19 + 1) / 2 = 15. When nothing is visible, both calls return -1, which
            // gives (-1) / 2 = 0 in integer division, so onResume later scrolls to 0.
            int pos = lm.findFirstVisibleItemPosition();
            pos = (pos + lm.findLastVisibleItemPosition() + 1) / 2;
            outState.putInt("gallery_scroll", pos);
            Log.i("MainActivity", "scroll save " + pos);
        }
    }

    /**
     * The pager id is part of the fragment tags used in getCurrentGallery and getGalleryViews.
     */
    ViewPager viewPager;
    FragmentPagerAdapter pagerAdapter;
    /**
     * Built on the thread that constructs the activity, the main thread, so the worker's posts run
     * on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Holds the most recently started delete worker. deleteCanceled is shared between the UI
     * thread and that worker. lastProgressUpdate is the time of the worker's last progress post.
     */
    Thread deleteThread;
    boolean deleteCanceled;
    long lastProgressUpdate;

    /**
     * The main container and button1 are visible only when neither the config frame nor the
     * convert frame is. Example: after a restore with showConvertFragment false, a running
     * converter still forces the convert frame on and the main page off.
     */
    public void updateVisibility(boolean ani) {
        boolean configVisible = convertSelection != null;
        findViewById(R.id.config_frame).setVisibility(configVisible ? View.VISIBLE : View.INVISIBLE);
        if (BatchConverter.getInstance().isRunning()) showConvertFragment = true;
        findViewById(R.id.convert_frame).setVisibility(showConvertFragment ? View.VISIBLE : View.INVISIBLE);
        if (showConvertFragment) {
            ((ConvertFragment) getSupportFragmentManager().findFragmentById(R.id.convert_fragment)).updateViews();
        }
        boolean mainVisible = !(configVisible || showConvertFragment);
        findViewById(R.id.main_container).setVisibility(mainVisible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.button1).setVisibility(mainVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void showConvert() {
        showConvertFragment = true;
        updateVisibility(true);
    }

    /**
     * Ignored while a conversion runs, so the convert frame cannot be closed mid-batch.
     */
    public void hideConvert() {
        if (!BatchConverter.getInstance().isRunning()) {
            showConvertFragment = false;
            updateVisibility(true);
        }
    }

    /**
     * Drops the pending selection and returns to the main page, unless the convert frame is still
     * shown.
     */
    public void clearSelection() {
        convertSelection = null;
        updateVisibility(true);
    }

    public ArrayList<String> getConvertSelection() {
        return convertSelection;
    }

    /**
     * Returns the parent directory of the first selected path. It relies on the selection being
     * non-empty, which the convert button guarantees.
     */
    public String getSelectionDirectory() {
        return convertSelection != null ? new File(convertSelection.get(0)).getParentFile().getAbsolutePath() : null;
    }

    GalleryView getCurrentGallery() {
        // FragmentPagerAdapter tags each page fragment "android:switcher:" + container id + ":" +
        // item id, where the item id is the position by default. The lookup returns null before
        // that page has been added.
        BaseGalleryFragment fragment = (BaseGalleryFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem());
        if(fragment == null) return null;
        return fragment.getGalleryView();
    }

    @Override
    public void onBackPressed() {
        // While the config frame is shown, back clears the selection after 150 ms instead of
        // finishing the activity.
        if(convertSelection != null) {
            handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        convertSelection = null;
                        updateVisibility(false);
                    }
                }, 150);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The adapter hands out these instances by position. After recreation,
        // FragmentPagerAdapter first reuses the fragments it finds by tag, so getItem is not
        // called for those pages.
        final Fragment[] fragments = new Fragment[] {
                new GalleryFragment(),
                new FolderFragment(),
                new FilesFragment()};
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit of 3 with 3 pages keeps every page's fragment and view alive. getGalleryViews
        // looks up all pages by tag and needs each one to be found.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                // Must match the length of both the fragments array and the names array.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The order matches the fragments array: GalleryFragment, then FolderFragment,
                // then FilesFragment.
                String[] names = new String[] {"Gallery", "Albums", "Files"};
                return names[position];
            }
        };
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float offset, int offsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the button count in step with the page now in front.
                updateSelectionButton();
            }
        });

        // Cancels any conversion on BatchConverter's shared instance each time the activity is
        // created, before visibility is first computed.
        BatchConverter.getInstance().cancel();

        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // If the permission check returns false, the click does nothing.
                if(Permissions.checkStoragePermission(MainActivity.this)) {
                    // Takes a copy at click time, so later selection changes do not alter the list
                    // handed to the config screen.
                    final ArrayList<String> list = new ArrayList<>(getCurrentSelection());
                    if (list.size() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.tnconvert);
                        builder.setMessage(R.string.snconvert);

                        // Show a message to the user: no files selected
                        builder.setCancelable(true);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        v.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Applied 150 ms later, and only if no selection is pending,
                                    // so a second tap within the delay cannot replace the first
                                    // list.
                                    if (MainActivity.this.convertSelection == null) {
                                        MainActivity.this.convertSelection = list;
                                        final ConfigFragment configFragment =
                                                (ConfigFragment) MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.config_fragment);
                                        // The config fragment loads its path before its frame
                                        // becomes visible.
                                        configFragment.loadCurrentPath();

                                        updateVisibility(true);
                                    }
                                }
                            }, 150);
                    }
                }
            }
        });

        // Sets the initial label and frames. After a recreation, restoreState recomputes the
        // frames again once the saved fields are read.
        updateSelectionButton();
        updateVisibility(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false when no page is current, so every item, including share and rate, is left
        // unhandled in that case.
        boolean handled = false;
        GalleryView gallery = getCurrentGallery();
        if(gallery != null) {
            handled = true;
            int id = item.getItemId();
            switch (id) {
                case R.id.action_share: {
                    AppActions.share(this);
                    break;
                }
                case R.id.action_rate: {
                    AppActions.rate(this);
                    break;
                }
                // The view modes map to numbers here: 0 large, 1 medium, 2 small, 3 list.
                // onPrepareOptionsMenu checks the same numbers.
                case R.id.action_view_large: {
                    gallery.setViewMode(0);
                    break;
                }
                case R.id.action_view_medium: {
                    gallery.setViewMode(1);
                    break;
                }
                case R.id.action_view_small: {
                    gallery.setViewMode(2);
                    break;
                }
                case R.id.action_view_list: {
                    gallery.setViewMode(3);
                    break;
                }
                case R.id.action_clear_selection: {
                    gallery.clearSelection();
                    break;
                }
                case R.id.action_select_all: {
                    gallery.rebuildSelection();
                    break;
                }
                case R.id.action_delete_selected: {
                    // Only the current page's selection is deleted, but deleteFiles removes those
                    // paths from every page's view.
                    confirmDelete(gallery.getSelection());
                    break;
                }
                case R.id.action_refresh: {
                    Permissions.checkStoragePermission(this);
                    // Every page reloads, even when the permission check returns false.
                    for(GalleryView view : getGalleryViews()) view.reload();
                    break;
                }
                case R.id.action_pictures: {
                    // These directory items are visible only on the page whose gallery tag is
                    // "files", as set in onPrepareOptionsMenu.
                    gallery.setFileDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                    gallery.reload();
                    break;
                }
                case R.id.action_dcim: {
                    gallery.setFileDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
                    gallery.reload();
                    break;
                }
                case R.id.action_sd: {
                    gallery.setFileDir(Environment.getExternalStorageDirectory());
                    gallery.reload();
                    break;
                }
                case R.id.action_root: {
                    gallery.setFileDir(new File("/"));
                    gallery.reload();
                    break;
                }
                default: {
                    handled = false;
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false when no page is current keeps the options menu from being shown.
        boolean result = false;
        GalleryView gallery = getCurrentGallery();
        if(gallery != null) {
            int viewMode = gallery.getViewMode();
            menu.findItem(R.id.action_view_large).setChecked(viewMode == 0);
            menu.findItem(R.id.action_view_medium).setChecked(viewMode == 1);
            menu.findItem(R.id.action_view_small).setChecked(viewMode == 2);
            menu.findItem(R.id.action_view_list).setChecked(viewMode == 3);
            boolean isFileView = "files".equals(gallery.getTag());
            menu.findItem(R.id.action_pictures).setVisible(isFileView);
            menu.findItem(R.id.action_dcim).setVisible(isFileView);
            menu.findItem(R.id.action_sd).setVisible(isFileView);
            menu.findItem(R.id.action_root).setVisible(isFileView);
            int itemCount = gallery.countSelectable();
            int selectionSize = gallery.getSelectionSize();
            // Example: with 10 selectable items and 10 selected, select-all is disabled. With 0
            // items it is also disabled.
            menu.findItem(R.id.action_select_all).setEnabled(itemCount > 0 && selectionSize != itemCount);
            menu.findItem(R.id.action_clear_selection).setEnabled(selectionSize > 0);
            menu.findItem(R.id.action_delete_selected).setEnabled(selectionSize > 0);
            result = true;
        }
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("MainActivity", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // Both restore overloads go through restoreState after the framework restore has run.
        restoreState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.i("MainActivity", "onRestoreInstanceState2");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.i("MainActivity", "onResume");
        super.onResume();
        // Rechecks permission on every resume, then recomputes the frames so they reflect any
        // conversion that started or ended while paused.
        Permissions.checkStoragePermission(this);
        updateVisibility(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("MainActivity", "onSaveInstanceState");
        // The activity fields are written into the bundle before super saves the fragment states.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.i("MainActivity", "onSaveInstanceState");
        saveState(outState);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    GalleryView[] getGalleryViews() {
        // Produces one entry per adapter page, in tab order, with each fragment found by its pager
        // tag.
        GalleryView[] views = new GalleryView[viewPager.getAdapter().getCount()];
        for(int i = 0; i < views.length; i++) {
            BaseGalleryFragment fragment = (BaseGalleryFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + i);
            views[i] = fragment.getGalleryView();
        }
        return views;
    }

    /**
     * Reads the selection of the page now shown. This is used by the convert button when building
     * the list for the config screen.
     */
    Set<String> getCurrentSelection() {
        GalleryView gallery = getCurrentGallery();
        return gallery.getSelection();
    }
}
