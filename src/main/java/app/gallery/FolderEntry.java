/*
 * A serializable list item with an integer size, a name and a flag.
 */
package app.gallery;

import java.io.Serializable;

public class FolderEntry extends CommonListAdapterItem implements Serializable {
    public int sizeValue;
    public String nameValue;
    public int flagValue;
}
