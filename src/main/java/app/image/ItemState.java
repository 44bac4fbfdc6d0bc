/*
 * A serializable holder for the display state of one list entry: labels, source, flags,
 * dimensions, rotation and a few untyped lists.
 */
package app.image;

import app.gallery.PhotoItem;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.StringPair;
import com.evsario.photo.activity.ListOfSomethingActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization also writes every non-null field, so the runtime type of each field must
 * itself be serializable.
 */
public class ItemState implements Serializable {
    public boolean visible;
    public StringPair source;
    public boolean marked = false;
    public ArrayList children = null;
    public ArrayList values = null;
    public String title;
    public AppGlobals.ViewCategory group;
    public String subtitle;
    public ListOfSomethingActivity.ResultBitmapState groupMode;
    public boolean checked;
    public boolean enabled;
    public PhotoItem.ItemType viewType;
    public ArrayList extensionList = null;
    public ListOfSomethingActivity.ActivityMode sortMode;
    public int position;
    public String name;
    public String filePath;
    public int orientation;
    public int width;
    public int height;
    public int count = 0;
    public int rotation;
}
