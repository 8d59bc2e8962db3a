/*
 * A RecyclerView that clears its adapter whenever it leaves the window, so a caller that attaches
 * it again must set an adapter again.
 */
package com.miritix.petertosh;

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
    // The parent class detaches first; the true flag also removes and recycles the current item
    // views.
    super.onDetachedFromWindow();

    // drop the adapter so it does not keep this view alive
    swapAdapter(null, true);
  }
}
