/*
 * An access-ordered LinkedHashMap that evicts its least recently used entry as soon as an
 * insertion takes it past capacity, so with capacity 20 at most 20 entries remain.
 */
package com.evsario.photo;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruHashMap extends LinkedHashMap {
    protected int capacity;

    public LruHashMap(int capacity) {
        super(capacity + 1, 1.1f, true);
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int _capacity) {
        this.capacity = _capacity;
    }


    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > capacity;
    }
}
