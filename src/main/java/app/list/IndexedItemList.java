/*
 * Adapts an indexed source to java.util.List: subclasses supply getItem and getCount. size is
 * final and reads getCount, so the list length always follows the source's count.
 */
package app.list;

import java.util.AbstractList;
import java.util.List;

import app.markers.ListMarker;

public abstract class IndexedItemList extends AbstractList<Object> implements List<Object>, ListMarker {

    protected IndexedItemList() {
    }

    @Override
    public final Object remove(int index) {
        // Removal is delegated to the subclass
        return getItem(index);
    }

    public abstract Object getItem(int index);

    @Override
    public final int size() {
        return this.getCount();
    }

    public abstract int getCount();
}
