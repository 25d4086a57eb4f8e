// Stand-in for the download mirror: serves a folder laid out as the mirror is
// (<channel>/android/<cpu>/kodi-....apk) on 127.0.0.1. A folder's page lists a link
// per entry, newest first by last-modified time; a file is served as its bytes.
package mirror;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class Mirror
{
	public static void main(String[] args) throws IOException
	{
		start(new File(args[0]), Integer.parseInt(args[1]));
	}

	public static HttpServer start(File root, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		return server;
	}

	private static void serve(File root, HttpExchange exchange) throws IOException
	{
		File file = new File(root, exchange.getRequestURI().getPath());
		byte[] body;
		int status = 200;
		if (file.isDirectory())
		{
			File[] entries = file.listFiles();
			Arrays.sort(entries, Comparator.comparingLong(File::lastModified).reversed());
			StringBuilder page = new StringBuilder("<html><body>\n");
			for (File entry : entries)
			{
				String name = entry.getName() + (entry.isDirectory() ? "/" : "");
				page.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>\n");
			}
			body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		}
		else if (file.isFile())
		{
			body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		}
		else
		{
			body = "Not found\n".getBytes(StandardCharsets.UTF_8);
			status = 404;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
