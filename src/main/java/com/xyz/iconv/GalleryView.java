/*
 * Shows device images in a RecyclerView grid or list, in one of three modes chosen by the view's
 * tag: "folder" browses MediaStore image buckets, "files" browses the file system from fileDir,
 * and any other tag lists every image. refresh clears the items and runs loadItems on a background
 * thread. It then posts the new items to the UI thread through handler, together with the old
 * selection narrowed to paths still present. Clicking an item either runs its action, which
 * changes folderId, folderName or fileDir and reloads, or toggles its path in selection.
 * MediaStore changes and FileObserver events on the current directory go through scheduleReload,
 * which debounces them into one reload.
 */
package com.xyz.iconv;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class GalleryView extends RecyclerView {
	/**
	 * Called when the selection is replaced, cleared, toggled by a click or restored by a finished
	 * reload; removeItems does not call it.
	 */
	public static interface OnSelectionChangedListener {
		void onSelectionChanged(GalleryView view);
	}

	// properties
	private String folderId = null;
	/**
	 * folderId holds a MediaStore BUCKET_ID. When it is null, "folder" mode shows the bucket list
	 * instead of one bucket's images. folderName is used only for the header text.
	 */
	private String folderName = null;
	/**
	 * Stays "/" in the layout editor; otherwise the constructor replaces it with the external
	 * storage directory.
	 */
	private File fileDir = new File("/");
	private OnSelectionChangedListener selectionListener;

	// view
	private LinearLayoutManager layoutManager;
	/**
	 * Replaced on each updateLayoutManager call, so newly created holders are inflated with the
	 * layout for the current viewMode.
	 */
	private RecyclerView.Adapter<GalleryViewHolder> adapter;
	/**
	 * The sibling TextView with id header, found by updateHeader; scroll handlers move it up by
	 * the scroll offset so it scrolls with the content.
	 */
	private View headerView = null;
	/**
	 * A null header hides the header view and removes the top padding.
	 */
	private String header = null;

	// state
	HashSet<String> selection = new HashSet<String>();
	/**
	 * Read by the adapter on the UI thread. refresh and removeItems swap in new lists rather than
	 * editing this one, and the background load builds its own list before the posted swap.
	 */
	ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
	/**
	 * Target of scheduleReload's delayed post. It stops the directory watcher before reloading, so
	 * the watcher is dropped even when reload returns early because a load is already running.
	 */
	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			if (fileObserver != null) {
				fileObserver.stopWatching();
				fileObserver = null;
			}
			reload();
		}
	};

	// handler
	private Handler handler = new Handler();
	/**
	 * Non-null while a load is in progress; refresh returns immediately in that case, and only the
	 * final posted runnable of a load sets it back to null.
	 */
	volatile Thread loadThread;
	FileObserver fileObserver = null;
	/**
	 * Callbacks run on handler. The observer is registered in onAttachedToWindow and unregistered
	 * in onDetachedFromWindow.
	 */
	ContentObserver mediaObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			// Forwards the single-argument callback with a null uri, so both callback forms reach
			// the same handling.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Ignored in "files" mode, where the directory's FileObserver triggers reloads
			// instead.
			if (!"files".equals(getTag())) {
				Log.i("GalleryView", "content changed " + selfChange + " "
						+ uri);
				scheduleReload();
			}
		}
	};

	/**
	 * 0, 1 and 2 are large, medium and small grids, 3 is a list; the default is the medium grid.
	 */
	private int viewMode = 1;

	public GalleryView(Context c, AttributeSet attr) {
		super(c, attr);

		Log.i("GalleryView", "ctor");

		// Starts with a single span; the real span count is set in onSizeChanged once the width is
		// known.
		this.layoutManager = new GridLayoutManager(getContext(), 1);
		this.setLayoutManager(layoutManager);
		this.adapter = new GalleryAdapter();
		this.setAdapter(this.adapter);
		this.setItemAnimator(null);
		// setHeader posts to handler, so the header update runs after the constructor has
		// finished.
		this.setHeader(null);
		// keep the header text aligned with the scrolled content
		this.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				// With a scroll offset of 200 px, the header is placed at y = -200, following the
				// first row off screen.
				float scrollY = computeVerticalScrollOffset();
				if (headerView != null) {
					headerView.setY(-scrollY);
				}
			}

			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				float scrollY = computeVerticalScrollOffset();
				if (headerView != null) {
					headerView.setY(-scrollY);
				}
			}
		});

		// isInEditMode is true in the layout editor, where external storage is not looked up.
		if (!isInEditMode()) {
			this.fileDir = Environment.getExternalStorageDirectory();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		Log.i("GalleryView", "onAttachedToWindow");
		super.onAttachedToWindow();
		// The header view is looked up in the parent, which exists only once the view is attached.
		updateHeader();

		// Because notifyForDescendants is false, only notifications for exactly this URI are
		// delivered.
		getContext().getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
				this.mediaObserver);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		getContext().getContentResolver().unregisterContentObserver(
				this.mediaObserver);
		// Drops any pending debounced reload and the directory watcher, so no reload runs after
		// detaching.
		handler.removeCallbacks(refreshRunnable);
		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Span counts depend only on width, so a change in height alone keeps the current layout.
		if (w != oldw) {
			updateLayoutManager();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		Log.i("GalleryView", "onVisibilityChanged");
		super.onVisibilityChanged(changedView, visibility);
	}

	private void notifySelectionChanged() {
		OnSelectionChangedListener lst = this.selectionListener;
		if (lst != null) {
			lst.onSelectionChanged(this);
		}
	}

	/**
	 * Does nothing unless the parent has a TextView with id header. setClipToPadding(false) lets
	 * rows scroll up into the top padding that leaves room for the header.
	 */
	private void updateHeader() {
		String headerText = this.header;
		this.setClipToPadding(false);
		if (this.getParent() != null) {
			ViewGroup pane = (ViewGroup) this.getParent();
			TextView headerTextView = (TextView) pane.findViewById(R.id.header);
			if (headerTextView != null) {
				this.headerView = headerTextView;
				headerTextView.setText(headerText != null ? headerText : "");
				headerTextView.setVisibility(headerText != null ? VISIBLE : GONE);
				// At density 3, a non-null header gives 48 dp = 144 px of top padding; a null
				// header gives 0. Bottom padding is always reset to 0.
				this.setPadding(getPaddingLeft(), (headerText != null ? (int) this.dpToPx(48)
						: 0), getPaddingRight(), 0);
			}
		}
	}

	/**
	 * Builds one non-selectable folder item per bucket. Rows arrive newest id first, so the first
	 * row seen for each bucket supplies that bucket's thumbnail, and the folders set skips the
	 * bucket's later rows.
	 */
	private ArrayList<GalleryItem> loadFolders() {
		final ContentResolver res = getContext().getApplicationContext()
				.getContentResolver();

		final ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();

		final String[] PROJECTION = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

		final String SORT_ORDER = MediaStore.Images.Media._ID + " DESC";

		final Cursor cursor = res.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null,
				null, SORT_ORDER);
		HashSet<String> folders = new HashSet<String>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// Column indexes follow PROJECTION: 0 is _ID, 2 is BUCKET_ID and 3 is
					// BUCKET_DISPLAY_NAME.
					final String bucketId = cursor.getString(2);
					// In a do-while loop, continue jumps to the moveToNext condition, so the
					// cursor still advances past skipped rows.
					if (folders.contains(bucketId))
						continue;

					final long id = cursor.getLong(0);
					final String bucketName = cursor.getString(3);

					GalleryItem i = new GalleryItem();
					i.title = bucketName;
					i.folder = true;
					i.selectable = false;
					i.up = false;
					// The thumbnail is not fetched here; the supplier calls getThumbnail with the
					// captured id only when asked for a bitmap.
					i.thumbnail = new BitmapSupplier() {
						public Bitmap getBitmap() {
							return MediaStore.Images.Thumbnails.getThumbnail(
									res, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
						}
					};
					// Opens the bucket. bindItem's click handler clears the selection before
					// running this.
					i.action = new Runnable() {
						public void run() {
							folderId = bucketId;
							folderName = bucketName;
							reload();
						}
					};
					items.add(i);
					folders.add(bucketId);

				} while (cursor.moveToNext());
			}

			cursor.close();
		}
		return items;
	}

	/**
	 * With a null bucketId, every image is listed, no "..." up item is added and the query has no
	 * WHERE clause.
	 */
	private ArrayList<GalleryItem> loadImages(String bucketId) {
		final ContentResolver res = getContext().getApplicationContext()
				.getContentResolver();

		final ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();

		// The "..." item clears folderId and folderName, returning to the bucket list on reload.
		if (bucketId != null) {
			GalleryItem i = new GalleryItem();
			i.title = "...";
			i.folder = true;
			i.selectable = false;
			i.up = true;
			i.thumbnail = null;
			i.action = new Runnable() {
				public void run() {
					folderId = null;
					folderName = null;
					reload();
				}
			};
			items.add(i);
		}

		final String[] PROJECTION = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };

		// The bucket id is passed as a bound "?" argument rather than written into the clause.
		final String WHERE_CLAUSE = bucketId != null ? MediaStore.Images.Media.BUCKET_ID
				+ "=?"
				: null;

		final String[] BINDING = bucketId != null ? new String[] { bucketId }
				: null;

		final String SORT_ORDER = MediaStore.Images.Media._ID + " DESC";

		final Cursor cursor = res.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
				WHERE_CLAUSE, BINDING, SORT_ORDER);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					final long id = cursor.getLong(0);

					GalleryItem i = new GalleryItem();
					// The absolute path is the key used by selection, removeItems and
					// showImageDetails.
					i.title = new File(cursor.getString(1)).getName();
					i.path = new File(cursor.getString(1)).getAbsolutePath();
					i.folder = false;
					i.selectable = true;
					i.up = false;
					i.thumbnail = new BitmapSupplier() {
						public Bitmap getBitmap() {
							return MediaStore.Images.Thumbnails.getThumbnail(
									res, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
						}
					};
					items.add(i);

				} while (cursor.moveToNext());
			}

			cursor.close();
		}
		return items;
	}

	/**
	 * Lists fileDir and matches its entries against MediaStore rows to find thumbnail ids. It runs
	 * on the load thread, and only the FileObserver setup at the end is posted to the UI thread.
	 */
	private ArrayList<GalleryItem> loadFiles() {
		final ContentResolver res = getContext().getApplicationContext()
				.getContentResolver();

		Log.i("GalleryView", "loadFiles");

		final ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();

		// No up item at the root of the file system, where getParentFile returns null.
		if (this.fileDir.getParentFile() != null) {
			GalleryItem i = new GalleryItem();
			i.title = "...";
			i.folder = true;
			i.selectable = false;
			i.up = true;
			i.thumbnail = null;
			i.action = new Runnable() {
				public void run() {
					fileDir = fileDir.getParentFile();
					reload();
				}
			};
			items.add(i);
		}

		File[] files = this.fileDir.listFiles();
		// listFiles returns null for an unreadable path or a non-directory; the empty array then
		// yields at most the up item.
		if (files == null) {
			files = new File[0];
		}

		// images maps each listed absolute path to its MediaStore id, null until a row matches.
		// folders maps a directory path to the id of one image inside it.
		HashMap<String, Long> images = new HashMap<String, Long>();
		HashMap<String, Long> folders = new HashMap<String, Long>();

		for (File f : files) {
			images.put(f.getAbsolutePath(), null);
		}

		final String[] PROJECTION = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };

		final String SORT_ORDER = MediaStore.Images.Media._ID + " DESC";

		final Cursor cursor = res.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null,
				null, SORT_ORDER);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					final long id = cursor.getLong(0);
					final String path = cursor.getString(1);

					// Only paths already listed from fileDir receive an id. Matching is exact
					// string equality between the DATA column and getAbsolutePath.
					if (images.containsKey(path)) {
						images.put(path, id);
					}

					// Rows come newest first, so the containsKey check keeps the newest .jpg,
					// .jpeg or .png in each directory. If /a holds images with ids 50 and 20, /a
					// gets 50.
					if ((path.endsWith(".jpg") || path.endsWith(".jpeg") || path
							.endsWith(".png")) && !path.startsWith(".")) {
						File pathFile = new File(path);
						File parentFile = pathFile.getParentFile();
						if (parentFile != null) {
							String folderPath = parentFile.getAbsolutePath();
							if (folderPath != null && !folders.containsKey(folderPath)) {
								folders.put(folderPath, id);
							}
						}
					}

				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		// The sort ignores case, so "b.jpg" comes before "C.jpg".
		Arrays.sort(files, new Comparator<File>() {
			public int compareFiles(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}

			public int compare(File f1, File f2) {
				return compareFiles(f1, f2);
			}

		});

		// Two passes over the same sorted array put all directories first, then image files, each
		// group alphabetical.
		for (final File dir : files) {
			if (dir.isDirectory()) {
				final Long id = folders.get(dir.getAbsolutePath());

				GalleryItem i = new GalleryItem();
				i.title = dir.getName();
				i.folder = true;
				i.selectable = false;
				i.up = false;
				i.thumbnail = null;

				// A directory with no indexed image keeps a null thumbnail.
				if (id != null) {
					i.thumbnail = new BitmapSupplier() {
						public Bitmap getBitmap() {
							if (id != null) {
								return MediaStore.Images.Thumbnails.getThumbnail(res,
										id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
							} else {
								return null;
							}
						}
					};
				}
				i.action = new Runnable() {
					public void run() {
						fileDir = dir;
						reload();
					}
				};

				items.add(i);
			}
		}

		for (final File file : files) {
			// Only regular files for which FileMagic.isImageFile returns true are shown.
			if (file.isFile() && FileMagic.isImageFile(file)) {
				final Long id = images.get(file.getAbsolutePath());

				GalleryItem i = new GalleryItem();
				i.title = file.getName();
				i.folder = false;
				i.selectable = true;
				i.path = file.getAbsolutePath();
				i.up = false;

				// Tries sources in order: the MediaStore micro thumbnail if an id was matched,
				// then the EXIF embedded thumbnail, then BitmapLoader.loadThumbnail. An
				// IOException from EXIF reading is printed and falls through to the last step.
				i.thumbnail = new BitmapSupplier() {
					public Bitmap getBitmap() {
						Bitmap thumb;
						thumb = id != null ? MediaStore.Images.Thumbnails.getThumbnail(
								res, id, MediaStore.Images.Thumbnails.MICRO_KIND, null) : null;
						if (thumb == null) {
							try {
								ExifInterface exif = new ExifInterface(file.getAbsolutePath());
								byte[] thumbData = exif.getThumbnail();
								if (thumbData != null) {
									thumb = BitmapFactory.decodeByteArray(thumbData, 0,
											thumbData.length);
									if (thumb != null) {
										Log.i("GalleryView", "exif thumbnail");
										return thumb;
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							thumb = BitmapLoader.loadThumbnail(file);
						}
						return thumb;
					}
				};

				items.add(i);
			}
		}

		// Posted to the UI thread, replacing any existing watcher. It watches fileDir as it stands
		// when the post runs, for entries created, deleted, moved in or out, or written.
		this.handler.post(new Runnable() {
			public void run() {
				if (fileObserver != null) {
					fileObserver.stopWatching();
					fileObserver = null;
				}
				fileObserver = new FileObserver(fileDir.getAbsolutePath(),
						FileObserver.CREATE | FileObserver.DELETE
								| FileObserver.MOVED_FROM | FileObserver.MOVED_TO
								| FileObserver.CLOSE_WRITE | FileObserver.MODIFY) {
					public void onEvent(int event, String path) {
						// Events with a null path are ignored.
						if (path != null) {
							Log.i("GalleryView", "modified " + event + " " + path);
							scheduleReload();
						}
					}
				};
				fileObserver.startWatching();
			}
		});

		return items;
	}

	/**
	 * Posting lets FileObserver's own thread call this safely. Each call removes and re-posts the
	 * 1000 ms delay, so events at 0, 300 and 800 ms produce a single reload at about 1800 ms.
	 */
	private void scheduleReload() {
		this.handler.post(new Runnable() {
			public void run() {
				handler.removeCallbacks(refreshRunnable);
				handler.postDelayed(refreshRunnable, 1000);
			}
		});
	}

	private ArrayList<GalleryItem> loadAllImages() {
		return loadImages(null);
	}

	/**
	 * Runs on the load thread; header changes go through setHeader's post. Without
	 * READ_EXTERNAL_STORAGE the list is empty, and refresh then shows the empty view.
	 */
	private ArrayList<GalleryItem> loadItems() {
		ArrayList<GalleryItem> items;
		if (!Permissions.hasPermission(this.getContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE)) {
			items = new ArrayList<GalleryItem>();
		} else if ("folder".equals(getTag())) {
			if (this.folderId != null) {
				this.setHeader("Gallery / " + this.folderName);
				items = this.loadImages(this.folderId);
			} else {
				this.setHeader("Gallery Folders");
				items = this.loadFolders();
			}
		} else if ("files".equals(getTag())) {
			this.setHeader(this.fileDir.toString());
			items = this.loadFiles();
		} else {
			items = this.loadAllImages();
		}
		return items;
	}

	/**
	 * For example, 48 dp at density 2 gives 96 px.
	 */
	private float dpToPx(float dp) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());
		return px;
	}

	/**
	 * Example at 1080 px wide and density 3 (64, 96 and 128 dp are 192, 288 and 384 px):
	 * smallSpanCount = max(3, round(5.625)) = 6, mediumSpanCount = max(2, round(3.75)) = 4,
	 * largeSpanCount = max(1, round(2.81)) = 3. Mode 0 (large) gives max(3, 4-1) = 3 spans, mode 1
	 * (medium) gives 4, and mode 2 (small) gives max(6, 4+1) = 6. Mode 3 uses a list, and any other
	 * mode keeps the previous layout manager.
	 */
	private void updateLayoutManager() {
		// At width 0, for example before layout, the spans come out as 3 small, 2 medium and 1
		// large. That gives mode 0 max(1, 1) = 1, mode 1 2 and mode 2 max(3, 3) = 3.
		if (this.viewMode == 2 || this.viewMode == 1 || this.viewMode == 0) {
			int contentWidth = this.getWidth();
			float smallCellSize = this.dpToPx(64);
			float mediumCellSize = this.dpToPx(96);
			float largeCellSize = this.dpToPx(128);
			int smallSpanCount = Math.max(3, Math.round(contentWidth / smallCellSize));
			int mediumSpanCount = Math.max(2, Math.round(contentWidth / mediumCellSize));
			int largeSpanCount = Math.max(1, Math.round(contentWidth / largeCellSize));
			int smallModeSpanCount = Math.max(smallSpanCount, mediumSpanCount + 1);
			int largeModeSpanCount = Math.max(largeSpanCount, mediumSpanCount - 1);
			int spanCount = -1;
			spanCount = this.viewMode == 0 ? largeModeSpanCount : spanCount;
			spanCount = this.viewMode == 1 ? mediumSpanCount : spanCount;
			spanCount = this.viewMode == 2 ? smallModeSpanCount : spanCount;
			this.layoutManager = new GridLayoutManager(this.getContext(), spanCount);
		}

		if (this.viewMode == 3) {
			this.layoutManager = new LinearLayoutManager(this.getContext());
		}

		// A fresh adapter is needed because createItemHolder picks the item layout from viewMode,
		// and existing holders would keep the old layout.
		this.adapter = new GalleryAdapter();
		this.setAdapter(this.adapter);
		this.setLayoutManager(this.layoutManager);
		this.setHasFixedSize(true);
		this.setDrawingCacheEnabled(true);
		this.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
	}

	/**
	 * Header changes are posted so the load thread can call this; the text is applied on the UI
	 * thread.
	 */
	private void setHeader(final String text) {
		this.handler.post(new Runnable() {
			public void run() {
				header = text;
				updateHeader();
			}
		});
	}

	public void reload() {
		refresh(null);
	}

	/**
	 * Selects every selectable item currently shown, replacing the set rather than adding to it.
	 */
	public void rebuildSelection() {
		HashSet<String> selection = new HashSet<String>();
		for (GalleryItem item : items) {
			if (!item.selectable) {
				continue;
			}
			selection.add(item.path);
		}
		this.selection = selection;
		adapter.notifyDataSetChanged();
		notifySelectionChanged();
	}

	public void clearSelection() {
		this.selection = new HashSet<String>();
		adapter.notifyDataSetChanged();
		notifySelectionChanged();
	}

	/**
	 * Counts items with selectable true; folder and "..." items are excluded.
	 */
	public int countSelectable() {
		int count = 0;
		for (GalleryItem item : items) {
			if (item.selectable) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A programmatic scroll can skip the scroll listener's update, so the header is repositioned
	 * here as well.
	 */
	public void scrollToPosition(int position) {
		super.scrollToPosition(position);
		float scrollY = computeVerticalScrollOffset();
		if (headerView != null) {
			headerView.setY(-scrollY);
		}
	}

	/**
	 * doAfter runs on the UI thread after the new items are installed. If a load is already
	 * running, this call returns at once and its doAfter is never run.
	 */
	public void refresh(final Runnable doAfter) {
		if (this.loadThread != null) {
			return;
		}

		this.setHeader(null);
		handler.removeCallbacks(refreshRunnable);

		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}

		this.items = new ArrayList<GalleryItem>();
		this.adapter.notifyDataSetChanged();

		// Copied before loading so that paths still present stay selected. If a and b were
		// selected and the reload lists b and c, the selection becomes {b}.
		final HashSet<String> previousSelection = new HashSet<String>(
				this.getSelection());

		// Requires the parent to contain views with ids empty and progressBar, where the
		// progressBar container's first child is a ProgressBar.
		final View emptyView = ((ViewGroup) this.getParent())
				.findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		final ViewGroup progressContainer = (ViewGroup) ((ViewGroup) this.getParent())
				.findViewById(R.id.progressBar);
		progressContainer.setVisibility(View.VISIBLE);
		final ProgressBar progressBar = (ProgressBar) progressContainer
				.getChildAt(0);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setAlpha(0.5f);

		this.loadThread = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Loads off the UI thread and filters the selection here too, so only the final
				// swap runs on the UI thread.
				final ArrayList<GalleryItem> items = loadItems();
				final HashSet<String> selection = new HashSet<String>();

				for (GalleryItem item : items) {
					if (!item.selectable || !previousSelection.contains(item.path))
						continue;
					selection.add(item.path);
				}

				// The spinner is hidden first; about 100 ms later the container is hidden in the
				// same post that installs the items.
				handler.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				handler.post(new Runnable() {
					public void run() {
						progressContainer.setVisibility(View.GONE);
						GalleryView.this.items = items;
						GalleryView.this.selection = selection;
						adapter.notifyDataSetChanged();
						scrollToPosition(0);
						// After scrollToPosition(0), scrolling by -10000 px removes any partial
						// offset within the first row.
						scrollBy(0, -10000);
						notifySelectionChanged();
						// Cleared only after the items are installed, so the next refresh cannot
						// start while this one is still posting results.
						loadThread = null;
						emptyView.setVisibility((items.size() > 0 ? View.GONE
								: View.VISIBLE));
						if (doAfter != null) {
							doAfter.run();
						}
					}
				});
			}
		};
		this.loadThread.start();
	}

	/**
	 * Keeps items whose path is not in paths. Folder items have null paths, so they stay unless
	 * paths contains null. selection is left as it is.
	 */
	public void removeItems(Collection<String> paths) {
		HashSet<String> hash = new HashSet<String>(paths);
		ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
		for (int i = 0; i < this.items.size(); i++) {
			GalleryItem item = this.items.get(i);
			if (!hash.contains(item.path)) {
				items.add(item);
			}
		}
		this.items = items;
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Image dimensions come from fully loading the bitmap. If loading returns null, a 1×1 bitmap
	 * is used, so the dialog shows "1 x 1 px".
	 */
	private void showImageDetails(GalleryItem item) {
		File file = new File(item.path);
		String sizeText = Formatter.formatFileSize(getContext(), file.length());
		Bitmap bitmap = BitmapLoader.loadBitmap(item.path);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		String imageSize = bitmap.getWidth() + " x " + bitmap.getHeight() + " px";
		String details = imageSize + "    " + sizeText;
		details += "\n" + item.path;
		android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(
				this.getContext()).setTitle(file.getName())
				.setView(R.layout.dialog_image).show();
		ImageView preview = (ImageView) dlg.findViewById(R.id.image);
		preview.setImageBitmap(bitmap);
		TextView detailsView = (TextView) dlg.findViewById(R.id.details);
		detailsView.setText(details);
	}

	/**
	 * Reads the outer view's items, selection and viewMode directly, so swapping those fields
	 * followed by a notify call updates the list.
	 */
	private class GalleryAdapter extends RecyclerView.Adapter {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			return createItemHolder(parent, type);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((GalleryViewHolder) holder, position);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@SuppressWarnings("deprecation")
		public void bindItem(GalleryViewHolder holder, int position) {
			final GalleryItem item = items.get(position);
			// selected is read once at bind time; a toggle calls notifyItemChanged so the row is
			// bound again with the new state.
			final boolean selected = selection.contains(item.path);

			holder.itemView
					.setClickable(item.selectable || item.folder);
			if (item.selectable) {
				holder.itemView.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {
						showImageDetails(item);
						return true;
					}
				});
			} else {
				holder.itemView.setOnLongClickListener(null);
			}
			holder.itemView.setLongClickable(item.selectable);

			// Items with an action, meaning folder and "..." entries, clear the selection and
			// navigate. Selectable images toggle their path and redraw only their own row.
			holder.itemView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (item.action != null) {
						selection.clear();
						notifySelectionChanged();
						item.action.run();
					} else if (item.selectable) {
						if (selection.contains(item.path)) {
							selection.remove(item.path);
						} else {
							selection.add(item.path);
						}
						notifyItemChanged(position);
						notifySelectionChanged();
					}
				}
			});

			// The grid layout provides one GridItemView. Otherwise, separate child views are set,
			// and those missing from the layout are null and skipped.
			if (holder.gridItemView != null) {
				holder.gridItemView.setSource(item.thumbnail);
				holder.gridItemView.setItemSelected(selected);
				holder.gridItemView.setItemText(item.title);
				holder.gridItemView.setItemSelectable(item.selectable);
				holder.gridItemView.setItemFolder(item.folder);
				holder.gridItemView.setItemUp(item.up);
			} else {
				holder.imageView.setSource(item.thumbnail);
				if (holder.selectBox != null) {
					holder.selectBox.setSelected(selected);
					holder.selectBox.setVisibility(item.selectable ? View.VISIBLE
							: View.INVISIBLE);
				}
				holder.border.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
				if (holder.borderAlt != null) {
					holder.borderAlt.setVisibility(item.folder ? View.INVISIBLE
							: View.VISIBLE);
				}
				holder.folderIcon.setVisibility(View.INVISIBLE);
				if (holder.label != null) {
					holder.label.setVisibility(item.title != null ? View.VISIBLE
							: View.INVISIBLE);
					holder.label.setText(item.title != null ? item.title : "");
				}
				if (holder.fastTextView != null) {
					holder.fastTextView.setVisibility(item.title != null ? View.VISIBLE
							: View.INVISIBLE);
					holder.fastTextView.setText(item.title != null ? item.title
							: "");
				}
				holder.folderIcon.setVisibility((item.folder && !item.up) ? View.VISIBLE
						: View.INVISIBLE);
				holder.upIcon.setVisibility((item.folder && item.up) ? View.VISIBLE
						: View.INVISIBLE);
				if (holder.check0Icon != null) {
					holder.check0Icon.setVisibility(item.selectable && !selected ? View.VISIBLE
							: View.GONE);
				}
				if (holder.check1Icon != null) {
					holder.check1Icon.setVisibility(item.selectable && selected ? View.VISIBLE
							: View.GONE);
				}
			}
		}

		/**
		 * viewMode 3 inflates the list row; every other mode inflates the grid cell.
		 */
		public GalleryViewHolder createItemHolder(ViewGroup parent, int viewType) {
			final int layout_id = viewMode == 3 ? R.layout.gallery_list_item
					: R.layout.gallery_grid_item_2;
			View v = LayoutInflater.from(parent.getContext())
					.inflate(layout_id, parent, false);
			GalleryViewHolder holder = new GalleryViewHolder(v);
			return holder;
		}
	}

	/**
	 * Each field is null when the inflated layout lacks that id; bindItem checks the optional ones
	 * before use.
	 */
	class GalleryViewHolder extends RecyclerView.ViewHolder {
		private ItemImageView imageView;
		private View border;
		private View borderAlt;
		private TextView label;
		private View folderIcon;
		private View upIcon;
		private View check0Icon;
		private View check1Icon;
		private View selectBox;
		private FastTextView fastTextView;
		private GridItemView gridItemView;

		public GalleryViewHolder(View itemView) {
			super(itemView);
			this.imageView = (ItemImageView) itemView
					.findViewById(R.id.imageView);
			this.border = itemView.findViewById(R.id.border);
			this.borderAlt = itemView.findViewById(R.id.border0);
			this.label = (TextView) itemView.findViewById(R.id.text);
			this.folderIcon = itemView.findViewById(R.id.folder);
			this.upIcon = itemView.findViewById(R.id.up);
			this.check0Icon = itemView.findViewById(R.id.check0);
			this.check1Icon = itemView.findViewById(R.id.check1);
			this.fastTextView = (FastTextView) itemView
					.findViewById(R.id.fast_text_view);
			this.gridItemView = (GridItemView) itemView
					.findViewById(R.id.grid_item_view);
		}
	}

	/**
	 * Folder and "..." items carry an action and a null path; image items carry a path and have
	 * selectable set. up marks the "..." entry.
	 */
	private static class GalleryItem {
		public String title;
		public String path;
		public boolean folder;
		public boolean selectable;
		public boolean up;
		public BitmapSupplier thumbnail;
		public Runnable action;
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		this.selectionListener = listener;
	}

	public String getFolderId() {
		return this.folderId;
	}

	public String getFolderName() {
		return this.folderName;
	}

	public String getFileDir() {
		return this.fileDir.getAbsolutePath();
	}

	public void setFileDir(File fileDir) {
		this.fileDir = fileDir;
	}

	public void setFileDir(String dirName) {
		this.fileDir = new File(dirName);
	}

	public void setFolder(String folderId, String folderName) {
		this.folderId = folderId;
		this.folderName = folderName;
	}

	public int getSelectionSize() {
		return this.selection.size();
	}

	public void setViewMode(int mode) {
		this.viewMode = mode;
		updateLayoutManager();
	}

	public int getViewMode() {
		return this.viewMode;
	}

	/**
	 * Copies the given paths. Paths not among the current items are kept until the next refresh
	 * filters them out.
	 */
	public void setSelection(Collection<String> selection) {
		this.selection = new HashSet<String>(selection);
		adapter.notifyDataSetChanged();
		notifySelectionChanged();
	}

	/**
	 * A read-only view of the current set. In-place toggles show through it, but a later
	 * replacement of selection does not.
	 */
	public Set<String> getSelection() {
		return Collections.unmodifiableSet(selection);
	}
}
