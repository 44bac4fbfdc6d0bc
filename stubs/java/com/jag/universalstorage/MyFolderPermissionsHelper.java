package com.jag.universalstorage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.List;

/**
 * Stand-in for com.jag.universalstorage (the folder-permission helper library, not served): only
 * the members the app calls. File paths on a storage volume are mapped to Storage Access Framework
 * document URIs under a tree URI the user granted (a persisted URI permission of the
 * com.android.externalstorage.documents provider).
 */
public class MyFolderPermissionsHelper {
	private static final String AUTHORITY = "com.android.externalstorage.documents";

	/** True when the path can be read and written with java.io directly, without SAF. */
	public static boolean isDirectAccessPath(String path) {
		if (path == null || path.startsWith("content://"))
			return false;
		if (isUnder(path, Environment.getDataDirectory().getAbsolutePath()))
			return true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			return Environment.isExternalStorageManager();
		return isUnder(path, Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public static Uri getFileDocumentUri(String path, Context context) {
		return documentUriForPath(path, context);
	}

	public static Uri getFolderDocumentUri(String folderPath, Context context) {
		return documentUriForPath(folderPath, context);
	}

	public static Uri getDirectoryUri(String folderPath, Context context) {
		return documentUriForPath(folderPath, context);
	}

	public static Uri getUriFromFilePath(String path, Context context) {
		return documentUriForPath(path, context);
	}

	/** A tree URI becomes the document URI of its root; a document URI stays as it is. */
	public static Uri getDocumentUri(Uri uri, Context context) {
		if (uri == null)
			return null;
		if (DocumentsContract.isTreeUri(uri) && !DocumentsContract.isDocumentUri(context, uri))
			return DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
		return uri;
	}

	public static Uri getTreeDocumentUri(Uri uri, Context context) {
		return getDocumentUri(uri, context);
	}

	public static Uri parseDocumentUri(String contentPath, Context context) {
		return contentPath == null ? null : getDocumentUri(Uri.parse(contentPath), context);
	}

	public static Uri getUriFromContentPath(String contentPath, Context context) {
		return parseDocumentUri(contentPath, context);
	}

	private static boolean isUnder(String path, String root) {
		return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
	}

	/**
	 * "/storage/emulated/0/DCIM/a.jpg" gives "primary:DCIM/a.jpg", "/storage/1A2B-3C4D/x" gives
	 * "1A2B-3C4D:x"; null for paths on no storage volume.
	 */
	private static String documentIdForPath(String path) {
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (isUnder(path, primary))
			return "primary:" + relative(path, primary);
		if (path.startsWith("/storage/")) {
			String rest = path.substring("/storage/".length());
			int slash = rest.indexOf('/');
			String volume = slash == -1 ? rest : rest.substring(0, slash);
			String inside = slash == -1 ? "" : rest.substring(slash + 1);
			if (!volume.isEmpty() && !volume.equals("emulated") && !volume.equals("self"))
				return volume + ":" + inside;
		}
		return null;
	}

	private static String relative(String path, String root) {
		return path.length() <= root.length() ? "" : path.substring(root.length() + 1);
	}

	private static Uri documentUriForPath(String path, Context context) {
		if (path == null || context == null)
			return null;
		String documentId = documentIdForPath(new File(path).getAbsolutePath());
		if (documentId == null)
			return null;
		List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
		Uri best = null;
		int bestLength = -1;
		for (UriPermission permission : permissions) {
			Uri tree = permission.getUri();
			if (!AUTHORITY.equals(tree.getAuthority()) || !DocumentsContract.isTreeUri(tree))
				continue;
			String treeId = DocumentsContract.getTreeDocumentId(tree);
			boolean covers = documentId.equals(treeId)
					|| (treeId.endsWith(":") && documentId.startsWith(treeId))
					|| documentId.startsWith(treeId + "/");
			if (covers && treeId.length() > bestLength) {
				best = tree;
				bestLength = treeId.length();
			}
		}
		if (best == null)
			return null;
		return DocumentsContract.buildDocumentUriUsingTree(best, documentId);
	}
}
