/*
 * Serializable labelled result. label, type and the enabled, pinned and expanded flags are
 * serialized, while transient fields come back as Java defaults, so sortable reads false after
 * deserializing.
 */
package app.gallery;

import java.io.Serializable;

public class ResultItem implements Serializable {
    public String label;
    public int type;
    public boolean enabledFlag = false;
    public boolean pinnedFlag = false;
    public boolean expandedFlag = false;
    public transient boolean loadedFlag = false;
    public transient boolean visibleFlag = false;
    public transient boolean selectedFlag = false;
    public transient int loadCount = 0;
    public transient boolean sortable = true;
    public transient int sortOrder = 0;
    public transient String cachedText = null;

    @Override
    public String toString() {
        return label;
    }
}
