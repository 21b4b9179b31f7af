/*
 * Keeps three pieces of state across onScrolled calls: the page counter, the item count at the
 * last onLoadMore, and the adapter last seen, whose replacement resets the other two.
 */
package com.norsalix.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once the last row of the list shows (GridLayoutManager is a
 * LinearLayoutManager too), and not again until the list has grown beyond the count of that
 * call: a filter that shrinks the list calls nothing. A new adapter on the list, or reset(),
 * starts it over; a screen calls reset() too when the load it was asked for could not go out.
 * The page it passes counts those calls; the screens keep their own.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;
    /**
     * Starts at 1 and is incremented before each call, so the first onLoadMore receives 2.
     */
    private int page = 1;
    private int calledAtCount;
    private RecyclerView.Adapter<?> adapter;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    /** A new start of the list (a new query), or a load that never went out: its last row calls
     * again. */
    public void reset() {
        page = 1;
        calledAtCount = 0;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // Compares by identity, so any newly set adapter, even one of the same class, restarts the
        // counting before the check below.
        if (view.getAdapter() != adapter) {
            adapter = view.getAdapter();
            reset();
        }
        int total = layoutManager.getItemCount();
        // Example: with 7 items and row 6 visible, 7 > 0 fires onLoadMore(2, 7). Further scrolling
        // at 7 items fires nothing. Only after growth to, say, 10 items with row 9 visible does
        // onLoadMore(3, 10) follow.
        if (total > calledAtCount && layoutManager.findLastVisibleItemPosition() >= total - 1) {
            calledAtCount = total;
            onLoadMore(++page, total);
        }
    }
}
