/*
 * Watches every touch the RecyclerView sees without taking any of them over. Each event goes
 * through a GestureDetector, and when that reports a completed single tap over a child view, the
 * child's adapter position is passed to the listener.
 */
package com.norsalix.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.player.R;

/**
 * Reports a single tap on a RecyclerView row with the row's adapter position; a loading row
 * (item_loading) holds no item, so a tap on it is not reported.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report the up event that ends a
                // single tap, which is the event the check in onInterceptTouchEvent waits for.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            // NO_POSITION comes back for a view that is not tied to an adapter position, such as a
            // row being removed. The loading row is recognised by its containing a pb_row_loading
            // view.
            if (position != RecyclerView.NO_POSITION && child.findViewById(R.id.pb_row_loading) == null) {
                listener.onItemClick(child, position);
            }
        }
        // Always false, so scrolling and the rows' own touch handling go on as usual.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
