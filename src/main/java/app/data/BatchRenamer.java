/*
 * Builds a new file name for one image from a rename pattern. Each known token word in the pattern
 * is replaced with a value taken from the file: its name, its last-modified date and time, its
 * decoded pixel size, fields from its media metadata, its tag list, or a running counter.
 * initItems builds the token list once. buildName walks that list and calls resolveValue for each
 * token the pattern contains. resolveValue first lets prepareItem load the file time, metadata or
 * size into fields shared by all tokens of the same file. buildName clears those fields for each
 * file, but the counter state carries over between calls until a setter changes it.
 */
package app.data;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import app.adapters.ThumbnailItem;

import com.evsario.photo.AppState;
import com.evsario.photo.MediaMetadata;
import com.evsario.photo.R;
import com.evsario.photo.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BatchRenamer {
    /**
     * Last-modified time of the current file in milliseconds. A value of 0 means it has not been
     * read yet, so prepareItem calls lastModified at most once per buildName, unless lastModified
     * itself returns 0.
     */
    long fileTime;
    /**
     * BatchRenameItem entries in the order initItems adds them. getItems hands out this same list,
     * so changes a caller makes to it also change what buildName replaces.
     */
    ArrayList items = new ArrayList<BatchRenameItem>();
    /**
     * Counter state: the next number to print, how much it grows after each use, and the minimum
     * digit count. With the defaults, successive files get 01, 02, 03 and so on.
     */
    int counterValue = 1;
    int counterStep = 1;
    int counterWidth = 2;
    /**
     * Filled for the current file by prepareItem. It stays null until a metadata, width or height
     * token needs it.
     */
    MediaMetadata metadata;
    int imageWidth, imageHeight;

    public BatchRenamer() {
        initItems();
    }

    public ArrayList getItems() {
        return items;
    }

    /**
     * If the display path does not exist, the pattern is returned unchanged and no extension is
     * added. Example: pattern "name_counter" for IMG1.jpg, with counter value 1 and width 2. The
     * counter token gives "01" and the name token gives "IMG1", so the result is "IMG1_01."
     * followed by the extension.
     */
    public String buildName(String input, ThumbnailItem ti) {
        File file = new File(ti.getDisplayPath());
        if (file.exists() == false) {
            return input;
        }

        // Clears the values cached for the previous file, so its time, metadata or size are never
        // reused for this one.
        fileTime = 0;
        metadata = null;
        imageWidth = 0;
        imageHeight = 0;
        String extension = Utils.getFileExtension(ti.getDisplayPath());

        // Each item is resolved once, and replace() substitutes every occurrence. A counter token
        // written twice gets the same number and advances only once per file.
        // Items are replaced from the end of the list, so each metadata token is resolved before
        // the plain token whose word it contains.
        for (int i = items.size() - 1; i >= 0; i--) {
            BatchRenameItem ti2 = (BatchRenameItem) items.get(i);
            if (input.contains(ti2.pattern)) {
                String value = resolveValue(ti2, file, ti);
                // resolveValue catches failures and returns an empty string, so a token whose
                // value can't be read is removed from the name rather than left in it.
                if (value != null) {
                    input = input.replace(ti2.pattern, value);
                }
            }
        }

        // Truncation happens before the extension is appended, so the extension is never cut.
        // Example: a 150-character result keeps its first 110 characters plus "___", 113
        // characters in all, and then gets the dot and extension.
        if (input.length() > 110) {
            input = input.substring(0, 110) + "___";
        }

        input += "." + extension;

        return input;
    }

    /**
     * Joins the entries with ", ", so ["beach","sun"] gives "beach, sun". A null or empty list
     * gives an empty string.
     */
    String joinList(final ArrayList<String> list) {
        if (list == null)
            return "";

        StringBuilder sb = null;
        for (String str : list) {
            if (sb == null) {
                sb = new StringBuilder(str);
            } else {
                sb.append(", ");
                sb.append(str);
            }
        }
        if (sb == null)
            return "";

        return sb.toString();
    }

    /**
     * The type number, not the list position, selects the resolver in prepareItem and
     * resolveValue. buildName replaces items in reverse list order.
     */
    void initItems() {
        items.add(new BatchRenameItem(1, "name", AppState.getResourceString(R.string.batchRenameItem_name)));
        items.add(new BatchRenameItem(2, "date", AppState.getResourceString(R.string.batchRenameItem_dateYYYYMMDD)));
        items.add(new BatchRenameItem(3, "time", AppState.getResourceString(R.string.batchRenameItem_timeHHMMSS)));
        items.add(new BatchRenameItem(5, "year", AppState.getResourceString(R.string.batchRenameItem_year)));
        items.add(new BatchRenameItem(6, "month", AppState.getResourceString(R.string.batchRenameItem_month)));
        items.add(new BatchRenameItem(7, "day", AppState.getResourceString(R.string.batchRenameItem_day)));

        items.add(new BatchRenameItem(8, "hours", AppState.getResourceString(R.string.batchRenameItem_hours)));
        items.add(new BatchRenameItem(9, "minutes", AppState.getResourceString(R.string.batchRenameItem_minutes)));
        items.add(new BatchRenameItem(10, "seconds", AppState.getResourceString(R.string.batchRenameItem_seconds)));

        items.add(new BatchRenameItem(13, "metadata:date", AppState.getResourceString(R.string.batchRenameItem_metadataDate)));
        items.add(new BatchRenameItem(14, "metadata:year", AppState.getResourceString(R.string.batchRenameItem_metadataYear)));
        items.add(new BatchRenameItem(15, "metadata:month", AppState.getResourceString(R.string.batchRenameItem_metadataMonth)));
        items.add(new BatchRenameItem(16, "metadata:day", AppState.getResourceString(R.string.batchRenameItem_metadataDay)));

        items.add(new BatchRenameItem(17, "metadata:time", AppState.getResourceString(R.string.batchRenameItem_metadataTime)));
        items.add(new BatchRenameItem(18, "metadata:hours", AppState.getResourceString(R.string.batchRenameItem_metadataHours)));
        items.add(new BatchRenameItem(19, "metadata:minutes", AppState.getResourceString(R.string.batchRenameItem_metadataMinutes)));
        items.add(new BatchRenameItem(20, "metadata:seconds", AppState.getResourceString(R.string.batchRenameItem_metadataSeconds)));

        items.add(new BatchRenameItem(11, "width", AppState.getResourceString(R.string.batchRenameItem_width)));
        items.add(new BatchRenameItem(12, "height", AppState.getResourceString(R.string.batchRenameItem_height)));
        items.add(new BatchRenameItem(4, "counter", AppState.getResourceString(R.string.batchRenameItem_counter)));

        items.add(new BatchRenameItem(21, "metadata:cameraMaker", AppState.getResourceString(R.string.batchRenameItem_metadataCameraMaker)));
        items.add(new BatchRenameItem(22, "metadata:cameraModel", AppState.getResourceString(R.string.batchRenameItem_metadataCameraModel)));

        items.add(new BatchRenameItem(23, "metadata:tags", AppState.getResourceString(R.string.batchRenameItem_metadataTags)));
    }

    /**
     * Loads only what the item's type needs and keeps it in fields, so several tokens of one file
     * share a single lastModified call and a single metadata read. The name type (1) and the
     * counter type (4) need nothing here. The counter and any unknown type fall through the switch
     * without loading anything.
     */
    public void prepareItem(BatchRenameItem item, File file, ThumbnailItem thumbnailItem) {
        switch (item.type) {
            case 1: // name
                break;

            case 2: // date
            case 3: // time
            case 5: // year
            case 6: // month
            case 7: // day

            case 8: // hours
            case 9: // minutes
            case 10: // seconds
                // The zero check means the file time is read once per file, even when several date
                // or time tokens are present.
                if (fileTime == 0) {
                    fileTime = file.lastModified();
                }
                break;

            case 11: // width
            case 12: // height
                // Width and height read the metadata as well, because the orientation decides
                // whether the two sizes are swapped.
                if (metadata == null) {
                    metadata = new MediaMetadata();
                    Utils.readMetadata(file.getAbsolutePath(), metadata, thumbnailItem.getDisplayPath(), thumbnailItem.storageType, thumbnailItem.index, thumbnailItem);
                }
                // A bounds-only decode reads the image header and allocates no pixel memory.
                // Unlike the metadata read, this decode runs again for each width or height token.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                // Example: raw bounds of 4000 x 3000 with ORIENTATION_ROTATE_90 give width 3000
                // and height 4000, which is the size as the image is displayed.
                if (metadata != null) {
                    switch (metadata.orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            int swap = imageWidth;
                            imageWidth = imageHeight;
                            imageHeight = swap;
                            break;
                    }
                }

                break;

            case 13: // metadata:date
            case 17: // metadata:time
            case 14: // metadata:year
            case 15: // metadata:month
            case 16: // metadata:day

            case 18: // metadata:hours
            case 19: // metadata:minutes
            case 20: // metadata:seconds

            case 21: // metadata:cameraMaker
            case 22: // metadata:cameraModel

            case 23: // metadata:tags
                // The tags value comes from thumbnailItem.children, but the tags type still
                // triggers this metadata read.
                if (metadata == null) {
                    metadata = new MediaMetadata();
                    Utils.readMetadata(file.getAbsolutePath(), metadata, thumbnailItem.getDisplayPath(), thumbnailItem.storageType, thumbnailItem.index, thumbnailItem);
                }
                break;
        }
    }

    /**
     * Calls prepareItem first, so the shared fields hold this file's data, and then formats the
     * value chosen by the type. Any exception, for example from the metadata read or a null
     * metadata, yields an empty string. A type with no case also yields an empty string.
     */
    public String resolveValue(BatchRenameItem item, File file, ThumbnailItem thumbnailItem) {
        try {
            prepareItem(item, file, thumbnailItem);

            switch (item.type) {
                case 1: // name
                    return Utils.stripExtension(file.getName());

                case 2: // date
                    // Every date pattern uses Locale.US, so the digits are ASCII, and the device's
                    // default time zone. "yyyyMMdd" gives eight digits: year, then month, then
                    // day.
                    Date dateCreated = new Date(fileTime);
                    return new SimpleDateFormat("yyyyMMdd", Locale.US).format(dateCreated);

                case 3: // time
                    Date timeCreated = new Date(fileTime);
                    return new SimpleDateFormat("HHmmss", Locale.US).format(timeCreated);

                case 5: // year
                    Date yearCreated = new Date(fileTime);
                    return new SimpleDateFormat("yyyy", Locale.US).format(yearCreated);

                case 6: // month
                    Date monthCreated = new Date(fileTime);
                    return new SimpleDateFormat("MM", Locale.US).format(monthCreated);

                case 7: // day
                    Date dayCreated = new Date(fileTime);
                    return new SimpleDateFormat("dd", Locale.US).format(dayCreated);

                case 8: // hours
                    Date hoursCreated = new Date(fileTime);
                    return new SimpleDateFormat("HH", Locale.US).format(hoursCreated);
                case 9: // minutes
                    Date minutesCreated = new Date(fileTime);
                    return new SimpleDateFormat("mm", Locale.US).format(minutesCreated);
                case 10: // seconds
                    Date secondsCreated = new Date(fileTime);
                    return new SimpleDateFormat("ss", Locale.US).format(secondsCreated);

                case 13: // metadata:date
                    // When the metadata has no date taken, each metadata date or time token
                    // resolves to an empty string and is dropped from the name. The file-date
                    // tokens have no such case, because they always have a fileTime to format.
                    if (metadata.dateTaken == null)
                        return "";
                    return new SimpleDateFormat("yyyyMMdd", Locale.US).format(metadata.dateTaken);

                case 14: // metadata:year
                    if (metadata.dateTaken == null)
                        return "";
                    return new SimpleDateFormat("yyyy", Locale.US).format(metadata.dateTaken);

                case 15: // metadata:month
                    if (metadata.dateTaken == null)
                        return "";
                    return new SimpleDateFormat("MM", Locale.US).format(metadata.dateTaken);

                case 16: // metadata:day
                    if (metadata.dateTaken == null)
                        return "";
                    return new SimpleDateFormat("dd", Locale.US).format(metadata.dateTaken);

                case 17: // metadata:time
                    if (metadata.dateTaken == null)
                        return "";
                    return new SimpleDateFormat("HHmmss", Locale.US).format(metadata.dateTaken);

                case 18: // metadata:hours
                    if (metadata.dateTaken == null)
                        return "";
                    return new SimpleDateFormat("HH", Locale.US).format(metadata.dateTaken);

                case 19: // metadata:minutes
                    if (metadata.dateTaken == null)
                        return "";
                    return new SimpleDateFormat("mm", Locale.US).format(metadata.dateTaken);

                case 20: // metadata:seconds
                    if (metadata.dateTaken == null)
                        return "";
                    return new SimpleDateFormat("ss", Locale.US).format(metadata.dateTaken);

                case 21: // metadata:cameraMaker
                    // The maker value is read from metadata.name and the model value from
                    // metadata.extension. A null field gives an empty string.
                    if (metadata.name == null)
                        return "";
                    return metadata.name;

                case 22: // metadata:cameraModel
                    if (metadata.extension == null)
                        return "";
                    return metadata.extension;

                case 11: // width
                    return Integer.toString(imageWidth);

                case 12: // height
                    return Integer.toString(imageHeight);

                case 4: // counter
                    // Pads the number with spaces to counterWidth and then turns the spaces into
                    // zeros. For example, width 3 and value 7 give "  7" and then "007". A number
                    // longer than the width is not cut: width 2 and value 123 give "123".
                    String counterStr = String.format("%" + counterWidth + "s", Integer.toString(counterValue)).replace(' ', '0');
                    // The counter advances after formatting, once per file that uses it. With
                    // value 1 and step 5, this file gets 01 and the next file gets 06.
                    counterValue += counterStep;
                    return counterStr;

                case 23: // metadata:tags
                    // Joins the item's children with ", ". No metadata field is used for this
                    // value.
                    return joinList(thumbnailItem.children);
            }

        } catch (Exception e) {
            return "";
        }

        return "";
    }

    /**
     * These setters take effect from the next counter token. buildName never resets the counter,
     * so setCounterValue is how numbering restarts for a new batch.
     */
    public void setCounterStep(int step) {
        counterStep = step;
    }

    public void setCounterWidth(int width) {
        counterWidth = width;
    }

    public void setCounterValue(int i) {
        counterValue = i;
    }
}
