/*
 * A list item holding an untyped list of further items.
 */
package app.gallery;

import java.util.ArrayList;

public class EntryList extends CommonListAdapterItem {
    public ArrayList items = new ArrayList();
}
