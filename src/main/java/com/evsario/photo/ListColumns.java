/*
 * Defines the columns of the detailed list view. loadColumnConfig starts from a fixed default set
 * and, when a file name is set, lets DetailsItemsUtils.fromJson read that JSON into it.
 * getColumnText turns a ThumbnailItem into the text for a column id. The numeric ids link the two,
 * and each ColumnItem carries one id, whether it starts shown, and a string resource for its
 * label.
 */
package com.evsario.photo;

import android.text.TextUtils;
import android.text.format.Formatter;

import app.adapters.ThumbnailItem;

import java.io.File;
import java.util.ArrayList;

public abstract class ListColumns
{
	public static String configFileName;
    public static int defaultColumnCount = 4, minColumnCount = 11, maxColumnCount = 15;
	
	public static DetailsItemList loadColumnConfig()
	{
        DetailsItemList cfg = new DetailsItemList();
        // Defaults are in place before any file is read and stay as they are when configFileName
        // is null.
        cfg.items = defaultColumns();

        if (configFileName != null) {
            DetailsItemsUtils.fromJson(configFileName, cfg);
        }

        return cfg;
	}

    public static String getColumnText(ThumbnailItem item, int viewId) {
        switch (viewId) {
            case 1001:
                return item.mimeName;
            case 1017:
                // An empty mimeName short-circuits to an empty string before getExtension is
                // called.
                return TextUtils.isEmpty(item.mimeName) ? "" : Utils.orEmpty(Utils.getExtension(item.mimeName));
            case 1002:
                return item.path;
            case 1003: {
                String parent = item.label;
                // The label wins. Only when it is empty is the parent directory taken from path;
                // for example, "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM".
                if (TextUtils.isEmpty(parent) && !TextUtils.isEmpty(item.path)) {
                    File f = new File(item.path);
                    parent = f.getParent();
                }
                return Utils.orEmpty(parent);
            }
            case 1004: {
                int imgWidth = item.widthValue;
                int imgHeight = item.heightValue;
                // Both sides must be positive: 4000 and 3000 give "4000 × 3000", and a zero on
                // either side gives an empty string.
                if (imgWidth > 0 && imgHeight > 0) {
                    return imgWidth + " \u00D7 " + imgHeight;
                }
                return "";
            }
            case 1005: {
                long sz = item.fileSize;
                return sz > 0 ? Formatter.formatFileSize(AppState.appContext, sz) : "";
            }
            case 1006: {
                // An item whose widthPx equals 1 gets the video label, and any other gets the
                // image label.
                boolean isVideo = (item.widthPx == 1);
                int resId = isVideo ? R.string.customizeListView_video : R.string.customizeListView_image;
                return AppState.getResourceString(resId);
            }
            case 1007: {
                long taken = item.dateAdded;
                return taken > 0 ? Utils.formatDate(taken) : "";
            }
            case 1008: {
                long modified = item.dateTaken;
                return modified > 0 ? Utils.formatDate(modified) : "";
            }
            case 1009:
                return Utils.formatCamera(Utils.orEmpty(item.cameraMake), item.cameraModel);
            case 1010:
                return TextUtils.join(", ", item.children);
            case 1014:
                return Utils.orEmpty(item.cachedName);
            case 1015:
                return Utils.orEmpty(item.cachedPath);
            case 1016:
                // Shows "scaleY, scaleX" only when both values are set.
                return item.scaleY != null && item.scaleX != null
                        ? item.scaleY + ", " + item.scaleX : "";
        }
        // Ids without a case here yield an empty string rather than null.
        return "";
    }

    private static ArrayList defaultColumns()
    {
        ArrayList<DetailsItem> defaultItems = new ArrayList<DetailsItem>();
        // List order is the default column order. The boolean marks the columns shown at first:
        // six of the fifteen.
        defaultItems.add(new ColumnItem(1001, true, R.string.customizeListView_filename));
        defaultItems.add(new ColumnItem(1017, false, R.string.customizeListView_extension));
        defaultItems.add(new ColumnItem(1004, true, R.string.customizeListView_dimensions));
        defaultItems.add(new ColumnItem(1005, true, R.string.customizeListView_fileSize));
        defaultItems.add(new ColumnItem(1007, true, R.string.customizeListView_dateTaken));
        defaultItems.add(new ColumnItem(1009, true, R.string.customizeListView_camera));
        defaultItems.add(new ColumnItem(1010, true, R.string.customizeListView_tags));
        defaultItems.add(new ColumnItem(1002, false, R.string.customizeListView_fullPath));
        defaultItems.add(new ColumnItem(1003, false, R.string.customizeListView_parentFolder));
        defaultItems.add(new ColumnItem(1006, false, R.string.customizeListView_mediaType));
        defaultItems.add(new ColumnItem(1008, false, R.string.customizeListView_dateModified));
        defaultItems.add(new ColumnItem(1011, false, R.string.customizeListView_rating));
        defaultItems.add(new ColumnItem(1014, false, R.string.customizeListView_titleText));
        defaultItems.add(new ColumnItem(1015, false, R.string.customizeListView_description));
        defaultItems.add(new ColumnItem(1016, false, R.string.customizeListView_location));
        return defaultItems;
    }

    /**
     * Keeps only the resource id and resolves the label text on every getLabel call.
     */
    private static class ColumnItem extends DetailsItem
    {
        private final int labelRes;

        ColumnItem(int id, boolean checked, int labelRes)
        {
            super(id, checked);
            this.labelRes = labelRes;
        }

        @Override
        public String getLabel()
        {
            return AppState.getResourceString(labelRes);
        }
    }
}
