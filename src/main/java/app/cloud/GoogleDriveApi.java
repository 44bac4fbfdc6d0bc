/*
 * Talks to the Google Drive REST API for cloud accounts kept in the local database, and mirrors
 * Drive folder listings into that database. Each request needs an account email, which
 * getAccountEmail looks up and keeps in accountCache, and a Drive-scope OAuth token from
 * GoogleAuthUtil, sent as a Bearer header or an access_token query parameter. Listing runs from
 * listFilesInFolder through listAllFiles, which pages through results, and parseFiles, which
 * builds CloudEntry objects; syncFolder then compares these with cached rows to insert, rename and
 * delete. Most failures are printed and become null or false. A 403 becomes CodedThrowable(1) and
 * a 401 in deleteFile becomes CodedThrowable(2), which deleteFileWithRetry handles by refreshing
 * the token and trying once more.
 */
package app.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.database.ImageDatabaseHelper;
import app.drive.FolderItem;
import app.ui.widget.CodedThrowable;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppSettings;
import com.evsario.photo.AppUtils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GoogleDriveApi extends CloudListFilter {

    /**
     * Maps account id to the account email stored in the provider's Username (PhotoInfo.cameraMake). Ids with no summary are
     * never cached, so they hit the database on every call.
     */
    public static HashMap accountCache = new HashMap();

    /**
     * Retries only on a CodedThrowable, which deleteFile raises for a 403 or 401 status. A
     * GoogleAuthException from the first attempt is printed and not retried.
     */
    public static void deleteFileWithRetry(String itemId, int accountId) {
        try {
            deleteFile(itemId, accountId);
        } catch (CodedThrowable ex) {
            // Runs before the second attempt so that deleteFile's own getToken call can receive a
            // replacement if the cached token was rejected.
            refreshToken(accountId);
            try {
                deleteFile(itemId, accountId);
            } catch (CodedThrowable ex1) {
                // A second failure is only printed, so callers never learn whether the item was
                // deleted.
                ex1.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        }
    }

    /*for invalid tokens give coded throwable*/
    public static void deleteFile(String itemId, int accountId) throws CodedThrowable, GoogleAuthException {
        // Returns silently when the account id has no provider row. Statuses other than 200, 204,
        // 401 and 403 also return without an exception.
        String userId = null;
        String strUrl;

        userId = getAccountEmail(accountId);
        if (userId == null) return;

        try {
            // GoogleAuthUtil may hand back a cached token. A token the server rejects shows up as
            // the 401 or 403 below.
            String token = GoogleAuthUtil.getToken(AppGlobals.appContext, userId, "oauth2:https://www.googleapis.com/auth/drive");
            strUrl = AppSettings.driveApiUrl + "/files/" + itemId;
            URL url = new URL(strUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            setTimeouts(connection);
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            BufferedReader reader = null;
            int code = connection.getResponseCode();
            // A successful delete returns either 200 or 204, so both count as success and no
            // response body is read.
            if (!(code == 200 || code == 204)) {
                StringBuilder sb = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "utf-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line + "\n");
                }
                reader.close();
                System.out.println("ERROR: " + sb.toString());
                // Code 1 marks a 403 and code 2 marks a 401. deleteFileWithRetry treats both the
                // same way.
                if (code == 403) {
                    throw new CodedThrowable(1);
                } else if (code == 401) {
                    throw new CodedThrowable(2);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams an authorized GET response straight to destPath. Unlike deleteFile, it does not call
     * setTimeouts, so the connection keeps its default timeouts.
     */
    public static void downloadFile(String requestUrl, String destPath, String token) throws CodedThrowable {
        String strUrl;
        try {
            strUrl = requestUrl;
            URL url = new URL(strUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            // Each read asks for at most 8000 bytes, so the buffer's last slot is never filled.
            byte[] buffer = new byte[8001];
            int read;
            int code = connection.getResponseCode();
            if (code == 200) {
                InputStream input = connection.getInputStream();
                OutputStream outputStream = new FileOutputStream(new File(destPath));
                // Stays false until the copy loop ends normally. If a read or write throws, the
                // finally block deletes the partial file so that a truncated download is not left
                // behind.
                boolean complete = false;
                try {
                    while ((read = input.read(buffer, 0, 8000)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    complete = true;
                } finally {
                    // The nested finally closes the input stream even when closing the output
                    // stream or deleting the file throws.
                    try {
                        outputStream.close();
                        if (!complete) new File(destPath).delete();
                    } finally {
                        input.close();
                    }
                }
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "utf-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line + "\n");
                }
                reader.close();
                System.out.println("ERROR: " + sb.toString());
                // Only a 403 is reported to the caller. Any other error status leaves destPath
                // unwritten and returns normally.
                if (code == 403) {
                    throw new CodedThrowable(1);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends no Authorization header, so requestUrl must be fetchable as it stands, for example the
     * thumbnailLink that loadThumbnail obtains.
     */
    public static Bitmap downloadBitmap(String requestUrl) throws CodedThrowable {
        String strUrl;
        try {
            strUrl = requestUrl;
            URL url = new URL(strUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setTimeouts(connection);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            int code = connection.getResponseCode();
            if (code == 200) {
                InputStream input = connection.getInputStream();
                // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                // image, so a 200 response can still yield null.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                return (bitmap);
            } else {
                String responseMessage = connection.getResponseMessage();
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "utf-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line + "\n");
                }
                reader.close();
                System.out.println("ERROR1: " + sb.toString());
                if (code == 403) {
                    throw new CodedThrowable(1);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached for any non-200 status other than 403 and after any caught I/O failure.
        return (null);
    }

    /**
     * The alt=media parameter asks Drive for the file's content rather than its metadata. For
     * itemId "abc" the result is driveApiUrl + "/files/abc?alt=media".
     */
    public static String buildMediaUrl(String itemId, int accountId) {
        String strUrl = AppSettings.driveApiUrl + "/files/" + itemId + "?alt=media";
        return strUrl;
    }

    /**
     * Builds the cache destination from the folder path, width and account id through
     * AppUtils.getCloudCachePath. Every failure, including a CodedThrowable from downloadFile, is
     * printed, and no retry is made.
     */
    public static void downloadFileToPath(String itemId, String itemFolderPath, int width, int accountId) {
        String strUrl;
        String userId = null;
        try {
            userId = getAccountEmail(accountId);
            if (userId == null) return;
            String token = GoogleAuthUtil.getToken(AppGlobals.appContext, userId, "oauth2:https://www.googleapis.com/auth/drive");
            strUrl = buildMediaUrl(itemId, accountId);
            downloadFile(strUrl, AppUtils.getCloudCachePath(itemFolderPath, width, accountId, true), token);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        } catch (CodedThrowable codedThrowable) {
            codedThrowable.printStackTrace();
        }
    }

    /**
     * Returns the string value of key from a 200 JSON response. When the key is absent this is an
     * empty string, because parseJsonString uses optString. Any non-200 status other than 403, and
     * any I/O failure, give null.
     */
    public static String getJsonValueFromUrl(String requestUrl, String key) throws CodedThrowable {
        String strUrl;
        try {
            strUrl = requestUrl;
            URL url = new URL(strUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            setTimeouts(connection);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            int code = connection.getResponseCode();
            if (code == 200) {
                String responseMessage = connection.getResponseMessage();

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line + "\n");
                }
                reader.close();

                // The token, if any, must already be inside requestUrl, because this method sets
                // no Authorization header.
                return parseJsonString(sb.toString(), key);
            } else {
                String responseMessage = connection.getResponseMessage();
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "utf-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line + "\n");
                }
                reader.close();
                System.out.println("ERROR: " + sb.toString());
                if (code == 403) {
                    throw new CodedThrowable(1);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (null);
    }

    /**
     * Uses summary.rating as the width argument to listAllFiles.
     */
    public static ArrayList listFilesInFolder(String folderId, ImageDatabaseHelper.PhotoInfo summary) {
        try {
            // summary.cameraMake (Username) holds the account email here, the same field
            // getAccountEmail caches.
            String token = GoogleAuthUtil.getToken(AppGlobals.appContext, summary.cameraMake, "oauth2:https://www.googleapis.com/auth/drive");
            // Returns null when no token can be obtained. The caller cannot tell this apart from a
            // failed listing.
            return (listAllFiles(folderId, summary.rating, token));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        }
        return (null);
    }

    /**
     * Drive returns up to 1000 children per page. Pages are appended to one list until no
     * nextPageToken remains. An exception or an error response on any page discards the pages
     * already read and returns null.
     */
    public static ArrayList listAllFiles(String folderId, int width, String token) {
        // Any MalformedURLException, ProtocolException or IOException on any page also ends with
        // null.
        String strUrl;
        try {
            String nextPageToken = null;

            ArrayList result = new ArrayList();
            // An error response ends the listing with null
            while (true) {
                // The fields selector keeps each file's record down to the attributes that
                // parseFiles reads. It also keeps nextPageToken, which drives the loop.
                strUrl = AppSettings.driveApiUrl + "/files?pageSize=1000&fields=kind,nextPageToken,files(id,name,parents,mimeType,modifiedTime)";
                // Leaving pageToken out on the first pass asks for the first page. Each later pass
                // asks for the page named by the previous response.
                strUrl += (nextPageToken != null ? "&pageToken=" + nextPageToken : "");
                // The q filter is URL-encoded because it holds quotes and spaces. For folderId
                // "abc" the filter is 'abc' in parents and trashed=false, so only direct,
                // untrashed children are listed.
                strUrl += "&access_token=" + token + "&q=" + URLEncoder.encode("'" + folderId + "' in parents and trashed=false");

                URL url = new URL(strUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = null;

                int code = connection.getResponseCode();
                if (code == 200) {
                    String responseMessage = connection.getResponseMessage();
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    for (String line; (line = reader.readLine()) != null; ) {
                        sb.append(line + "\n");
                    }

                    reader.close();
                    String result1 = sb.toString();

                    // parseFiles labels every entry with folderId, which later becomes each
                    // inserted row's parent label.
                    result.addAll(parseFiles(result1, folderId));
                    nextPageToken = parseNextPageToken(result1);
                    // optString yields an empty string when the response has no nextPageToken, and
                    // parseNextPageToken yields null on unparseable JSON. Either ends the loop
                    // with all pages gathered so far.
                    if (nextPageToken == null || nextPageToken.isEmpty()) {
                        return (result);
                    }
                } else {
                    String responseMessage = connection.getResponseMessage();
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "utf-8"));
                    for (String line; (line = reader.readLine()) != null; ) {
                        sb.append(line + "\n");
                    }
                    reader.close();
                    return (null);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (null);
    }

    /**
     * Returns an empty string when the key is missing, because of optString, and null only when
     * the text is not valid JSON.
     */
    public static String parseNextPageToken(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String nextPageToken = jsonObject.optString("nextPageToken");
            return (nextPageToken);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (null);
    }

    /**
     * Makes two requests. The first is a metadata request asking only for thumbnailLink, with the
     * token as a query parameter. The second downloads that link with no token.
     */
    public static Bitmap loadThumbnail(String itemId, int width, int accountId) throws CodedThrowable {
        String email = null;
        email = getAccountEmail(accountId);
        if (email == null) return (null);

        try {
            String token = GoogleAuthUtil.getToken(AppGlobals.appContext, email,
                    "oauth2:https://www.googleapis.com/auth/drive");
            final String requestUrl = AppSettings.driveApiUrl + "/files/" + itemId + "?fields=thumbnailLink&access_token=" + token;
            // Drive may return no thumbnailLink for some items, in which case parseJsonString
            // yields an empty string here.
            String thumbnailUrl = getJsonValueFromUrl(requestUrl, "thumbnailLink");
            return (downloadBitmap(thumbnailUrl));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        }
        return (null);
    }

    /**
     * Keys are autoboxed Integer values, so lookups by the same int id match. Only non-null
     * provider rows are stored, so a missing provider returns null on every call.
     */
    public static String getAccountEmail(int accountId) {
        if (!accountCache.containsKey(accountId)) {
            // The provider row keeps the account email in its cameraMake field.
            ImageDatabaseHelper.PhotoInfo s = AppGlobals.databaseHelper.getCloudProvider(accountId);
            if (s != null) {
                accountCache.put(accountId, s.cameraMake);
            }
        }
        return ((String) accountCache.get(accountId));
    }

    /**
     * Treats any 200 response from the about endpoint as a valid token and any other status as
     * invalid. A network failure also gives false, so refreshToken will discard the token then as
     * well.
     */
    public static boolean isTokenValid(String token) {
        String strUrl;
        try {
            strUrl = AppSettings.driveApiUrl + "/about?fields=user&pageSize=5&access_token=" + token;

            URL url = new URL(strUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;

            final int code = connection.getResponseCode();
            if (code == 200) {
                String responseMessage = connection.getResponseMessage();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line + "\n");
                }
                reader.close();
                return (true);
            } else {
                String responseMessage = connection.getResponseMessage();
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "utf-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line + "\n");
                }
                reader.close();
                return (false);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (false);
    }

    /*returns ArrayList<CloudEntry>*/
    public static ArrayList parseFiles(String result, String label) {
        ArrayList list = new ArrayList();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // When the response has no files array, optJSONArray returns null, the length call
            // throws, and the catch below returns an empty list.
            JSONArray array = jsonObject.optJSONArray("files");
            for (int i = 0; i < array.length(); i++) {
                CloudEntry entry = new CloudEntry();
                list.add(entry);
                JSONObject itemObject = array.getJSONObject(i);
                String mimeType = itemObject.optString("mimeType").toString();
                String modifiedTime = itemObject.optString("modifiedTime").toString();
                entry.name = itemObject.optString("name").toString();
                entry.id = itemObject.optString("id").toString();
                entry.label = label;
                // 2 = folder, 1 = file
                entry.type = ("application/vnd.google-apps.folder".equals(mimeType) ? 2 : 1);
                // modifiedTime is parsed by DropboxClient.parseDate, so both providers share one
                // date format handler.
                entry.serverModified = DropboxClient.parseDate(modifiedTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (list);
    }

    /**
     * Returns an empty string when the key is missing, because of optString, and null only when
     * jsonString is not valid JSON.
     */
    public static String parseJsonString(String jsonString, String key) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String jsonValue = jsonObject.optString(key).toString();
            return (jsonValue);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (null);
    }

    /**
     * Checks whatever token GoogleAuthUtil currently hands out. Only when the server rejects it is
     * the token cleared from the local cache and a new one requested.
     */
    public static void refreshToken(int accountId) {
        String email = null;
        if ((email = getAccountEmail(accountId)) == null) return;
        try {
            String authToken = GoogleAuthUtil.getToken(AppGlobals.appContext,
                    email, "oauth2:https://www.googleapis.com/auth/drive");
            if (authToken != null && !isTokenValid(authToken)) {
                GoogleAuthUtil.clearToken(AppGlobals.appContext,
                        authToken);
                // The returned token is discarded. Its purpose is to make GoogleAuthUtil fetch and
                // keep a fresh token for the next getToken call, such as the retry in
                // deleteFileWithRetry.
                GoogleAuthUtil.getToken(AppGlobals.appContext,
                        email, "oauth2:https://www.googleapis.com/auth/drive");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets both the connect timeout and the read timeout to 2000 milliseconds. Only deleteFile,
     * downloadBitmap and getJsonValueFromUrl call it.
     */
    public static void setTimeouts(HttpURLConnection connection) {
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
    }

    /**
     * Reconciles cached file rows for one Drive folder with a fresh listing and returns true if
     * anything was added, renamed or deleted. For example, with cached {a, b} and remote files {a
     * renamed, c}, c is inserted, a is renamed and b is deleted.
     */
    public static boolean syncFiles(String parentFolderPath, String parentFolderId,
            ArrayList cachedEntries, List entries, int listid) {
        boolean res = false;
        ArrayList<FolderItem> deleted = new ArrayList<FolderItem>();
        ArrayList<CloudEntry> added = new ArrayList<CloudEntry>();
        HashMap<String, FolderItem> cachedMap = new HashMap<String, FolderItem>();
        for (FolderItem cachedFile : (ArrayList<FolderItem>) cachedEntries) {
            cachedMap.put(cachedFile.id, cachedFile);
        }

        // Holds entries of every type, so a cached file whose id now appears in the listing as a
        // folder is not deleted here.
        HashMap<String, CloudEntry> entriesMap = new HashMap<String, CloudEntry>();
        for (CloudEntry cloudEntry : (List<CloudEntry>) entries) {
            entriesMap.put(cloudEntry.id, cloudEntry);
        }

        for (CloudEntry cloudEntry : (List<CloudEntry>) entries) {
            // Only entries of type 1 are handled here. Folder entries belong to syncFolders.
            if (cloudEntry.type == 1) {
                if (!cachedMap.containsKey(cloudEntry.id)) {
                    added.add(cloudEntry);
                } else {
                    FolderItem cachedFile = cachedMap.get(cloudEntry.id);
                    if (cachedFile == null) continue;
                    // An unchanged name or a null cached name skips the rest of the loop body, so
                    // res is not set for that entry.
                    if (cachedFile.name == null || cachedFile.name.equals(cloudEntry.name)) continue;
                    // Renames of plain files also go through renameCloudFolder.
                    AppGlobals.databaseHelper.renameCloudFolder(cloudEntry.name, cachedFile, listid);
                }
                res = true;
            }
        }
        for (CloudEntry cloudEntry : (ArrayList<CloudEntry>) added) {
            // Passes 1 when AppUtils.getMediaType classifies the name as 2, and 0 otherwise.
            int mediaFlag = AppUtils.getMediaType(cloudEntry.name) == 2 ? 1 : 0;
            // The full path is parentFolderPath plus "/" plus the Drive name. For "/Drive/Trips"
            // and "a.jpg" this gives "/Drive/Trips/a.jpg". The row is keyed by the Drive id and
            // labelled with the listing's parent id.
            AppGlobals.databaseHelper.insertImageFull(
                    parentFolderPath + "/" + cloudEntry.name,
                    parentFolderPath,
                    cloudEntry.name,
                    1,
                    0,
                    cloudEntry.size,
                    cloudEntry.serverModified.getTime(),
                    mediaFlag,
                    listid,
                    2,
                    cloudEntry.id,
                    cloudEntry.label, 0
            );
            AppGlobals.databaseHelper.addCloudChildParent(listid, cloudEntry.id, cloudEntry.label);
        }
        for (FolderItem cachedFile : (ArrayList<FolderItem>) cachedEntries) {
            if (!entriesMap.containsKey(cachedFile.id)) {
                deleted.add(cachedFile);
                res = true;
            }
        }
        // Called even when nothing was removed. Deletion is scoped to parentFolderId.
        AppGlobals.databaseHelper.deleteCloudImages(deleted, parentFolderId);
        return (res);
    }

    /**
     * Both cached lists are read before either sync runs. Folders are synced before files, and the
     * non-short-circuit |= makes sure syncFiles runs even when syncFolders already found changes.
     */
    public static boolean syncFolder(String parentFolderPath, String folderId, List entries, int listId) {
        ArrayList<FolderItem> cachedFiles = AppGlobals.databaseHelper.getImagesByCloudParent(folderId, listId);
        ArrayList<FolderItem> cachedFolders = AppGlobals.databaseHelper.getCloudFoldersByParent(folderId, listId);
        boolean res = syncFolders(parentFolderPath, folderId, cachedFolders, entries, listId);
        res |= syncFiles(parentFolderPath, folderId, cachedFiles, entries, listId);
        return (res);
    }

    /**
     * Mirrors syncFiles for entries of type 2. New folders are inserted, changed names are
     * renamed, and cached folders missing from the listing are removed along with their children.
     */
    public static boolean syncFolders(String parentFolderPath,
                                      String parentFolderId,
                                      ArrayList cachedEntries,
                                      List entries,
                                      int listid) {
        boolean res = false;
        ArrayList<FolderItem> deleted = new ArrayList<FolderItem>();
        ArrayList<CloudEntry> added = new ArrayList<CloudEntry>();
        HashMap<String, FolderItem> cachedMap = new HashMap<String, FolderItem>();
        for (FolderItem cachedFile : (ArrayList<FolderItem>) cachedEntries) {
            cachedMap.put(cachedFile.id, cachedFile);
        }

        // Only folders are indexed, so a cached folder whose id now comes back as a file counts as
        // deleted.
        HashMap<String, CloudEntry> entriesMap = new HashMap<String, CloudEntry>();
        for (CloudEntry cloudEntry : (List<CloudEntry>) entries) {
            if (cloudEntry.type == 2) {
                entriesMap.put(cloudEntry.id, cloudEntry);
            }
        }

        for (CloudEntry cloudEntry : (List<CloudEntry>) entries) {
            if (cloudEntry.type != 2) {
                continue;
            }
            if (!cachedMap.containsKey(cloudEntry.id)) {
                added.add(cloudEntry);
            } else {
                FolderItem cachedFile = cachedMap.get(cloudEntry.id);
                if (cachedFile == null) continue;
                if (cachedFile.name == null || cachedFile.name.equals(cloudEntry.name)) continue;
                AppGlobals.databaseHelper.renameCloudFolder(cloudEntry.name, cachedFile, listid);
            }
            res = true;
        }
        for (CloudEntry cloudEntry : (ArrayList<CloudEntry>) added) {
            // Each new folder is recorded under parentFolderPath and also linked to its parent
            // label through addCloudChildParent, the same link that syncFiles makes for new files.
            AppGlobals.databaseHelper.insertCloudFolder(cloudEntry.name, parentFolderPath, listid, cloudEntry.id, cloudEntry.label);
            AppGlobals.databaseHelper.addCloudChildParent(listid, cloudEntry.id, cloudEntry.label);
        }
        for (FolderItem cachedFile : (ArrayList<FolderItem>) cachedEntries) {
            if (!entriesMap.containsKey(cachedFile.id)) {
                deleted.add(cachedFile);
                res = true;
            }
        }
        // Unlike syncFiles, removal here goes through deleteCloudFoldersAndChildren, so the
        // contents of vanished folders are dropped too.
        AppGlobals.databaseHelper.deleteCloudFoldersAndChildren(deleted, parentFolderId);
        return (res);
    }
}
