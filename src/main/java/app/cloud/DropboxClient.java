/*
 * Talks to the Dropbox HTTP API over HttpURLConnection and mirrors folder listings into the local
 * image database. Each request first gets a bearer token from getAccessToken, which caches tokens
 * per account id. It then sends JSON arguments either as the body, for API endpoints, or in the
 * Dropbox-API-Arg header, for the download and thumbnail endpoints. listFolder pages through
 * list_folder with a cursor, parseFolderPage turns each page into CloudEntry objects, and
 * syncAccount compares those entries by name with cached rows, inserting and deleting rows. Most
 * failures are printed and become null or false, while listFolder throws IOException.
 */
package app.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.database.ImageDatabaseHelper;
import app.drive.FolderItem;

import com.evsario.photo.AppGlobals;
import com.evsario.photo.AppSettings;
import com.evsario.photo.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inheriting CloudListFilter makes removeUnsupported callable here unqualified; every member of
 * this class is static.
 */
public abstract class DropboxClient extends CloudListFilter {
    /**
     * Maps an account id (boxed Integer) to its bearer token string; getAccessToken fills it
     * lazily, and every request method here reads it.
     */
    public static HashMap accessTokens = new HashMap();

    /**
     * Deletes the entry at folderPath in the given account and returns true only on HTTP 200. Any
     * other status prints the server message and returns false, and I/O errors are printed and
     * also give false.
     */
    public static boolean deleteFile(String folderPath, int accountId) {
        String accessToken = getAccessToken(accountId);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", folderPath);
        } catch (JSONException e) {

        }
        String jsonString = jsonObject.toString();
        URL url = null;
        try {
            url = new URL(AppSettings.dropboxApiUrl + "/files/delete");
            HttpURLConnection con = (HttpURLConnection) (url.openConnection());
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("Authorization", "Bearer " + accessToken);
            con.setDoOutput(true);
            con.setDoInput(true);
            OutputStream os = con.getOutputStream();
            os.write(jsonString.getBytes("UTF-8"));
            os.close();

            int responseCode = con.getResponseCode();
            StringBuilder sb = new StringBuilder();

            // Only HTTP 200 counts as success; the response body is read to the end and closed
            // before true is returned.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();

                return true;
            } else {
                System.out.println(con.getResponseMessage());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Streams the file at folderPath into the cache path that Utils.getCloudCachePath builds from
     * the same path, column and albumIndex; albumIndex also picks the account token. Nothing is
     * returned, so callers learn of success only when the file appears; failures are printed.
     */
    public static void downloadFile(String folderPath, int column, int albumIndex) {
        String realPath = Utils.getCloudCachePath(folderPath, column, albumIndex, true);
        String accessToken = getAccessToken(albumIndex);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", folderPath);
        } catch (JSONException e) {

        }
        String jsonString = jsonObject.toString();
        URL url = null;
        try {
            url = new URL(AppSettings.dropboxContentUrl + "/files/download");
            HttpURLConnection con = (HttpURLConnection) (url.openConnection());
            con.setRequestMethod("POST");
            // Content endpoints take their arguments in the Dropbox-API-Arg header and send no
            // body, so Content-Type is left empty and no output stream is opened.
            con.setRequestProperty("Content-Type", "");
            con.setRequestProperty("Authorization", "Bearer " + accessToken);
            con.setRequestProperty("Dropbox-API-Arg", jsonString);
            con.setDoInput(true);

            // Copies at most 8000 bytes per read call.
            int n = 8000;
            byte[] buffer = new byte[n+1];

            int responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream downloadStream = con.getInputStream();
                OutputStream os = null;
                boolean complete = false;
                try {
                    int bytesRead;
                    // The output file is opened only after a 200 response, so a failed request
                    // never creates or truncates the cache file.
                    os = new FileOutputStream(new File(realPath));

                    while ((bytesRead = downloadStream.read(buffer, 0, n)) != -1)
                        os.write(buffer, 0, bytesRead);
                    os.close();
                    complete = true;
                } finally {
                    // complete is still false if a read or write threw, so the half-written file
                    // is closed and deleted rather than left looking like a finished download. If
                    // the FileOutputStream constructor itself threw, os is null and nothing is
                    // deleted. Either way, the exception still reaches the outer catches.
                    if (!complete && os != null) {
                        try {
                            os.close();
                        } catch (IOException ignored) {
                        }
                        new File(realPath).delete();
                    }
                    downloadStream.close();
                }

            } else {
                System.out.println(con.getResponseMessage());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the token from the account row's AccessToken (cameraModel) on first use and caches it. With no row,
     * null is returned and nothing is cached, so the next call queries the database again. Nothing
     * here evicts, so a changed token is not seen until the map is cleared.
     */
    public static String getAccessToken(int accountId) {
        // A row whose cameraModel is null is still cached, so that account keeps returning null
        // without another query.
        if (!accessTokens.containsKey(accountId)) {
            ImageDatabaseHelper.PhotoInfo imageSummary = AppGlobals.databaseHelper.getCloudProvider(accountId);
            if (imageSummary != null) {
                String accessToken = imageSummary.cameraModel;
                accessTokens.put(accountId, accessToken);
            }
        }

        return (String) accessTokens.get(accountId);
    }

    /**
     * Fetches the account details for a raw token and returns them through parseAccount. A non-200
     * status returns null, while connection and stream errors propagate as IOException.
     */
    public static AccountInfo getCurrentAccount(String accessToken) throws IOException {
        URL url = new URL(AppSettings.dropboxApiUrl + "/users/get_current_account");
        HttpURLConnection con = (HttpURLConnection) (url.openConnection());
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        con.setRequestProperty("Authorization", "Bearer " + accessToken);
        con.setDoOutput(true);
        con.setDoInput(true);

        // Writes out the body
        OutputStream os = con.getOutputStream();
        // Sends the JSON value null as the body, because the endpoint takes no arguments but the
        // request declares a JSON body.
        os.write("null".getBytes("UTF-8"));
        os.close();

        int responseCode = con.getResponseCode();
        StringBuilder result = new StringBuilder();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
            while ((line = br.readLine()) != null) {
                result.append(line + "\n");
            }
            br.close();

            return parseAccount(result.toString());
        } else {
            System.out.println(con.getResponseMessage());
        }

        return null;
    }

    /**
     * Asks Dropbox for a temporary direct download URL for folderPath and returns it through
     * parseLink, or null on any HTTP or I/O failure; CloudServices.getFileUrl calls this for
     * storage type 1.
     */
    public static String getTemporaryLink(String folderPath, int accountId) {
        String accessToken = getAccessToken(accountId);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", folderPath);
            JSONObject mode = new JSONObject();
        } catch (JSONException e) {

        }
        String jsonString = jsonObject.toString();
        URL url = null;
        try {
            url = new URL(AppSettings.dropboxApiUrl + "/files/get_temporary_link");
            HttpURLConnection con = (HttpURLConnection) (url.openConnection());
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + accessToken);
            con.setDoOutput(true);
            con.setDoInput(true);

            OutputStream os = con.getOutputStream();
            os.write(jsonString.getBytes("UTF-8"));
            os.close();

            int responseCode = con.getResponseCode();
            StringBuilder sb = new StringBuilder();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();

                return parseLink(sb.toString());
            } else {
                System.out.println(con.getResponseMessage());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fetches a server-rendered thumbnail of folderPath for the account whose id is column and
     * decodes it into a Bitmap; returns null on a non-200 status or an I/O error.
     */
    public static Bitmap getThumbnail(String folderPath, int column) {
        String accessToken = getAccessToken(column);

        // This big complicated mess is to download the thumbnail from Dropbox.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", folderPath);
            JSONObject size = new JSONObject();
            // w640h480 asks for a thumbnail that fits within 640 by 480 pixels.
            size.put(".tag", "w640h480");
            jsonObject.put("size", size);
        } catch (JSONException e) {

        }
        String jsonString = jsonObject.toString();
        URL url = null;
        try {
            url = new URL(AppSettings.dropboxContentUrl + "/files/get_thumbnail");
            HttpURLConnection con = (HttpURLConnection) (url.openConnection());
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "");
            con.setRequestProperty("Authorization", "Bearer " + accessToken);
            con.setRequestProperty("Dropbox-API-Arg", jsonString);
            con.setDoInput(true);

            int responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream downloadStream = con.getInputStream();
                // decodeStream yields null when the bytes are not a decodable image, so a 200
                // response can still return null.
                Bitmap thumbnailImage = BitmapFactory.decodeStream(downloadStream);
                downloadStream.close();

                return thumbnailImage;
            } else {
                System.out.println(con.getResponseMessage());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Collects every entry under folderPath for the account whose id is column, following the
     * cursor across pages until has_more is false; with recursive true, entries from all
     * subfolders are included. Unlike the other requests, it throws IOException on a bad status or
     * an unparseable page instead of returning a partial list.
     */
    public static ArrayList listFolder(String folderPath, boolean recursive, int column) throws IOException {
        ArrayList allFiles = new ArrayList();

        FolderPage page = null;

        String accessToken = getAccessToken(column);
        // page is null only on the first pass, and that decides both the request body and the
        // endpoint below. Example: pages with has_more true, true, false make three requests, and
        // allFiles then holds the three pages' entries in that order.
        while (page == null || page.hasMore) {
            JSONObject jsonObject = new JSONObject();
            try {
                if (page != null) {
                    jsonObject.put("cursor", page.cursor);
                } else {
                    jsonObject.put("path", folderPath);
                    jsonObject.put("recursive", recursive);
                }
            } catch (JSONException e) {

            }

            String jsonString = jsonObject.toString();
            // The first call goes to list_folder; every later call goes to list_folder/continue
            // with only the cursor.
            URL url = new URL(AppSettings.dropboxApiUrl + "/files/list_folder" + (page == null ? "" : "/continue"));
            HttpURLConnection con = (HttpURLConnection) (url.openConnection());
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setRequestProperty("Authorization", "Bearer " + accessToken);
            con.setDoOutput(true);
            con.setDoInput(true);

            OutputStream os = con.getOutputStream();
            os.write(jsonString.getBytes("UTF-8"));
            os.close();

            int responseCode = con.getResponseCode();
            StringBuilder sb = new StringBuilder();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();

                page = parseFolderPage(sb.toString());
                // Without this throw, a null page would satisfy page == null and the first request
                // would be sent again indefinitely.
                if (page == null) throw new IOException("Unable to parse folder listing");
                allFiles.addAll(page.entries);
            } else {
                System.out.println(con.getResponseMessage());
                // Stop instead of repeating the failing request forever
                throw new IOException(con.getResponseMessage());
            }
        }

        return allFiles;
    }

    /**
     * Reads only the email field of a get_current_account response. optString gives an empty
     * string when email is absent, and JSON that cannot be parsed returns null.
     */
    public static AccountInfo parseAccount(String response) {
        ArrayList parsed = new ArrayList();
        try {
            JSONObject jObject = new JSONObject(response);
            AccountInfo info = new AccountInfo();
            info.email = jObject.optString("email");

            return info;
        } catch (org.json.JSONException ex) {
            ex.printStackTrace();

            return null;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Parses Dropbox's UTC timestamps into a Date and accepts exactly two lengths: 20 characters
     * without fractional seconds, or 24 with three-digit milliseconds. Any other length, including
     * an empty string, throws ParseException at position 0.
     */
    public static Date parseDate(String time) throws ParseException {
        // 2015-07-12T15:36:05Z, optionally with milliseconds
        final int STR_LEN = "2015-07-12T15:36:05Z".length();
        int timeLen = time.length();
        // Example: "2015-07-12T15:36:05Z" has length 20 and uses the first pattern;
        // "2015-07-12T15:36:05.123Z" has length 24 and uses the SSS pattern.
        if (timeLen != STR_LEN && timeLen != STR_LEN + 4) {
            throw new ParseException("expecting date to be " + (STR_LEN) + " or " + (STR_LEN + 4) + " characters, got " + timeLen, 0);
        }

        // A new SimpleDateFormat per call keeps that non-thread-safe class from being shared
        // between callers.
        SimpleDateFormat df;
        if (timeLen == STR_LEN)
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        else
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        // The trailing Z is matched only as a literal, so the zone is set to UTC here; otherwise
        // the time would be read in the device's default zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date mTime;
        try {
            mTime = df.parse(time);
        } catch (IllegalArgumentException ex) {
            throw new ParseException("invalid characters in date" + time, 0);
        }

        if (mTime == null) {
            throw new ParseException("invalid date" + time, 0);
        }

        return mTime;
    }

    /**
     * Returns the link field of a get_temporary_link response; getString throws when link is
     * missing, and the catch turns that into null.
     */
    public static String parseLink(String response) {
        ArrayList parsed = new ArrayList();
        try {
            JSONObject jObject = new JSONObject(response);
            String link = jObject.getString("link");

            return link;
        } catch (org.json.JSONException ex) {
            ex.printStackTrace();

            return null;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Turns one list_folder response into a FolderPage. Any failure, including a missing entries
     * array or one bad date, discards the whole page and returns null, which listFolder turns into
     * an IOException.
     */
    public static FolderPage parseFolderPage(String response) {
        FolderPage parsed = new FolderPage();
        try {
            JSONObject jObject = new JSONObject(response);
            // optJSONArray returns null when entries is absent, so the loop's length() call throws
            // and the generic catch returns null.
            JSONArray jArray = jObject.optJSONArray("entries");
            parsed.hasMore = jObject.optBoolean("has_more");
            // optString yields an empty string when cursor is absent; the cursor is only used
            // while hasMore is true.
            parsed.cursor = jObject.optString("cursor");

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject oneObject = jArray.getJSONObject(i);
                String name = oneObject.optString("name").toString();
                String entryTag = oneObject.optString(".tag").toString();
                CloudEntry dropboxEntry = new CloudEntry();
                // The entry is added before its fields are set, but if a later field throws, the
                // whole page is dropped, so no half-filled entry is returned.
                parsed.entries.add(dropboxEntry);

                dropboxEntry.name = name;
                // A .tag of folder gives type 2; any other tag gives type 1 and is treated as a
                // file.
                dropboxEntry.type = entryTag==null || entryTag.equals("folder") ? 2 : 1;
                // path takes Dropbox's lowercased path, not the display path.
                dropboxEntry.path = oneObject.optString("path_lower").toString();
                dropboxEntry.id = oneObject.optString("id").toString();
                // Only files carry modified dates. A missing date reaches parseDate as an empty
                // string and throws, so every type 1 entry in a returned page has non-null dates,
                // and syncFiles relies on serverModified being set.
                if (dropboxEntry.type==1) {
                    dropboxEntry.clientModified = parseDate( oneObject.optString("client_modified").toString() );
                    dropboxEntry.serverModified = parseDate( oneObject.optString("server_modified").toString() );
                }

                // optLong gives 0 when size is absent, as it is for folders.
                dropboxEntry.size = oneObject.optLong("size");
            }
            return parsed;
        } catch (org.json.JSONException ex) {
            ex.printStackTrace();

            return null;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Reconciles the database's file rows for folderPath (foldersList, FolderItem) with one cloud
     * listing (folders1List, CloudEntry) by name. Cloud files with no local row are inserted, and
     * local rows whose name matches no cloud entry are deleted. albumIndex is the account id used
     * for inserts, and the result is true if anything was added, renamed or removed.
     */
    public static boolean syncFiles(String folderPath, ArrayList foldersList, List folders1List, int albumIndex) {
        boolean changed = false;
        ArrayList entriesToRemove = new ArrayList();
        ArrayList entriesToAdd = new ArrayList();

        // Names are the only key; with duplicate names in a list, the later item replaces the
        // earlier one in its map.
        HashMap byName = new HashMap();
        for (Iterator iterator = foldersList.iterator(); iterator.hasNext(); ) {
            FolderItem o = (FolderItem) iterator.next();
            byName.put(o.name, o);
        }

        // byName1 holds cloud entries of every type, so a local row is kept when any cloud file or
        // folder has its name.
        HashMap byName1 = new HashMap();
        for (Iterator iterator = folders1List.iterator(); iterator.hasNext(); ) {
            CloudEntry o = (CloudEntry) iterator.next();
            byName1.put(o.name, o);
        }

        for (Iterator iterator = folders1List.iterator(); iterator.hasNext(); ) {
            CloudEntry o = (CloudEntry) iterator.next();
            // Only files are considered for insertion here; folder entries are handled by
            // syncFolders.
            if (o.type==1) {
                if (!byName.containsKey(o.name)) {
                    entriesToAdd.add(o);
                    changed = true;
                } else {
                    // If the entry was renamed, verify that it is also updated locally
                    FolderItem entry1 = (FolderItem) byName.get(o.name);
                    if (entry1 == null)
                        continue;
                    if (entry1.name != null && !entry1.name.equals(o.name)) {
                        AppGlobals.databaseHelper.renameCloudFolder(o.name, entry1, albumIndex);
                        changed = true;
                    }
                }
            }
        }
        for (Iterator iterator = entriesToAdd.iterator(); iterator.hasNext(); ) {
            CloudEntry o = (CloudEntry) iterator.next();
            boolean isFolder = Utils.getMediaType(o.name) == 2;
            // The row path is folderPath, a slash and the name; for example, folderPath "/photos"
            // and name "a.jpg" give "/photos/a.jpg". serverModified is non-null here because
            // parseFolderPage sets it for every type 1 entry it returns.
            AppGlobals.databaseHelper.insertImageFull(folderPath + "/" + o.name, folderPath, o.name,
                    1, 0, o.size, o.serverModified.getTime(), isFolder ? 1 : 0, albumIndex, 1, null, null, 0);
        }

        for (Iterator iterator = foldersList.iterator(); iterator.hasNext(); ) {
            FolderItem o = (FolderItem) iterator.next();
            // Example: local rows a.jpg and b.jpg with cloud entries b.jpg and c.jpg insert c.jpg,
            // delete a.jpg and return true.
            if (!byName1.containsKey(o.name)) {
                entriesToRemove.add(o);
                changed = true;
            }
        }
        // Deletion runs after all inserts and is called even when entriesToRemove is empty.
        AppGlobals.databaseHelper.deleteImages2(entriesToRemove);

        return changed;
    }

    /**
     * Folders sync before files. Both results are computed before the ||, so a folder change never
     * skips the file sync. Cached rows are found by path (Folder, ParentFolderPath), as they are
     * stored.
     */
    public static boolean syncAccount(String folderPath, List cloudEntries, int accountId) {
        // Both row lists are read before either sync runs, so neither sync sees rows the other one
        // inserts.
        ArrayList files = AppGlobals.databaseHelper.getImagesInFolder(folderPath, accountId);
        ArrayList folders = AppGlobals.databaseHelper.getFoldersByParentPath(folderPath, accountId);
        boolean changedFolders = syncFolders(folderPath, folders, cloudEntries, accountId);
        boolean changedFiles = syncFiles(folderPath, files, cloudEntries, accountId);

        return changedFolders || changedFiles;
    }

    /**
     * Applies the same name-based reconciliation as syncFiles, but only to cloud entries of type
     * 2. Each cloud folder with no local folder row is inserted under folderPath with its Dropbox
     * id, and each local folder row whose name matches no cloud folder is deleted. The result is
     * true when anything changed.
     */
    public static boolean syncFolders(String folderPath, ArrayList foldersList, List folders1List, int albumIndex) {
        boolean repopulate = false;
        ArrayList entriesToRemove = new ArrayList();
        ArrayList entriesToAdd = new ArrayList();

        HashMap byName = new HashMap();
        for (Iterator iterator = foldersList.iterator(); iterator.hasNext(); ) {
            FolderItem o = (FolderItem) iterator.next();
            byName.put(o.name, o);
        }

        // Unlike syncFiles, byName1 here holds only folders, so a local folder row is removed even
        // when the cloud has a file with that name.
        HashMap byName1 = new HashMap();
        for (Iterator iterator = folders1List.iterator(); iterator.hasNext(); ) {
            CloudEntry o = (CloudEntry) iterator.next();
            if (o.type==2) {
                byName1.put(o.name, o);
            }
        }

        for (Iterator iterator = folders1List.iterator(); iterator.hasNext(); ) {
            CloudEntry o = (CloudEntry) iterator.next();
            if (o.type==2 && !byName.containsKey(o.name)) {
                entriesToAdd.add(o);
                repopulate = true;
            }
        }
        for (Iterator iterator = entriesToAdd.iterator(); iterator.hasNext(); ) {
            CloudEntry o = (CloudEntry) iterator.next();
            AppGlobals.databaseHelper.insertCloudFolder(o.name, folderPath, albumIndex, o.id, null);
        }

        for (Iterator iterator = foldersList.iterator(); iterator.hasNext(); ) {
            FolderItem o = (FolderItem) iterator.next();
            if (!byName1.containsKey(o.name)) {
                entriesToRemove.add(o);
                repopulate = true;
            }
        }
        // As in syncFiles, deletion runs last and is called even with an empty list.
        AppGlobals.databaseHelper.deleteCloudFolders(entriesToRemove);

        return repopulate;
    }

    /**
     * One page of a list_folder response: its entries in order, whether more pages follow, and the
     * cursor that requests the next page.
     */
    static class FolderPage {
        ArrayList entries = new ArrayList();
        boolean hasMore = false;
        String cursor;
    }
}
