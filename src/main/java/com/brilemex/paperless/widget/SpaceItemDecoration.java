/*
 * A RecyclerView decoration that adds the same vertical space above and below every item and
 * leaves the sides alone.
 */
package com.brilemex.paperless.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpaceItemDecoration(int spacing) {
        this.spacing= spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Views whose position is NO_POSITION get no offsets.
        if (parent.getChildPosition(view) != RecyclerView.NO_POSITION) {
            // Each neighbour adds its own margin, so with spacing 8 the gap between two items is
            // 16.
            outRect.top = spacing;
            outRect.bottom = spacing;
        }
    }
}
