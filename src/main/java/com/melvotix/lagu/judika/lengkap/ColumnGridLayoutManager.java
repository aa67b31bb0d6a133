package com.melvotix.lagu.judika.lengkap;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends  GridLayoutManager {

    /**
     * Holds the last value passed to setSpanCount. computeSpanCount uses it as the smallest count
     * to try.
     */
    protected int columnCount;

    /**
     * WeakReference to the RecyclerView this layout manager is attached to.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context Current context, will be used to access resources.
     * @param columnCount The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Computes the number of actual columns in grid layout
     * @param columnCount we wanted
     * @return computed columnCount whose cell width is nearest to the
     *         targeted cell width
     */
    protected final int computeSpanCount(int columnCount) {
        final RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            // No recycler view, don't bother computing
            return columnCount;
        }
        // The width is 0 before the first layout. The listener recomputes the span count once the
        // view has been laid out.
        if (rv.getWidth() == 0) {
            // If RecyclerView width is '0', it's not ready
            // for columnCount calculation, let's wait.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(rv));
            return columnCount;
        }
        // Find the span count whose cell width is nearest to the targeted one
        final Context context = rv.getContext();

        // Only tablets get an adjusted columnCount
        boolean isTablet =  ScreenUtils.isTablet(context);
        // On non-tablets the requested count is kept unchanged.
        if (!isTablet) {
            return columnCount;
        }
        final int rvWidth = rv.getWidth();
        // Display size of each cell should be similar to size
        // we targeted for device's screen type.
        int initialSpanWidth = ScreenUtils.getScreenWidth(context) / columnCount;
        // First attempt is our original columnCount
        int bestColumnCount = columnCount;
        // Best difference so far and difference of the previous attempt
        int bestDiff = Integer.MAX_VALUE;
        int lastDiff = bestDiff;
        // Tries columnCount up to columnCount + 8 and stops early once the difference starts to
        // grow. A columnCount of 0 would divide by zero.
        for (int i = 0; i < 9; i++) {
            int attemptedSpanCount = columnCount + i;
            int currentDifference = Math.abs((rvWidth / attemptedSpanCount)
                    - initialSpanWidth);
            if (currentDifference < bestDiff) {
                bestDiff = currentDifference;
                bestColumnCount = attemptedSpanCount;
            } else if (currentDifference > lastDiff) {
                break;
            }
            lastDiff = currentDifference;
        }
        return bestColumnCount;
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Keep weak reference of attached RecyclerView
        recyclerViewRef = new WeakReference<>(view);
        // Set spanCount by computing columnCount
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Remove weak reference for attached recyclerview
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Remember the span count for later recomputation
        columnCount = spanCount;
    }

    /**
     * Waits until the RecyclerView has been laid out, then
     * updates the span count.
     */
    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Create ColumnLayoutListener instance.
         * @param recyclerView to be watched for its width layouting.
         */
        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per registration.
            final RecyclerView view = this.recyclerView;
            // removeGlobalOnLayoutListener is deprecated from API 16 on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                // Keep using old method until API 16
                view.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            // This cast requires that the RecyclerView's layout manager is a GridLayoutManager.
            final GridLayoutManager rvLayoutManager =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();
            rvLayoutManager.setSpanCount(computeSpanCount(
                    ColumnGridLayoutManager.this.columnCount));
        }
    }

}
