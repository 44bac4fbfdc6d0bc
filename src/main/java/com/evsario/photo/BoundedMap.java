package com.evsario.photo;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoundedMap extends LinkedHashMap {
    protected int maxSize;

    public BoundedMap(int maxSize) {
        // Access-ordered, so the least recently used entry is evicted first.
        super(maxSize + 1, 1.1f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // Evicts on the put that pushes size past maxSize, so size never exceeds maxSize after a
        // put.
        return size() > maxSize;
    }
}
