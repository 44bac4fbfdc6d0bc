/*
 * List item marked Serializable, adding a label, a size and a sort key.
 */
package app.adapters;

import java.io.Serializable;

public class SerializableItem extends ListItem implements Serializable {
    public String label;
    public int size;
    public int sortKey;
}
