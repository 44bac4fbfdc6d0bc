/*
 * Defines and migrates the SQLite schema for a photo library, and carries small record classes
 * plus a query builder for albums. The helper base class calls onCreate on a database with no
 * schema to build the tables, triggers, view and indexes of the current layout, and calls
 * onUpgrade on an older one. onUpgrade applies one guarded block per version step in ascending
 * order, so a database several versions behind receives each step once. The version-25 step
 * replaces the Image table through rebuildImageTable, which copies rows by the column names that
 * columnNames finds in both tables; a later step checks those names before adding a column. The
 * nested classes only hold values, except AlbumInfo, which turns an album into a SQL query.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppUtils;

import java.util.ArrayList;

import zaltedex.ZalteDex;

// This class is responsible to
// * build the table at creation time
// * add new fields or tables if the table definition changes
public class PhotoDatabase extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper as the schema version. A stored database with a lower version is
     * sent through onUpgrade, so raising this number needs a matching guarded block there and the
     * same change in onCreate for new installs.
     */
    final static int DATABASE_VERSION_LATEST_44 = 44;
    public static String DEFAULT_DATABASE_NAME = "FStop_PhotoAlbum";

    /**
     * A null databasePath falls back to AppGlobals.getSettingsPath() as the name handed to the
     * helper. The helper opens the file on the first getReadableDatabase or getWritableDatabase
     * call, and that is when onCreate or onUpgrade runs.
     */
    public PhotoDatabase(Context context, String databasePath) {
        super(context, databasePath == null ? AppGlobals.getSettingsPath() : databasePath, null, DATABASE_VERSION_LATEST_44);

        // Write-ahead logging lets readers proceed while a write is in progress; setting it here
        // puts it in force from the first open.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Runs only for a database with no schema yet, so each statement assumes its object does not
     * exist; only the view and the virtual folder tables use IF NOT EXISTS.
     */
    @Override
    // This method is called when a database is created
    public void onCreate(SQLiteDatabase db) {
        // Image comes first because the triggers and indexes below are declared on it, and SQLite
        // needs the target table of a trigger or index to exist when it is created.
        createImageTable(db, "Image");

        // Tag names are UNIQUE, so inserting a second tag with the same text raises a constraint
        // error instead of creating a duplicate.
        db.execSQL("CREATE TABLE Tag (_ID INTEGER PRIMARY KEY," +
                "Tag TEXT UNIQUE," +
                "ThumbnailImageId INTEGER," +
                "IsPinned INTEGER," +
                "LastUsedDate INTEGER)");
        db.execSQL("CREATE TABLE ImageTag (_ID INTEGER PRIMARY KEY," +
                "TagId INTEGER, " +
                "ImageId INTEGER)");
        // Deleting an Image row first removes its ImageTag links, and deleting a Tag row removes
        // the links to that tag, so ImageTag keeps no rows for a removed image or tag.
        db.execSQL("CREATE TRIGGER delete_tag_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageTag WHERE ImageTag.ImageID = OLD._ID; END");
        db.execSQL("CREATE TRIGGER after_delete_tag_trigger BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM ImageTag WHERE ImageTag.TagID = OLD._ID; END");

        db.execSQL("CREATE TABLE Album (_ID INTEGER PRIMARY KEY," +
                "ThumbnailImageId INTEGER, " +
                "IsZalteDex INTEGER, " +
                "ZalteDexXML TEXT, " +
                "ParentAlbumId INTEGER, " +
                "FilterOnlyParentImages INTEGER, " +
                "IsPinned INTEGER, " +
                "AlbumName TEXT)");
        db.execSQL("CREATE TABLE ImageAlbum (_ID INTEGER PRIMARY KEY," +
                "AlbumId INTEGER, " +
                "ImageId INTEGER)");
        // Same clean-up for album membership: every ImageAlbum row naming the deleted image is
        // removed before the image row goes.
        db.execSQL("CREATE TRIGGER delete_album_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageAlbum WHERE ImageAlbum.ImageID = OLD._ID; END");

        db.execSQL("CREATE TABLE ExcludedFolder (_ID INTEGER PRIMARY KEY,FullPath TEXT UNIQUE)");

        db.execSQL("CREATE TABLE ProtectedFolder (_ID INTEGER PRIMARY KEY,FolderName TEXT , ThumbnailImageId INTEGER)");
        // This trigger names ProtectedFolderImage before the next line creates that table; SQLite
        // resolves the tables in a trigger body when the trigger fires, so the order is accepted.
        db.execSQL("CREATE TRIGGER delete_protected_folder_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ProtectedFolderImage WHERE ProtectedFolderImage.ImageID = OLD._ID; END");
        db.execSQL("CREATE TABLE ProtectedFolderImage (_ID INTEGER PRIMARY KEY,ImageId INTEGER, ProtectedFolderId INTEGER)");

        db.execSQL("CREATE TABLE IncludedFolder (_ID INTEGER PRIMARY KEY,FullPath TEXT UNIQUE)");

        // Joins each ImageTag row to its Image row and exposes lower-case aliases, so a caller can
        // filter images by tagid without writing the join.
        db.execSQL("create view if not exists ImageTag_View as select Image.IsProtected as isprotected, Image.Fullpath as fullpath, ImageTag.TagID as tagid, Image.LastModifiedDate as lastmodifieddate, Image.IsVideo as isvideo from Image, ImageTag where Image._ID=ImageTag.ImageID");

        db.execSQL("CREATE TABLE FolderData (_ID INTEGER PRIMARY KEY,FullPath TEXT UNIQUE, ThumbnailImageId INTEGER)");

        // ServerMessage is keyed by a text _ID rather than an integer row id, so rows are looked
        // up by a caller-supplied string.
        db.execSQL("CREATE TABLE ServerMessage (_ID TEXT PRIMARY KEY,NumTimesDisplayed INTEGER, LastDisplayTime INTEGER, Percentage INTEGER, DoNotShowAgain INTEGER, ShowMessageForPercentage INTEGER)");

        db.execSQL("CREATE TABLE QuickLink (_ID INTEGER PRIMARY KEY,LinkType INTEGER, ItemValue INTEGER, ItemValueStr TEXT, Title TEXT, FullPath TEXT, OrderId INTEGER)");
        db.execSQL("CREATE TABLE Sorting (_ID INTEGER PRIMARY KEY,ItemType INTEGER, ItemValue INTEGER, FullPath TEXT, SortType INTEGER, ManualSortOrder TEXT)");

        db.execSQL("CREATE TABLE Autocomplete (_ID INTEGER PRIMARY KEY,SearchTerm TEXT, InsertDate INTEGER)");

        db.execSQL("CREATE TABLE FolderLastUpdate (_ID INTEGER PRIMARY KEY,LastUpdateDate INTEGER, FullPath TEXT)");

        // QuickLink and Sorting rows store a foreign id in ItemValue together with a kind code.
        // These triggers treat code 2 as an Album id and code 3 as a Tag id, and delete the
        // matching rows when that album or tag is deleted; rows with other codes are left alone.
        db.execSQL("CREATE TRIGGER delete_Album_QuickLink BEFORE DELETE ON Album FOR EACH ROW BEGIN DELETE FROM QuickLink WHERE (ItemValue=OLD._ID and LinkType=2); END");
        db.execSQL("CREATE TRIGGER delete_Tag_QuickLink BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM QuickLink WHERE (ItemValue=OLD._ID and LinkType=3); END");
        db.execSQL("CREATE TRIGGER delete_Album_Sorting BEFORE DELETE ON Album FOR EACH ROW BEGIN DELETE FROM Sorting WHERE (ItemValue=OLD._ID and ItemType=2); END");
        db.execSQL("CREATE TRIGGER delete_Tag_Sorting BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM Sorting WHERE (ItemValue=OLD._ID and ItemType=3); END");

        // Stores micro thumbnails in the sqlite database
        db.execSQL("CREATE TABLE Thumbnail (_ID INTEGER PRIMARY KEY,ImageId INTEGER, FullPath TEXT, MicroThumbnail BLOB) ");
        db.execSQL("CREATE TABLE TagsGroup (_ID INTEGER PRIMARY KEY,Name TEXT, NumRecentTags INTEGER, NumMostUsedTags INTEGER)");
        db.execSQL("CREATE TABLE TagsGroupTag (_ID INTEGER PRIMARY KEY,TagId INTEGER, TagGroupId INTEGER)");

        db.execSQL("CREATE TABLE SharingUsage (_ID INTEGER PRIMARY KEY,PackageName TEXT, Date INTEGER)");
        db.execSQL("CREATE TABLE FolderLastModifiedDate (_ID INTEGER PRIMARY KEY,LastModifiedDate INTEGER, FullPath TEXT)");
        // AUTOINCREMENT stops SQLite from reusing the id of a deleted provider, so a new provider
        // always gets an id larger than any used before.
        db.execSQL("CREATE TABLE CloudProvider (_ID INTEGER PRIMARY KEY AUTOINCREMENT,CloudType INTEGER, Username TEXT, Password TEXT, Host TEXT, Folder TEXT, AccessToken TEXT, Title TEXT)");
        db.execSQL("CREATE TABLE CloudFolder (_ID INTEGER PRIMARY KEY,FolderName TEXT, ParentFolderPath TEXT, UniqueCloudId TEXT, UniqueParentId TEXT, CloudProviderId INTEGER)");
        db.execSQL("CREATE TABLE CloudChildParent (_ID INTEGER PRIMARY KEY,CloudProviderId INTEGER, ChildCloudId TEXT, ParentCloudId TEXT)");
        db.execSQL("CREATE TABLE KeyValue (_ID INTEGER PRIMARY KEY,Key TEXT, Value TEXT)");

        // Shared with onUpgrade, so a fresh install and the version-41 and 44 upgrade steps create
        // these tables with identical definitions.
        createVirtualFolderTables(db);
        createFoldersCustomOrderTable(db);



        // SQLite identifiers are case-insensitive, so imagetag and image here are the ImageTag and
        // Image tables created above.
        db.execSQL("create index idx_tagid on imagetag (tagid)");
        db.execSQL("create index idx_imageid on imagetag (imageid)");
        db.execSQL("create index idx_isvideo on image (isvideo)");
        db.execSQL("create index idx_folder on image (folder)");
        db.execSQL("create index idx_numberofviews on image (numberofviews)");
        db.execSQL("create index idx_rating on image (rating)");

        db.execSQL("create index idx_thumbnailFullPath on Thumbnail (FullPath)");
        db.execSQL("create index idx_thumbnailImageId on Thumbnail (ImageId)");

        // Each Image row must have a distinct (FullPath, CloudUniqueId, CloudProviderId) triple.
        // SQLite treats NULLs as distinct in a unique index, so two rows with the same FullPath
        // and a NULL CloudUniqueId do not conflict.
        db.execSQL("CREATE UNIQUE INDEX image_path_cloud_ID ON Image(FullPath, CloudUniqueId, CloudProviderId)");

        db.execSQL("create index idx_lastModifiedDate on image (LastModifiedDate)");
        db.execSQL("create index idx_isHiddenFile on image (IsHiddenFile)");
        db.execSQL("create index idx_isProtected on image (isProtected)");
        db.execSQL("create index idx_deleteDate on image (DeleteDate)");
    }

    /**
     * Block N runs when newDatabaseVersion >= N and oldDatabaseVersion <= N-1, that is, when step
     * N lies between the stored and target versions. Example: upgrading from 39 to 44 runs the
     * blocks for 40, 41, 42, 43 and 44 in that order and nothing earlier. The order matters
     * because later blocks alter tables that earlier blocks create or rebuild.
     */
    @Override
    // This method is called when a database needs upgrades
    public void onUpgrade(SQLiteDatabase db, int oldDatabaseVersion,
                          int newDatabaseVersion) {
        if (newDatabaseVersion >= 6 && oldDatabaseVersion <= 5) {
            db.execSQL("CREATE TABLE FolderData (_ID INTEGER PRIMARY KEY,FullPath TEXT UNIQUE, ThumbnailImageId INTEGER)");
        }
        if (newDatabaseVersion >= 8 && oldDatabaseVersion <= 7) {
            db.execSQL("ALTER TABLE Image ADD COLUMN NumberOfViews INTEGER");
            // ALTER TABLE leaves the new column NULL in existing rows, so this sets a starting
            // count of 0 for every image already stored.
            db.execSQL("update Image set NumberOfViews = 0");
        }
        if (newDatabaseVersion >= 9 && oldDatabaseVersion <= 8) {
            // Existing albums get IsZalteDex 0 so the new flag is not NULL for them; ZalteDexXML
            // stays NULL.
            db.execSQL("ALTER TABLE Album ADD COLUMN IsZalteDex INTEGER");
            db.execSQL("ALTER TABLE Album ADD COLUMN ZalteDexXML TEXT");
            db.execSQL("update Album set IsZalteDex = 0");
        }
        if (newDatabaseVersion >= 10 && oldDatabaseVersion <= 9) {
            db.execSQL("ALTER TABLE Image ADD COLUMN MetadataProcessed INTEGER");
            // Seeds the new column from IsProcessed, so images processed before this version count
            // as having their metadata processed.
            db.execSQL("update Image set MetadataProcessed = IsProcessed");
        }
        if (newDatabaseVersion >= 11 && oldDatabaseVersion <= 10) {
            db.execSQL("create index idx_tagid on imagetag (tagid)");
            db.execSQL("create index idx_imageid on imagetag (imageid)");
            db.execSQL("create index idx_isvideo on image (isvideo)");
            db.execSQL("create index idx_folder on image (folder)");
            db.execSQL("create index idx_numberofviews on image (numberofviews)");
            db.execSQL("create index idx_rating on image (rating)");
        }
        if (newDatabaseVersion >= 12 && oldDatabaseVersion <= 11) {
            db.execSQL("ALTER TABLE Album ADD COLUMN ParentAlbumId INTEGER");
            // Existing albums get ParentAlbumId 0 rather than NULL.
            db.execSQL("update Album set ParentAlbumId=0");
        }
        if (newDatabaseVersion >= 13 && oldDatabaseVersion <= 12) {
            // These triggers have the same bodies as the delete clean-up triggers in onCreate, so
            // databases created before this version also keep ImageTag, ImageAlbum and
            // ProtectedFolderImage in step with deletions.
            db.execSQL("CREATE TRIGGER delete_tags_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageTag WHERE ImageTag.ImageID = OLD._ID; END ");
            db.execSQL("CREATE TRIGGER delete_album_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageAlbum WHERE ImageAlbum.ImageID = OLD._ID; END");
            db.execSQL("CREATE TRIGGER after_delete_tag_trigger BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM ImageTag WHERE ImageTag.TagID = OLD._ID; END");
            db.execSQL("CREATE TRIGGER delete_protected_folder_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ProtectedFolderImage WHERE ProtectedFolderImage.ImageID = OLD._ID; END");

            db.execSQL("ALTER TABLE Image ADD COLUMN FNumber DOUBLE");
            db.execSQL("ALTER TABLE Image ADD COLUMN ExposureTime TEXT");
            db.execSQL("ALTER TABLE Image ADD COLUMN FocalLength INTEGER");
            db.execSQL("ALTER TABLE Image ADD COLUMN Lens TEXT");
            db.execSQL("ALTER TABLE Image ADD COLUMN ISO INTEGER");
            db.execSQL("ALTER TABLE Image ADD COLUMN Flash INTEGER");
            db.execSQL("ALTER TABLE Image ADD COLUMN Title TEXT");
            db.execSQL("ALTER TABLE Image ADD COLUMN Descrption TEXT");
            db.execSQL("ALTER TABLE Image ADD COLUMN InSync INTEGER");
            db.execSQL("ALTER TABLE Image ADD COLUMN Longitude DOUBLE");
            db.execSQL("ALTER TABLE Image ADD COLUMN Latitude DOUBLE");
            db.execSQL("ALTER TABLE Image ADD COLUMN Altitude DOUBLE");
            db.execSQL("ALTER TABLE Image ADD COLUMN TempInt INTEGER");


            // Example of the updates below: an image with MetadataProcessed=1 ends with TempInt=1
            // and IsProcessed=0. One with MetadataProcessed 0 or NULL ends with TempInt=0, since
            // NULL=1 is not true in SQL. Every row ends with InSync=1 and a NULL MicroThumbnail.
            db.execSQL("update Image set MicroThumbnail = null");
            db.execSQL("update Image set InSync = 1");
            db.execSQL("update Image set TempInt = 0");
            db.execSQL("update Image set TempInt = 1 where MetadataProcessed=1");
            db.execSQL("update Image set IsProcessed=0");
        }
        if (newDatabaseVersion >= 15 && oldDatabaseVersion <= 14) {
            db.execSQL("ALTER TABLE Image ADD COLUMN IsFavorite INTEGER");
            db.execSQL("ALTER TABLE Image ADD COLUMN MediaType INTEGER");

            // ServerMessage starts with three columns here; the version-37 step adds the other
            // three that onCreate declares directly.
            db.execSQL("CREATE TABLE ServerMessage (_ID TEXT PRIMARY KEY,NumTimesDisplayed INTEGER, LastDisplayTime INTEGER)");
        }
        if (newDatabaseVersion >= 16 && oldDatabaseVersion <= 15) {
            // QuickLink starts with four columns; ItemValueStr, Title and OrderId arrive at
            // versions 26, 31 and 38, which matches the onCreate layout once all steps have run.
            db.execSQL("CREATE TABLE QuickLink (_ID INTEGER PRIMARY KEY,LinkType INTEGER, ItemValue INTEGER, FullPath TEXT)");
            db.execSQL("CREATE TABLE Sorting (_ID INTEGER PRIMARY KEY,ItemType INTEGER, ItemValue INTEGER, FullPath TEXT, SortType INTEGER, ManualSortOrder TEXT)");

            db.execSQL("CREATE TRIGGER delete_Album_QuickLink BEFORE DELETE ON Album FOR EACH ROW BEGIN DELETE FROM QuickLink WHERE (ItemValue=OLD._ID and LinkType=2); END");
            db.execSQL("CREATE TRIGGER delete_Tag_QuickLink BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM QuickLink WHERE (ItemValue=OLD._ID and LinkType=3); END");
            db.execSQL("CREATE TRIGGER delete_Album_Sorting BEFORE DELETE ON Album FOR EACH ROW BEGIN DELETE FROM Sorting WHERE (ItemValue=OLD._ID and ItemType=2); END");
            db.execSQL("CREATE TRIGGER delete_Tag_Sorting BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM Sorting WHERE (ItemValue=OLD._ID and ItemType=3); END");
        }
        if (newDatabaseVersion >= 17 && oldDatabaseVersion <= 16) {
            db.execSQL("ALTER TABLE Album ADD COLUMN FilterOnlyParentImages INTEGER");
        }
        if (newDatabaseVersion >= 18 && oldDatabaseVersion <= 17) {
            db.execSQL("CREATE TABLE Thumbnail (_ID INTEGER PRIMARY KEY,ImageId INTEGER, FullPath TEXT, MicroThumbnail BLOB) ");
            db.execSQL("create index idx_thumbnailFullPath on Thumbnail (FullPath)");
            db.execSQL("create index idx_thumbnailImageId on Thumbnail (ImageId)");
        }
        if (newDatabaseVersion >= 19 && oldDatabaseVersion <= 18) {
            db.execSQL("CREATE TABLE Autocomplete (_ID INTEGER PRIMARY KEY,SearchTerm TEXT, InsertDate INTEGER)");
        }
        if (newDatabaseVersion >= 20 && oldDatabaseVersion <= 19) {
            db.execSQL("CREATE TABLE FolderLastUpdate (_ID INTEGER PRIMARY KEY,LastUpdateDate INTEGER, FullPath TEXT)");
        }
        if (newDatabaseVersion >= 21 && oldDatabaseVersion <= 20) {
            db.execSQL("ALTER TABLE Tag ADD COLUMN ThumbnailImageId INTEGER");
        }
        if (newDatabaseVersion >= 22 && oldDatabaseVersion <= 21) {
            db.execSQL("CREATE TABLE TagsGroup (_ID INTEGER PRIMARY KEY,Name TEXT, NumRecentTags INTEGER, NumMostUsedTags INTEGER)");
            db.execSQL("CREATE TABLE TagsGroupTag (_ID INTEGER PRIMARY KEY,TagId INTEGER, TagGroupId INTEGER)");
            db.execSQL("ALTER TABLE Tag ADD COLUMN LastUsedDate INTEGER");
        }
        if (newDatabaseVersion >= 23 && oldDatabaseVersion <= 22) {
            db.execSQL("CREATE TABLE SharingUsage (_ID INTEGER PRIMARY KEY,PackageName TEXT, Date INTEGER)");
        }
        if (newDatabaseVersion >= 24 && oldDatabaseVersion <= 23) {
            db.execSQL("CREATE TABLE FolderLastModifiedDate (_ID INTEGER PRIMARY KEY,LastModifiedDate INTEGER, FullPath TEXT)");
        }
        if (newDatabaseVersion >= 25 && oldDatabaseVersion <= 24) {
            // Runs before the cloud tables are created. The rebuild gives every existing Image row
            // DataSourceType 0, CloudProviderId 0 and NULL cloud ids.
            rebuildImageTable(db);
            // CloudProvider starts without Password, Host, Folder and Title; versions 30 and 33
            // add them.
            db.execSQL("CREATE TABLE CloudProvider (_ID INTEGER PRIMARY KEY AUTOINCREMENT,CloudType INTEGER, Username TEXT, AccessToken TEXT)");
            db.execSQL("CREATE TABLE CloudFolder (_ID INTEGER PRIMARY KEY,FolderName TEXT, ParentFolderPath TEXT, UniqueCloudId TEXT, UniqueParentId TEXT, CloudProviderId INTEGER)");
        }
        if (newDatabaseVersion >= 26 && oldDatabaseVersion <= 25) {
            db.execSQL("ALTER TABLE QuickLink ADD COLUMN ItemValueStr TEXT");
        }
        if (newDatabaseVersion >= 27 && oldDatabaseVersion <= 26) {
            db.execSQL("CREATE TABLE CloudChildParent (_ID INTEGER PRIMARY KEY,CloudProviderId INTEGER, ChildCloudId TEXT, ParentCloudId TEXT)");
        }
        if (newDatabaseVersion >= 28 && oldDatabaseVersion <= 27) {
            db.execSQL("create index idx_insync on image (insync)");
        }
        if (newDatabaseVersion >= 29 && oldDatabaseVersion <= 28) {
            db.execSQL("CREATE TABLE KeyValue (_ID INTEGER PRIMARY KEY,Key TEXT, Value TEXT)");
        }
        if (newDatabaseVersion >= 30 && oldDatabaseVersion <= 29) {
            db.execSQL("ALTER TABLE CloudProvider ADD COLUMN Password TEXT");
            db.execSQL("ALTER TABLE CloudProvider ADD COLUMN Host TEXT");
            db.execSQL("ALTER TABLE CloudProvider ADD COLUMN Folder TEXT");
        }

        if (newDatabaseVersion >= 31 && oldDatabaseVersion <= 30) {
            db.execSQL("ALTER TABLE QuickLink ADD COLUMN Title TEXT");
            db.execSQL("ALTER TABLE Album ADD COLUMN IsPinned INTEGER");
            db.execSQL("ALTER TABLE Tag ADD COLUMN IsPinned INTEGER");
        }
        if (newDatabaseVersion >= 32 && oldDatabaseVersion <= 31) {
            // Needs the CloudUniqueId and CloudProviderId columns from the version-25 rebuild.
            // Rows copied by that rebuild have a NULL CloudUniqueId, and NULLs never collide in a
            // unique index, so those rows cannot make this statement fail.
            db.execSQL("CREATE UNIQUE INDEX image_path_cloud_ID ON Image(FullPath, CloudUniqueId, CloudProviderId)");
        }
        if (newDatabaseVersion >= 33 && oldDatabaseVersion <= 32) {
            db.execSQL("ALTER TABLE CloudProvider ADD COLUMN Title TEXT");
        }
        if (newDatabaseVersion >= 34 && oldDatabaseVersion <= 33) {
            db.execSQL("ALTER TABLE ProtectedFolder ADD COLUMN ThumbnailImageId INTEGER");
        }
        if (newDatabaseVersion >= 35 && oldDatabaseVersion <= 34) {
            // DeleteDate and IsHiddenFile (version 36) are the two columns createLegacyImageTable
            // lacks, so a table rebuilt at version 25 still needs these ALTERs and cannot already
            // hold the columns.
            db.execSQL("ALTER TABLE Image ADD COLUMN DeleteDate INTEGER");
        }
        if (newDatabaseVersion >= 36 && oldDatabaseVersion <= 35) {
            db.execSQL("ALTER TABLE Image ADD COLUMN IsHiddenFile INTEGER");
        }
        if (newDatabaseVersion >= 37 && oldDatabaseVersion <= 36) {
            db.execSQL("ALTER TABLE ServerMessage ADD COLUMN Percentage INTEGER");
            db.execSQL("ALTER TABLE ServerMessage ADD COLUMN DoNotShowAgain INTEGER");
            db.execSQL("ALTER TABLE ServerMessage ADD COLUMN ShowMessageForPercentage INTEGER");
        }
        if (newDatabaseVersion >= 38 && oldDatabaseVersion <= 37) {
            db.execSQL("ALTER TABLE QuickLink ADD COLUMN OrderId INTEGER");
        }
        if (newDatabaseVersion >= 39 && oldDatabaseVersion <= 38) {
            db.execSQL("create index idx_lastModifiedDate on image (LastModifiedDate)");
            db.execSQL("create index idx_isHiddenFile on image (IsHiddenFile)");
        }
        // A table rebuilt at version 25, in this upgrade or an earlier one, already has the column.
        if (newDatabaseVersion >= 40 && oldDatabaseVersion <= 39 && !columnNames(db, "Image").contains("SavedRotation")) {
            // ALTER TABLE ADD COLUMN fails with a duplicate-column error when the column exists,
            // which would abort the whole upgrade. Example: from 24 to 44 the version-25 block
            // builds Image with SavedRotation, columnNames finds it, and this statement is
            // skipped.
            db.execSQL("ALTER TABLE Image ADD COLUMN SavedRotation INTEGER");
        }
        if (newDatabaseVersion >= 41 && oldDatabaseVersion <= 40) {
            // FoldersCustomOrder is created without IF NOT EXISTS, so this step relies on the
            // table being absent in a database below version 41.
            createFoldersCustomOrderTable(db);
        }
        if (newDatabaseVersion >= 42 && oldDatabaseVersion <= 41) {
            db.execSQL("create index idx_isProtected on image (isProtected)");
            db.execSQL("create index idx_deleteDate on image (DeleteDate)");
        }
        if (newDatabaseVersion >= 43 && oldDatabaseVersion <= 42) {
            // IF EXISTS lets each drop succeed even when the index is absent, instead of raising
            // an error that would abort the upgrade.
            db.execSQL("drop index if exists idx_isProtected");
            db.execSQL("drop index if exists idx_deleteDate");
        }
        if (newDatabaseVersion >= 44 && oldDatabaseVersion <= 43) {
            // The IF NOT EXISTS in createVirtualFolderTables lets this step run without error when
            // the tables are already present.
            createVirtualFolderTables(db);
        }
    }

    /**
     * Has no IF NOT EXISTS, so a second call on the same database throws; in this class it is
     * called only from onCreate and from the version-41 upgrade step.
     */
    void createFoldersCustomOrderTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE FoldersCustomOrder (_ID INTEGER PRIMARY KEY AUTOINCREMENT,Path TEXT)");
    }

    /**
     * IF NOT EXISTS lets this run on a database that already has the tables without error, leaving
     * their existing rows untouched. Both tables use AUTOINCREMENT, so ids of deleted rows are not
     * reused.
     */
    void createVirtualFolderTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS VirtualFolder (_ID INTEGER PRIMARY KEY AUTOINCREMENT,Title TEXT, ParentId INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS VirtualFolderChildren (_ID INTEGER PRIMARY KEY AUTOINCREMENT,VirtualFolderId INTEGER, FolderPath TEXT)");
    }

    /**
     * tableName is inserted into the SQL unquoted, so it must be a plain identifier. This is the
     * current Image layout that onCreate uses: the createLegacyImageTable columns plus DeleteDate
     * and IsHiddenFile. ProtectedUniqueId is UNIQUE, but SQLite lets any number of rows hold NULL
     * there.
     */
    public void createImageTable(SQLiteDatabase db, String tableName) {
        db.execSQL("CREATE TABLE " + tableName + " " +
                "(_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "FullPath TEXT, " +
                "Folder TEXT, " +
                "ImageName TEXT, " +
                "LastModifiedDate INTEGER, " +
                "IsProcessed INTEGER, " +
                "ProcessOrder INTEGER, " +
                "DatePhotoTaken INTEGER, " +
                "Orientation INTEGER, " +
                "Width INTEGER, " +
                "Height INTEGER, " +
                "Rating INTEGER, " +
                "Size INTEGER, " +
                "CameraModel TEXT, " +
                "CameraMake TEXT, " +
                "IsProtected INTEGER, " +
                "ProtectedUniqueId TEXT UNIQUE, " +
                "SavedXPos REAL, " +
                "SavedYPos REAL, " +
                "SavedWidth INTEGER, " +
                "SavedRotation INTEGER, " +
                "IsVideo INTEGER, " +
                "NumberOfViews INTEGER, " +
                "FNumber DOUBLE, " +
                "ExposureTime TEXT, " +
                "FocalLength INTEGER, " +
                "Lens TEXT, " +
                "ISO INTEGER, " +
                "Flash INTEGER, " +
                "Title TEXT, " +
                "Descrption TEXT, " +
                "InSync INTEGER, " +
                "Longitude DOUBLE, " +
                "Latitude DOUBLE, " +
                "Altitude DOUBLE, " +
                "TempInt INTEGER, " +
                "IsFavorite INTEGER, " +
                "MediaType INTEGER, " +
                "MetadataProcessed INTEGER, " +
                "DataSourceType INTEGER, " +
                "CloudUniqueId TEXT, " +
                "ParentCloudUniqueId TEXT, " +
                "CloudProviderId INTEGER, " +
                "DeleteDate INTEGER," +
                "IsHiddenFile INTEGER)");
    }

    /**
     * Used by rebuildImageTable for the version-25 step. It must keep omitting DeleteDate and
     * IsHiddenFile: the version-35 and 36 steps add them with ALTER TABLE, which fails on a table
     * that already has them. Any change here changes the Image table of every database that
     * upgrades through version 25.
     */
    public void createLegacyImageTable(SQLiteDatabase db, String tableName) {
        db.execSQL("CREATE TABLE " + tableName + " " +
                "(_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "FullPath TEXT, " +
                "Folder TEXT, " +
                "ImageName TEXT, " +
                "LastModifiedDate INTEGER, " +
                "IsProcessed INTEGER, " +
                "ProcessOrder INTEGER, " +
                "DatePhotoTaken INTEGER, " +
                "Orientation INTEGER, " +
                "Width INTEGER, " +
                "Height INTEGER, " +
                "Rating INTEGER, " +
                "Size INTEGER, " +
                "CameraModel TEXT, " +
                "CameraMake TEXT, " +
                "IsProtected INTEGER, " +
                "ProtectedUniqueId TEXT UNIQUE, " +
                "SavedXPos REAL, " +
                "SavedYPos REAL, " +
                "SavedWidth INTEGER, " +
                "SavedRotation INTEGER, " +
                "IsVideo INTEGER, " +
                "NumberOfViews INTEGER, " +
                "FNumber DOUBLE, " +
                "ExposureTime TEXT, " +
                "FocalLength INTEGER, " +
                "Lens TEXT, " +
                "ISO INTEGER, " +
                "Flash INTEGER, " +
                "Title TEXT, " +
                "Descrption TEXT, " +
                "InSync INTEGER, " +
                "Longitude DOUBLE, " +
                "Latitude DOUBLE, " +
                "Altitude DOUBLE, " +
                "TempInt INTEGER, " +
                "IsFavorite INTEGER, " +
                "MediaType INTEGER, " +
                "MetadataProcessed INTEGER, " +
                "DataSourceType INTEGER, " +
                "CloudUniqueId TEXT, " +
                "ParentCloudUniqueId TEXT, " +
                "CloudProviderId INTEGER)");
    }

    /**
     * The dimension and path fields can be reassigned after construction, while the camera and
     * title fields are final.
     */
    public static class ImageSummary {
        public int width;
        public int height;
        public String fullPath;
        public String folder;
        public String imageName;
        public final String cameraModel;
        public final String cameraMake;
        public final String title;

        public ImageSummary(int width, int height, String fullPath, String folder, String imageName, String cameraModel, String cameraMake, String title) {
            this.width = width;
            this.height = height;
            this.fullPath = fullPath;
            this.folder = folder;
            this.imageName = imageName;
            this.cameraModel = cameraModel;
            this.cameraMake = cameraMake;
            this.title = title;
        }
    }

    public static class FlaggedPath {
        public String path;
        public long time;
        public boolean flag;

        public FlaggedPath(String path, long time, boolean flag) {
            this.path = path;
            this.time = time;
            this.flag = flag;
        }
    }

    public static class DateRecord {
        public long dateTaken;
        public String path;
        public int order;

        public DateRecord(long dateTaken, String path, int order) {
            this.dateTaken = dateTaken;
            this.path = path;
            this.order = order;
        }
    }

    public static class IdName {
        public long id;
        public String name;

        public IdName(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class FolderRecord {
        public int order;
        public long size;
        public String path;

        public FolderRecord(int order, long size, String path) {
            this.order = order;
            this.size = size;
            this.path = path;
        }
    }

    public static class InternalFileRecord {
        public int order;
        public long size;
        public String path;

        public InternalFileRecord(int order, long size, String path) {
            this.order = order;
            this.size = size;
            this.path = path;
        }
    }

    public static class ThumbnailRecord {
        public int width;
        public int height;
        public String fullPath;

        public ThumbnailRecord(int width, int height, String fullPath) {
            this.width = width;
            this.height = height;
            this.fullPath = fullPath;
        }
    }

    public static class ImageRecord {
        public String path;
        public int orientation;
        public long lastModified;
        public int savedRotation;
        public boolean isProcessed;

        public ImageRecord(String path, int orientation, long lastModified, int savedRotation, boolean isProcessed) {
            this.path = path;
            this.orientation = orientation;
            this.lastModified = lastModified;
            this.savedRotation = savedRotation;
            this.isProcessed = isProcessed;
        }
    }

    public static class NamedCount {
        public int count;
        public String name;
        public long lastUsed;

        public NamedCount(String name, int count, long lastUsed) {
            this.name = name;
            this.count = count;
            this.lastUsed = lastUsed;
        }
    }

    /**
     * Has no constructor, so a new instance starts with id 0 and value null until a caller sets
     * them.
     */
    public static class SimpleEntry {
        public long id;
        public String value;
    }

    public static class IdNameEntry {
        public long id;
        public String name;

        public IdNameEntry(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Constructor arguments come in the order id, name, type, smartXml, parentId, filterFlag,
     * which differs from the field order, so positional callers must follow the constructor.
     */
    public static class AlbumInfo {
        public long id;
        public int type;
        public String smartXml;
        public int parentId;
        public String name;
        public int filterFlag;

        public AlbumInfo(long id, String name, int type, String smartXml, int parentId, int filterFlag) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.smartXml = smartXml;
            this.parentId = parentId;
            this.filterFlag = filterFlag;
        }

        /**
         * Leaves every field at its default, so type is 0 and buildQuery treats the instance as a
         * plain album with id 0 until fields are set.
         */
        public AlbumInfo() {
        }

        /**
         * These three start as false, null and -1 for every instance, whichever constructor is
         * used.
         */
        public boolean smartRules = false;
        public ArrayList smartRuleIds = null;
        public long smartRuleTime = -1;

        // Builds a SQL query selecting the given columns for the images of this album;
        // type 0 is a plain album, any other type is a smart album defined by its XML
        public String buildQuery(String partialQuery) {
            // Example: with type 0, id 5 and partialQuery "_ID", the result is "select _ID from
            // Image where _ID in (select ImageId from ImageAlbum where AlbumId = 5) " followed by
            // the text of AppUtils.getQueryFilter(true). partialQuery is inserted verbatim, so it
            // must already be a valid column list.
            if (type == 0) {
                return "select " + partialQuery + " from Image where _ID in (select ImageId from ImageAlbum where AlbumId = " + id + ") " + AppUtils.getQueryFilter(true);
            } else {
                // Builds a new ZalteDex on every call from filterFlag and the stored smartXml,
                // then returns what its buildQuery produces for this AlbumInfo and partialQuery;
                // nothing parsed is cached between calls.
                ZalteDex album = new ZalteDex(filterFlag);
                album.fromXml(smartXml);
                return album.buildQuery(this, partialQuery);
            }
        }
    }

    public static class ItemWithIds {
        public long id;
        public String name;
        public int orientation;
        public int rating;
        /**
         * A raw list created empty for every instance, so ids is non-null unless a caller replaces
         * it.
         */
        public ArrayList ids = new ArrayList();

        public ItemWithIds(long id, String name, int orientation, int rating) {
            this.id = id;
            this.name = name;
            this.orientation = orientation;
            this.rating = rating;
        }

        /**
         * indexOf compares with equals against an Integer, so only Integer elements can match and
         * a Long of the same value is not found. Example: ids holding Integer 7 gives
         * containsId(7) true, while ids holding 7L gives false. The search is linear in the list
         * size.
         */
        public boolean containsId(int id) {
            return (ids.indexOf(Integer.valueOf(id)) != -1);
        }
    }

    public static class IdNameTime {
        public long id;
        public long time;
        public String name;

        public IdNameTime(long id, String name, long time) {
            this.id = id;
            this.name = name;
            this.time = time;
        }
    }

    public static class TagInfo {
        public int id;
        public String name;
        public int count;
        public long time;
        public boolean pinned;
        public String uniqueId;
        public boolean synced;
        /**
         * A boxed Integer, but the constructor takes a primitive int, so after construction it is
         * non-null; it only becomes null if a caller assigns null later.
         */
        public Integer thumbnailId;

        public TagInfo(int id, String name, int count, long time, int thumbnailId, boolean pinned, String uniqueId, boolean synced) {
            this.id = id;
            this.name = name;
            this.count = count;
            this.time = time;
            this.thumbnailId = thumbnailId;
            this.pinned = pinned;
            this.uniqueId = uniqueId;
            this.synced = synced;
        }
    }

    public static class NamedTimestamp {
        public long time;
        public String name;

        public NamedTimestamp(long time, String name) {
            this.time = time;
            this.name = name;
        }
    }

    public static class TimestampTriple {
        public long first;
        public long second;
        public long third;

        /**
         * Parameters map by position: time to first, lastUsedDate to second, insertDate to third.
         */
        public TimestampTriple(long time, long lastUsedDate, long insertDate) {
            this.first = time;
            this.second = lastUsedDate;
            this.third = insertDate;
        }
    }

    public static class CloudEntry {
        public long id;
        public String cloudId;

        public CloudEntry(long id, String cloudId) {
            this.id = id;
            this.cloudId = cloudId;
        }
    }

    /**
     * onUpgrade runs inside the helper's own transaction, so this one is nested: if it ends
     * without setTransactionSuccessful, the enclosing upgrade transaction is rolled back as well.
     */
    public void rebuildImageTable(SQLiteDatabase db) {
        // Non-exclusive mode takes the write lock at once while still letting write-ahead-log
        // readers continue.
        db.beginTransactionNonExclusive();
        try {
            // create a temporary table with the cloud columns added,
            // copy data from "Image" to the temp table,
            // drop table "Image" and rename the temp table to "Image"
            createLegacyImageTable(db, "TempImages");
            // Columns are copied by name, limited to those both tables have. The four literals
            // fill DataSourceType 0, CloudUniqueId null, ParentCloudUniqueId null and
            // CloudProviderId 0.
            ArrayList<String> columns = columnNames(db, "TempImages");
            // retainAll keeps the TempImages order and drops names missing from Image. Example: an
            // old Image with a MicroThumbnail column loses that column and its data, since
            // TempImages has none. DataSourceType, CloudUniqueId, ParentCloudUniqueId and
            // CloudProviderId are dropped because the old Image lacks them, and the literals fill
            // them instead.
            columns.retainAll(columnNames(db, "Image"));
            String columnList = TextUtils.join(", ", columns);
            // _ID is among the copied columns, so ImageTag, ImageAlbum and ProtectedFolderImage
            // rows that refer to images still match after the swap.
            db.execSQL("insert into TempImages (" + columnList + ", DataSourceType, CloudUniqueId, ParentCloudUniqueId, CloudProviderId) select " + columnList + ", 0, null, null, 0 from Image");
            // Dropping Image also drops the indexes and triggers declared on it. The triggers are
            // created again on the renamed table; the indexes are not.
            db.execSQL("drop table Image");
            db.execSQL("alter table TempImages rename to Image");
            // Created only after the rename so they attach to the final Image table; their names
            // and bodies match onCreate.
            db.execSQL("CREATE TRIGGER delete_tag_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageTag WHERE ImageTag.ImageID = OLD._ID; END");
            db.execSQL("CREATE TRIGGER delete_album_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageAlbum WHERE ImageAlbum.ImageID = OLD._ID; END");
            db.execSQL("CREATE TRIGGER delete_protected_folder_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ProtectedFolderImage WHERE ProtectedFolderImage.ImageID = OLD._ID; END");
            // Reached only if every statement succeeded. An exception skips it, and endTransaction
            // in finally then rolls back, leaving the old Image table in place.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static ArrayList<String> columnNames(SQLiteDatabase db, String table) {
        ArrayList<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int idx = c.getColumnIndex("name");
            while (c.moveToNext()) {
                names.add(c.getString(idx));
            }
        } finally {
            c.close();
        }
        return names;
    }

}
