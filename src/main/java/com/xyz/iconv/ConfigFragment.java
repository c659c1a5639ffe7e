/*
 * Builds the conversion settings screen and turns the chosen options into a BatchConverter task.
 * onCreateView fills the spinners, wires the listeners and sets the initial visibility of option
 * groups. The convert button checks storage permission, then calls buildOptions, starts the
 * converter and switches MainActivity to its convert view. buildOptions reads every widget once
 * and captures the values in a BitmapProcessor that resizes, scales, rotates and flips each image.
 */
package com.xyz.iconv;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ConfigFragment extends Fragment {

	/**
	 * Set in onCreateView and cleared in onDestroyView. findView dereferences it, so any widget
	 * lookup outside that window throws NullPointerException.
	 */
	View rootView = null;
	
	/**
	 * A value of -1 skips an array. Entries from array1 come first, so array2's items take
	 * positions starting at array1's length. This matters for resizeSpinner, where buildOptions
	 * gives positions 0 and 1 fixed meanings.
	 */
	void populateSpinner(int id, int array1, int array2) {
		Resources r = getResources();
		Spinner spinner = (Spinner)findView(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if(array1 != -1)
			adapter.addAll(r.getStringArray(array1));
		if(array2 != -1)
			adapter.addAll(r.getStringArray(array2));
		spinner.setAdapter(adapter);
	}
	
	void populateSimpleSpinner(int id, int array) {
		populateSpinner(id, array, -1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		Log.i("ConfigActivity", "onCreateView");
		
		rootView = inflater.inflate(R.layout.fragment_config, container, false);
		
		Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						((MainActivity)getActivity()).clearSelection();
					}
				}, 150);
				
			}
		});
		
		populateSimpleSpinner(R.id.formatSpinner, R.array.file_formats);
		populateSpinner(R.id.resizeSpinner, R.array.resize_modes_1, R.array.resize_modes_2);
		populateSimpleSpinner(R.id.rotateSpinner, R.array.rotate_modes);
		populateSimpleSpinner(R.id.flipSpinner, R.array.flip_modes);
		populateSimpleSpinner(R.id.metaSpinner, R.array.meta_modes);
		
		final TextView textView = ((TextView) findView(R.id.qualityTextView));
		final SeekBar seekBar = ((SeekBar) findView(R.id.qualityBar));
		// The label is set once here because the listener below fires only on later changes.
		textView.setText("" + (seekBar.getProgress()) + "%");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textView.setText("" + (seekBar.getProgress()) + "%");
			}
		});
		
		// Sets the initial visibility, since no selection event has arrived yet.
		updateResizeVisibility();
		
		((Spinner)findView(R.id.resizeSpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				updateResizeVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		((Spinner)findView(R.id.formatSpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				updateQualityVisibility();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		((Button)findView(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the permission check fails, the click does nothing.
				if(!Permissions.checkStoragePermission(getActivity()))
					return;
				
				v.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// A click while a batch is running does nothing.
						if(!BatchConverter.getInstance().isRunning()) {
							BatchConverter.getInstance().cancel();
							try {
								BatchConverter.getInstance().start(buildOptions());
							} catch (NumberFormatException e) {
								Toast.makeText(getActivity(), "Enter the width and height.", Toast.LENGTH_SHORT).show();
								return;
							}
							
							MainActivity m = (MainActivity)getActivity();
							m.showConvert();
							m.clearSelection();
						}
					}
				}, 150);
			}
		});
		
		((Button)findView(R.id.newPathButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((EditText)findView(R.id.pathEdit)).setText(BatchConverter.defaultOutputDir());
			}
		});
		
		final View adContainer = findView(R.id.adContainer);
		final ScrollView scroll = (ScrollView) findView(R.id.scrollView1);
		// Slides the ad container up with the scrolled content, at most twice its height out of view
		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			int lastScrollY = 0;
			
			float translationY = 0;
			@Override
			public void onScrollChanged() {
				int newY = scroll.getScrollY();
				// Overscroll reports negative values, so these are treated as the top.
				if(newY < 0)
					newY = 0;
				
				// The offset follows the scroll delta. With a 50-pixel container, scrolling from 0
				// to 30 gives -30, and scrolling on to 200 clamps at -100. Scrolling back to 180
				// then gives -80, so the ad reappears as soon as the user scrolls up.
				translationY -= newY - lastScrollY;
				lastScrollY = newY;
				
				if(translationY > 0)
					translationY = 0;
				if(translationY < -adContainer.getHeight()*2)
					translationY = -adContainer.getHeight()*2;
				adContainer.setY(translationY);
			}
		});

		AdView mAdView = (AdView) findView(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		
		// Fills the path field from the current selection directory. oldPathButton restores it
		// after it has been edited.
		loadCurrentPath();

		
		findView(R.id.oldPathButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadCurrentPath();
			}
		});
		
		
		return rootView;
	}
	
	public void loadCurrentPath() {
		String path = ((MainActivity)getActivity()).getSelectionDirectory();
		if(path == null)
			path = "";
		((EditText)findView(R.id.pathEdit)).setText(path);
	}
	
	View findView(int id) {
		return rootView.findViewById(id);
	}
	
	int getSpinnerPosition(int id)
	{
		return ((Spinner)findView(id)).getSelectedItemPosition();
	}
	
	/**
	 * Position 1 shows the width and height fields. Any position above 0 whose label lacks "%"
	 * shows the scale-mode choice, and position 0 hides both. The processor uses scaleMode only
	 * for width and height targets, never for percent.
	 */
	void updateResizeVisibility() {
		Spinner s = ((Spinner)findView(R.id.resizeSpinner));
		findView(R.id.resizeBar).setVisibility(s.getSelectedItemPosition() == 1 ? View.VISIBLE : View.GONE);
		findView(R.id.scaleMode).setVisibility(s.getSelectedItemPosition() > 0 && !((String)s.getSelectedItem()).contains("%") ? View.VISIBLE : View.GONE);
	}
	void updateQualityVisibility() {
		Spinner s = ((Spinner)findView(R.id.formatSpinner));
		// The quality bar is shown only for format position 0, but buildOptions copies its value
		// into every task.
		findView(R.id.qualityContainer).setVisibility(s.getSelectedItemPosition() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads every setting once while the view exists. The processor captures final copies, so
	 * later widget changes do not affect a running task. It throws NumberFormatException for empty
	 * or non-numeric custom sizes.
	 */
	BatchConverter.ConvertTask buildOptions()
	{
		BatchConverter.ConvertTask t = new BatchConverter.ConvertTask();
		t.files = ((MainActivity)getActivity()).getConvertSelection();
		t.format = getSpinnerPosition(R.id.formatSpinner);
		t.outputDir = ((EditText)findView(R.id.pathEdit)).getText().toString();
		t.quality = ((SeekBar) findView(R.id.qualityBar)).getProgress();
		t.overwrite = ((CheckBox) findView(R.id.overwriteBox)).isChecked();
		t.keepDate = false;
		t.keepExif = getSpinnerPosition(R.id.metaSpinner) == 0;
		
		final int sizing = getSpinnerPosition(R.id.resizeSpinner);
		final String sizingInfo = (String) ((Spinner)findView(R.id.resizeSpinner)).getSelectedItem();
		
		final int rotate = getSpinnerPosition(R.id.rotateSpinner);
		final int flip = getSpinnerPosition(R.id.flipSpinner);
		
		int width = -1;
		int height = -1;
		int percent = -1;
		
		// Position 0 means no resize. Width, height and percent stay -1, so the processor skips
		// both scaling steps.
		if(sizing == 0) {
		} else if(sizing == 1) {
			// Throws NumberFormatException when a field is empty or not a number; the convert
			// button reports it and starts nothing.
			width = Integer.parseInt(((EditText)findView(R.id.resizeWidth)).getText().toString());
			height = Integer.parseInt(((EditText)findView(R.id.resizeHeight)).getText().toString());
		} else {
			// A label is split on "x", so "800x600" gives width 800 and height 600. Otherwise the
			// last character is stripped, so "50%" gives 50. Any other label throws.
			if(sizingInfo.contains("x")) {
				String w = sizingInfo.split("x")[0];
				String h = sizingInfo.split("x")[1];
				width = Integer.parseInt(w);
				height = Integer.parseInt(h);
			} else if(sizingInfo.contains("%")) {
				percent = Integer.parseInt(sizingInfo.substring(0, sizingInfo.length() -1));
			} else {
				throw new RuntimeException();
			}
		}
		final int targetWidth = width;
		final int targetHeight = height;
		final int targetPercent = percent;
		// This is -1 when no radio button is checked. In that case process throws RuntimeException
		// whenever a width and height target is set.
		final int scaleMode = ((RadioGroup) findView(R.id.scaleMode)).getCheckedRadioButtonId();
		
		// The steps run in order: target size, percent, rotate, flip. Each step that makes a new
		// bitmap recycles the previous one, including the caller's input, so the caller must use
		// only the returned bitmap.
		t.processor = new BatchConverter.BitmapProcessor() {
			
			@Override
			public Bitmap process(Bitmap bitmap) {
				Bitmap ret;
				
				if(targetWidth > 0 && targetHeight > 0) {
					if(scaleMode == R.id.scaleModeStretch) {
						ret = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
						
					} else if(scaleMode == R.id.scaleModeInside) {
						// Fit inside: 1000x500 into 200x200 gives scale min(0.2, 0.4) = 0.2, so
						// the output is 200x100. max(1, ...) keeps each side at least one pixel.
						float scale = Math.min(targetWidth*1.0f/bitmap.getWidth(), targetHeight*1.0f/bitmap.getHeight());
						ret = Bitmap.createScaledBitmap(bitmap, 
								Math.max(1, Math.round(bitmap.getWidth()*scale)), 
								Math.max(1, Math.round(bitmap.getHeight()*scale)), true);
						
					} else if(scaleMode == R.id.scaleModeCrop) {
						// Fill and crop: for the same case the scale is max(0.2, 0.4) = 0.4. The
						// 400x200 image is drawn centred from x = -100 to 300, and the canvas
						// clips the overflow to 200x200.
						float scale = Math.max(targetWidth*1.0f/bitmap.getWidth(), targetHeight*1.0f/bitmap.getHeight());
						ret = Bitmap.createBitmap(targetWidth, targetHeight, bitmap.getConfig());

				         Canvas canvas = new Canvas(ret);
				         Paint paint = new Paint();
				         paint.setFilterBitmap(true);
				         canvas.drawBitmap(bitmap, 
				        		 new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				        		 new RectF(
				        				 targetWidth*0.5f - bitmap.getWidth()*scale*0.5f,
				        				 targetHeight*0.5f - bitmap.getHeight()*scale*0.5f, 
				        				 targetWidth*0.5f + bitmap.getWidth()*scale*0.5f,
				        				 targetHeight*0.5f + bitmap.getHeight()*scale*0.5f
				        				 ), paint);
					} else {
						throw new RuntimeException();
					}
					// createScaledBitmap can return its input when the size is unchanged, so
					// recycling is done only when a new object was made.
					if(ret != bitmap) {
						bitmap.recycle();
						bitmap = ret;
					}
				}
				
				if(targetPercent > 0) {
					// For example, 50 percent of 1000x500 gives 500x250. Sizes never drop below
					// one pixel.
					ret = Bitmap.createScaledBitmap(bitmap, 
							Math.max(1, Math.round(bitmap.getWidth()*0.01f*targetPercent)), 
							Math.max(1, Math.round(bitmap.getHeight()*0.01f*targetPercent)), true);
					if(ret != bitmap) {
						bitmap.recycle();
						bitmap = ret;
					}
				}
				
				if(rotate > 0) {
					Matrix m = new Matrix();
					// Positions 1, 2 and 3 rotate by 90, 180 and 270 degrees. Any other positive
					// position leaves the matrix as identity.
					if(rotate == 1)
						m.preRotate(90);
					if(rotate == 2)
						m.preRotate(180);
					if(rotate == 3)
						m.preRotate(270);
					
					ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
					
					if(ret != bitmap) {
						bitmap.recycle();
						bitmap = ret;
					}
				}
				
				if(flip > 0) {
					Matrix m = new Matrix();
					// Position 1 mirrors left to right, 2 mirrors top to bottom, and 3 does both.
					if(flip == 1)
						m.preScale(-1, 1);
					if(flip == 2)
						m.preScale(1, -1);
					if(flip == 3)
						m.preScale(-1, -1);
					
					ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
					
					if(ret != bitmap) {
						bitmap.recycle();
						bitmap = ret;
					}
				}
				
				return bitmap;
			}
		};
		
		return t;
	}
	
	@Override
	public void onDestroyView() {
		// Drops the view reference so that the destroyed view hierarchy is not held by the
		// fragment.
		rootView = null;
		super.onDestroyView();
	}
}
