package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's LinearLayoutManager, which no registry here serves: one item
 * a row in the RecyclerView stand-in.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        recyclerView.scrollToPositionWithOffset(position, offset);
    }

    public int findFirstVisibleItemPosition() {
        return recyclerView.getFirstVisiblePosition();
    }

    public int findLastVisibleItemPosition() {
        return recyclerView.getLastVisiblePosition();
    }
}
