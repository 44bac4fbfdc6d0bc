// Stand-in for the mobeta DragSortListView library (com.mobeta.android.dslv, not served by the
// registry): only the members the project calls. A row is dragged by pressing its drag handle
// (the view with id drag_handle, which the library takes from its drag_handle_id attribute) and
// is dropped where the finger is lifted; the DropListener then moves the item. No floating view
// is drawn.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private final int dragHandleId;
    private int dragFrom = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHandleId = context.getResources().getIdentifier("drag_handle", "id", context.getPackageName());
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    private boolean isOnDragHandle(int position, int x, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || dragHandleId == 0)
            return false;
        View handle = row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != VISIBLE)
            return false;
        Rect r = new Rect();
        handle.getDrawingRect(r);
        offsetDescendantRectToMyCoords(handle, r);
        return r.contains(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX(), y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION && isOnDragHandle(position, x, y)) {
                dragFrom = position;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION)
            return super.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP: {
                int y = (int) ev.getY();
                int to = pointToPosition((int) ev.getX(), y);
                if (to == INVALID_POSITION)
                    to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                int from = dragFrom;
                dragFrom = INVALID_POSITION;
                if (dropListener != null && to != INVALID_POSITION)
                    dropListener.drop(from, to);
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                dragFrom = INVALID_POSITION;
                return true;
            default:
                return true;
        }
    }
}
