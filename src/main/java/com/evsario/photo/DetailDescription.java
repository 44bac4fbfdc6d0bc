/*
 * Supplies one labelled line of image details, where kind picks both the label text and which
 * ImageItem fields feed the value. getValue builds the value string once and caches it in value
 * until reset. measure lays that string out at a given width and records the line's height.
 * Depending on kind, the value joins lists of ids or several filter fields, or formats dates,
 * numbers or a pair of numbers. One StringBuilder is shared by all instances and cleared at the
 * start of each getValue call.
 */
package com.evsario.photo;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;

import gallery.ImageItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class DetailDescription {
    /**
     * Selects the label and the value source, 1 to 15; any other number gets the unknown label and
     * an empty value.
     */
    public int kind;
    public boolean showLabel;
    /**
     * Cached result of getValue: null means not yet computed, while an empty string means computed
     * with nothing to show.
     */
    String value;
    /**
     * Text height in pixels from the last measure, 0 when there is no content.
     */
    int height = 0;
    StaticLayout layout;
    /**
     * While true, measure returns at once and keeps the previous height and layout; reset sets it
     * back to false.
     */
    boolean disabled = false;
    /**
     * Static, so one builder serves every instance; it is cleared before each value is built.
     */
    static StringBuilder sharedBuilder = new StringBuilder();
    DecimalFormat numberFormat;
    /**
     * Created once when the class loads, from the device's date and time settings at that moment.
     */
    static java.text.DateFormat dateFormat = DateFormat.getDateFormat(AppGlobals.appContext);
    static java.text.DateFormat timeFormat = DateFormat.getTimeFormat(AppGlobals.appContext);

    public DetailDescription(int kind, boolean showLabel) {
        this.kind = kind;
        this.showLabel = showLabel;
    }

    public String getLabel() {
        // Kinds 1 to 15 map to fixed label strings; anything else falls through to the unknown
        // label.
        switch (kind) {
            case 1:
                return AppGlobals.getStringById(R.string.detailsDescription_dimensions);
            case 2:
                return AppGlobals.getStringById(R.string.detailsDescription_tags);
            case 3:
                return AppGlobals.getStringById(R.string.detailsDescription_fullPath);
            case 4:
                return AppGlobals.getStringById(R.string.detailsDescription_filename);
            case 5:
                return AppGlobals.getStringById(R.string.detailsDescription_title);
            case 6:
                return AppGlobals.getStringById(R.string.detailsDescription_description);
            case 7:
                return AppGlobals.getStringById(R.string.detailsDescription_cameraAndLensInfo);
            case 8:
                return AppGlobals.getStringById(R.string.detailsDescription_photoInfo);
            case 9:
                return AppGlobals.getStringById(R.string.detailsDescription_photoInfo2);
            case 10:
                return AppGlobals.getStringById(R.string.detailsDescription_photoInfo3);
            case 11:
                return AppGlobals.getStringById(R.string.detailsDescription_dateOriginal);
            case 12:
                return AppGlobals.getStringById(R.string.detailsDescription_dateDigitized);
            case 13:
                return AppGlobals.getStringById(R.string.detailsDescription_gps);
            case 14:
                return AppGlobals.getStringById(R.string.detailsDescription_dateLastModified);
            case 15:
                return AppGlobals.getStringById(R.string.detailsDescription_caption);
        }
        return AppGlobals.getStringById(R.string.detailsDescription_unknown);
    }

    public void measure(ImageItem item, int width, Paint paint) {
        if (disabled) {
            return;
        }

        // Copies the paint so the black shadow, offset one pixel right and down, does not change
        // the caller's paint; the shadow radius is 1dp converted to pixels.
        TextPaint p = new TextPaint(paint);
        p.setShadowLayer(AppUtils.dpToPixels(1.0f), 1.0f, 1.0f, Color.BLACK);
        String content = getValue(item);
        // Empty content clears the layout so the line takes no height.
        if (content == null || content.equals("")) {
            height = 0;
            layout = null;
        } else {
            // With a null item and a non-empty cached value, layout and height keep their earlier
            // values.
            if (item != null) {
                // Uses line spacing multiplier 1, extra spacing 0 and no font padding, so height
                // is the natural height of the wrapped text at this width.
                layout = new StaticLayout(content, p, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                height = layout.getHeight();

            }

        }
    }

    public void ensureNumberFormat() {
        // Created once per instance with grouping on and at most two decimals, so in an English
        // locale 1234.567 prints as 1,234.57.
        if (numberFormat == null) {
            numberFormat = new DecimalFormat();
            numberFormat.setGroupingUsed(true);
            DecimalFormatSymbols symbols = numberFormat.getDecimalFormatSymbols();
            numberFormat.setDecimalFormatSymbols(symbols);
            numberFormat.setMaximumFractionDigits(2);
        }
    }

    public String getValue(ImageItem item) {
        ensureNumberFormat();
        // Cleared first so case 1 formats into an empty buffer.
        sharedBuilder.setLength(0);

        // Computed only while value is null; later calls return the cached string until reset,
        // even when given a different item.
        if (value == null) {
            switch (kind) {
                case 1:
                    value = AppUtils.formatDimensions(item.loadTime, item.targetWidth, item.targetHeight, sharedBuilder, numberFormat, false);
                    break;
                case 2: {
                    value = item.statusText;
                    break;
                }
                case 3: {
                    value = item.path;
                    break;
                }
                case 4: {
                    value = item.extension;
                    break;
                }
                case 5: {
                    // Without a fileSource the value stays null and becomes empty below.
                    if (item.fileSource != null) {
                        String folderNames = null;
                        try {
                            // Joined with ", ", e.g. ["a", "b"] gives "a, b". If the list changes
                            // during iteration, nothing is cached and the next call tries again.
                            for (String folderId : (ArrayList<String>) item.fileSource.folderIds) {
                                folderNames = (folderNames == null ? "" : folderNames + ", ") + folderId;
                            }
                        } catch (ConcurrentModificationException e) {
                            return "";
                        }

                        value = AppUtils.appendText(value, folderNames);
                    }

                    break;
                }
                case 6: {
                    if (item.fileSource != null) {
                        String albumNames = null;
                        // Joined with ", " the same way as case 5, so ["x", "y"] gives "x, y".
                        for (String folderId : (ArrayList<String>) item.fileSource.albumIds) {
                            albumNames = (albumNames == null ? "" : albumNames + ", ") + folderId;
                        }

                        value = AppUtils.appendText(value, albumNames);
                    }

                    break;
                }
                case 7: {

                    if (item.fileSource != null) {
                        value = AppUtils.appendText(value, item.fileSource.titleFilter);
                        value = AppUtils.appendText(value, item.fileSource.nameFilter);
                        value = AppUtils.appendText(value, item.fileSource.pathFilter);
                    }

                    break;
                }
                case 8: {
                    if (item.fileSource != null)
                        value = AppUtils.formatPhotoInfo(item.fileSource);
                    break;
                }
                case 9: {
                    if (item.fileSource != null) {
                        // Null filters are passed as empty strings so appendText always gets a
                        // non-null argument; the order is region, lens, country, state, city.
                        value = AppUtils.appendText(value,
                                item.fileSource.regionFilter == null ? "" : item.fileSource.regionFilter);
                        value = AppUtils.appendText(value,
                                item.fileSource.lensFilter == null ? "" : item.fileSource.lensFilter);
                        value = AppUtils.appendText(value,
                                item.fileSource.countryFilter == null ? "" : item.fileSource.countryFilter);
                        value = AppUtils.appendText(value,
                                item.fileSource.stateFilter == null ? "" : item.fileSource.stateFilter);
                        value = AppUtils.appendText(value,
                                item.fileSource.cityFilter == null ? "" : item.fileSource.cityFilter);
                    }


                    break;
                }
                case 10: {
                    if (item.fileSource != null) {
                        // Same null-to-empty handling, camera model first and then software.
                        value = AppUtils.appendText(value,
                                item.fileSource.cameraModelFilter == null ? "" : item.fileSource.cameraModelFilter);
                        value = AppUtils.appendText(value,
                                item.fileSource.softwareFilter == null ? "" : item.fileSource.softwareFilter);
                    }
                    break;
                }
                case 11: {
                    // A null date leaves value null, which becomes an empty string below.
                    if (item.fileSource.modifiedDate != null) {
                        value = AppUtils.formatDateTime(item.fileSource.modifiedDate.getTime());
                    }
                    break;
                }
                case 12: {
                    if (item.fileSource.endDate != null) {
                        value = AppUtils.formatDateTime(item.fileSource.endDate.getTime());
                    }
                    break;
                }
                case 13: {
                    if (item.fileSource.maxExposure != null && item.fileSource.minExposure != null) {
                        if (item.fileSource.copyrightFilter == null) {
                            value = AppUtils.formatCoordinate(item.fileSource.minExposure.floatValue(), true) + ", "
                                    + AppUtils.formatCoordinate(item.fileSource.maxExposure.floatValue(), false);
                        } else {
                            value = item.fileSource.copyrightFilter + ": " + item.fileSource.minExposure + ", "
                                    + item.fileSource.maxExposure;

                        }
                    }
                    break;
                }
                case 14: {
                    // A dateModified of 0 counts as no date and yields an empty value.
                    if (item.dateModified != 0) {
                        value = AppUtils.formatDateTime(item.dateModified);
                    }
                    break;
                }
                case 15: {
                    value = AppUtils.appendText(value, item.fileSource.captionFilter);
                    break;
                }
            }
        }

        // Storing the empty string marks the value as computed, so an item with nothing to show is
        // not evaluated again until reset; only the early return in case 5 skips this and leaves
        // value null.
        if (value == null)
            value = "";

        return value;
    }

    /**
     * Call this before reusing the line for another item, because getValue keeps returning the
     * cached string otherwise; it also lets measure run again.
     */
    public void reset() {
        value = null;
        disabled = false;
    }

}
