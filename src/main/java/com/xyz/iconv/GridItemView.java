/*
 * Draws one grid tile entirely in onDraw: a frame whose color follows the selected flag, an image
 * scaled by scaleType, a check badge, a folder or up badge and a caption strip. setSource binds
 * the tile to a BitmapSupplier. It shows an hourglass placeholder, then either takes a copy from
 * the LRU cache shared by every instance or queues a load on TaskQueue, whose result is posted
 * back through the view's Handler. The view owns and recycles only the bitmap in its bitmap field;
 * the cache keeps separate copies, and resource icons live in a per-view SparseArray.
 */
package com.xyz.iconv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

public class GridItemView extends View {

	// Each entry holds a single, possibly null, bitmap which is recycled when the entry is removed.
	private static LruCache<BitmapSupplier, Bitmap[]> bitmapCache =
			new LruCache<BitmapSupplier, Bitmap[]>(4 * 1024 * 1024) {
				@Override
				protected int sizeOf(BitmapSupplier key, Bitmap[] value) {
					return entrySize(key, value);
				}
				protected int entrySize(BitmapSupplier key, Bitmap[] value) {
					// A fixed 64-unit charge per entry means null entries from failed loads still
					// count toward capacity.
					int sz = 64;
					Bitmap b = value[0];
					if (b != null) {
						sz += b.getByteCount();
					}
					return sz;
				}
				@Override
				protected void entryRemoved(boolean evicted,
													BitmapSupplier key, Bitmap[] oldValue, Bitmap[] newValue) {
					onRemoved(evicted, key, oldValue, newValue);
				}
				// Runs on eviction, replacement and explicit removal alike. Views only ever
				// receive copies of cached bitmaps, so recycling here leaves displayed images
				// untouched.
				protected void onRemoved(boolean evicted, BitmapSupplier key, Bitmap[] oldValue, Bitmap[] newValue) {
					Bitmap b = oldValue[0];
					if (b != null) {
						b.recycle();
						// Clearing the slot means any holder of this array sees null rather than a
						// recycled bitmap.
						oldValue[0] = null;
					}
				}
			};
	/**
	 * Created during construction, so it posts to the Looper of the thread that builds the view;
	 * load results are applied there.
	 */
	private Handler handler = new Handler();
	/**
	 * The supplier currently bound; a finished load is shown only if its supplier is still this
	 * one.
	 */
	private volatile BitmapSupplier source = null;
	private volatile Runnable loadTask = null;
	/**
	 * The bitmap this view owns and recycles in setBitmap; resource icons never go here.
	 */
	private Bitmap bitmap = null;
	/**
	 * Resource icons keyed by resource id, loaded at most once per view by getCachedBitmap.
	 */
	private SparseArray<Bitmap> resourceBitmaps = new SparseArray<>();

	ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER;
	/**
	 * What onDraw actually draws: the owned bitmap, a resource icon, or null for no image.
	 */
	private Bitmap imageBitmap = null;
	RectF dstRect = new RectF();

	private boolean selected = true;
	private boolean selectable = true;
	private final Rect textBounds = new Rect();
	private Paint paint = new Paint();
	private String text = "Text";
	/**
	 * Paint alpha for the image, from 0 to 1; placeholders are dimmed through it.
	 */
	float bitmapAlpha = 1;
	private boolean folder = false;
	private boolean up = false;

	/**
	 * Field initializers and the blocks below run in source order after the View constructor, so
	 * resources are available and this badge exists before the first block draws on it. copy(...,
	 * true) yields a mutable bitmap, which a Canvas needs.
	 */
	Bitmap unselectedCheck = drawableToBitmap(R.drawable.gallery_check_bg_0,
			Math.round(dpToPx(24)), Math.round(dpToPx(24))).copy(Bitmap.Config.ARGB_8888, true);
	Bitmap selectedCheck;
	{
		Bitmap icon = loadBitmap(R.drawable.ic_radio_button_unchecked_white_24dp);
		Canvas canvas = new Canvas(unselectedCheck);
		Paint paint = new Paint();
		canvas.drawBitmap(icon,
				canvas.getWidth() * 0.5f - icon.getWidth() * 0.5f,
				canvas.getHeight() * 0.5f - icon.getHeight() * 0.5f,
				paint);
	}
	{
		// The SRC_IN filter keeps only the icon's alpha shape and fills it with the filter color,
		// tinting the white check.
		selectedCheck = drawableToBitmap(R.drawable.gallery_check_bg_1,
				Math.round(dpToPx(24)), Math.round(dpToPx(24))).copy(Bitmap.Config.ARGB_8888, true);
		Bitmap icon = loadBitmap(R.drawable.ic_check_circle_white_24dp);
		Canvas canvas = new Canvas(selectedCheck);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(icon,
				canvas.getWidth() * 0.5f - icon.getWidth() * 0.5f,
				canvas.getHeight() * 0.5f - icon.getHeight() * 0.5f,
				paint);
	}

	Bitmap upIcon = loadBitmap(R.drawable.ic_keyboard_arrow_up_white_24dp);
	Bitmap folderIcon = loadBitmap(R.drawable.ic_folder_open_white_24dp);

	public GridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private float dpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	/**
	 * Returns the drawable's own bitmap when it is a BitmapDrawable. Otherwise it rasterizes the
	 * drawable at its intrinsic size, falling back to 1x1 when the drawable reports no positive
	 * size.
	 */
	private Bitmap loadBitmap(int res) {
		Drawable drawable = getResources().getDrawable(res);
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
			if (bmpDrawable.getBitmap() != null) {
				return bmpDrawable.getBitmap();
			}
		}
		Bitmap bitmap;
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Unlike loadBitmap, this stretches the drawable to exactly w by h pixels.
	 */
	private Bitmap drawableToBitmap(int res, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable drawable = getResources().getDrawable(res);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	private Bitmap getCachedBitmap(int res) {
		Bitmap bitmap = this.resourceBitmaps.get(res);
		if (bitmap == null) {
			bitmap = loadBitmap(res);
			this.resourceBitmaps.put(res, bitmap);
		}
		return bitmap;
	}

	@SuppressWarnings("ConstantConditions")
	private void setBitmap(Bitmap bitmap) {
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
		this.bitmap = bitmap;
		if (bitmap != null) {
			setScaleType(ImageView.ScaleType.CENTER_CROP);
			setImageBitmap(bitmap);
			setBitmapAlpha(1);
		} else {
			setImageResource(R.drawable.ic_broken_image_white_24dp);
			setScaleType(ImageView.ScaleType.CENTER);
			setBitmapAlpha(0.2f);
		}
	}

	private void setBitmapAlpha(float alpha) {
		bitmapAlpha = alpha;
		invalidate();
	}

	private void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
		invalidate();
	}

	private void setImageResource(int res) {
		this.imageBitmap = getCachedBitmap(res);
		invalidate();
	}

	private void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
		invalidate();
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawColor(0xFF111111);

		// Two nested fills: first the frame color inset 1dp, then the background inset 3dp,
		// leaving a 2dp ring in the frame color.
		float stroke = dpToPx(1);

		paint.setColor(0xFF444444);
		if (selected) {
			paint.setColor(0xFFFF00FF);
		}
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(stroke, stroke, getWidth() - stroke, getHeight() - stroke, paint);

		stroke = dpToPx(3);
		paint.setColor(0xFF111111);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(stroke, stroke, getWidth() - stroke, getHeight() - stroke, paint);

		if (imageBitmap != null) {
			float s = 1;

			// CENTER_CROP scales the image so it covers the area 4dp inside each edge on both
			// axes. Example at density 1: a 200x100 view and a 50x50 image give s = max(192/50,
			// 92/50) = 3.84, so a 192x192 image is centered and spills past the frame vertically.
			// CENTER keeps s = 1 and draws without filtering.
			if (scaleType == ImageView.ScaleType.CENTER_CROP) {
				s = Math.max(
						(getWidth() - dpToPx(8)) / imageBitmap.getWidth(),
						(getHeight() - dpToPx(8)) / imageBitmap.getHeight());
				paint.setFilterBitmap(true);
			} else {
				paint.setFilterBitmap(false);
			}
			dstRect.set(
					imageBitmap.getWidth() * -0.5f * s + getWidth() * 0.5f,
					imageBitmap.getHeight() * -0.5f * s + getHeight() * 0.5f,
					imageBitmap.getWidth() * 0.5f * s + getWidth() * 0.5f,
					imageBitmap.getHeight() * 0.5f * s + getHeight() * 0.5f);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			// setColor resets alpha, so alpha must be set after it; when drawing a bitmap, the
			// paint alpha fades the whole image.
			paint.setAlpha(Math.round(255 * bitmapAlpha));
			canvas.drawBitmap(imageBitmap, null, dstRect, paint);
		}

		paint.setFilterBitmap(false);
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(Color.WHITE);
		if (selected) {
			canvas.drawBitmap(selectedCheck,
					getWidth() - selectedCheck.getWidth() - dpToPx(6),
					dpToPx(6),
					paint);
		}
		// Unselected but selectable tiles show a faint empty ring; unselectable tiles show no
		// badge.
		if (!selected && selectable) {
			paint.setAlpha(Math.round(255 * 0.3f));
			canvas.drawBitmap(unselectedCheck,
					getWidth() - unselectedCheck.getWidth() - dpToPx(6),
					dpToPx(6),
					paint);
		}

		// Dark backing square from 4dp to 32dp, behind the 24dp badge drawn at 6dp.
		if (folder || up) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFF000000);
			paint.setAlpha(Math.round(255 * 0.7f));
			canvas.drawRect(dpToPx(4), dpToPx(4),
					dpToPx(32),
					dpToPx(32),
					paint);
		}
		// When both flags are set, only the up icon is drawn.
		if (folder && !up) {
			paint.setFilterBitmap(false);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setAlpha(Math.round(255 * 0.7f));
			canvas.drawBitmap(folderIcon,
					dpToPx(6),
					dpToPx(6),
					paint);
		}

		if (up) {
			paint.setFilterBitmap(false);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setAlpha(Math.round(255 * 0.7f));
			canvas.drawBitmap(upIcon,
					dpToPx(6),
					dpToPx(6),
					paint);
		}

		if (text != null) {
			stroke = dpToPx(17);
			paint.setColor(0xCC000000);
			float pad = dpToPx(4);
			canvas.drawRect(pad, getHeight() - stroke - pad, getWidth() - pad, getHeight() - pad, paint);

			float py = dpToPx(16);

			float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
					getResources().getDisplayMetrics());
			if (textSize != paint.getTextSize()) {
				paint.setTextSize(textSize);
			}

			paint.setColor(0xFFAAAAAA);
			paint.getTextBounds(text, 0, text.length(), textBounds);
			pad = dpToPx(6);
			float wantedWidth = getWidth() - pad - pad;
			// Text starts 6dp from the left and is clipped 6dp before the right edge. The x
			// expression centers it in the inner width, but max pins it at pad once it is wider.
			// For example, 300px of text in a 188px inner width starts at 6 instead of -50.
			canvas.clipRect(0, 0, getWidth() - pad, getHeight());
			paint.setStyle(Paint.Style.FILL);
			// With py = 16dp, y reduces to height - 12dp - exactCenterY, so the text's vertical
			// center sits 12dp above the bottom, near the middle of the strip spanning 4dp to 21dp
			// from the bottom.
			canvas.drawText(text,
					Math.max(pad, wantedWidth * 0.5f - textBounds.exactCenterX() + pad),
					py * 0.5f - textBounds.exactCenterY() + getHeight() - py - dpToPx(4),
					paint);
		}
	}

	public void setItemFolder(boolean folder) {this.folder = folder; invalidate();}
	public void setItemSelectable(boolean selectable) {this.selectable = selectable; invalidate();}
	public void setItemSelected(boolean selected) {this.selected = selected; invalidate();}
	/**
	 * A null text hides the caption strip.
	 */
	public void setItemText(String text) {this.text = text;}
	public void setItemUp(boolean up) {this.up = up; invalidate();}

	@SuppressWarnings("WeakerAccess")
	public void setSource(final BitmapSupplier supplier) {
		// Identity comparison: rebinding the same supplier keeps the current image and any pending
		// load.
		if (supplier == source) {
			return;
		}
		if (loadTask != null) {
			TaskQueue.getInstance().remove(loadTask);
		}
		// Clearing source first means a load already running posts a result that no longer
		// matches, so that result is recycled instead of shown.
		source = null;
		loadTask = null;
		// Releases the owned bitmap; the hourglass icon then replaces the broken-image icon that
		// setBitmap showed.
		setBitmap(null);
		setImageResource(R.drawable.ic_hourglass_empty_white_36dp);
		setScaleType(ImageView.ScaleType.CENTER);
		setBitmapAlpha(0.1f);
		if (supplier != null) {
			source = supplier;
			Bitmap[] bitmaps = bitmapCache.get(supplier);
			if (bitmaps != null) {
				Bitmap bitmap = bitmaps[0];
				// The view gets its own copy, so setBitmap can later recycle it while the cache
				// keeps the original. A cached null shows the broken-image icon without loading
				// again.
				setBitmap(bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : null);
			} else {
				loadTask = new Runnable() {
					@Override
					public void run() {
						// Runs wherever TaskQueue executes it; the result is applied only after
						// posting back through handler.
						final Bitmap bitmap = supplier.getBitmap();
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A stale result arrives when the view was rebound meanwhile; it
								// is recycled, not cached.
								if (supplier == source) {
									if (bitmap != null) {
										// The cache stores a copy, and the view takes ownership of
										// the loaded bitmap itself.
										bitmapCache.put(supplier, new Bitmap[] {bitmap.copy(bitmap.getConfig(), false)});
										setBitmap(bitmap);
									} else {
										bitmapCache.put(supplier, new Bitmap[] {null});
										setBitmap(null);
									}
								} else {
									if (bitmap != null) {
										bitmap.recycle();
									}
								}
							}
						});
					}
				};
				TaskQueue.getInstance().enqueue(loadTask);
			}
		} else {
			// With no supplier, the image is cleared, so onDraw draws only the frame, badges and
			// text.
			setImageBitmap(null);
		}
	}
}
