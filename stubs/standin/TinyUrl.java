/*
 * Stand-in for the news server's short-URL service: the tinyurl feed (?feed=tinyurl&url=...) answers
 * <lsn><url>http://tiny.newsfeed.example/CODE</url></lsn>, a code that stays the same for the same URL, and
 * remembers it so that the short URL resolves (a redirect to the given URL) on its own host.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.dom4j.Element;

public class TinyUrl implements NewsServer.Feed, HttpHandler {

	public static final String HOST = "tiny.newsfeed.example";

	private static final Map<String, String> sUrls = new ConcurrentHashMap<String, String>();

	public Element answer(Map<String, String> params) {
		String url = params.get("url");
		if (url == null || !url.matches("https?://.+")) {
			return NewsServer.error("No URL", "There is no URL to shorten.");
		}
		CRC32 crc = new CRC32();
		crc.update(url.getBytes(StandardCharsets.UTF_8));
		String code = Long.toString(crc.getValue(), 36);
		sUrls.put(code, url);
		Element root = NewsServer.lsn(List.of());
		root.addElement("url").setText("http://" + HOST + "/" + code);
		return root;
	}

	/** A short URL: a redirect to the URL it was made for. */
	public void handle(HttpExchange exchange) throws IOException {
		String url = sUrls.get(exchange.getRequestURI().getPath().substring(1));
		if (url == null) {
			StandIns.reply(exchange, 404, "text/plain", "no such short URL");
			return;
		}
		exchange.getResponseHeaders().set("Location", url);
		StandIns.reply(exchange, 301, "text/plain", url);
	}
}
