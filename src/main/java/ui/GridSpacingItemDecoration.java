/*
 * Adds even gaps between the cells of a RecyclerView grid. An item's column is its adapter
 * position modulo spanCount, and its left and right offsets are shares of spacing chosen so that
 * neighbouring offsets sum to spacing. topOffset sets the gap between rows.
 */
package ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int topOffset;
    private final int spanCount;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spacing, int topOffset, int spanCount, boolean includeEdge) {
        this.spacing = spacing;
        this.topOffset = topOffset;
        this.spanCount = spanCount;
        this.includeEdge = includeEdge;
    }

    //runs for each item
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount; //item column

        // the spacing is split up between the columns so that all gaps are equal

        if (includeEdge) { // padded
            // With spacing 30 and 3 columns, left/right offsets are 30/10, 20/20 and 10/30,
            // leaving 30 px at both outer edges and between items; the first row gets topOffset on
            // top, and every item gets it below.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            //top and bottom padding
            if (position < spanCount) {
                outRect.top = topOffset; //top
            }
            outRect.bottom = topOffset;
        } else {
            //not padded
            outRect.left = column * spacing / spanCount;
            // The same example gives 0/20, 10/10 and 20/0, so the outer edges get no space, and
            // only rows after the first get topOffset on top.
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = topOffset;
            }
        }
    }
}
