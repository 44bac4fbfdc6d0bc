/*
 * Runs an HTTP server on a free loopback port that answers Drive-style requests from a folder on
 * disk. The constructor registers both contexts and starts serving, so apiUrl and base are valid
 * only between construction and stop. api checks the token and then picks an operation from the
 * path and query. The thumbnail links it returns lead back to thumbnail on the same server, and id
 * and file map between relative paths and ids.
 */
package com.evsario.photo.cloud;

// Stands in for the Google Drive v3 HTTP API in the tests: serves a local folder for the endpoints
// the program calls (about, files?q='<id>' in parents, files/<id>?fields=thumbnailLink,
// files/<id>?alt=media, DELETE files/<id>) and the thumbnail links it hands out. A file's id is
// the hex of its path below the folder; the folder itself is "root".

import static com.evsario.photo.cloud.LocalDropboxServer.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalDriveServer
{
	final File root;
	final String token;
	final String email;
	final HttpServer server;

	public LocalDriveServer(File root, String token, String email) throws IOException
	{
		this.root = root;
		this.token = token;
		this.email = email;
		// Port 0 lets the system choose a free port, and backlog 0 takes its default; base reads
		// the chosen port back, so it differs from server to server.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/drive/v3/", this::api);
		server.createContext("/thumb/", this::thumbnail);
		server.start();
	}

	String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

	public String apiUrl() { return base() + "/drive/v3"; }

	public void stop() { server.stop(0); }

	public String id(String path)
	{
		// The UTF-8 bytes are read as one unsigned number and written in hex, so "a.jpg" becomes
		// "612e6a7067".
		return path.isEmpty() ? "root" : new BigInteger(1, path.getBytes(StandardCharsets.UTF_8)).toString(16);
	}

	File file(String id)
	{
		// Reverses id: toByteArray adds a zero sign byte when the first byte is 0x80 or above, so
		// zero characters are removed before the path is resolved below root.
		return id.equals("root") ? root : new File(root, new String(new BigInteger(id, 16).toByteArray(), StandardCharsets.UTF_8).replace("\0", ""));
	}

	static Map<String, String> query(HttpExchange ex)
	{
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String p : raw.split("&"))
			{
				int eq = p.indexOf('=');
				if (eq > 0)
					q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	/** The token comes as access_token in the query or as a bearer header. */
	boolean authorized(HttpExchange ex, Map<String, String> q) throws IOException
	{
		if (token.equals(q.get("access_token")) || ("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization")))
			return true;
		send(ex, 401, "{\"error\": {\"code\": 401, \"message\": \"Invalid Credentials\"}}".getBytes(StandardCharsets.UTF_8));
		return false;
	}

	void api(HttpExchange ex) throws IOException
	{
		// The request body is read out before any response is sent, including the 401 that
		// authorized may send.
		ex.getRequestBody().readAllBytes();
		Map<String, String> q = query(ex);
		if (!authorized(ex, q))
			return;
		try
		{
			String op = ex.getRequestURI().getPath().substring("/drive/v3/".length());
			if (op.equals("about"))
				send(ex, 200, new JSONObject().put("user", new JSONObject().put("emailAddress", email)).toString().getBytes(StandardCharsets.UTF_8));
			else if (op.equals("files") && q.containsKey("q"))
			{
				// "'<id>' in parents and trashed=false"
				String parent = q.get("q").split("'")[1];
				File dir = file(parent);
				// Relative path of the listed folder with a trailing slash: root /r and folder
				// /r/sub give "sub/", so a child's id is id("sub/c.jpg").
				String prefix = parent.equals("root") ? "" : dir.getPath().substring(root.getPath().length() + 1) + "/";
				JSONArray files = new JSONArray();
				// A missing folder or a file's id lists as empty; folders get Drive's folder type
				// and everything else image/jpeg, whatever its content.
				for (File c : dir.isDirectory() ? dir.listFiles() : new File[0])
					files.put(new JSONObject().put("id", id(prefix + c.getName())).put("name", c.getName()).put("parents", new JSONArray().put(parent))
							.put("mimeType", c.isDirectory() ? "application/vnd.google-apps.folder" : "image/jpeg")
							.put("modifiedTime", LocalDropboxServer.date(c.lastModified())));
				send(ex, 200, new JSONObject().put("kind", "drive#fileList").put("files", files).toString().getBytes(StandardCharsets.UTF_8));
			}
			else if (op.startsWith("files/") && file(op.substring(6)).exists())
			{
				String id = op.substring(6);
				File f = file(id);
				if (ex.getRequestMethod().equals("DELETE"))
				{
					// Files.delete throws on a non-empty folder, which the catch turns into a 400.
					Files.delete(f.toPath());
					send(ex, 204, new byte[0]);
				}
				else if ("media".equals(q.get("alt")))
					send(ex, 200, Files.readAllBytes(f.toPath()));
				else
					send(ex, 200, new JSONObject().put("id", id).put("name", f.getName()).put("thumbnailLink", base() + "/thumb/" + id).toString().getBytes(StandardCharsets.UTF_8));
			}
			else
				send(ex, 404, "{\"error\": {\"code\": 404, \"message\": \"File not found\"}}".getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			send(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Drive's thumbnail links need no token; the thumbnail is the picture itself. */
	void thumbnail(HttpExchange ex) throws IOException
	{
		ex.getRequestBody().readAllBytes();
		// No token is checked here, and only regular files are served, so a folder's id gets 404.
		File f = file(ex.getRequestURI().getPath().substring("/thumb/".length()));
		if (f.isFile())
			send(ex, 200, Files.readAllBytes(f.toPath()));
		else
			send(ex, 404, new byte[0]);
	}
}
