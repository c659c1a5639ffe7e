/*
 * A draggable fast-scroll thumb for a RecyclerView that must be the first child of the same
 * FrameLayout. Scroll events from the list move the thumb proportionally down its track and fade
 * it in while the list is dragged. Dragging the thumb maps its Y position to an adapter position
 * and scrolls the list there. Fading is one self-reposting runnable that steps about 60 times a
 * second, and alpha values above 1 act as a hold before the fade-out.
 */
package com.xyz.iconv;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ScrollHandle extends ImageView {
    /**
     * True from touch down to up or cancel. While it is set, onScrolled leaves the position alone
     * so the thumb stays under the finger.
     */
    private boolean dragging = false;
    /**
     * Gap between the thumb's top and the finger's raw Y at touch down, so the thumb does not jump
     * to the finger.
     */
    private float dragOffset = 0;
    private boolean visible = false;
    /**
     * Ranges from 0 to 6. Values above 1 keep the thumb fully in place; only the part from 1 down
     * to 0 slides and fades it.
     */
    private float alpha = 0;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            animateFade();
        }
    };

    /**
     * Each call advances one step of 1/60 s and reposts itself every 16 ms. Fading in adds about
     * 0.133 per step, so from 0 it passes 1 after 8 steps and is then set to 6. Fading out
     * subtracts about 0.067 per step, so from 6 it takes 75 steps to reach 1, while the thumb
     * holds in place, and 15 more steps to slide right by its width and vanish.
     */
    private void animateFade() {
        float fadeInSpeed = 8;
        float fadeOutSpeed = 4;
        float interval = 1.f / 60;
        if(visible) {
            alpha += fadeInSpeed * interval;
            // values above 1 delay the fade-out
            if(alpha > 1) alpha = 6;
        }
        if(!visible) {
            alpha -= fadeOutSpeed * interval;
            if(alpha < 0) alpha = 0;
        }
        setAlpha(alpha);
        setTranslationX((1 - Math.min(1, alpha)) * getWidth());
        setVisibility(alpha > 0 ? VISIBLE : GONE);
        if(alpha > 0) {
            // Removes any queued step first, so calls from show and hide do not start a second
            // chain running in parallel.
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, (int) (interval * 1000));
        }
    }

    private void show() {
        Log.i("ScrollHandle", "show");
        if(!visible) {
            visible = true;
            animateFade();
        }
    }

    private void hide() {
        Log.i("ScrollHandle", "hide");
        if(visible) {
            visible = false;
            animateFade();
        }
    }

    /**
     * Assumes the parent is a FrameLayout whose child at index 0 is the RecyclerView.
     */
    private RecyclerView getRecyclerView() {
        return (RecyclerView)((FrameLayout)getParent()).getChildAt(0);
    }

    public ScrollHandle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The first step runs with visible false and alpha 0, which sets the thumb to GONE and
        // posts nothing.
        if(!isInEditMode()) animateFade();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!isInEditMode()) {
            // The same listener instance is added on attach and removed on detach.
            getRecyclerView().addOnScrollListener(scrollListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(!isInEditMode()) {
            getRecyclerView().removeOnScrollListener(scrollListener);
        }
        super.onDetachedFromWindow();
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                show();
            }
            // The list going idle hides the thumb, unless the thumb itself is being dragged.
            if(newState == RecyclerView.SCROLL_STATE_IDLE && getVisibility() == VISIBLE && !dragging) {
                hide();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if(!dragging) {
                // Maps the scroll fraction onto the travel height; the range minus extent is 0
                // when the list does not scroll, so the divisor is at least 1 and the offset 0.
                float offset =
                        (float) (((ViewGroup) getParent()).getHeight() - getHeight())
                                * recyclerView.computeVerticalScrollOffset()
                                / Math.max(1, recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent());
                // Example: with a 1000 px parent, a 100 px thumb, a scroll offset of 450 and range
                // minus extent of 900, the thumb goes to 900 * 450 / 900 = 450.
                setY(offset);
            }
        }
    };

    /**
     * Last adapter position scrolled to during this drag. It is reset on touch down so the first
     * move always scrolls.
     */
    int lastPosition = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if(!isInEditMode()) switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            dragging = true;
            setSelected(dragging);
            // Captured from raw screen Y, so the later moves are unaffected by the thumb's own
            // movement.
            dragOffset = getY() - event.getRawY();
            show();
            lastPosition = -1;
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            dragging = false;
            setSelected(dragging);
            hide();
            break;
            case MotionEvent.ACTION_MOVE:
            if(dragging) {
                float y = event.getRawY();
                float newY = dragOffset + y;
                float maxY = ((ViewGroup) getParent()).getHeight() - getHeight();
                newY = Math.min(Math.max(0, newY), maxY);
                int n = getRecyclerView().getAdapter().getItemCount();
                // Example: with maxY 900, newY 449 and 200 items, 449 / 898 * 200 = 100. In a grid
                // with span 3 this is rounded down to 99, the start of its row. At newY 900 the
                // raw result is 200, which is clamped to 199.
                int position = (int) (newY / (maxY - 2) * n);
                if (getRecyclerView().getLayoutManager() instanceof GridLayoutManager) {
                    int span = ((GridLayoutManager) getRecyclerView().getLayoutManager()).getSpanCount();
                    position = position / span * span;
                }
                position = Math.max(0, Math.min(n - 1, position));
                // The list scrolls only when the position changes, not on every move event.
                if (position != lastPosition) {
                    getRecyclerView().scrollToPosition(position);
                    lastPosition = position;
                }
                setY((int) newY);
                Log.i("ScrollHandle", "handle scroll " + getRecyclerView().getTag() + " " + getTag());
                show();
            }
            break;
        }
        // Returns true for every event so the thumb receives the whole gesture.
        return true;
    }
}
