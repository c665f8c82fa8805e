/*
 * Turns a horizontal scroll view into a two-state row. onMeasure stretches the row's first child
 * to the view's own width, pushing the second child off screen; on finger release the row snaps
 * open if scrolled past half the second child's width, otherwise closed. A static field remembers
 * the open row across all instances.
 */
package com.selrelio.estate.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A list row whose content fills the row and whose menu (the delete button) is revealed by
 * swiping left. Only one row is open at a time; closeMenu() closes it.
 */
public class SwipeMenu extends HorizontalScrollView {

    private static SwipeMenu openMenu;

    public SwipeMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup row = (ViewGroup) getChildAt(0);
        // Needs a ViewGroup child whose first child is the content; the width is set before
        // super.onMeasure so that pass uses it.
        row.getChildAt(0).getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch starting on another row closes the one left open.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && openMenu != null && openMenu != this) {
            closeMenu();
        }
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            int menuWidth = ((ViewGroup) getChildAt(0)).getChildAt(1).getWidth();
            // Example: with a 200-pixel menu the row opens once scrolled past 100 pixels.
            boolean open = getScrollX() > menuWidth / 2;
            smoothScrollTo(open ? menuWidth : 0, 0);
            openMenu = open ? this : null;
            // Consuming the release keeps the scroll view's own fling from overriding the snap.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public static void closeMenu() {
        if (openMenu != null) {
            openMenu.smoothScrollTo(0, 0);
            openMenu = null;
        }
    }
}
