/*
 * Runs an HTTP server on a free loopback port that answers Dropbox-style requests from a folder on
 * disk, with the api and content hosts as two contexts on the same port. api parses the JSON body
 * for a path and lists or deletes there; content reads its path from a header and returns the
 * file's bytes. Both check the bearer token first. Every reply goes through send, which the Drive
 * server also uses, as it does date.
 */
package com.evsario.photo.cloud;

// Stands in for the Dropbox v2 HTTP API (api and content hosts) in the tests: serves a local folder
// for the endpoints the program calls (users/get_current_account, files/list_folder, files/delete,
// files/download, files/get_thumbnail). Paths are "" or "/a/b.jpg" below the folder.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalDropboxServer
{
	final File root;
	final String token;
	final String email;
	final HttpServer server;

	public LocalDropboxServer(File root, String token, String email) throws IOException
	{
		this.root = root;
		this.token = token;
		this.email = email;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/2/", this::api);
		server.createContext("/content/2/", this::content);
		server.start();
	}

	public String apiUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/2"; }

	public String contentUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/content/2"; }

	public void stop() { server.stop(0); }

	/**
	 * new File(root, "/a/b.jpg") resolves below root despite the leading slash, and "" gives root
	 * itself.
	 */
	File file(String path) { return new File(root, path); }

	static String date(long time)
	{
		// A new formatter is made for each call and pinned to UTC: date(0) gives
		// "1970-01-01T00:00:00Z".
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date(time));
	}

	boolean authorized(HttpExchange ex) throws IOException
	{
		if (("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization")))
			return true;
		send(ex, 401, "{\"error_summary\": \"invalid_access_token/\"}".getBytes(StandardCharsets.UTF_8));
		return false;
	}

	void api(HttpExchange ex) throws IOException
	{
		// The body is read before the token check, so it is consumed even when a 401 is sent.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!authorized(ex))
			return;
		try
		{
			String op = ex.getRequestURI().getPath().substring("/2/".length());
			if (op.equals("users/get_current_account"))
			{
				send(ex, 200, new JSONObject().put("account_id", "dbid:local").put("email", email).toString().getBytes(StandardCharsets.UTF_8));
				// This call carries no path, so it returns before the body is parsed as JSON.
				return;
			}
			// A missing path reads as "", the folder itself.
			String path = new JSONObject(body).optString("path");
			File f = file(path);
			if (op.equals("files/list_folder") && f.isDirectory())
			{
				JSONArray entries = new JSONArray();
				for (File c : f.listFiles())
				{
					// Built from the requested path as given: path "" and child "B.jpg" give
					// path_lower "/b.jpg", path_display "/B.jpg" and id "id:/b.jpg".
					String p = (path + "/" + c.getName()).toLowerCase();
					JSONObject e = new JSONObject().put(".tag", c.isDirectory() ? "folder" : "file").put("name", c.getName())
							.put("path_lower", p).put("path_display", path + "/" + c.getName()).put("id", "id:" + p);
					// Only files get dates and size; folder entries carry just the tag, names and
					// id.
					if (c.isFile())
						e.put("client_modified", date(c.lastModified())).put("server_modified", date(c.lastModified())).put("size", c.length());
					entries.put(e);
				}
				// The whole folder goes out in one page, so has_more is false.
				send(ex, 200, new JSONObject().put("entries", entries).put("cursor", "c").put("has_more", false).toString().getBytes(StandardCharsets.UTF_8));
			}
			else if (op.equals("files/delete") && f.exists() && f.delete())
				send(ex, 200, new JSONObject().put("name", f.getName()).put("path_lower", path.toLowerCase()).toString().getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 409, "{\"error_summary\": \"path/not_found/\"}".getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			send(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** download and get_thumbnail take their argument in the Dropbox-API-Arg header; the thumbnail is the picture itself. */
	void content(HttpExchange ex) throws IOException
	{
		ex.getRequestBody().readAllBytes();
		if (!authorized(ex))
			return;
		try
		{
			// The argument is JSON in the header; a header that isn't JSON throws and gets 400.
			File f = file(new JSONObject(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")).optString("path"));
			if (f.isFile())
				send(ex, 200, Files.readAllBytes(f.toPath()));
			else
				send(ex, 409, "{\"error_summary\": \"path/not_found/\"}".getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			send(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException
	{
		// Length -1 tells HttpExchange there is no body, since 0 would mean a chunked one; close
		// ends the exchange after the bytes are written.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
		ex.close();
	}
}
