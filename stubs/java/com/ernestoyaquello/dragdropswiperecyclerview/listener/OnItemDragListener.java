// Stand-in for the ernestoyaquello drag-drop-swipe-recyclerview library (not served by the
// registry): its OnItemDragListener, only the members the project calls.
package com.ernestoyaquello.dragdropswiperecyclerview.listener;

public interface OnItemDragListener<T> {
    /** Called each time the dragged item passes over another position. */
    void onItemDragged(int previousPosition, int newPosition, T item);

    /** Called once when the dragged item is let go. */
    void onItemDropped(int initialPosition, int finalPosition, T item);
}
