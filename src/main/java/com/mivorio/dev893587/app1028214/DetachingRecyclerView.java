/*
 * A RecyclerView that clears its adapter once it is removed from a window, recycling the item
 * views it still held.
 */
package com.mivorio.dev893587.app1028214;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the base detach handling; passing true recycles the current child views while
        // the adapter is removed.
        swapAdapter(null, true);
    }
}
