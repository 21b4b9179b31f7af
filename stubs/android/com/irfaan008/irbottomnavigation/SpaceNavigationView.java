// Stand-in for outside code that can't be had here (a bottom navigation library), written
// from the app's calls in DashboardFragment and HomeFragment.
package com.irfaan008.irbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A bottom bar: items (icon over name) with a round centre button between their halves.
 * Item 0 starts selected. Item views are tagged "nav_item_" + index, the centre "nav_centre".
 */
public class SpaceNavigationView extends LinearLayout {
    private static final int SELECTED = Color.WHITE, NORMAL = Color.rgb(170, 170, 170);
    private final ArrayList<SpaceItem> items = new ArrayList<>();
    private final ArrayList<LinearLayout> itemViews = new ArrayList<>();
    private int selected;
    private SpaceOnClickListener listener;

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Colours are fixed here and attrs is only passed on; the library reads custom attributes
        // such as its background and active item colours from attrs.
        setBackgroundColor(Color.rgb(33, 33, 33));
    }

    /** Starts the bar with item 0 selected; the saved state is not used. */
    public void initWithSaveInstanceState(Bundle savedInstanceState) {
        selected = 0;
    }

    /** Adds an item; the bar is rebuilt at once. */
    public void addSpaceItem(SpaceItem item) {
        items.add(item);
        build();
    }

    public void setSpaceOnClickListener(SpaceOnClickListener listener) {
        this.listener = listener;
    }

    /** Selects an item as a tap on it would, and tells the listener. */
    public void selectTab(int index) {
        selected = index;
        highlight();
        if (listener != null) {
            listener.onItemClick(index, items.get(index).name);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void build() {
        removeAllViews();
        itemViews.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i == items.size() / 2) {
                addView(centreButton());
            }
            final int index = i;
            LinearLayout view = new LinearLayout(getContext());
            view.setOrientation(VERTICAL);
            view.setGravity(Gravity.CENTER);
            view.setTag("nav_item_" + i);
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(items.get(i).icon);
            view.addView(icon, new LayoutParams(dp(24), dp(24)));
            TextView name = new TextView(getContext());
            name.setText(items.get(i).name);
            name.setTextSize(12);
            view.addView(name);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index != selected) {
                        selectTab(index);
                    } else if (listener != null) {
                        listener.onItemReselected(index, items.get(index).name);
                    }
                }
            });
            itemViews.add(view);
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        highlight();
    }

    private View centreButton() {
        TextView centre = new TextView(getContext());
        centre.setText("+");
        centre.setTextSize(24);
        centre.setTextColor(Color.WHITE);
        centre.setGravity(Gravity.CENTER);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(Color.rgb(0, 121, 107));
        centre.setBackground(round);
        centre.setContentDescription("centre");
        centre.setTag("nav_centre");
        centre.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCentreButtonClick();
                }
            }
        });
        LayoutParams params = new LayoutParams(dp(48), dp(48));
        params.setMargins(dp(8), dp(4), dp(8), dp(4));
        centre.setLayoutParams(params);
        return centre;
    }

    private void highlight() {
        for (int i = 0; i < itemViews.size(); i++) {
            int colour = i == selected ? SELECTED : NORMAL;
            LinearLayout view = itemViews.get(i);
            ((ImageView) view.getChildAt(0)).setColorFilter(colour);
            ((TextView) view.getChildAt(1)).setTextColor(colour);
            view.setSelected(i == selected);
        }
    }
}
