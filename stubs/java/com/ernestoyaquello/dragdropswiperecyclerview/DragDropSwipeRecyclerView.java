// Stand-in for the ernestoyaquello drag-drop-swipe-recyclerview library (not served by the
// registry): its DragDropSwipeRecyclerView, only the members the project calls. Dragging runs on
// an ItemTouchHelper. The row layout comes from the view's item_layout attribute, as in the
// library; the stand-in has no resources of its own, so it looks that attribute up by name.
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;

public class DragDropSwipeRecyclerView extends RecyclerView {

    private int itemLayoutId;
    private OnItemDragListener dragListener;
    private final ItemTouchHelper touchHelper;

    private int dragStartPosition = NO_POSITION;
    private ViewHolder draggedHolder;

    public DragDropSwipeRecyclerView(Context context) {
        this(context, null);
    }

    public DragDropSwipeRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragDropSwipeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            int attrId = context.getResources().getIdentifier("item_layout", "attr", context.getPackageName());
            if (attrId != 0) {
                TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attrId});
                itemLayoutId = a.getResourceId(0, 0);
                a.recycle();
            }
        }
        touchHelper = new ItemTouchHelper(new DragCallback());
        touchHelper.attachToRecyclerView(this);
    }

    public int getItemLayoutId() {
        return itemLayoutId;
    }

    public void setDragListener(OnItemDragListener<?> dragListener) {
        this.dragListener = dragListener;
    }

    void startDrag(ViewHolder holder) {
        touchHelper.startDrag(holder);
    }

    private class DragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            // Only up and down dragging is allowed and no swipe direction is set, so a row can
            // never be swiped here, whereas the library also supports swiping.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
            DragDropSwipeAdapter adapter = (DragDropSwipeAdapter) getAdapter();
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            if (adapter == null || from == NO_POSITION || to == NO_POSITION)
                return false;
            adapter.moveItem(from, to);
            if (dragListener != null)
                dragListener.onItemDragged(from, to, adapter.getDataSet().get(to));
            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                draggedHolder = viewHolder;
                dragStartPosition = viewHolder.getAdapterPosition();
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder == draggedHolder && dragStartPosition != NO_POSITION) {
                int finalPosition = viewHolder.getAdapterPosition();
                DragDropSwipeAdapter adapter = (DragDropSwipeAdapter) getAdapter();
                if (dragListener != null && adapter != null && finalPosition != NO_POSITION)
                    dragListener.onItemDropped(dragStartPosition, finalPosition, adapter.getDataSet().get(finalPosition));
                draggedHolder = null;
                dragStartPosition = NO_POSITION;
            }
        }
    }
}
