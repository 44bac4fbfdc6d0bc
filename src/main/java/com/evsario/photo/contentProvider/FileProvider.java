/*
 * Exposes the app's own image records to other apps as content URIs, answering single-row queries,
 * MIME type lookups and file opens from its Image table. Every entry point first maps the URI to
 * an image id through getImageId: "item/#" URIs carry that id directly, while "msitem/#" URIs
 * carry a MediaStore id that is turned into a path and then into an image id. query builds a
 * one-row MatrixCursor by translating MediaStore column names into Image table columns, and
 * openFile relies on that same translation to find the file. resolveUri works the other way,
 * picking the URI to hand out for a file path.
 */
package com.evsario.photo.contentProvider;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evsario.photo.AppSettings;
import com.evsario.photo.Utils;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider
{

	// The authority is the symbolic name for your provider
	private static final String AUTHORITY = "com.evsario.photo.contentProvider.FileProvider";
	/**
	 * Code 2 marks URIs whose number is a MediaStore id rather than an Image table id; getImageId
	 * checks only for code 2 and treats any other URI's number as an Image id.
	 */
	private static final UriMatcher URI_MATCHER;
	static
	{
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "item/#", 1);
		URI_MATCHER.addURI(AUTHORITY, "msitem/#", 2);
	}


	// create content:// style URI
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);



	/**
	 * Reads the single Image row with the given id and appends one row to the cursor, with values
	 * in the same order as the requested columns.
	 */
	private void fillRow(MatrixCursor cursor, String columns[], String imageId)
	{
		Object result[] = new Object[columns.length];
		int rowIndex = 0;

		Cursor c = AppSettings.storageHelper.database.rawQuery("select * from Image where _ID=" + imageId, null);
		// If no row matches, the cursor stays after the last row and getColumnValue returns null
		// for every column, so a row of nulls is still added.
		c.moveToFirst();

		for (String column : columns)
		{
			Object value = getColumnValue(column, c);
			result[rowIndex++] = value;
		}

		c.close();
		cursor.addRow(result);
	}


	@Override
	public int delete(Uri uri, String s, String[] as)
	{
		return 0;
	}


	/**
	 * Returns 0 when the last path segment is not a number, because ContentUris.parseId throws in
	 * that case.
	 */
	private int getImageId(Uri uri)
	{
		long uriId;
		try
		{
			uriId = ContentUris.parseId(uri);
		} catch (Exception ex)
		{
			return 0;
		}

		int id = (int) uriId;
		// If MediaStore query we need to OBTAIN image id first
		if (FileProvider.URI_MATCHER.match(uri) == 2)
		{
			String path = Utils.getFilePathById(id, AppSettings.appContext);
			id = AppSettings.storageHelper.getImageIdByPath(path);
		}

		return id;
	}


	@Override
	public String getType(Uri uri)
	{
		// Takes the MIME type from the stored ImageName, while query's mime_type column takes it
		// from FullPath; an unknown id returns null.
		int id = getImageId(uri);
		Cursor c = AppSettings.storageHelper.database.rawQuery("select ImageName from Image where _ID = " + id, null);
		c.moveToFirst();
		if (c.isAfterLast())
		{
			c.close();
			return null;
		}
		String fileName = c.getString(0);
		c.close();
		String mimeType = Utils.getMimeType(fileName);
		return mimeType;
	}


	@Override
	public Uri insert(Uri uri, ContentValues contentvalues)
	{
		return null;
	}


	@Override
	public boolean onCreate()
	{
		return true;
	}


	/**
	 * ContentProvider.openFileHelper queries this provider for the "_data" column and opens that
	 * path, so the file opened is whatever getColumnValue returns for "_data", including the
	 * deleted or protected location.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return openFileHelper(uri, mode);
	}


	public static Uri buildItemUri(int imageId)
	{
		return Uri.parse(CONTENT_URI + "/item/" + imageId);
	}

	public static Uri getUriForPath(String removeSpecialPseString, Activity activity)
	{
		return resolveUri(removeSpecialPseString, activity, false);
	}

	/**
	 * Chooses a shareable URI for a path: known images use a MediaStore URI when allowed,
	 * otherwise this provider's item URI; unknown paths use MediaStore, then a file provider URI,
	 * then the raw path.
	 */
	public static Uri resolveUri(String path, Activity activity, boolean preferFileUriForUnknownMedia)
	{
		Uri uri = null;

		boolean imageInfoFound = false;
		boolean isProtected = false;
		boolean isDeleted = false;
		Integer imageId = null;
		Cursor imageCursor = AppSettings.storageHelper.database.rawQuery(
				"select _ID, IsProtected, DeleteDate from Image where FullPath = ?",
				new String[] { path });

		imageCursor.moveToFirst();
		if (!imageCursor.isAfterLast())
		{
			imageId = imageCursor.getInt(0);
			imageInfoFound = true;
			isProtected = imageCursor.getInt(1) != 0;
			isDeleted = !imageCursor.isNull(2);
		}

		imageCursor.close();

		if (imageInfoFound)
		{
			// Protected or deleted images skip MediaStore entirely, so they can only be reached
			// through this provider's item URI.
			boolean allowMediaStore = !isProtected && !isDeleted;

			if (allowMediaStore)
			{
				try
				{
					// Any exception here is swallowed and leaves uri null, which the null check
					// further down turns into an item URI.
					uri = Utils.findMediaUri(path, activity);
					if (uri == null)
					{
						uri = buildItemUri(imageId);
					}
				} catch (Exception ex)
				{
				}
			}

			// This setting overrides a MediaStore URI found above, so known images then always get
			// an item URI.
			if (imageId != null && AppSettings.alwaysUseContentProviderUri)
			{
				uri = buildItemUri(imageId);
			}

			if (uri == null)
			{
				uri = buildItemUri(imageId);
			}

			if (uri == null)
			{
				uri = Uri.fromFile(new File(path));
			}
		} else
		{
			// For an unknown path, a missing file still yields a URI, parsed directly from the
			// path string.
			uri = Utils.findMediaUri(path, activity);
			if (uri == null)
			{
				File f = new File(path);
				if (f.exists())
				{
					uri = Utils.getFileProviderUri(path, activity);
				} else
				{
					uri = Uri.parse(path);
				}
			}
		}

		return uri;
	}


	/**
	 * Maps a MediaStore column name to a value from the current Image row; empty or null names, a
	 * missing cursor, an exhausted cursor and unrecognised names all give null.
	 */
	private Object getColumnValue(String column, Cursor cursor)
	{
		if (column == null)
			return null;

		if (column.equals(""))
			return null;

		if (cursor == null)
			return null;

		if (cursor.isAfterLast())
			return null;

		if (column.equals("_id"))
		{
			int columnIndex = cursor.getColumnIndex("_ID");

			int value = cursor.getInt(columnIndex);

			return value;
		} else if (column.equals("_data"))
		{
			int columnIndex = cursor.getColumnIndex("FullPath");
			String value = cursor.getString(columnIndex);

			int columnIndex_ProtectedUniqueId = cursor.getColumnIndex("ProtectedUniqueId");
			String protectedUniqueId = cursor.getString(columnIndex_ProtectedUniqueId);

			int isProtectedColumn = cursor.getColumnIndex("IsProtected");
			int isProtected = cursor.getInt(isProtectedColumn);

			int deleteDateColumn = cursor.getColumnIndex("DeleteDate");
			// A non-null DeleteDate is checked first, so an image that is both deleted and
			// protected resolves to its deleted-image path.
			if (!cursor.isNull(deleteDateColumn))
			{
				int imageId = cursor.getInt(cursor.getColumnIndex("_ID"));
				value = Utils.getDeletedImagePath(imageId);
			} else if (isProtected == 1)
			{
				value = Utils.getProtectedImagePath(protectedUniqueId);
			}

			return value;
		} else if (column.equals("mime_type"))
		{
			int columnIndex = cursor.getColumnIndex("FullPath");
			String fullPath = cursor.getString(columnIndex);
			String mimeType = Utils.getMimeType(fullPath);

			return mimeType;
		} else if (column.equals("orientation"))
		{
			int columnIndex = cursor.getColumnIndex("Orientation");
			int orientation = cursor.getInt(columnIndex);
			int degreeOrientation = Utils.getOrientationDegrees(orientation);
			return degreeOrientation;
		} else if (column.equals("datetaken"))
		{
			int columnIndex = cursor.getColumnIndex("DatePhotoTaken");
			long longValue = cursor.getLong(columnIndex);
			return longValue;
		} else if (column.equals("_size"))
		{
			int columnIndex = cursor.getColumnIndex("Size");
			long size = cursor.getLong(columnIndex);
			return size;
		} else if (column.equals("_display_name"))
		{
			int columnIndex = cursor.getColumnIndex("ImageName");
			String value = cursor.getString(columnIndex);

			return value;
		}

		return null;
	}


	@Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder)
	{
		String imageId = Integer.toString(getImageId(uri));

		// With no projection, all seven supported columns are returned; selection, selectionArgs
		// and sortOrder are not used, so the result is always exactly one row.
		if (columns == null)
			columns =
					new String[] { 
							android.provider.BaseColumns._ID, 
							android.provider.MediaStore.MediaColumns.DATA,
							android.provider.MediaStore.Images.Media.ORIENTATION,
							android.provider.MediaStore.Images.Media.MIME_TYPE,
							android.provider.MediaStore.Images.Media.DATE_TAKEN,
							android.provider.MediaStore.Images.Media.SIZE,
							android.provider.MediaStore.Images.Media.DISPLAY_NAME };
		MatrixCursor cursor = new MatrixCursor(columns);

		fillRow(cursor, columns, imageId);

		return cursor;
	}


	@Override
	public int update(Uri uri, ContentValues contentvalues, String s, String[] as)
	{
		return 0;
	}
}
