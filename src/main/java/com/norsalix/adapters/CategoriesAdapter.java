/*
 * Category grid over FilterAdapter with the loading footer always on. The footer stays after the
 * last shown category until hideFooter() calls end(), and it is not shown while no category
 * matches the filter.
 */
package com.norsalix.adapters;

import android.content.Context;

import com.norsalix.model.Album2;
import com.norsalix.player.R;

import java.util.ArrayList;

/**
 * Grid of categories (name), filtered by name, with a loading footer until hideFooter().
 */
public class CategoriesAdapter extends FilterAdapter<Album2> {

    public CategoriesAdapter(Context context, ArrayList<Album2> categories) {
        super(categories, R.layout.item_grid, true);
    }

    /** End of the list: removes the footer. */
    public void hideFooter() {
        end();
    }

    @Override
    String text(Album2 category) {
        return category.getName();
    }

    @Override
    void bind(RowHolder holder, Album2 category) {
        holder.set(category.getName(), null);
    }
}
