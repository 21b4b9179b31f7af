/*
 * Shared RecyclerView adapter. Subclasses give a layout and bind(); the base picks a view type per
 * position, inflates either that layout or the loading layout, and calls bind only for real items.
 */
package com.norsalix.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.player.R;

import java.util.ArrayList;

/**
 * Base of this package's lists: one row layout bound per shown item. A null item, or the position
 * past the shown items, is a loading row.
 */
abstract class RowAdapter<T> extends RecyclerView.Adapter<RowHolder> {
    private static final int ROW = 0, LOADING = 1;
    /** The caller's list. */
    final ArrayList<T> list;
    /** What the rows show: the caller's list itself here, a filtered copy in FilterAdapter. */
    ArrayList<T> shown;
    private final int layout;

    RowAdapter(ArrayList<T> list, int layout) {
        this.list = list;
        // Aliased, not copied: the caller's changes appear after a notify with no extra step.
        this.shown = list;
        this.layout = layout;
    }

    abstract void bind(RowHolder holder, T item);

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Covers both loading cases: a null entry in shown, and the footer position one past its
        // end.
        return position < shown.size() && shown.get(position) != null ? ROW : LOADING;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext())
                .inflate(viewType == ROW ? layout : R.layout.item_loading, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Loading rows are never bound, so the null text views of their holders are never touched.
        if (getItemViewType(position) == ROW) bind(holder, shown.get(position));
    }
}
