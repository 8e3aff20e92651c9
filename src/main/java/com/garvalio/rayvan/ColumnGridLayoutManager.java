package com.garvalio.rayvan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

//*****************************************************
// A grid layout manager that adapts its column count to the width of its RecyclerView
//*****************************************************
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    /**
     * Empty until attached, so computeSpanCount keeps the given count before then.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    // Compute the span count
    protected final int computeSpanCount(int columnCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return columnCount;
        }

        // Width is 0 before the first layout pass; the listener recomputes once it is known.
        if (rv.getWidth() == 0) {
            // The layout has not been completed yet; add a listener to get called back
            // when done
            ViewTreeObserver vto = rv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new LayoutListener(rv));
            return columnCount;
        }

        Context context = rv.getContext();
        if (!ScreenUtils.isLargeScreen(context)) {
            // Keep the given column count for smaller screen sizes
            return columnCount;
        }

        // Pick the number of columns whose width is closest to the ideal column width
        int rvWidth = rv.getWidth();
        // Tries counts from columnCount up to columnCount + 8, so the result is never below the
        // count given. It stops once the gap to the ideal width grows. Example: a 1200 wide screen
        // and a count of 3 give an ideal of 400. A 1600 wide view then gives widths of 533, 400
        // and 320, so the result is 4 columns.
        int idealColWidth = ScreenUtils.getScreenWidth(context) / columnCount;
        int minDelta = Integer.MAX_VALUE;
        int columnWidth;
        int prevDelta = minDelta;
        int cols = columnCount;
        for (int i = 0; i < 9; i++) {
            int test = columnCount + i;
            columnWidth = rvWidth / test;
            int delta = Math.abs(columnWidth - idealColWidth);
            if (delta < minDelta) {
                minDelta = delta;
                cols = test;
            } else {
                if (delta > prevDelta) {
                    // The column is resizing to a width far from the ideal width; break
                    // out early
                    break;
                }
            }
            prevDelta = delta;
        }
        return cols;
    }

    // Listener invoked when the width of the RecyclerView is available
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove the listener depending upon the API level
            final RecyclerView rv = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. Removing the listener first
            // makes it run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Set the span count now that the width is known
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            // Assumes the view's layout manager is a GridLayoutManager.
            glm.setSpanCount(computeSpanCount(columnCount));
        }
    }

    //*****************************************************
    // GridLayoutManager methods
    //*****************************************************

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView){
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler){
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }
}
