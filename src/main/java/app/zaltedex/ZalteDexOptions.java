/*
 * Holds the localized choices for editing smart-album rules. It lists each field that can be
 * filtered, the operator codes offered per kind of field, and the units for age. The constructor
 * fills every list once, by calling initOptions, and reads each label from the app's string
 * resources at that moment, so AppState.appContext must be ready before an instance is built.
 * createCondition maps a SmartField to a new empty condition object of the matching class. The
 * three index methods turn a stored field, operator code or age-unit code into a position in these
 * lists, and each falls back differently when nothing matches: -1, 0 and 2.
 */
package app.zaltedex;

import com.evsario.photo.AppState;
import com.evsario.photo.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ZalteDexOptions {
    /**
     * One FilterItem per SmartField, in the display order set by initOptions, which differs from
     * the enum's declaration order.
     */
    public ArrayList<FilterItem> rules = new ArrayList();
    /**
     * Codes 1 and 2; folderOperators holds separate entries with the same two codes and labels.
     */
    public ArrayList<OperatorItem> inclusionOperators = new ArrayList();
    /**
     * Codes match those tested by TagCondition: 3, 4 and 5 for the tag list, then 9, 10, 11, 13,
     * 12 and 14 for text, in that order.
     */
    public ArrayList<OperatorItem> tagOperators = new ArrayList();
    /**
     * Codes 6, 7, 8 and 21.
     */
    public ArrayList<OperatorItem> dateOperators = new ArrayList();
    public ArrayList<OperatorItem> folderOperators = new ArrayList();
    /**
     * Nine entries; code 22 appears only in this list.
     */
    public ArrayList<OperatorItem> stringOperators = new ArrayList();
    /**
     * numberOperators and floatOperators hold the same six codes, 15 to 20, as separate objects.
     */
    public ArrayList<OperatorItem> numberOperators = new ArrayList();
    public ArrayList<OperatorItem> floatOperators = new ArrayList();
    /**
     * Codes 0, 1 and 2, which equal each entry's position in the list.
     */
    public ArrayList<AgeUnitOption> ageUnits = new ArrayList();

    /**
     * Each instance builds its own lists, so editing one instance's lists does not affect another.
     */
    public ZalteDexOptions() {
        initOptions();
    }

    /**
     * Every current SmartField value has a case here, each returning a new object with default
     * fields; the default branch returns null.
     */
    public static SmartCondition createCondition(SmartField type) {
        switch (type) {
            case Tag:
                return new TagCondition();
            case Rating:
                return new RatingCondition();
            case Folder:
                return new FolderCondition();
            case DatePhotoTaken:
                return new DatePhotoTakenCondition();
            case Orientation:
                return new OrientationCondition();
            case MediaType:
                return new MediaTypeCondition();
            case ExtensionType:
                return new ExtensionTypeCondition();
            case FileName:
                return new FileNameCondition();
            case FullPath:
                return new FullPathCondition();
            case SizeInMP:
                return new SizeInMPCondition();
            case NumberOfTags:
                return new NumberOfTagsCondition();
            case IsFavorite:
                return new IsFavoriteCondition();
            case HasGpsData:
                return new HasGpsDataCondition();
            case DateModified:
                return new DateModifiedCondition();
            default:
                return null;
        }
    }

    /**
     * Labels are copied into the items when they are built, so a later locale change is not
     * reflected until a new instance is made.
     */
    private void initOptions() {
        FilterItem folderRule = new FilterItem(SmartField.Folder, AppState.appContext.getResources().getString(R.string.zalteDexManager_folder), FieldType.Folder, true);
        this.rules.add(folderRule);
        FilterItem dateTakenRule = new FilterItem(SmartField.DatePhotoTaken, AppState.appContext.getResources().getString(R.string.zalteDexManager_dateTaken), FieldType.Date, true);
        this.rules.add(dateTakenRule);
        FilterItem tagRule = new FilterItem(SmartField.Tag, AppState.appContext.getResources().getString(R.string.zalteDexManager_tag), FieldType.Tag, true);
        this.rules.add(tagRule);
        FilterItem numberOfTagsRule = new FilterItem(SmartField.NumberOfTags, AppState.appContext.getResources().getString(R.string.zalteDexManager_numberOfTags), FieldType.Integer, false);
        this.rules.add(numberOfTagsRule);
        FilterItem ratingRule = new FilterItem(SmartField.Rating, AppState.appContext.getResources().getString(R.string.zalteDexManager_rating), FieldType.Rating, true);
        this.rules.add(ratingRule);
        FilterItem orientationRule = new FilterItem(SmartField.Orientation, AppState.appContext.getResources().getString(R.string.zalteDexManager_orientation), FieldType.Orientation, false);
        this.rules.add(orientationRule);
        FilterItem mediaTypeRule = new FilterItem(SmartField.MediaType, AppState.appContext.getResources().getString(R.string.zalteDexManager_mediaType), FieldType.MediaType, false);
        this.rules.add(mediaTypeRule);
        FilterItem extensionTypeRule = new FilterItem(SmartField.ExtensionType, AppState.appContext.getResources().getString(R.string.zalteDexManager_extensionType), FieldType.ExtensionType, false);
        this.rules.add(extensionTypeRule);
        FilterItem fileNameRule = new FilterItem(SmartField.FileName, AppState.appContext.getResources().getString(R.string.zalteDexManager_fileName), FieldType.String, false);
        this.rules.add(fileNameRule);
        FilterItem fullPathRule = new FilterItem(SmartField.FullPath, AppState.appContext.getResources().getString(R.string.zalteDexManager_fullPath), FieldType.String, false);
        this.rules.add(fullPathRule);
        FilterItem sizeInMPRule = new FilterItem(SmartField.SizeInMP, AppState.appContext.getResources().getString(R.string.zalteDexManager_sizeInMP), FieldType.Float, false);
        this.rules.add(sizeInMPRule);
        FilterItem isFavoriteRule = new FilterItem(SmartField.IsFavorite, AppState.appContext.getResources().getString(R.string.zalteDexManager_favorite), FieldType.IsFavorite, false);
        this.rules.add(isFavoriteRule);
        FilterItem hasGpsData = new FilterItem(SmartField.HasGpsData, AppState.appContext.getResources().getString(R.string.zalteDexManager_gpsData), FieldType.HasGpsData, false);
        this.rules.add(hasGpsData);
        FilterItem dateModified = new FilterItem(SmartField.DateModified, AppState.appContext.getResources().getString(R.string.zalteDexManager_dateLastModified), FieldType.Date, false);
        this.rules.add(dateModified);
        // Inclusion and folder lists use the same codes 1 and 2 for the same two labels.
        OperatorItem inrem1 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_included), 1);
        this.inclusionOperators.add(inrem1);
        OperatorItem inrem2 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_excluded), 2);
        this.inclusionOperators.add(inrem2);
        OperatorItem trem0 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_includedAll), 3);
        this.tagOperators.add(trem0);
        OperatorItem trem1 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_includedAtLeastOne), 4);
        this.tagOperators.add(trem1);
        OperatorItem trem2 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_excludedAll), 5);
        this.tagOperators.add(trem2);
        // Codes 9 to 14 keep the same meaning as in stringOperators, so text-matching codes are
        // shared across field kinds.
        OperatorItem tstrem0 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_contains), 9);
        this.tagOperators.add(tstrem0);
        OperatorItem tstrem1 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_doesNotContain), 10);
        this.tagOperators.add(tstrem1);
        OperatorItem tstrem2 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_startsWith), 11);
        this.tagOperators.add(tstrem2);
        // Here 13 comes before 12, while stringOperators lists 12 first, so the same code sits at
        // different positions: 12 is at index 7 in this list and at index 4 in stringOperators.
        OperatorItem tstrem3 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_doesNotStartWith), 13);
        this.tagOperators.add(tstrem3);
        OperatorItem tstrem4 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_endsWith), 12);
        this.tagOperators.add(tstrem4);
        OperatorItem tstrem5 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_doesNotEndWith), 14);
        this.tagOperators.add(tstrem5);
        // Date operators use codes 6, 7 and 8, then 21 last, so codes here are not contiguous.
        OperatorItem drem0 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_onDate), 6);
        this.dateOperators.add(drem0);
        OperatorItem drem1 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_beforeDate), 7);
        this.dateOperators.add(drem1);
        OperatorItem drem2 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_afterDate), 8);
        this.dateOperators.add(drem2);
        OperatorItem drem3 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_inTheLast), 21);
        this.dateOperators.add(drem3);
        OperatorItem dfrem0 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_included), 1);
        this.folderOperators.add(dfrem0);
        OperatorItem dfrem1 = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_excluded), 2);
        this.folderOperators.add(dfrem1);
        // srem is reassigned for each entry, but each add stores a newly built object, so earlier
        // entries are not overwritten.
        OperatorItem srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_contains), 9);
        this.stringOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_containsOneOfStrings), 22);
        this.stringOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_doesNotContain), 10);
        this.stringOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_startsWith), 11);
        this.stringOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_endsWith), 12);
        this.stringOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_doesNotStartWith), 13);
        this.stringOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_doesNotEndWith), 14);
        this.stringOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_equals), 15);
        this.stringOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_doesNotEqual), 16);
        this.stringOperators.add(srem);
        // Entries from here on fill numberOperators, then floatOperators, with codes 15 to 20 in
        // ascending order in both.
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_equals), 15);
        this.numberOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_doesNotEqual), 16);
        this.numberOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_lessThan), 17);
        this.numberOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_lessThanOrEqual), 18);
        this.numberOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_greaterThan), 19);
        this.numberOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_greaterThanOrEqual), 20);
        this.numberOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_equals), 15);
        this.floatOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_doesNotEqual), 16);
        this.floatOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_lessThan), 17);
        this.floatOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_lessThanOrEqual), 18);
        this.floatOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_greaterThan), 19);
        this.floatOperators.add(srem);
        srem = new OperatorItem(AppState.appContext.getResources().getString(R.string.zalteDexManager_greaterThanOrEqual), 20);
        this.floatOperators.add(srem);
        // Age-unit labels are read through AppState.getResourceString rather than appContext
        // directly, with code 0, 1 and 2 for years, months and days.
        AgeUnitOption aguo = new AgeUnitOption(AppState.getResourceString(R.string.zalteDexManager_years), 0);
        this.ageUnits.add(aguo);
        aguo = new AgeUnitOption(AppState.getResourceString(R.string.zalteDexManager_months), 1);
        this.ageUnits.add(aguo);
        aguo = new AgeUnitOption(AppState.getResourceString(R.string.zalteDexManager_days), 2);
        this.ageUnits.add(aguo);
    }

    /**
     * Returns the position in rules, not the enum ordinal: indexOfField(SmartField.Tag) is 2
     * although Tag.ordinal() is 3. It returns -1 only when no rule has the type, such as for null.
     */
    public int indexOfField(SmartField type) {
        int i = 0;
        Iterator it = this.rules.iterator();
        while (it.hasNext()) {
            if (((FilterItem) it.next()).type == type) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the position of the first entry whose code matches, or 0 when none does; for
     * example, looking up date code 6 in tagOperators yields 0, which is the entry with code 3.
     */
    public int indexOfOperator(ArrayList<OperatorItem> items, int operator) {
        int i = 0;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            if (((OperatorItem) it.next()).code == operator) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Returns 2 when no code matches, which in ageUnits as built by initOptions is the days entry.
     */
    public int indexOfAgeUnit(ArrayList<AgeUnitOption> items, int ageUnit) {
        int i = 0;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            if (((AgeUnitOption) it.next()).code == ageUnit) {
                return i;
            }
            i++;
        }
        return 2;
    }

    /**
     * Several fields share one kind: FileName and FullPath are String, and DatePhotoTaken and
     * DateModified are Date.
     */
    public enum FieldType {
        Folder,
        Date,
        Tag,
        Rating,
        Orientation,
        MediaType,
        ExtensionType,
        String,
        Float,
        Integer,
        IsFavorite,
        HasGpsData
    }

    /**
     * Each value has one rule in initOptions and one case in createCondition; a new value without
     * both would make indexOfField return -1 and createCondition return null.
     */
    public enum SmartField {
        Folder,
        DatePhotoTaken,
        DateModified,
        Tag,
        Rating,
        Orientation,
        MediaType,
        ExtensionType,
        FileName,
        SizeInMP,
        NumberOfTags,
        IsFavorite,
        HasGpsData,
        FullPath
    }
}
