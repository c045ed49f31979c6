// Stand-in for Google's Drive server: a small in-memory HTTP server on 127.0.0.1 that answers the
// Drive v3 calls the app's Drive client makes: files.create, files.update with content (resumable
// upload), files.list, files.get with alt=media and files.delete. start() gives the root URL.
package drive;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer
{
	private static final GsonFactory JSON = GsonFactory.getDefaultInstance();
	// Only the server's one dispatcher thread touches these.
	private final Map<String, File> files = new LinkedHashMap<>();
	private final Map<String, byte[]> contents = new HashMap<>();
	private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
	private HttpServer server;
	private String url;
	private int lastId;

	/** Starts on a free port and returns the root URL, e.g. "http://127.0.0.1:PORT/". */
	public String start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		// NetHttpTransport has no PATCH, so the client sends files.update as POST with this header.
		String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		method = method != null ? method : ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery() + "";
		// Paths are [upload/]drive/v3/files[/ID].
		String id = path.substring(path.lastIndexOf('/') + 1);
		File file = files.get(id);
		if (id.equals("files") && method.equals("POST"))
		{
			file = JSON.fromInputStream(body(ex), File.class).setId("f" + ++lastId);
			files.put(file.getId(), file);
			json(ex, file);
		}
		else if (id.equals("files") && method.equals("GET"))
		{
			// Files whose parents hold "appDataFolder" are in that space; the rest in "drive".
			boolean appData = query.contains("spaces=appDataFolder");
			List<File> list = new ArrayList<>();
			for (File f : files.values())
				if ((f.getParents() != null && f.getParents().contains("appDataFolder")) == appData)
					list.add(f);
			json(ex, new FileList().setFiles(list));
		}
		else if (file == null)
			send(ex, 404, null);
		else if (query.contains("uploadType=resumable"))
		{
			// Upload start: the body is metadata to merge, the answer names where the bytes go.
			file.putAll(JSON.fromInputStream(body(ex), File.class));
			uploads.put(id, new ByteArrayOutputStream());
			ex.getResponseHeaders().set("Location", url + "upload/drive/v3/files/" + id);
			send(ex, 200, null);
		}
		else if (method.equals("PUT") && uploads.containsKey(id))
		{
			// Content-Range is "bytes FIRST-LAST/TOTAL", "bytes */TOTAL" or TOTAL "*" while the
			// size is unknown. Until TOTAL bytes are in, 308 tells the client how far it got.
			ByteArrayOutputStream upload = uploads.get(id);
			ByteStreams.copy(body(ex), upload);
			String range = ex.getRequestHeaders().getFirst("Content-Range");
			String total = range == null ? "" + upload.size() : range.substring(range.indexOf('/') + 1);
			if (total.equals("*") || upload.size() < Long.parseLong(total))
			{
				if (upload.size() > 0)
					ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.size() - 1));
				send(ex, 308, null);
				return;
			}
			contents.put(id, uploads.remove(id).toByteArray());
			json(ex, file);
		}
		else if (method.equals("GET") && query.contains("alt=media"))
			send(ex, 200, contents.get(id));
		else if (method.equals("DELETE"))
		{
			files.remove(id);
			contents.remove(id);
			send(ex, 204, null);
		}
		else
			send(ex, 400, null);
	}

	private static InputStream body(HttpExchange ex) throws IOException
	{
		// The client gzips request bodies.
		InputStream in = ex.getRequestBody();
		return "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
				? new GZIPInputStream(in) : in;
	}

	private static void json(HttpExchange ex, Object body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(ex, 200, JSON.toByteArray(body));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null)
			ex.getResponseBody().write(body);
		ex.close();
	}
}
