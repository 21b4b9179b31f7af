/*
 * One holder type for every layout in the package. The constructor looks up all known view ids
 * once, and set() fills the two texts, so any layout bound through set() must contain both title
 * and subtitle.
 */
package com.norsalix.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.player.R;

/**
 * Holds the views of every row layout of this package; a view that a layout lacks stays null.
 */
class RowHolder extends RecyclerView.ViewHolder {
    final TextView title, subtitle, playing;
    final View delete;

    RowHolder(View view) {
        super(view);
        title = view.findViewById(R.id.tv_row_title);
        subtitle = view.findViewById(R.id.tv_row_subtitle);
        playing = view.findViewById(R.id.tv_row_playing);
        delete = view.findViewById(R.id.ib_row_delete);
    }

    /** Shows the two texts; a null subtitle hides its view. */
    void set(String text, String sub) {
        title.setText(text);
        subtitle.setText(sub);
        subtitle.setVisibility(sub == null ? View.GONE : View.VISIBLE);
    }
}
