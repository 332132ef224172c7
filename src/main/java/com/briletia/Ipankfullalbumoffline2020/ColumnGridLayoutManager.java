/*
 * Adjusts the span count of a grid on tablets so that each cell comes close to the width it would
 * have if the screen width were split into the requested number of columns. The requested count is
 * kept apart from the applied one: the setSpanCount override records requests, while computed
 * counts go straight to the superclass. The count is worked out when the manager is attached to a
 * RecyclerView, or after the view's first layout if its width is still 0.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int requestedColumns;
    /**
     * Held weakly so the manager does not keep a view alive, and cleared on detach, after which
     * the requested count is used unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public RecyclerLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        @SuppressLint({"NewApi"})
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the listener fires only once. The API split is needed because
                // removeOnGlobalLayoutListener exists only from JELLY_BEAN onward.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super
                    .setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.requestedColumns));
        }
    }

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Tries counts from the requested one up to 8 more and keeps the count whose cell width is
     * nearest itemWidth, stopping once the gap grows. Example with 2 columns, a screen of 1600 and
     * a view of 2400: itemWidth is 800; 2 columns give 1200 (gap 400), 3 give 800 (gap 0), 4 give
     * 600 (gap 200, larger), so 3 is returned.
     */
    protected final int computeSpanCount(int columns) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return columns;
        }
        if (recyclerView.getWidth() == 0) {
            // The view has no width yet, so the requested count is used for now, and the listener
            // recomputes once layout gives a width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerLayoutListener(recyclerView));
            return columns;
        }
        Context context = recyclerView.getContext();
        if (!DisplayUtils.isTablet(context)) {
            return columns;
        }
        int width = recyclerView.getWidth();
        int screenWidth = DisplayUtils.getScreenWidth(context);
        int itemWidth = screenWidth / columns;
        int counter = 0;
        int lowestCellDifference = Integer.MAX_VALUE;
        int previousCellDifference = Integer.MAX_VALUE;
        int closestColumns = columns;
        while (counter < 9) {
            int columnCount = columns + counter;
            int cellWidth = width / columnCount;
            int cellDifference = Math.abs(cellWidth - itemWidth);
            if (cellDifference < lowestCellDifference) {
                lowestCellDifference = cellDifference;
                closestColumns = columnCount;
            } else if (cellDifference > previousCellDifference) {
                return closestColumns;
            }
            counter++;
            previousCellDifference = cellDifference;
        }
        return closestColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(this.requestedColumns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int columns) {
        super.setSpanCount(columns);
        // Every span count set from outside becomes the requested count. Computed counts are set
        // through super, so later recomputations still start from the requested one.
        this.requestedColumns = columns;
    }
}
