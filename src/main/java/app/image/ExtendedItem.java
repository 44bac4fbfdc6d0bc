/*
 * An ItemState that also carries a progress dialog fragment and two untyped lists.
 */
package app.image;

import java.util.ArrayList;

import app.dialogs.ProgressDialogFragment;

public class ExtendedItem extends ItemState {
    public ProgressDialogFragment info;
    public ArrayList folderList;
    public ArrayList pathsList;
}
