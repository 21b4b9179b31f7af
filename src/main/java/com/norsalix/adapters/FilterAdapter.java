/*
 * Filtering adapter under the grid and song lists. shown is a separate copy that apply() rebuilds
 * from list whenever the adapter reports a full change, an insertion or a removal, using the
 * lowercased query that the Filter publishes. Positions always refer to shown, listIndex maps one
 * back to list, and the footer takes the position just past the last shown item.
 */
package com.norsalix.adapters;

import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A RowAdapter whose rows are the items of the caller's list that contain the filter text
 * (case-insensitive) in their text(); filtering never changes the caller's list. Every notify
 * call re-applies the filter, so a grown list shows its new matches. An optional loading footer
 * follows the shown items until end() removes it.
 */
abstract class FilterAdapter<T> extends RowAdapter<T> implements Filterable {
    private String query = "";
    private boolean footer;

    FilterAdapter(ArrayList<T> list, int layout, boolean footer) {
        super(list, layout);
        // A copy, so apply() can clear and refill it without touching the caller's list.
        this.shown = new ArrayList<>(list);
        this.footer = footer;
        // Registered on the adapter itself, so apply() runs within each such notify call; callers
        // only change list and notify.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                apply();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                apply();
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                apply();
            }
        });
    }

    /** The text the filter searches in. */
    abstract String text(T item);

    private void apply() {
        shown.clear();
        // An empty query keeps every item, nulls included, so loading rows survive. Otherwise null
        // items are dropped and text() must contain the query: "blu" keeps "Blue Train\nJohn" but
        // drops "Red".
        for (T item : list)
            if (query.isEmpty() || item != null && text(item).toLowerCase().contains(query)) shown.add(item);
    }

    /** The shown item at a position. */
    public T getItem(int position) {
        return shown.get(position);
    }

    /** Index in the caller's list of the item shown at a position. */
    int listIndex(int position) {
        // indexOf returns the first equal element, so an item listed twice always maps to its
        // first index.
        return list.indexOf(shown.get(position));
    }

    public boolean isFooter(int position) {
        return hasFooter() && position == shown.size();
    }

    /** The footer row, which spans a grid row. */
    public boolean isHeader(int position) {
        return isFooter(position);
    }

    /** Shows the caller's list again after it grew, through the current filter. */
    public void refresh() {
        notifyDataSetChanged();
    }

    /** End of the list: removes the loading footer, keeps the items. */
    void end() {
        if (footer) {
            footer = false;
            notifyDataSetChanged();
        }
    }

    private boolean hasFooter() {
        // No footer while nothing is shown, so an empty filter result is simply empty.
        return footer && !shown.isEmpty();
    }

    @Override
    public int getItemCount() {
        return shown.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults results = new FilterResults();
                // Only lowercases here; the matching happens in apply() after publishResults. Null
                // text clears the filter.
                results.values = text == null ? "" : text.toString().toLowerCase();
                return results;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                query = (String) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
