/*
 * Draws a single line of text in grey at a fixed 14 dp size, centred within the view's padding.
 * setText treats null as an empty string and redraws only when the text actually changes.
 */
package com.xyz.iconv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class FastTextView extends View {

	private Paint paint;
	private String text = "Text";
	
	public FastTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint = new Paint();
		
		paint.setColor(0xFFAAAAAA);
	}

	private final Rect textBounds = new Rect();
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		   // The size is recomputed from display metrics on every draw, but setTextSize is called
		   // only when the value differs.
		   float size = TypedValue.applyDimension(
				   TypedValue.COMPLEX_UNIT_DIP, 
				   14, 
				   getResources().getDisplayMetrics());
		   
		   if(size != paint.getTextSize())
			   paint.setTextSize(size);
		   
		   paint.getTextBounds(text, 0, text.length(), textBounds);
		   float step = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
				   
		   // The clip ends at the right padding, so long text is cut there rather than drawn into
		   // the padding.
		   canvas.clipRect(0, 0, getWidth() - this.getPaddingRight(), getHeight());
		   // Centre the text horizontally, but never start it left of the left padding
		   canvas.drawText(text, 
				   Math.max(getPaddingLeft(), step*0.5f - textBounds.exactCenterX() + getPaddingLeft()), 
				   (getHeight() + getPaddingTop() - getPaddingBottom())*0.5f - textBounds.exactCenterY(), paint);
	}

	public void setText(String text)
	{
		if(text == null)
			text = "";
		
		// Equal text skips invalidate, so repeated identical updates cause no redraw.
		if(!this.text.equals(text))
		{
			this.text = text;
			invalidate();
		}
	}
}
