/*
 * An ImageView variant of the same loading scheme. setSource shows an hourglass, then takes a copy
 * from this class's own static LRU cache or queues a BitmapSupplier load on TaskQueue. The result
 * is posted back through the Handler and shown only if that supplier is still bound. Scaling and
 * dimming use ImageView's own scale type and view alpha rather than custom drawing, and the view
 * recycles only the bitmap in its bitmap field.
 */
package com.xyz.iconv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

public class ItemImageView extends ImageView {

	/**
	 * Sized in bytes plus 64 per entry, so a null entry recording a failed load still counts
	 * toward capacity; this cache is separate from GridItemView's.
	 */
	private static LruCache<BitmapSupplier, Bitmap[]> bitmapCache =
			new LruCache<BitmapSupplier, Bitmap[]>(4 * 1024 * 1024) {
				@Override
				protected int sizeOf(BitmapSupplier key, Bitmap[] value) {
					int sz = 64;
					Bitmap b = value[0];
					if (b != null) {
						sz += b.getByteCount();
					}
					return sz;
				}
				// Recycles on eviction and on replacement alike; views only hold copies, so
				// displayed images are unaffected.
				@Override
				protected void entryRemoved(boolean evicted,
													BitmapSupplier key, Bitmap[] oldValue, Bitmap[] newValue) {
					Bitmap b = oldValue[0];
					if (b != null) {
						b.recycle();
						oldValue[0] = null;
					}
				}
			};
	private Handler handler = new Handler();
	private volatile BitmapSupplier source = null;
	private volatile Runnable loadTask = null;
	private Bitmap bitmap = null;

	public ItemImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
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
			setAlpha(1.0f);
		} else {
			setImageResource(R.drawable.ic_broken_image_white_24dp);
			setScaleType(ImageView.ScaleType.CENTER);
			// setAlpha fades the whole view, not just the image.
			setAlpha(0.2f);
		}
	}

	@SuppressWarnings("WeakerAccess")
	public void setSource(final BitmapSupplier supplier) {
		if (supplier == source) {
			return;
		}
		if (loadTask != null) {
			TaskQueue.getInstance().remove(loadTask);
		}
		source = null;
		loadTask = null;
		setBitmap(null);
		setImageResource(R.drawable.ic_hourglass_empty_white_36dp);
		setScaleType(ImageView.ScaleType.CENTER);
		setAlpha(0.1f);
		if (supplier != null) {
			source = supplier;
			Bitmap[] bitmaps = bitmapCache.get(supplier);
			if (bitmaps != null) {
				Bitmap bitmap = bitmaps[0];
				setBitmap(bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : null);
			} else {
				loadTask = new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = supplier.getBitmap();
						handler.post(new Runnable() {
							@Override
							public void run() {
								// If the view was rebound before the load finished, the bitmap is
								// recycled instead of being cached or shown.
								if (supplier == source) {
									if (bitmap != null) {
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
			setImageBitmap(null);
		}
	}
}
