package com.norsalix.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once the last row of the list shows (GridLayoutManager is a
 * LinearLayoutManager too), and not again until the list has grown. The page it passes counts
 * those calls; the screens keep their own.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;
    private int page = 1;
    private int calledAtCount = -1;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (total > 0 && total != calledAtCount && layoutManager.findLastVisibleItemPosition() >= total - 1) {
            calledAtCount = total;
            onLoadMore(++page, total);
        }
    }
}
