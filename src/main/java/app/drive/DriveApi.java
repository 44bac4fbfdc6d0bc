/*
 * Talks to the Google Drive REST API for accounts kept in the app's database, and keeps local
 * cloud rows in step with Drive. Each network method resolves an account id to an account name
 * through the shared accountNames cache. It then asks GoogleAuthUtil for a drive-scope OAuth token
 * and sends an HttpURLConnection request: delete a file, download its content to a file, fetch a
 * thumbnail, or list a folder page by page. Listings are parsed into DriveFile objects. sync then
 * compares such a list by id with the stored rows, adding, renaming and deleting through
 * AppState.storageHelper. Most failures are printed and swallowed, while several request helpers
 * turn HTTP 403 (and 401 on delete) into DriveException.
 */
package app.drive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evsario.photo.AppState;
import com.evsario.photo.AppSettings;
import com.evsario.photo.Utils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import app.cloud.DropboxClient;
import app.database.ImageDatabaseHelper.PhotoInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DriveApi extends DriveBase {
    /**
     * Caches account id to account name and is filled lazily by getAccountName. Keys are boxed
     * Integer ids; values are read back with a String cast.
     */
    public static HashMap accountNames = new HashMap();
    public DriveApi() {
    }

    /**
     * Deletes with one retry. A DriveException from the first attempt (raised for 403 or 401)
     * triggers refreshToken, which replaces a token Drive rejects, and then a second deleteFile
     * call. A GoogleAuthException from the first attempt is not retried. Failures of the retry are
     * only printed, so the caller never learns whether the delete succeeded.
     */
    public static void deleteFileRetry(String fileId, int accountID) {
        try {
            deleteFile(fileId, accountID);
        } catch(DriveException ex)
        {
            refreshToken(accountID);
            try {
                deleteFile(fileId, accountID);
            } catch(DriveException ex2)
            {
                ex2.printStackTrace();
            } catch (GoogleAuthException ex2){
                ex2.printStackTrace();
            }
        } catch (GoogleAuthException ex) {
            ex.printStackTrace();
        }
    }

    public static void deleteFile(String fileId, int accountID) throws GoogleAuthException, DriveException
    {
        // An account id with no stored provider gives a null name, and the delete is skipped
        // without any error.
        String accountName = getAccountName(accountID);
        if (accountName == null)
            return;

        try {
            String token = null;
                // getToken may return a token cached by Google Play services; if Drive rejects it,
                // deleteFileRetry refreshes it and tries again.
                token = GoogleAuthUtil.getToken(AppState.appContext, accountName,
                            "oauth2:https://www.googleapis.com/auth/drive");

        URL obj = new URL(AppSettings.driveApiUrl + "/files/" + fileId);

        HttpURLConnection httpConn = (HttpURLConnection) obj.openConnection();
        httpConn.setRequestProperty("Authorization", "Bearer "+token);
            // Caps the connect and read waits so a stalled request fails with an IOException
            // instead of blocking.
            applyTimeouts(httpConn);
        httpConn.setRequestMethod("DELETE");
        httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        String inputLine;
        StringBuilder response = new StringBuilder();


            int responseCode = httpConn.getResponseCode();
            // Drive answers a successful delete with 204 No Content; 200 is also accepted, and
            // nothing more is done for either.
            if (responseCode == HttpURLConnection.HTTP_OK||responseCode == HttpURLConnection.HTTP_NO_CONTENT) { // success
            } else { // error
                // For any other status, the error body is read only so it can be printed.
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        httpConn.getErrorStream(), "utf-8"
                ));
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                System.out.println("ERROR: " + response.toString());

                // 403 maps to DriveException code 1 and 401 to code 2; any other error status ends
                // the call normally with no exception.
                if (responseCode == 403) throw new DriveException(1);
                    else if (responseCode == 401) throw new DriveException(2);
            }
        } catch (MalformedURLException ex) {
            // Malformed URLs, protocol errors and network failures are printed and swallowed, so
            // the caller sees a normal return.
            ex.printStackTrace();
        } catch (java.net.ProtocolException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void downloadToFile(String urlAddress, String outputPathName, String token) throws DriveException
    {
        try {
            URL obj = new URL(urlAddress);
            HttpURLConnection httpConn = (HttpURLConnection) obj.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            httpConn.setRequestProperty("Authorization", "Bearer "+token);

            BufferedReader in;
            String inputLine;
            StringBuilder response = new StringBuilder();

            // Copies in chunks of at most 8000 bytes. The array is one byte larger, but read is
            // limited to bufferForBitmap, so the extra byte is never filled.
            int bufferForBitmap = 8000*1;
            byte[] buffer = new byte[bufferForBitmap + 1];

            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream is = httpConn.getInputStream();
                OutputStream os = null;
                try {
                    // The file is opened only after a 200 status, so an error response never
                    // creates or truncates the destination.
                    os = new FileOutputStream(new File(outputPathName));

                while (true)
                {
                    // read returns -1 at end of stream; any other count, possibly fewer than 8000,
                    // is written exactly as read.
                    int count = is.read(buffer, 0, bufferForBitmap);
                    if (count == -1)
                        break;


                    os.write(buffer, 0, count);
                }

                } finally {
                    // Both streams are closed even when a write throws; os is null only if the
                    // FileOutputStream could not be opened.
                    is.close();
                    if (os != null)
                        os.close();
                }
            } else { // error
                in = new BufferedReader(new InputStreamReader(
                        httpConn.getErrorStream(), "utf-8"
                ));
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                System.out.println("ERROR: " + response.toString());

                // Only 403 is raised, as code 1; other error statuses write no file and return
                // normally.
                if (responseCode == 403) throw new DriveException(1);
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (java.net.ProtocolException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (DriveException ex) {
            // DriveException is caught and rethrown by name because the catch-all below would
            // otherwise swallow the 403.
            throw ex;
        } catch (Exception ex) {
            // Anything else, including runtime exceptions, is printed and ignored.
            ex.printStackTrace();
        }
    }

    /**
     * GETs an image URL without an Authorization header and decodes the body into a Bitmap. It
     * returns null on non-200 statuses other than 403, on I/O errors, and when BitmapFactory
     * cannot decode the stream.
     */
    public static Bitmap fetchBitmap(String urlString) throws DriveException
    {
        try {
            URL obj = new URL(urlString);
            HttpURLConnection httpConn = (HttpURLConnection) obj.openConnection();
            applyTimeouts(httpConn);
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            BufferedReader in;
            String inputLine;
            StringBuilder response = new StringBuilder();

            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream a = httpConn.getInputStream();
                Bitmap bitmap = BitmapFactory
                        .decodeStream(a);
                a.close();

                return bitmap;
            } else { // error
                httpConn.getResponseMessage();
                in = new BufferedReader(new InputStreamReader(
                        httpConn.getErrorStream(), "utf-8"
                ));
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                System.out.println("ERROR1: " + response.toString());

                // 403 throws code 1; any other error status falls through to the final return
                // null.
                if (responseCode == 403) throw new DriveException(1);
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (java.net.ProtocolException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getMediaUrl(String fileId, int accountID) {
        // alt=media asks the Drive API for the file's bytes rather than its metadata JSON.
        return AppSettings.driveApiUrl + "/files/" + fileId + "?alt=media";
    }

    /**
     * Downloads one Drive file's content into the local path that Utils.getDownloadPath builds
     * from the name, size and account. Every error, including a 403 DriveException from
     * downloadToFile, is printed and swallowed, so nothing tells the caller whether a file was
     * written.
     */
    public static void downloadMedia(
                                     String photoId,
                                     String photoName,
                                     int photoSize,
                                     int accountID) {

        try {

            // No provider row for the id means no account name, and the method returns without
            // downloading.
            String accountName = getAccountName(accountID);
            if (accountName == null)
                return;

            String token = GoogleAuthUtil.getToken(AppState.appContext, accountName,
                    "oauth2:https://www.googleapis.com/auth/drive");

            downloadToFile(getMediaUrl(photoId, accountID), Utils.getDownloadPath(photoName, photoSize, accountID, true), token);
        } catch (IOException ex2) {
            ex2.printStackTrace();
        } catch (GoogleAuthException ex) {
            ex.printStackTrace();
        } catch ( DriveException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * GETs a JSON document and returns one top-level field as a string via jsonField. The URL must
     * already carry any credentials, since no Authorization header is set; getThumbnail passes the
     * token as access_token. It returns null on non-200 statuses other than 403 and on I/O errors.
     */
    public static String fetchJsonValue(String urlAddress, String jsonField) throws DriveException
    {
        try {
            URL obj = new URL(urlAddress);
            HttpURLConnection httpConn = (HttpURLConnection) obj.openConnection();
            applyTimeouts(httpConn);
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            BufferedReader in;
            String inputLine;
            StringBuilder response = new StringBuilder();

            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                httpConn.getResponseMessage();
                in = new BufferedReader(new InputStreamReader(
                        httpConn.getInputStream(), "utf-8"
                ));

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                // A missing field yields an empty string from optString, not null; null comes back
                // only if the body fails to parse.
                return jsonField(response.toString(), jsonField);
            } else { // error
                httpConn.getResponseMessage();
                in = new BufferedReader(new InputStreamReader(
                        httpConn.getErrorStream(), "utf-8"
                ));
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                System.out.println("ERROR: " + response.toString());

                if (responseCode == 403) throw new DriveException(1);
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (java.net.ProtocolException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Lists one Drive folder for the account described by a PhotoInfo row. Its cameraMake is
     * passed as the account name for the token, and its rating as the account id. It returns null
     * if no token can be obtained.
     */
    public static ArrayList listFolder(String folderId, PhotoInfo account) {
        try {
            String token = null;
            token = GoogleAuthUtil.getToken(AppState.appContext, account.cameraMake,
                    "oauth2:https://www.googleapis.com/auth/drive");

            return listFolderPages(folderId, account.rating, token);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (GoogleAuthException ex) {
            ex.printStackTrace();
            return null;
        }
    }

        /**
         * Collects every non-trashed child of folderId, following nextPageToken until Drive stops
         * returning one; the token travels as an access_token query parameter instead of a header.
         * Example: a folder of 2500 entries takes three requests of up to 1000 each. The first two
         * responses carry a nextPageToken and the third does not, so the list ends up holding all
         * 2500 DriveFile objects.
         */
        public static ArrayList listFolderPages(String folderId, int accountID, String token) {
        try {

            ArrayList result = new ArrayList();
            String nextPageToken = null;
            while (true) {
                // fields limits each response to the properties parseFiles reads plus
                // nextPageToken. The q clause selects direct children of folderId that are not in
                // the trash, and it is URL-encoded because it contains quotes and spaces.
                URL obj = new URL(AppSettings.driveApiUrl + "/files?pageSize=1000&fields=kind,nextPageToken,files(id,name,parents,mimeType,modifiedTime,size)" +
                        (nextPageToken != null ? "&pageToken=" + nextPageToken : "") +
                        "&access_token=" + token +
                        "&q=" + URLEncoder.encode("'" + (folderId) + "' in parents and trashed=false")
                );
                HttpURLConnection httpConn = (HttpURLConnection) obj.openConnection();
                httpConn.setRequestMethod("GET");
                httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                BufferedReader in;
                String inputLine;
                StringBuilder response = new StringBuilder();

                int responseCode = httpConn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    httpConn.getResponseMessage();
                    in = new BufferedReader(new InputStreamReader(
                            httpConn.getInputStream(), "utf-8"
                    ));
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine + "\n");
                    }
                    in.close();

                    String jsonString = response.toString();
                    // Every entry is tagged with folderId as its parent, since the query returns
                    // only direct children.
                    result.addAll(parseFiles(jsonString, folderId));

                    nextPageToken = parseNextPageToken(jsonString);
                    // parseNextPageToken returns an empty string, not null, when the field is
                    // absent, so both cases end paging.
                    if (nextPageToken == null || nextPageToken.isEmpty())
                        break;
                } else { // error
                    // An error on a later page also discards the pages already gathered.
                    response.append(httpConn.getResponseMessage() + "\n");
                    in = new BufferedReader(new InputStreamReader(
                            httpConn.getErrorStream(), "utf-8"
                    ));
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine + "\n");
                    }
                    in.close();

                    // An error status (a rejected token, say) means the folder could not be read:
                    // null, which the scanner reports as unchanged instead of removing its rows.
                    return null;
                }
            }

            return result;
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (java.net.ProtocolException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // An I/O failure on any page likewise gives null rather than a partial list.
        return null;
    }

    /**
     * Reads nextPageToken from one listing page. optString gives an empty string when the field is
     * missing; null is returned only when the body is not valid JSON.
     */
    public static String parseNextPageToken(String jsonString) {
        String result = null;
        try {

            JSONObject jObject = new JSONObject(jsonString);

            result = jObject.optString("nextPageToken");
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Fetches a thumbnail in two steps: it first asks Drive for the file's thumbnailLink field,
     * then downloads that link with fetchBitmap. It returns null when the account is unknown, no
     * token can be obtained, or either request fails without throwing. A 403 from either step
     * propagates as DriveException.
     */
    public static Bitmap getThumbnail(String photoId, int photoSize, int accountID) throws DriveException {

        String accountName = getAccountName(accountID);
        if (accountName == null)
            return null;

        Bitmap bitmap = null;
        try {
            String token = null;
            token = GoogleAuthUtil.getToken(AppState.appContext, accountName,
                    "oauth2:https://www.googleapis.com/auth/drive");
            // Only thumbnailLink is requested, and the token goes in the query because
            // fetchJsonValue sets no Authorization header.
            String url = AppSettings.driveApiUrl + "/files/" + photoId + "?fields=thumbnailLink&access_token=" + token;
            String thumbnailLink = fetchJsonValue(url, "thumbnailLink");

            // The thumbnail link is requested with no token of its own, since fetchBitmap sends no
            // Authorization header.
            bitmap = fetchBitmap(thumbnailLink);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException ex) {
            ex.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Resolves an account id to its account name. It queries storageHelper.getCloudProvider only
     * on a cache miss and caches the provider's cameraMake. Ids with no provider are not cached,
     * so each later call queries again and returns null.
     */
    public static String getAccountName(int accountID)
    {
        if (!accountNames.containsKey(accountID))
        {
            PhotoInfo account = AppState.storageHelper.getCloudProvider(accountID);
            if (account != null)
                accountNames.put(accountID, account.cameraMake);
        }

        return (String)accountNames.get(accountID);
    }

    /**
     * Probes the token with a small /about request. Any 200 means valid; any other status or an
     * I/O failure means invalid. The response body is read but not inspected.
     */
    public static boolean isTokenValid(String token)
    {
        try {
            URL obj = new URL(AppSettings.driveApiUrl + "/about?fields=user&pageSize=5&access_token="+token);
            HttpURLConnection httpConn = (HttpURLConnection) obj.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            BufferedReader in;
            String inputLine;
            StringBuilder response = new StringBuilder();

            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                response.append(httpConn.getResponseMessage() + "\n");
                in = new BufferedReader(new InputStreamReader(
                        httpConn.getInputStream(), "utf-8"
                ));

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                return true;
            } else { // error
                response.append(httpConn.getResponseMessage() + "\n");
                in = new BufferedReader(new InputStreamReader(
                        httpConn.getErrorStream(), "utf-8"
                ));
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                return false;
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (java.net.ProtocolException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Turns one listing page into DriveFile objects. Entries whose mimeType is the Drive folder
     * type get type 2 and everything else type 1, which is how syncFolders and syncFiles split a
     * listing. A missing size reads as 0 through optLong, and modifiedTime is parsed with
     * DropboxClient.parseDate.
     */
    public static ArrayList<DriveFile> parseFiles(String jsonString, String parentId) {
        ArrayList<DriveFile> result = new ArrayList<DriveFile>();
        try {

            JSONObject jObject = new JSONObject(jsonString);

            JSONArray files = jObject.optJSONArray("files");

            for (int i = 0; i < files.length(); i++) {
                DriveFile file = new DriveFile();
                result.add(file);

                JSONObject aFile = files.getJSONObject(i);

                String mimeType = aFile.optString("mimeType").toString();
                String modifiedTime = aFile.optString("modifiedTime").toString();

                file.name = aFile.optString("name").toString();
                file.id = aFile.optString("id").toString();
                file.size = aFile.optLong("size");
                file.parentId = parentId;
                file.type = "application/vnd.google-apps.folder".equals(mimeType)?2:1;
                file.modifiedDate = DropboxClient.parseDate(modifiedTime);
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Parses a JSON object and returns the named top-level field as a string. An absent field
     * gives an empty string, and unparseable input gives null.
     */
    public static String jsonField(String jsonString, String field) {
        String result = null;
        try {

            JSONObject jObject = new JSONObject(jsonString);

            result = jObject.optString(field).toString();
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Makes sure GoogleAuthUtil holds a token Drive accepts for the account. The freshly fetched
     * token is not returned; later getToken calls pick it up from the library's cache, which
     * clearToken has just emptied of the rejected one.
     */
    public static void refreshToken(int accountID) {
        String accountName = getAccountName(accountID);
        if (accountName == null)
            return;

        try {
            String token = GoogleAuthUtil.getToken(AppState.appContext, accountName,
                    "oauth2:https://www.googleapis.com/auth/drive");

            if (token != null) {
                // clear and re-fetch the token if Drive rejects it
                boolean valid = isTokenValid(token);

                if (valid)
                    return;
                // Without clearToken, getToken would keep handing back the same rejected cached
                // token.
                GoogleAuthUtil.clearToken(AppState.appContext, token);
                token = GoogleAuthUtil.getToken(AppState.appContext, accountName,
                        "oauth2:https://www.googleapis.com/auth/drive");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets two-second connect and read timeouts. A timeout surfaces as a SocketTimeoutException,
     * an IOException that the callers catch and print.
     */
    public static void applyTimeouts(HttpURLConnection conn)
    {
        conn.setConnectTimeout(2 * 1000);
        conn.setReadTimeout(2 * 1000);
    }

    /**
     * Reconciles the file rows stored under one folder with a Drive listing, matching by Drive id.
     * Only type 1 entries are added or renamed, but every stored row whose id is missing from the
     * whole listing is deleted. It returns true if anything was added, renamed or removed.
     * Example: stored {a: x.jpg, c: old.jpg} and listing [a y.jpg, b z.jpg] rename a to y.jpg,
     * insert b, delete c, and return true.
     */
    public static boolean syncFiles(String watchedFolderPath,
                                    String pathHash,
                                    ArrayList<FolderItem> dbFiles,
                                    List<DriveFile> remoteFiles,
                                    int accountId) {

        ArrayList<FolderItem> itemsToRemove = new ArrayList<FolderItem>();
        ArrayList<DriveFile> filesToAdd = new ArrayList<DriveFile>();

        HashMap<String, FolderItem> dbFileNames = new HashMap<String, FolderItem>();
        // Id-keyed maps turn each membership test into a hash lookup; a duplicate id keeps the
        // last row.
        for (FolderItem dbItem : dbFiles) {
            dbFileNames.put(dbItem.id, dbItem);
        }

        HashMap<String, Boolean> remoteFileNames = new HashMap<String, Boolean>();
        for (DriveFile remoteFile : remoteFiles) {
            remoteFileNames.put(remoteFile.id, true);
        }

        boolean changed = false;

        for (DriveFile remoteFile : remoteFiles) {

            if (remoteFile.type == 1) {

                // Unknown ids are queued and inserted after the loop.
                if (!dbFileNames.containsKey(remoteFile.id)) {
                    filesToAdd.add(remoteFile);
                } else {
                    FolderItem item = dbFileNames.get(remoteFile.id);
                    // A row that is absent, has no name, or already has the listed name is skipped
                    // without marking a change.
                    if (item == null)
                        continue;

                    if (item.name == null)
                        continue;

                    if (item.name.equals(remoteFile.name))
                        continue;

                    // The new name is written through renameCloudFolder, the same call syncFolders
                    // uses.
                    AppState.storageHelper.renameCloudFolder(remoteFile.name, item, accountId);

                }

                // Reached only for new ids and renamed rows, since unchanged ones continue above.
                changed = true;
            }
        }

        for (DriveFile fileToAdd : filesToAdd) {

            // A getFileTypeCode result of 2 is stored as type code 1; any other result is stored
            // as 0.
            int typeCode = Utils.getFileTypeCode(fileToAdd.name) != 2 ? 0 : 1;
            // The row's path is the watched folder path plus the file name. Size, modified time
            // (epoch milliseconds via getTime), Drive id and parent id come from the listing.
            AppState.storageHelper.insertImageFull(watchedFolderPath + "/" + fileToAdd.name, watchedFolderPath, fileToAdd.name, 1, 0, fileToAdd.size, fileToAdd.modifiedDate.getTime(), typeCode, accountId, 2, fileToAdd.id, fileToAdd.parentId, 0);
            // Records the Drive parent link for the new id alongside the inserted row.
            AppState.storageHelper.addCloudChildParent(accountId, fileToAdd.id, fileToAdd.parentId);
        }

        for (FolderItem dbFile : dbFiles) {
            // remoteFileNames holds the ids of every listed entry, folders included.
            if (!remoteFileNames.containsKey(dbFile.id)) {
                itemsToRemove.add(dbFile);
                changed = true;
            }
        }

        // remove from db
        AppState.storageHelper.deleteCloudImages(itemsToRemove, pathHash);

        return changed;
    }

    /**
     * Runs the folder pass before the file pass on the same listing, each against the rows stored
     * under pathHash for the account, and reports whether either pass changed anything.
     */
    public static boolean sync(String watchedFolderPath,
                               String pathHash,
                               List<DriveFile> driveFiles,
                               int accountId){
        ArrayList<FolderItem> dbFiles = AppState.storageHelper.getImagesByCloudParent(pathHash, accountId);
        ArrayList<FolderItem> dbFolders = AppState.storageHelper.getCloudFoldersByParent(pathHash, accountId);

        boolean result = syncFolders(watchedFolderPath, pathHash, dbFolders, driveFiles, accountId);
        // syncFiles sits left of || so it always runs; with result first, a true from syncFolders
        // would short-circuit and skip the file pass.
        result = syncFiles(watchedFolderPath, pathHash, dbFiles, driveFiles, accountId) || result;

        return result;
    }

    /**
     * Works like syncFiles for folders. Type 2 listing entries are inserted as cloud folders or
     * renamed by id. Stored folders whose id is not among the listed folders are removed along
     * with their children through deleteCloudFoldersAndChildren. It returns true on any insert,
     * rename or removal.
     */
    public static boolean syncFolders(String watchedFolderPath,
                                      String pathHash,
                                      ArrayList<FolderItem> dbFolders,
                                      List<DriveFile> remoteFolders,
                                      int accountId) {

        ArrayList<FolderItem> itemsToRemove = new ArrayList<FolderItem>();
        ArrayList<DriveFile> filesToAdd = new ArrayList<DriveFile>();

        HashMap<String, FolderItem> dbFolderNames = new HashMap<String, FolderItem>();
        for (FolderItem dbItem : dbFolders) {
            dbFolderNames.put(dbItem.id, dbItem);
        }

        HashMap<String, Boolean> remoteFileNames = new HashMap<String, Boolean>();
        for (DriveFile remoteFile : remoteFolders) {
            // Only folder entries are collected here, so a stored folder whose id now lists as a
            // file is removed.
            if (remoteFile.type == 2)
                remoteFileNames.put(remoteFile.id, true);
        }

        boolean changed = false;
        for (DriveFile remoteFile : remoteFolders) {

            if (remoteFile.type == 2) {

                if (!dbFolderNames.containsKey(remoteFile.id)) {
                    filesToAdd.add(remoteFile);
                } else {
                    FolderItem item = dbFolderNames.get(remoteFile.id);
                    if (item == null)
                        continue;

                    if (item.name == null)
                        continue;

                    if (item.name.equals(remoteFile.name))
                        continue;

                    AppState.storageHelper.renameCloudFolder(remoteFile.name, item, accountId);

                }

                changed = true;
            }
        }

        for (DriveFile fileToAdd : filesToAdd) {

            // Each new folder is stored with the watched folder path and its Drive ids, and its
            // child-parent link is recorded next.
            AppState.storageHelper.insertCloudFolder(fileToAdd.name, watchedFolderPath, accountId, fileToAdd.id, fileToAdd.parentId);
            AppState.storageHelper.addCloudChildParent(accountId, fileToAdd.id, fileToAdd.parentId);
        }

        for (FolderItem dbFile : dbFolders) {
            if (!remoteFileNames.containsKey(dbFile.id)) {
                itemsToRemove.add(dbFile);
                changed = true;
            }
        }

        // remove from db
        AppState.storageHelper.deleteCloudFoldersAndChildren(itemsToRemove, pathHash);

        return changed;
    }
}
