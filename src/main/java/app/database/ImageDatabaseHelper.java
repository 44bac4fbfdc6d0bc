package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evsario.photo.AppState;
import com.evsario.photo.Utils;

import java.util.ArrayList;

import zaltedex.ZalteDex;

/**
 * Each instance manages one database file, with schema version 44 passed to SQLiteOpenHelper.
 * SQLiteOpenHelper compares that number with the version stored in the file to decide between
 * onCreate, onUpgrade or neither, and runs the chosen callback inside its own transaction.
 */
public class ImageDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The constructor does not read this field; it takes its file from dataFile, or from
     * AppState.getDataFilePath() when dataFile is null.
     */
    public static String DATABASE_NAME = "FStop_PhotoAlbum";

    /**
     * The null factory selects the default cursor factory. Raising the version from 44 requires a
     * new upgrade block guarded by that number and the matching DDL in onCreate, or new and
     * upgraded databases will have different layouts. Write-ahead logging lets readers keep
     * reading while one writer commits.
     */
    public ImageDatabaseHelper(Context context, String dataFile) {
        super(context, dataFile != null ? dataFile : AppState.getDataFilePath(), null, 44);
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Builds the full current schema in one pass for a brand-new file, so none of the upgrade
     * blocks run for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The Image table comes from the shared builder so this layout and the one used by
        // createImageSchema stay identical.
        createImageTable(db, "Image");
        db.execSQL("CREATE TABLE Tag (_ID INTEGER PRIMARY KEY,Tag TEXT UNIQUE,ThumbnailImageId INTEGER,IsPinned INTEGER,LastUsedDate INTEGER)");
        db.execSQL("CREATE TABLE ImageTag (_ID INTEGER PRIMARY KEY,TagId INTEGER, ImageId INTEGER)");
        // Triggers keep link tables consistent: deleting an Image row removes its ImageTag rows,
        // and deleting a Tag row removes the ImageTag rows that use that tag.
        db.execSQL("CREATE TRIGGER delete_tag_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageTag WHERE ImageTag.ImageID = OLD._ID; END");
        db.execSQL("CREATE TRIGGER after_delete_tag_trigger BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM ImageTag WHERE ImageTag.TagID = OLD._ID; END");
        db.execSQL("CREATE TABLE Album (_ID INTEGER PRIMARY KEY,ThumbnailImageId INTEGER, IsZalteDex INTEGER, ZalteDexXML TEXT, ParentAlbumId INTEGER, FilterOnlyParentImages INTEGER, IsPinned INTEGER, AlbumName TEXT)");
        db.execSQL("CREATE TABLE ImageAlbum (_ID INTEGER PRIMARY KEY,AlbumId INTEGER, ImageId INTEGER)");
        // Deleting an image also removes its album memberships, so album counts never include
        // deleted images.
        db.execSQL("CREATE TRIGGER delete_album_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageAlbum WHERE ImageAlbum.ImageID = OLD._ID; END");
        db.execSQL("CREATE TABLE ExcludedFolder (_ID INTEGER PRIMARY KEY,FullPath TEXT UNIQUE)");
        db.execSQL("CREATE TABLE ProtectedFolder (_ID INTEGER PRIMARY KEY,FolderName TEXT , ThumbnailImageId INTEGER)");
        db.execSQL("CREATE TRIGGER delete_protected_folder_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ProtectedFolderImage WHERE ProtectedFolderImage.ImageID = OLD._ID; END");
        db.execSQL("CREATE TABLE ProtectedFolderImage (_ID INTEGER PRIMARY KEY,ImageId INTEGER, ProtectedFolderId INTEGER)");
        db.execSQL("CREATE TABLE IncludedFolder (_ID INTEGER PRIMARY KEY,FullPath TEXT UNIQUE)");
        // The view joins each ImageTag row to its Image row and exposes lowercase aliases, so a
        // tag's images can be filtered by protection, video flag or date without writing the join.
        db.execSQL("create view if not exists ImageTag_View as select Image.IsProtected as isprotected, Image.Fullpath as fullpath, ImageTag.TagID as tagid, Image.LastModifiedDate as lastmodifieddate, Image.IsVideo as isvideo from Image, ImageTag where Image._ID=ImageTag.ImageID");
        db.execSQL("CREATE TABLE FolderData (_ID INTEGER PRIMARY KEY,FullPath TEXT UNIQUE, ThumbnailImageId INTEGER)");
        db.execSQL("CREATE TABLE ServerMessage (_ID TEXT PRIMARY KEY,NumTimesDisplayed INTEGER, LastDisplayTime INTEGER, Percentage INTEGER, DoNotShowAgain INTEGER, ShowMessageForPercentage INTEGER)");
        db.execSQL("CREATE TABLE QuickLink (_ID INTEGER PRIMARY KEY,LinkType INTEGER, ItemValue INTEGER, ItemValueStr TEXT, Title TEXT, FullPath TEXT, OrderId INTEGER)");
        db.execSQL("CREATE TABLE Sorting (_ID INTEGER PRIMARY KEY,ItemType INTEGER, ItemValue INTEGER, FullPath TEXT, SortType INTEGER, ManualSortOrder TEXT)");
        db.execSQL("CREATE TABLE Autocomplete (_ID INTEGER PRIMARY KEY,SearchTerm TEXT, InsertDate INTEGER)");
        db.execSQL("CREATE TABLE FolderLastUpdate (_ID INTEGER PRIMARY KEY,LastUpdateDate INTEGER, FullPath TEXT)");
        // LinkType 2 marks a quick link whose ItemValue is an album id, and LinkType 3 one whose
        // ItemValue is a tag id; deleting the album or tag removes those links.
        db.execSQL("CREATE TRIGGER delete_Album_QuickLink BEFORE DELETE ON Album FOR EACH ROW BEGIN DELETE FROM QuickLink WHERE (ItemValue=OLD._ID and LinkType=2); END");
        db.execSQL("CREATE TRIGGER delete_Tag_QuickLink BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM QuickLink WHERE (ItemValue=OLD._ID and LinkType=3); END");
        // Sorting uses the same numbering in ItemType: 2 for albums, 3 for tags. Deleting the
        // album or tag also drops its stored sort settings.
        db.execSQL("CREATE TRIGGER delete_Album_Sorting BEFORE DELETE ON Album FOR EACH ROW BEGIN DELETE FROM Sorting WHERE (ItemValue=OLD._ID and ItemType=2); END");
        db.execSQL("CREATE TRIGGER delete_Tag_Sorting BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM Sorting WHERE (ItemValue=OLD._ID and ItemType=3); END");
        db.execSQL("CREATE TABLE Thumbnail (_ID INTEGER PRIMARY KEY,ImageId INTEGER, FullPath TEXT, MicroThumbnail BLOB) ");
        db.execSQL("CREATE TABLE TagsGroup (_ID INTEGER PRIMARY KEY,Name TEXT, NumRecentTags INTEGER, NumMostUsedTags INTEGER)");
        db.execSQL("CREATE TABLE TagsGroupTag (_ID INTEGER PRIMARY KEY,TagId INTEGER, TagGroupId INTEGER)");
        db.execSQL("CREATE TABLE SharingUsage (_ID INTEGER PRIMARY KEY,PackageName TEXT, Date INTEGER)");
        db.execSQL("CREATE TABLE FolderLastModifiedDate (_ID INTEGER PRIMARY KEY,LastModifiedDate INTEGER, FullPath TEXT)");
        // AUTOINCREMENT stops SQLite from reusing the id of a deleted provider for a new one.
        db.execSQL("CREATE TABLE CloudProvider (_ID INTEGER PRIMARY KEY AUTOINCREMENT,CloudType INTEGER, Username TEXT, Password TEXT, Host TEXT, Folder TEXT, AccessToken TEXT, Title TEXT)");
        db.execSQL("CREATE TABLE CloudFolder (_ID INTEGER PRIMARY KEY,FolderName TEXT, ParentFolderPath TEXT, UniqueCloudId TEXT, UniqueParentId TEXT, CloudProviderId INTEGER)");
        db.execSQL("CREATE TABLE CloudChildParent (_ID INTEGER PRIMARY KEY,CloudProviderId INTEGER, ChildCloudId TEXT, ParentCloudId TEXT)");
        db.execSQL("CREATE TABLE KeyValue (_ID INTEGER PRIMARY KEY,Key TEXT, Value TEXT)");
        // createVirtualFolderTables uses IF NOT EXISTS; createFoldersCustomOrderTable does not, so
        // this is its only call on a new file.
        createVirtualFolderTables(db);
        createFoldersCustomOrderTable(db);
        // Indexes are created after their tables because an index on a table that does not exist
        // fails.
        db.execSQL("create index idx_tagid on imagetag (tagid)");
        db.execSQL("create index idx_imageid on imagetag (imageid)");
        db.execSQL("create index idx_isvideo on image (isvideo)");
        db.execSQL("create index idx_folder on image (folder)");
        db.execSQL("create index idx_numberofviews on image (numberofviews)");
        db.execSQL("create index idx_rating on image (rating)");
        db.execSQL("create index idx_thumbnailFullPath on Thumbnail (FullPath)");
        db.execSQL("create index idx_thumbnailImageId on Thumbnail (ImageId)");
        // In SQLite, NULL values count as distinct in a unique index, so two rows with the same
        // FullPath and a null CloudUniqueId do not collide; only rows equal in all three columns
        // with non-null values are rejected.
        db.execSQL("CREATE UNIQUE INDEX image_path_cloud_ID ON Image(FullPath, CloudUniqueId, CloudProviderId)");
        db.execSQL("create index idx_lastModifiedDate on image (LastModifiedDate)");
        db.execSQL("create index idx_isHiddenFile on image (IsHiddenFile)");
        db.execSQL("create index idx_isProtected on image (isProtected)");
        db.execSQL("create index idx_deleteDate on image (DeleteDate)");
    }

    /**
     * Each block runs when newVersion >= N and oldVersion <= N-1, so a file at version v runs
     * every block from v+1 to newVersion, top to bottom. For example, oldVersion 40 and newVersion
     * 44 runs the 41, 42, 43 and 44 blocks: FoldersCustomOrder is created, idx_isProtected and
     * idx_deleteDate are created and then dropped, and the virtual folder tables are added. Order
     * matters because later blocks rely on columns and tables made by earlier ones.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 6 && oldVersion <= 5) {
            db.execSQL("CREATE TABLE FolderData (_ID INTEGER PRIMARY KEY,FullPath TEXT UNIQUE, ThumbnailImageId INTEGER)");
        }
        if (newVersion >= 8 && oldVersion <= 7) {
            // ALTER TABLE ADD COLUMN leaves existing rows null, so the update starts every
            // existing image at zero views.
            db.execSQL("ALTER TABLE Image ADD COLUMN NumberOfViews INTEGER");
            db.execSQL("update Image set NumberOfViews = 0");
        }
        if (newVersion >= 9 && oldVersion <= 8) {
            db.execSQL("ALTER TABLE Album ADD COLUMN IsZalteDex INTEGER");
            db.execSQL("ALTER TABLE Album ADD COLUMN ZalteDexXML TEXT");
            // Existing albums are marked 0 so that AlbumImageQuery.buildQuery treats them through
            // the ImageAlbum branch.
            db.execSQL("update Album set IsZalteDex = 0");
        }
        if (newVersion >= 10 && oldVersion <= 9) {
            db.execSQL("ALTER TABLE Image ADD COLUMN MetadataProcessed INTEGER");
            // Copies the current IsProcessed flag into the new column before block 13 resets
            // IsProcessed to 0.
            db.execSQL("update Image set MetadataProcessed = IsProcessed");
        }
        if (newVersion >= 11 && oldVersion <= 10) {
            db.execSQL("create index idx_tagid on imagetag (tagid)");
            db.execSQL("create index idx_imageid on imagetag (imageid)");
            db.execSQL("create index idx_isvideo on image (isvideo)");
            db.execSQL("create index idx_folder on image (folder)");
            db.execSQL("create index idx_numberofviews on image (numberofviews)");
            db.execSQL("create index idx_rating on image (rating)");
        }
        if (newVersion >= 12 && oldVersion <= 11) {
            db.execSQL("ALTER TABLE Album ADD COLUMN ParentAlbumId INTEGER");
            db.execSQL("update Album set ParentAlbumId=0");
        }
        if (newVersion >= 13 && oldVersion <= 12) {
            // Creates the delete triggers for databases older than the schema that had them. The
            // first one is named delete_tags_image, the name rebuildImageTable recreates, while
            // onCreate names the same rule delete_tag_image.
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
            // These updates run after all the columns above exist. Example: a row with
            // MetadataProcessed 1 ends with InSync 1, TempInt 1 and IsProcessed 0; a row with
            // MetadataProcessed 0 ends with TempInt 0.
            db.execSQL("update Image set MicroThumbnail = null");
            db.execSQL("update Image set InSync = 1");
            db.execSQL("update Image set TempInt = 0");
            db.execSQL("update Image set TempInt = 1 where MetadataProcessed=1");
            db.execSQL("update Image set IsProcessed=0");
        }
        if (newVersion >= 15 && oldVersion <= 14) {
            db.execSQL("ALTER TABLE Image ADD COLUMN IsFavorite INTEGER");
            db.execSQL("ALTER TABLE Image ADD COLUMN MediaType INTEGER");
            // ServerMessage starts with three columns here; block 37 appends Percentage,
            // DoNotShowAgain and ShowMessageForPercentage.
            db.execSQL("CREATE TABLE ServerMessage (_ID TEXT PRIMARY KEY,NumTimesDisplayed INTEGER, LastDisplayTime INTEGER)");
        }
        if (newVersion >= 16 && oldVersion <= 15) {
            // QuickLink starts with four columns; ItemValueStr, Title and OrderId are appended by
            // blocks 26, 31 and 38.
            db.execSQL("CREATE TABLE QuickLink (_ID INTEGER PRIMARY KEY,LinkType INTEGER, ItemValue INTEGER, FullPath TEXT)");
            db.execSQL("CREATE TABLE Sorting (_ID INTEGER PRIMARY KEY,ItemType INTEGER, ItemValue INTEGER, FullPath TEXT, SortType INTEGER, ManualSortOrder TEXT)");
            db.execSQL("CREATE TRIGGER delete_Album_QuickLink BEFORE DELETE ON Album FOR EACH ROW BEGIN DELETE FROM QuickLink WHERE (ItemValue=OLD._ID and LinkType=2); END");
            db.execSQL("CREATE TRIGGER delete_Tag_QuickLink BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM QuickLink WHERE (ItemValue=OLD._ID and LinkType=3); END");
            db.execSQL("CREATE TRIGGER delete_Album_Sorting BEFORE DELETE ON Album FOR EACH ROW BEGIN DELETE FROM Sorting WHERE (ItemValue=OLD._ID and ItemType=2); END");
            db.execSQL("CREATE TRIGGER delete_Tag_Sorting BEFORE DELETE ON Tag FOR EACH ROW BEGIN DELETE FROM Sorting WHERE (ItemValue=OLD._ID and ItemType=3); END");
        }
        if (newVersion >= 17 && oldVersion <= 16) {
            db.execSQL("ALTER TABLE Album ADD COLUMN FilterOnlyParentImages INTEGER");
        }
        if (newVersion >= 18 && oldVersion <= 17) {
            db.execSQL("CREATE TABLE Thumbnail (_ID INTEGER PRIMARY KEY,ImageId INTEGER, FullPath TEXT, MicroThumbnail BLOB) ");
            db.execSQL("create index idx_thumbnailFullPath on Thumbnail (FullPath)");
            db.execSQL("create index idx_thumbnailImageId on Thumbnail (ImageId)");
        }
        if (newVersion >= 19 && oldVersion <= 18) {
            db.execSQL("CREATE TABLE Autocomplete (_ID INTEGER PRIMARY KEY,SearchTerm TEXT, InsertDate INTEGER)");
        }
        if (newVersion >= 20 && oldVersion <= 19) {
            db.execSQL("CREATE TABLE FolderLastUpdate (_ID INTEGER PRIMARY KEY,LastUpdateDate INTEGER, FullPath TEXT)");
        }
        if (newVersion >= 21 && oldVersion <= 20) {
            db.execSQL("ALTER TABLE Tag ADD COLUMN ThumbnailImageId INTEGER");
        }
        if (newVersion >= 22 && oldVersion <= 21) {
            db.execSQL("CREATE TABLE TagsGroup (_ID INTEGER PRIMARY KEY,Name TEXT, NumRecentTags INTEGER, NumMostUsedTags INTEGER)");
            db.execSQL("CREATE TABLE TagsGroupTag (_ID INTEGER PRIMARY KEY,TagId INTEGER, TagGroupId INTEGER)");
            db.execSQL("ALTER TABLE Tag ADD COLUMN LastUsedDate INTEGER");
        }
        if (newVersion >= 23 && oldVersion <= 22) {
            db.execSQL("CREATE TABLE SharingUsage (_ID INTEGER PRIMARY KEY,PackageName TEXT, Date INTEGER)");
        }
        if (newVersion >= 24 && oldVersion <= 23) {
            db.execSQL("CREATE TABLE FolderLastModifiedDate (_ID INTEGER PRIMARY KEY,LastModifiedDate INTEGER, FullPath TEXT)");
        }
        if (newVersion >= 25 && oldVersion <= 24) {
            // The rebuild comes first in this block; it gives Image the DataSourceType,
            // CloudUniqueId, ParentCloudUniqueId and CloudProviderId columns that the cloud tables
            // and the index in block 32 refer to.
            rebuildImageTable(db);
            // CloudProvider starts with four columns; Password, Host and Folder come in block 30
            // and Title in block 33.
            db.execSQL("CREATE TABLE CloudProvider (_ID INTEGER PRIMARY KEY AUTOINCREMENT,CloudType INTEGER, Username TEXT, AccessToken TEXT)");
            db.execSQL("CREATE TABLE CloudFolder (_ID INTEGER PRIMARY KEY,FolderName TEXT, ParentFolderPath TEXT, UniqueCloudId TEXT, UniqueParentId TEXT, CloudProviderId INTEGER)");
        }
        if (newVersion >= 26 && oldVersion <= 25) {
            db.execSQL("ALTER TABLE QuickLink ADD COLUMN ItemValueStr TEXT");
        }
        if (newVersion >= 27 && oldVersion <= 26) {
            db.execSQL("CREATE TABLE CloudChildParent (_ID INTEGER PRIMARY KEY,CloudProviderId INTEGER, ChildCloudId TEXT, ParentCloudId TEXT)");
        }
        if (newVersion >= 28 && oldVersion <= 27) {
            db.execSQL("create index idx_insync on image (insync)");
        }
        if (newVersion >= 29 && oldVersion <= 28) {
            db.execSQL("CREATE TABLE KeyValue (_ID INTEGER PRIMARY KEY,Key TEXT, Value TEXT)");
        }
        if (newVersion >= 30 && oldVersion <= 29) {
            db.execSQL("ALTER TABLE CloudProvider ADD COLUMN Password TEXT");
            db.execSQL("ALTER TABLE CloudProvider ADD COLUMN Host TEXT");
            db.execSQL("ALTER TABLE CloudProvider ADD COLUMN Folder TEXT");
        }
        if (newVersion >= 31 && oldVersion <= 30) {
            db.execSQL("ALTER TABLE QuickLink ADD COLUMN Title TEXT");
            db.execSQL("ALTER TABLE Album ADD COLUMN IsPinned INTEGER");
            db.execSQL("ALTER TABLE Tag ADD COLUMN IsPinned INTEGER");
        }
        if (newVersion >= 32 && oldVersion <= 31) {
            // This unique index needs the cloud columns that block 25's rebuild added, so it
            // cannot run before that block. Creating it fails if existing Image rows already share
            // a non-null triple.
            db.execSQL("CREATE UNIQUE INDEX image_path_cloud_ID ON Image(FullPath, CloudUniqueId, CloudProviderId)");
        }
        if (newVersion >= 33 && oldVersion <= 32) {
            db.execSQL("ALTER TABLE CloudProvider ADD COLUMN Title TEXT");
        }
        if (newVersion >= 34 && oldVersion <= 33) {
            db.execSQL("ALTER TABLE ProtectedFolder ADD COLUMN ThumbnailImageId INTEGER");
        }
        if (newVersion >= 35 && oldVersion <= 34) {
            db.execSQL("ALTER TABLE Image ADD COLUMN DeleteDate INTEGER");
        }
        if (newVersion >= 36 && oldVersion <= 35) {
            db.execSQL("ALTER TABLE Image ADD COLUMN IsHiddenFile INTEGER");
        }
        if (newVersion >= 37 && oldVersion <= 36) {
            db.execSQL("ALTER TABLE ServerMessage ADD COLUMN Percentage INTEGER");
            db.execSQL("ALTER TABLE ServerMessage ADD COLUMN DoNotShowAgain INTEGER");
            db.execSQL("ALTER TABLE ServerMessage ADD COLUMN ShowMessageForPercentage INTEGER");
        }
        if (newVersion >= 38 && oldVersion <= 37) {
            db.execSQL("ALTER TABLE QuickLink ADD COLUMN OrderId INTEGER");
        }
        if (newVersion >= 39 && oldVersion <= 38) {
            db.execSQL("create index idx_lastModifiedDate on image (LastModifiedDate)");
            db.execSQL("create index idx_isHiddenFile on image (IsHiddenFile)");
        }
        if (newVersion >= 40 && oldVersion <= 39) {
            if (!columnExists(db, "Image", "SavedRotation")) {
                db.execSQL("ALTER TABLE Image ADD COLUMN SavedRotation INTEGER");
            }
        }
        if (newVersion >= 41 && oldVersion <= 40) {
            // Only this block and onCreate create FoldersCustomOrder, and each runs at most once
            // per file, so the missing IF NOT EXISTS does not fail here.
            createFoldersCustomOrderTable(db);
        }
        if (newVersion >= 42 && oldVersion <= 41) {
            db.execSQL("create index idx_isProtected on image (isProtected)");
            db.execSQL("create index idx_deleteDate on image (DeleteDate)");
        }
        if (newVersion >= 43 && oldVersion <= 42) {
            // IF EXISTS keeps this step from failing on a file where either index was never made.
            db.execSQL("drop index if exists idx_isProtected");
            db.execSQL("drop index if exists idx_deleteDate");
        }
        if (newVersion >= 44 && oldVersion <= 43) {
            // Safe to call here even if the tables exist, because the helper uses IF NOT EXISTS.
            createVirtualFolderTables(db);
        }
    }

    // Copies the Image rows into a table with the cloud columns and puts it in place of Image.
    public void rebuildImageTable(SQLiteDatabase db) {
        // The non-exclusive (IMMEDIATE) transaction takes the write lock but lets WAL readers
        // continue. Inside onUpgrade it nests in SQLiteOpenHelper's transaction, so a failure here
        // also rolls back the whole upgrade.
        db.beginTransactionNonExclusive();
        try {
            // TempImages uses the legacy layout, which has no DeleteDate or IsHiddenFile; blocks
            // 35 and 36 add those two columns afterwards.
            createLegacyImageTable(db, "TempImages");
            // Columns are copied by name, limited to those both tables have, since upgrades append
            // their columns in another order than the legacy layout. The four extra values fill the
            // cloud columns: DataSourceType 0, CloudUniqueId null, ParentCloudUniqueId null,
            // CloudProviderId 0.
            String columns = commonColumns(db, "TempImages", "Image");
            db.execSQL("insert into TempImages (" + columns + ", DataSourceType, CloudUniqueId, ParentCloudUniqueId, CloudProviderId) select " + columns + ", 0, null, null, 0 from Image");
            // In SQLite, dropping Image also drops every trigger and index defined on it. The
            // indexes created on Image before version 25 are gone after this step; the delete
            // triggers are recreated below.
            db.execSQL("drop table Image");
            // _ID is among the copied columns, so every image keeps its id and the existing
            // ImageTag, ImageAlbum and ProtectedFolderImage rows still point at the right images
            // after the rename.
            db.execSQL("alter table TempImages rename to Image");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_tags_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageTag WHERE ImageTag.ImageID = OLD._ID; END");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_album_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageAlbum WHERE ImageAlbum.ImageID = OLD._ID; END");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_protected_folder_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ProtectedFolderImage WHERE ProtectedFolderImage.ImageID = OLD._ID; END");
            // Without this call endTransaction rolls back, and the original Image table stays in
            // place.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes all rows of the table; a missing table is skipped, so callers need not check first.
     */
    private void clearTable(SQLiteDatabase db, String tableName) {
        if (tableExists(db, tableName)) {
            db.delete(tableName, null, null);
        }
    }

    /**
     * Sets the column to null in every row. Only the table is checked; a missing column makes
     * execSQL throw.
     */
    private void clearColumn(SQLiteDatabase db, String tableName, String columnName) {
        if (tableExists(db, tableName)) {
            db.execSQL("update " + tableName + " set " + columnName + " = null");
        }
    }

    // The columns of tableName that otherTableName has too, comma separated, in tableName's order.
    private static String commonColumns(SQLiteDatabase db, String tableName, String otherTableName) {
        StringBuilder sb = new StringBuilder();
        Cursor cursor = db.rawQuery("pragma table_info(" + tableName + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIndex);
                if (columnExists(db, otherTableName, name)) {
                    sb.append(sb.length() > 0 ? ", " : "").append(name);
                }
            }
        } finally {
            cursor.close();
        }
        return sb.toString();
    }

    private static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery("pragma table_info(" + tableName + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (columnName.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        // The name is bound as a parameter and compared with SQLite's default binary collation, so
        // the match is case-sensitive: "image" does not find "Image". Views and indexes are
        // excluded by type='table'.
        Cursor cursor = db.rawQuery("select 1 from sqlite_master where type='table' and name=? limit 1", new String[]{tableName});
        try {
            boolean exists = cursor.moveToFirst();
            cursor.close();
            return exists;
        } catch (Throwable t) {
            try {
                cursor.close();
            } catch (Throwable closeError) {
                t.addSuppressed(closeError);
            }
            throw t;
        }
    }

    void createFoldersCustomOrderTable(SQLiteDatabase db) {
        // Without IF NOT EXISTS this statement fails if the table already exists.
        db.execSQL("CREATE TABLE FoldersCustomOrder (_ID INTEGER PRIMARY KEY AUTOINCREMENT,Path TEXT)");
    }

    public void createImageTable(SQLiteDatabase db, String tableName) {
        // The table name is a parameter, so the same column list serves onCreate and
        // createImageSchema. SQLite allows any number of NULLs in the unique ProtectedUniqueId
        // column. DeleteDate and IsHiddenFile come last, matching the order in which upgrades
        // appended them.
        db.execSQL("CREATE TABLE " + tableName + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT,FullPath TEXT, Folder TEXT, ImageName TEXT, LastModifiedDate INTEGER, IsProcessed INTEGER, ProcessOrder INTEGER, DatePhotoTaken INTEGER, Orientation INTEGER, Width INTEGER, Height INTEGER, Rating INTEGER, Size INTEGER, CameraModel TEXT, CameraMake TEXT, IsProtected INTEGER, ProtectedUniqueId TEXT UNIQUE, SavedXPos REAL, SavedYPos REAL, SavedWidth INTEGER, SavedRotation INTEGER, IsVideo INTEGER, NumberOfViews INTEGER, FNumber DOUBLE, ExposureTime TEXT, FocalLength INTEGER, Lens TEXT, ISO INTEGER, Flash INTEGER, Title TEXT, Descrption TEXT, InSync INTEGER, Longitude DOUBLE, Latitude DOUBLE, Altitude DOUBLE, TempInt INTEGER, IsFavorite INTEGER, MediaType INTEGER, MetadataProcessed INTEGER, DataSourceType INTEGER, CloudUniqueId TEXT, ParentCloudUniqueId TEXT, CloudProviderId INTEGER, DeleteDate INTEGER,IsHiddenFile INTEGER)");
    }

    // Image table layout without DeleteDate and IsHiddenFile, used when rebuilding the table.
    public void createLegacyImageTable(SQLiteDatabase db, String tableName) {
        // Identical to createImageTable up to CloudProviderId. Keeping the two lists in step
        // matters because rebuildImageTable copies only the columns both tables share.
        db.execSQL("CREATE TABLE " + tableName + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT,FullPath TEXT, Folder TEXT, ImageName TEXT, LastModifiedDate INTEGER, IsProcessed INTEGER, ProcessOrder INTEGER, DatePhotoTaken INTEGER, Orientation INTEGER, Width INTEGER, Height INTEGER, Rating INTEGER, Size INTEGER, CameraModel TEXT, CameraMake TEXT, IsProtected INTEGER, ProtectedUniqueId TEXT UNIQUE, SavedXPos REAL, SavedYPos REAL, SavedWidth INTEGER, SavedRotation INTEGER, IsVideo INTEGER, NumberOfViews INTEGER, FNumber DOUBLE, ExposureTime TEXT, FocalLength INTEGER, Lens TEXT, ISO INTEGER, Flash INTEGER, Title TEXT, Descrption TEXT, InSync INTEGER, Longitude DOUBLE, Latitude DOUBLE, Altitude DOUBLE, TempInt INTEGER, IsFavorite INTEGER, MediaType INTEGER, MetadataProcessed INTEGER, DataSourceType INTEGER, CloudUniqueId TEXT, ParentCloudUniqueId TEXT, CloudProviderId INTEGER)");
    }

    /**
     * IF NOT EXISTS makes a second call harmless, which lets both onCreate and upgrade block 44
     * use it.
     */
    void createVirtualFolderTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS VirtualFolder (_ID INTEGER PRIMARY KEY AUTOINCREMENT,Title TEXT, ParentId INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS VirtualFolderChildren (_ID INTEGER PRIMARY KEY AUTOINCREMENT,VirtualFolderId INTEGER, FolderPath TEXT)");
    }

    // Recreates a missing Image table and clears data that pointed at the old image ids.
    public boolean createImageSchema(SQLiteDatabase db) {
        // Returns true only when it created the table, and false with no change when Image already
        // exists.
        if (!tableExists(db, "Image")) {
            db.beginTransactionNonExclusive();
            try {
                // The new AUTOINCREMENT table starts its ids from scratch. Link rows and thumbnail
                // references that held old image ids would then point at unrelated new images, so
                // they are all removed or set to null below.
                createImageTable(db, "Image");
                clearTable(db, "ImageTag");
                clearTable(db, "ImageAlbum");
                clearTable(db, "ProtectedFolderImage");
                clearTable(db, "Thumbnail");
                clearColumn(db, "Tag", "ThumbnailImageId");
                clearColumn(db, "Album", "ThumbnailImageId");
                clearColumn(db, "ProtectedFolder", "ThumbnailImageId");
                clearColumn(db, "FolderData", "ThumbnailImageId");
                // A trigger or view naming a missing table is skipped, so each one is created only
                // when its link table is present. The view is dropped first so it is rebuilt
                // against the new Image table.
                if (tableExists(db, "ImageTag")) {
                    db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_tag_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageTag WHERE ImageTag.ImageID = OLD._ID; END");
                    db.execSQL("DROP VIEW IF EXISTS ImageTag_View");
                    db.execSQL("create view ImageTag_View as select Image.IsProtected as isprotected, Image.Fullpath as fullpath, ImageTag.TagID as tagid, Image.LastModifiedDate as lastmodifieddate, Image.IsVideo as isvideo from Image, ImageTag where Image._ID=ImageTag.ImageID");
                }
                if (tableExists(db, "ImageAlbum")) {
                    db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_album_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ImageAlbum WHERE ImageAlbum.ImageID = OLD._ID; END");
                }
                if (tableExists(db, "ProtectedFolderImage")) {
                    db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_protected_folder_image BEFORE DELETE ON Image FOR EACH ROW BEGIN DELETE FROM ProtectedFolderImage WHERE ProtectedFolderImage.ImageID = OLD._ID; END");
                }
                // IF NOT EXISTS lets these run whether or not an index with the same name
                // survived.
                db.execSQL("create index if not exists idx_isvideo on image (isvideo)");
                db.execSQL("create index if not exists idx_folder on image (folder)");
                db.execSQL("create index if not exists idx_numberofviews on image (numberofviews)");
                db.execSQL("create index if not exists idx_rating on image (rating)");
                db.execSQL("create unique index if not exists image_path_cloud_ID on Image(FullPath, CloudUniqueId, CloudProviderId)");
                db.execSQL("create index if not exists idx_lastModifiedDate on image (LastModifiedDate)");
                db.execSQL("create index if not exists idx_isHiddenFile on image (IsHiddenFile)");
                db.execSQL("create index if not exists idx_isProtected on image (isProtected)");
                db.execSQL("create index if not exists idx_deleteDate on image (DeleteDate)");
                db.setTransactionSuccessful();
                // The transaction is committed and closed before the method returns true; the
                // catch path closes it without success, so every step rolls back and the error
                // propagates.
                db.endTransaction();
                return true;
            } catch (Throwable t) {
                db.endTransaction();
                throw t;
            }
        }
        return false;
    }

    /**
     * Holds a folder path with a timestamp and an enabled flag; it has no logic of its own.
     */
    public static class FolderEntry {
        public String path;
        public long timestamp;
        public boolean enabled;

        public FolderEntry(String path, long timestamp, boolean enabled) {
            this.path = path;
            this.timestamp = timestamp;
            this.enabled = enabled;
        }
    }

    public static class IdNamePair {
        public long id;
        public String name;

        public IdNamePair(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * description, location and filePath are final and set once in the constructor; the other
     * fields can be changed afterwards.
     */
    public static class PhotoInfo {
        public final String description;
        public final String filePath;
        public final String location;
        public int rating;
        public int size;
        public String cameraModel;
        public String cameraMake;
        public String title;

        public PhotoInfo(int rating, int size, String cameraModel, String cameraMake, String title, String description, String location, String filePath) {
            this.rating = rating;
            this.size = size;
            this.cameraModel = cameraModel;
            this.cameraMake = cameraMake;
            this.title = title;
            this.description = description;
            this.location = location;
            this.filePath = filePath;
        }
    }

    public static class TagUsage {
        public String name;
        public int count;
        public long date;

        public TagUsage(String name, int count, long date) {
            this.name = name;
            this.count = count;
            this.date = date;
        }
    }

    public static class AlbumRecord {
        /**
         * A raw list; containsImage looks up Integer values, so ids stored here as Long would
         * never match.
         */
        public ArrayList imageIds = new ArrayList();
        public long id;
        public String name;
        public int parentId;
        public int sortOrder;

        public AlbumRecord(long id, String name, int parentId, int sortOrder) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.sortOrder = sortOrder;
        }

        /**
         * Boxes imageId to an Integer and scans the list with equals, a linear search. Example:
         * with imageIds [3, 8], containsImage(8) returns true and containsImage(5) returns false.
         */
        public boolean containsImage(int imageId) {
            return imageIds.indexOf(Integer.valueOf(imageId)) != -1;
        }
    }

    public static class QuickLinkRecord {
        public int type;
        public long itemId;
        public String title;

        public QuickLinkRecord(int type, long itemId, String title) {
            this.type = type;
            this.itemId = itemId;
            this.title = title;
        }
    }

    public static class SortingRecord {
        public int type;
        public long itemId;
        public String path;

        public SortingRecord(int type, long itemId, String path) {
            this.type = type;
            this.itemId = itemId;
            this.path = path;
        }
    }

    public static class ThumbnailRecord {
        public int imageId;
        public int thumbnailId;
        public String path;

        public ThumbnailRecord(int imageId, int thumbnailId, String path) {
            this.imageId = imageId;
            this.thumbnailId = thumbnailId;
            this.path = path;
        }
    }

    public static class CloudProviderRecord {
        public String name;
        public int cloudType;
        public long timestamp;
        public int providerId;
        public boolean enabled;

        public CloudProviderRecord(String name, int cloudType, long timestamp, int providerId, boolean enabled) {
            this.name = name;
            this.cloudType = cloudType;
            this.timestamp = timestamp;
            this.providerId = providerId;
            this.enabled = enabled;
        }
    }

    public static class SharingUsageRecord {
        public long date;
        public String packageName;
        public int count;

        public SharingUsageRecord(long date, String packageName, int count) {
            this.date = date;
            this.packageName = packageName;
            this.count = count;
        }
    }

    public static class AutocompleteRecord {
        public long date;
        public String searchTerm;

        public AutocompleteRecord(long date, String searchTerm) {
            this.date = date;
            this.searchTerm = searchTerm;
        }
    }

    public static class FolderUpdateRecord {
        public long date;
        public String path;

        public FolderUpdateRecord(long date, String path) {
            this.date = date;
            this.path = path;
        }
    }

    /**
     * Three long values with no logic; the constructor copies them unchanged.
     */
    public static class TimestampRecord {
        public long start;
        public long end;
        public long total;

        public TimestampRecord(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.total = total;
        }
    }

    /**
     * Has no constructor, so lastModified starts at 0 and path at null until set.
     */
    public static class LastUpdateRecord {
        public long lastModified;
        public String path;
    }

    public static class FolderPathRecord {
        public long date;
        public String path;

        public FolderPathRecord(long date, String path) {
            this.date = date;
            this.path = path;
        }
    }

    public static class TagRecord {
        public long id;
        public String name;
        public long date;

        public TagRecord(long id, String name, long date) {
            this.id = id;
            this.name = name;
            this.date = date;
        }
    }

    /**
     * isLoaded starts false, lastId -1 and imageIds null; nothing in this class changes them. The
     * no-arg constructor leaves albumType 0, so buildQuery on such an instance uses the ImageAlbum
     * branch with albumId 0.
     */
    public static class AlbumImageQuery {
        public boolean isLoaded = false;
        public long lastId = -1;
        public ArrayList imageIds = null;
        public long albumId;
        public String albumName;
        public int albumType;
        public String folderPath;
        public int parentId;
        public int sortType;

        public AlbumImageQuery() {
        }

        public AlbumImageQuery(long albumId, String albumName, int albumType, String folderPath, int parentId, int sortType) {
            this.albumId = albumId;
            this.albumName = albumName;
            this.albumType = albumType;
            this.folderPath = folderPath;
            this.parentId = parentId;
            this.sortType = sortType;
        }

        public String buildQuery(String columns) {
            // Album type 0 lists images through the ImageAlbum join. Any other type builds its
            // query by parsing folderPath with ZalteDex.
            if (albumType == 0) {
                // albumId is joined into the SQL as a number. Example: albumId 7 with columns
                // "_ID" gives "select _ID from Image where _ID in (select ImageId from ImageAlbum
                // where AlbumId = 7) " followed by Utils.getQuerySuffix(true).
                return "select " + columns + " from Image where _ID in (select ImageId from ImageAlbum where AlbumId = " + albumId + ") " + Utils.getQuerySuffix(true);
            }
            // A ZalteDex built with this query's sortType loads its settings from the XML in
            // folderPath, then receives a PhotoDatabase.AlbumInfo built from the same six fields
            // to produce the final SQL.
            ZalteDex qb = new ZalteDex(AlbumImageQuery.this.sortType);
            qb.fromXml(folderPath);
            return qb.buildQuery(new PhotoDatabase.AlbumInfo(albumId, albumName, albumType, folderPath, parentId, sortType), columns);
        }
    }

    public static class PhotoRecord {
        public int id;
        public String path;
        public int rating;
        public long size;
        /**
         * A boxed Integer, but the constructor takes an int, so a record built here never holds
         * null.
         */
        public Integer number;
        public boolean isVideo;
        public String title;
        public boolean isProtected;

        public PhotoRecord(int id, String path, int rating, long size, int number, boolean isVideo, String title, boolean isProtected) {
            this.id = id;
            this.path = path;
            this.rating = rating;
            this.size = size;
            this.number = number;
            this.isVideo = isVideo;
            this.title = title;
            this.isProtected = isProtected;
        }
    }
}
