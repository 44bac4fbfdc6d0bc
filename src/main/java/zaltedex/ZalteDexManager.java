/*
 * Builds, once per instance, the lists an editor for these conditions can offer: filterable
 * fields, operator choices for each kind of value, and time units for in-the-last dates. Each
 * entry gets a label read from the app's string resources. The constructor fills every list, so
 * AppGlobals.appContext must be usable before an instance is created. The index methods turn a
 * stored numeric code back into a position in those lists. createCondition maps a FieldType to a
 * new, empty condition object.
 */
package zaltedex;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ZalteDexManager {
    /**
     * Options for date conditions, codes 6, 7, 8 and 21.
     */
    public ArrayList dateOperators = new ArrayList();
    /**
     * FieldDescriptor entries in menu order, which differs from the declaration order of
     * FieldType. indexOfField reports positions in this list, not enum ordinals.
     */
    public ArrayList fieldDescriptors = new ArrayList();
    public ArrayList floatOperators = new ArrayList();
    public ArrayList folderOperators = new ArrayList();
    /**
     * Codes 1 and 2, the same pair as folderOperators, held in separate option objects.
     */
    public ArrayList inclusionOperators = new ArrayList();
    public ArrayList integerOperators = new ArrayList();
    public ArrayList stringOperators = new ArrayList();
    public ArrayList tagOperators = new ArrayList();
    /**
     * InLastOption entries with values 0, 1 and 2, which equal their positions.
     */
    public ArrayList timeUnits = new ArrayList();

    /**
     * One constant per kind of condition. createCondition has a case for each of the fourteen.
     */
    public enum FieldType {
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

    /**
     * Kind of value an editor collects for a field. Fields can share one: FileName and FullPath
     * both use String, and both date fields use Date.
     */
    public enum ValueType {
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
     * Returns a new condition with no fields set. Every current FieldType constant has a case, so
     * the null default is not reached for any of them. A null argument makes the switch throw
     * NullPointerException.
     */
    public static ZalteDexCondition createCondition(FieldType fieldType) {
        switch (fieldType) {
            case Folder:
                return new FolderCondition();
            case DatePhotoTaken:
                return new DatePhotoTakenCondition();
            case DateModified:
                return new DateModifiedCondition();
            case Tag:
                return new TagCondition();
            case Rating:
                return new RatingCondition();
            case Orientation:
                return new OrientationCondition();
            case MediaType:
                return new MediaTypeCondition();
            case ExtensionType:
                // ExtensionType is served by ExtensionCriteria.
                return new ExtensionCriteria();
            case FileName:
                return new FileNameCondition();
            case SizeInMP:
                return new SizeInMPCondition();
            case NumberOfTags:
                return new NumberOfTagsCondition();
            case IsFavorite:
                return new IsFavoriteCondition();
            case HasGpsData:
                return new HasGpsDataCondition();
            case FullPath:
                return new FullPathCondition();
            default:
                return null;
        }
    }

    public ZalteDexManager() {
        initialize();
    }

    private void initialize() {
        // The fourth argument is true only for Folder, DatePhotoTaken, Tag and Rating; every later
        // descriptor passes false.
        FieldDescriptor fieldDescriptor = new FieldDescriptor(FieldType.Folder, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_folder), ValueType.Folder, true);
        this.fieldDescriptors.add(fieldDescriptor);
        fieldDescriptor = new FieldDescriptor(FieldType.DatePhotoTaken, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_dateTaken), ValueType.Date, true);
        this.fieldDescriptors.add(fieldDescriptor);
        ValueType valueType = ValueType.Tag;
        FieldType fieldType = FieldType.Tag;
        fieldDescriptor = new FieldDescriptor(fieldType, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_tag), valueType, true);
        this.fieldDescriptors.add(fieldDescriptor);
        ValueType valueType2 = ValueType.Integer;
        fieldType = FieldType.NumberOfTags;
        // NumberOfTags follows Tag in this list, so its index is 3 although its FieldType ordinal
        // is 10.
        fieldDescriptor = new FieldDescriptor(fieldType, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_numberOfTags), valueType2, false);
        this.fieldDescriptors.add(fieldDescriptor);
        ValueType valueType3 = ValueType.Rating;
        fieldType = FieldType.Rating;
        fieldDescriptor = new FieldDescriptor(fieldType, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_rating), valueType3, true);
        this.fieldDescriptors.add(fieldDescriptor);
        ValueType valueType4 = ValueType.Orientation;
        fieldType = FieldType.Orientation;
        fieldDescriptor = new FieldDescriptor(fieldType, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_orientation), valueType4, false);
        this.fieldDescriptors.add(fieldDescriptor);
        ValueType valueType5 = ValueType.MediaType;
        fieldType = FieldType.MediaType;
        fieldDescriptor = new FieldDescriptor(fieldType, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_mediaType), valueType5, false);
        this.fieldDescriptors.add(fieldDescriptor);
        ValueType valueType6 = ValueType.ExtensionType;
        fieldType = FieldType.ExtensionType;
        fieldDescriptor = new FieldDescriptor(fieldType, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_extensionType), valueType6, false);
        this.fieldDescriptors.add(fieldDescriptor);
        ValueType valueType7 = ValueType.String;
        fieldType = FieldType.FileName;
        fieldDescriptor = new FieldDescriptor(fieldType, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_fileName), valueType7, false);
        this.fieldDescriptors.add(fieldDescriptor);
        valueType7 = ValueType.String;
        fieldType = FieldType.FullPath;
        fieldDescriptor = new FieldDescriptor(fieldType, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_fullPath), valueType7, false);
        this.fieldDescriptors.add(fieldDescriptor);
        fieldDescriptor = new FieldDescriptor(FieldType.SizeInMP, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_sizeInMP), ValueType.Float, false);
        this.fieldDescriptors.add(fieldDescriptor);
        fieldDescriptor = new FieldDescriptor(FieldType.IsFavorite, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_favorite), ValueType.IsFavorite, false);
        this.fieldDescriptors.add(fieldDescriptor);
        fieldDescriptor = new FieldDescriptor(FieldType.HasGpsData, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_gpsData), ValueType.HasGpsData, false);
        this.fieldDescriptors.add(fieldDescriptor);
        // DateModified is added last, at index 13, although its ordinal is 2.
        FieldDescriptor dateModified = new FieldDescriptor(FieldType.DateModified, AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_dateLastModified), ValueType.Date, false);
        this.fieldDescriptors.add(dateModified);
        // The number passed with each label is the operator code that a condition stores and that
        // indexOfOperator searches for.
        OperatorOption included = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_included), 1);
        this.folderOperators.add(included);
        OperatorOption excluded = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_excluded), 2);
        this.folderOperators.add(excluded);
        // Tag choices. The list puts 13 before 12, so position does not follow code order: code 12
        // sits at index 7.
        OperatorOption includedAll = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_includedAll), 3);
        this.tagOperators.add(includedAll);
        OperatorOption includedAny = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_includedAtLeastOne), 4);
        this.tagOperators.add(includedAny);
        OperatorOption excludedAll = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_excludedAll), 5);
        this.tagOperators.add(excludedAll);
        OperatorOption contains = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_contains), 9);
        this.tagOperators.add(contains);
        OperatorOption doesNotContain = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_doesNotContain), 10);
        this.tagOperators.add(doesNotContain);
        OperatorOption startsWith = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_startsWith), 11);
        this.tagOperators.add(startsWith);
        OperatorOption doesNotStartsWith = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_doesNotStartWith), 13);
        this.tagOperators.add(doesNotStartsWith);
        OperatorOption endsWith = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_endsWith), 12);
        this.tagOperators.add(endsWith);
        OperatorOption doesNotEndsWith = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_doesNotEndWith), 14);
        this.tagOperators.add(doesNotEndsWith);
        // Date choices. 21 is the in-the-last operator, paired with timeUnits.
        OperatorOption onDate = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_onDate), 6);
        this.dateOperators.add(onDate);
        OperatorOption beforeDate = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_beforeDate), 7);
        this.dateOperators.add(beforeDate);
        OperatorOption afterDate = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_afterDate), 8);
        this.dateOperators.add(afterDate);
        OperatorOption inTheLast = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_inTheLast), 21);
        this.dateOperators.add(inTheLast);
        // Each list gets its own new option objects, even where the label and code repeat an
        // earlier list.
        included = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_included), 1);
        this.inclusionOperators.add(included);
        excluded = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_excluded), 2);
        this.inclusionOperators.add(excluded);
        contains = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_contains), 9);
        this.stringOperators.add(contains);
        // Code 22 appears only in the string list.
        OperatorOption containsOneOfStrings = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_containsOneOfStrings), 22);
        this.stringOperators.add(containsOneOfStrings);
        doesNotContain = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_doesNotContain), 10);
        this.stringOperators.add(doesNotContain);
        startsWith = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_startsWith), 11);
        this.stringOperators.add(startsWith);
        endsWith = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_endsWith), 12);
        this.stringOperators.add(endsWith);
        doesNotStartsWith = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_doesNotStartWith), 13);
        this.stringOperators.add(doesNotStartsWith);
        doesNotEndsWith = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_doesNotEndWith), 14);
        this.stringOperators.add(doesNotEndsWith);
        OperatorOption equals = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_equals), 15);
        this.stringOperators.add(equals);
        OperatorOption doesNotEqual = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_doesNotEqual), 16);
        this.stringOperators.add(doesNotEqual);
        // Integer choices use codes 15 to 20 in ascending order, so code 15 is at index 0 and 20
        // at index 5.
        equals = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_equals), 15);
        this.integerOperators.add(equals);
        doesNotEqual = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_doesNotEqual), 16);
        this.integerOperators.add(doesNotEqual);
        OperatorOption lessThan = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_lessThan), 17);
        this.integerOperators.add(lessThan);
        OperatorOption lessThanEqual = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_lessThanOrEqual), 18);
        this.integerOperators.add(lessThanEqual);
        OperatorOption greaterThan = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_greaterThan), 19);
        this.integerOperators.add(greaterThan);
        OperatorOption greaterThanEqual = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_greaterThanOrEqual), 20);
        this.integerOperators.add(greaterThanEqual);
        // Float choices repeat the integer codes and order exactly.
        equals = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_equals), 15);
        this.floatOperators.add(equals);
        doesNotEqual = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_doesNotEqual), 16);
        this.floatOperators.add(doesNotEqual);
        lessThan = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_lessThan), 17);
        this.floatOperators.add(lessThan);
        lessThanEqual = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_lessThanOrEqual), 18);
        this.floatOperators.add(lessThanEqual);
        greaterThan = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_greaterThan), 19);
        this.floatOperators.add(greaterThan);
        greaterThanEqual = new OperatorOption(AppGlobals.appContext.getResources().getString(R.string.zalteDexManager_greaterThanOrEqual), 20);
        this.floatOperators.add(greaterThanEqual);
        // These labels come through AppGlobals.getStringById rather than the resources call used
        // above.
        InLastOption years = new InLastOption(AppGlobals.getStringById(R.string.zalteDexManager_years), 0);
        this.timeUnits.add(years);
        InLastOption months = new InLastOption(AppGlobals.getStringById(R.string.zalteDexManager_months), 1);
        this.timeUnits.add(months);
        InLastOption days = new InLastOption(AppGlobals.getStringById(R.string.zalteDexManager_days), 2);
        this.timeUnits.add(days);
    }

    /**
     * Linear search that returns the first matching position, or -1 when the type has no
     * descriptor. For example, DateModified gives 13.
     */
    public int indexOfField(FieldType fieldType) {
        Iterator it = this.fieldDescriptors.iterator();
        int i = 0;
        while (it.hasNext()) {
            if (((FieldDescriptor) it.next()).type == fieldType) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the position of the option whose code equals i. When none match it falls back to 0,
     * so an unknown code selects the first option instead of signalling absence. For example, 21
     * in integerOperators gives 0, and 12 in tagOperators gives 7.
     */
    public int indexOfOperator(ArrayList arrayList, int i) {
        Iterator it = arrayList.iterator();
        int i2 = 0;
        while (it.hasNext()) {
            if (((OperatorOption) it.next()).value == i) {
                return i2;
            }
            i2++;
        }
        return 0;
    }

    /**
     * Same search over InLastOption values, but an unmatched value falls back to index 2, the days
     * entry in timeUnits. A value of 1 gives 1; a value of 5 gives 2.
     */
    public int indexOfTimeUnit(ArrayList arrayList, int i) {
        Iterator it = arrayList.iterator();
        int i2 = 0;
        while (it.hasNext()) {
            if (((InLastOption) it.next()).value == i) {
                return i2;
            }
            i2++;
        }
        return 2;
    }
}
