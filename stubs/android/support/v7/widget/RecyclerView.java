package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Stand-in for the support library's RecyclerView, which no registry here serves: the framework's
 * GridView, with the layout manager's spans as its columns (one for a LinearLayoutManager). As in
 * RecyclerView, scroll offsets are pixels, and scrollBy scrolls the items.
 */
public class RecyclerView extends GridView {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
            // Unlike RecyclerView, which keeps the holder in the item's layout params, this takes
            // over the item view's tag, so a tag set by the app breaks reuse.
            itemView.setTag(this);
        }
    }

    /** A list adapter that keeps one holder per item view and rebinds it to each position. */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Redraws every item, unlike RecyclerView, which rebinds only the item at this position.
         */
        public final void notifyItemChanged(int position) {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView != null ? (VH) convertView.getTag()
                    : onCreateViewHolder(parent, getItemViewType(position));
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ItemAnimator {
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    private LayoutManager layoutManager;
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    private int lastScrollOffset = 0;
    private int pendingPosition = -1;
    private int pendingOffset;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // As with RecyclerView, the owner restores the scroll position; the list's own state,
        // kept by id, would mix up lists that share one.
        setSaveEnabled(false);
        // The list's scroll states (idle 0, touch 1, fling 2) are RecyclerView's (idle, dragging,
        // settling).
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                    listener.onScrollStateChanged(RecyclerView.this, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int offset = computeVerticalScrollOffset();
                int dy = offset - lastScrollOffset;
                lastScrollOffset = offset;
                for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                    listener.onScrolled(RecyclerView.this, 0, dy);
                }
            }
        });
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
        setNumColumns(spanCount());
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public void setItemAnimator(ItemAnimator itemAnimator) {
        // The grid animates no item changes.
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // The grid's size never follows its items.
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    public void scrollToPosition(int position) {
        setSelection(position);
    }

    /**
     * GridView's setSelectionFromTop loses the position in touch mode, so the item is selected
     * and moved to its offset after the next layout.
     */
    void scrollToPositionWithOffset(int position, int offset) {
        pendingPosition = position;
        pendingOffset = offset;
        setSelection(position);
    }

    /**
     * RecyclerView lays its cells out with the spans that hold now; GridView takes its columns
     * and their width from its last measure, so spans set since then are measured first.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getNumColumns() != spanCount()) {
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (pendingPosition >= 0 && getChildCount() > 0) {
            View anchor = getChildAt(pendingPosition - getFirstVisiblePosition());
            pendingPosition = -1;
            if (anchor != null) scrollListBy(anchor.getTop() - getPaddingTop() - pendingOffset);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollListBy(y);
    }

    private int spanCount() {
        return layoutManager instanceof GridLayoutManager
                ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }

    /** Rows above the first visible one, which are all as high as it, plus how far it is scrolled. */
    @Override
    public int computeVerticalScrollOffset() {
        if (getChildCount() == 0) return 0;
        View first = getChildAt(0);
        return getFirstVisiblePosition() / spanCount() * first.getHeight() + getPaddingTop() - first.getTop();
    }

    @Override
    public int computeVerticalScrollRange() {
        if (getChildCount() == 0) return 0;
        int rows = (getCount() + spanCount() - 1) / spanCount();
        return rows * getChildAt(0).getHeight() + getPaddingTop() + getPaddingBottom();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return getHeight();
    }
}
