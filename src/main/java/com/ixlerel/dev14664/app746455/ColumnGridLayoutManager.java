/*
 * Grid layout manager that, once attached to a RecyclerView on a tablet, changes its column count
 * so that each column stays about as wide as the requested count would make it across the full
 * screen. Attaching triggers the calculation. If the view has not been measured yet, a one-time
 * global layout listener repeats the calculation after layout.
 */
package com.ixlerel.dev14664.app746455;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the count last passed to setSpanCount, and computeSpanCount starts its search from
     * it.
     */
    protected int spanCount;
    /**
     * A weak reference, so the manager does not keep the view alive; while it is empty,
     * computeSpanCount returns the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        spanCount = count;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<>(recyclerView);
        // The view may have no width yet; computeSpanCount then keeps the count and waits for
        // layout.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * On tablets, picks the column count (starting at the given one) whose column width in the
     * attached view comes closest to the column width the given count has across the full screen.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // Keeps the current count for now, and the listener applies the computed count after
            // the first layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (!DisplayUtils.isTablet(context)) {
            return spanCount;
        }

        // For example, with a 1200 px screen and 2 columns, the target is 600 px. A 1900 px view
        // gives 950 px for 2 columns (diff 350), 633 px for 3 (diff 33) and 475 px for 4 (diff
        // 125). The diff for 4 is larger than the previous one, so the loop stops and returns 3.
        int width = recyclerView.getWidth();
        int thumbWidth = DisplayUtils.getScreenWidth(context) / spanCount;
        int newSpanCount = spanCount;
        int minDiff = Integer.MAX_VALUE;
        int oldDiff = Integer.MAX_VALUE;
        // Tries at most nine counts, from spanCount to spanCount + 8, and stops early once the
        // difference starts to grow again.
        for (int i = 0; i < 9; i++) {
            int colCount = spanCount + i;
            int w = width / colCount;
            int diff = Math.abs(w - thumbWidth);
            if (diff < minDiff) {
                minDiff = diff;
                newSpanCount = colCount;
            } else if (diff > oldDiff) {
                break;
            }
            oldDiff = diff;
        }
        return newSpanCount;
    }

    /**
     * Holds a strong reference to the view, but it is registered only until its first callback.
     */
    protected final class GlobalLayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs once; the older method name is used below API 16. It
            // then applies the new count to the layout manager the view has at that time.
            final RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

}
