/*
 * Stand-in for the weather layer server (beta.forecastco.example) that mywx's map reads through FetchAgent: the
 * radar index (the times of the recent radar frames, newest first, from the clock) and the radar image of a map's
 * bounds, a PNG of exactly the width and height asked, one colour per frame time.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class WeatherLayers implements HttpHandler {

	/** The frames of the index: one every ten minutes over the last hour. */
	private static final int FRAMES = 6;
	private static final long STEP = 10 * 60 * 1000L;

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = StandIns.query(exchange);
		if (!params.containsKey("at")) {
			StandIns.reply(exchange, 403, "text/plain", "no access token");
		} else if (path.equals("/mobile/radar-index.xml")) {
			StandIns.reply(exchange, 200, "text/xml", index(System.currentTimeMillis()));
		} else if (path.equals("/mobile/radar-image.proxy")) {
			try {
				Double.parseDouble(params.get("loncenter"));
				if (Double.parseDouble(params.get("latupper")) <= Double.parseDouble(params.get("latlower"))) {
					throw new IllegalArgumentException("latupper must be north of latlower");
				}
				int width = Integer.parseInt(params.get("width"));
				int height = Integer.parseInt(params.get("height"));
				String time = params.containsKey("time") ? params.get("time") : "latest";
				StandIns.reply(exchange, 200, "image/png", StandIns.png("radar " + time, width, height));
			} catch (RuntimeException e) {
				StandIns.reply(exchange, 400, "text/plain", "bad bounds: " + e);
			}
		} else {
			StandIns.reply(exchange, 404, "text/plain", "no layer " + path);
		}
	}

	/** The index: the frame times (GMT, yyyy-MM-ddTHH:mm:ss) on the ten minutes before now, newest first. */
	private static String index(long now) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder xml = new StringBuilder("<radarindex>");
		long newest = now / STEP * STEP;
		for (int i = 0; i < FRAMES; i++) {
			xml.append("<radarfile name=\"").append(format.format(new Date(newest - i * STEP))).append("\"/>");
		}
		return xml.append("</radarindex>").toString();
	}
}
