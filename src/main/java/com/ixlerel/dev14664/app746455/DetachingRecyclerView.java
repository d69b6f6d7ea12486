/*
 * A RecyclerView that drops its adapter whenever it is detached from its window, recycling the
 * item views it was showing.
 */
package com.ixlerel.dev14664.app746455;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; the null adapter then leaves
        // the list empty until a new adapter is set.
        swapAdapter(null, true);
    }
}
