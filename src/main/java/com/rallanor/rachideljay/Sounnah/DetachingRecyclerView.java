/*
 * A RecyclerView that drops its adapter whenever it is removed from its window; its constructors
 * only pass through to RecyclerView.
 */
package com.rallanor.rachideljay.Sounnah;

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
        // Passing true removes and recycles the views currently shown while the adapter is
        // detached.
        swapAdapter(null, true);
    }
}
