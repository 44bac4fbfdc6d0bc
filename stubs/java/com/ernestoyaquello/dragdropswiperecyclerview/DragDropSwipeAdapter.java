// Stand-in for the ernestoyaquello drag-drop-swipe-recyclerview library (not served by the
// registry): its DragDropSwipeAdapter, only the members the project calls. Rows are inflated from
// the recycler view's item layout; touching the view that getViewToTouchToStartDraggingItem
// returns starts a drag. The stand-in does no swiping.
package com.ernestoyaquello.dragdropswiperecyclerview;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class DragDropSwipeAdapter<T, U extends DragDropSwipeAdapter.ViewHolder> extends RecyclerView.Adapter<U> {

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private List<T> mutableDataSet = new ArrayList<>();

    public DragDropSwipeAdapter() {
    }

    public DragDropSwipeAdapter(List<T> dataSet) {
        mutableDataSet = new ArrayList<>(dataSet);
    }

    /** The adapter keeps its own copy of the items; drags reorder that copy. */
    public List<T> getDataSet() {
        return mutableDataSet;
    }

    public void setDataSet(List<T> dataSet) {
        mutableDataSet = new ArrayList<>(dataSet);
        notifyDataSetChanged();
    }

    protected abstract U getViewHolder(View itemView);

    protected abstract void onBindViewHolder(T item, U viewHolder, int position);

    protected abstract View getViewToTouchToStartDraggingItem(T item, U viewHolder, int position);

    /** Swiping is not implemented by the stand-in; subclasses may still answer. */
    public boolean canBeSwiped(T item, U viewHolder, int position) {
        return true;
    }

    @Override
    public U onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = ((DragDropSwipeRecyclerView) parent).getItemLayoutId();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return getViewHolder(itemView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final U holder, int position) {
        T item = mutableDataSet.get(position);
        onBindViewHolder(item, holder, position);

        View handle = getViewToTouchToStartDraggingItem(item, holder, position);
        if (handle != null) {
            handle.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    RecyclerView parent = (RecyclerView) holder.itemView.getParent();
                    if (parent instanceof DragDropSwipeRecyclerView)
                        ((DragDropSwipeRecyclerView) parent).startDrag(holder);
                }
                return false;
            });
        }
    }

    @Override
    public int getItemCount() {
        return mutableDataSet.size();
    }

    /** Moves one item of the copy and tells the list. */
    void moveItem(int from, int to) {
        T item = mutableDataSet.remove(from);
        mutableDataSet.add(to, item);
        notifyItemMoved(from, to);
    }
}
