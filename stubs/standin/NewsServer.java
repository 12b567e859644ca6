/*
 * Stand-in for the station's news server (android.newsfeed.example): answers the app's XML feeds, images and
 * pages from the small data set in stubs/data (news.xml and the files beside it) and the parameters of each request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class NewsServer implements HttpHandler {

	public static final String SITE = "android.newsfeed.example";

	/** A feed the server computes: named by its "feed" parameter or by the last part of its path (e.g. flight.jsp). */
	public interface Feed {
		Element answer(Map<String, String> params) throws Exception;
	}

	private static final Map<String, Feed> sFeeds = new HashMap<String, Feed>();
	private static final Pattern IMAGE = Pattern.compile("/images/([\\w.-]+?)(?:-(\\d+)x(\\d+))?\\.png");
	private static Document sData;

	static {
		sFeeds.put("mainlist", new Feed() {
			public Element answer(Map<String, String> params) {
				return lsn(data().getRootElement().elements("link"));
			}
		});
		sFeeds.put("citystate", new Places(false));
		sFeeds.put("zipcode", new Places(true));
		sFeeds.put("list", new Feed() {
			public Element answer(Map<String, String> params) {
				return list(params.get("id"), params);
			}
		});
		sFeeds.put("tinyurl", new TinyUrl());
		sFeeds.put("slideshow.jsp", new Slideshows());
		sFeeds.put("ad", new AdFeed());
		sFeeds.put("flight.jsp", new Flights());
		sFeeds.put("share", new ShareDrop());
		sFeeds.put("kickapps", KickappsService.FEED);
		sFeeds.put("weather.jsp", new FiveDayForecast());
	}

	/** The data set, read once: stubs/data/news.xml, with the entries of the other files of stubs/data added in name order. */
	public static synchronized Document data() {
		if (sData == null) {
			try {
				sData = new SAXReader().read(new File("stubs/data/news.xml"));
				File[] files = new File("stubs/data").listFiles();
				Arrays.sort(files);
				for (File file : files) {
					if (file.getName().endsWith(".xml") && !file.getName().equals("news.xml")) {
						for (Element entry : new SAXReader().read(file).getRootElement().elements()) {
							sData.getRootElement().add(entry.createCopy());
						}
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("stubs/data", e);
			}
		}
		return sData;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = StandIns.query(exchange);
		Matcher image = IMAGE.matcher(path);
		if (image.matches()) {
			int width = image.group(2) == null ? 30 : Integer.parseInt(image.group(2));
			int height = image.group(3) == null ? 30 : Integer.parseInt(image.group(3));
			StandIns.reply(exchange, 200, "image/png", StandIns.png(image.group(1), width, height));
			return;
		}
		String name = params.containsKey("feed") ? params.get("feed") : path.substring(path.lastIndexOf('/') + 1);
		if (name.equals("page")) {
			Node page = data().selectSingleNode("//page[@id='" + params.get("id") + "']");
			String html = page == null ? "<html><body>Not found</body></html>" : ((Element) page).elements().get(0).asXML();
			StandIns.reply(exchange, page == null ? 404 : 200, "text/html", fill(html, params));
			return;
		}
		Feed feed = sFeeds.get(name);
		Element answer;
		try {
			answer = feed != null ? feed.answer(params) : params.containsKey("sid") ? service(params) : null;
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (answer == null) {
			answer = error("Not found", "There is no feed " + name + ".");
		}
		StandIns.reply(exchange, 200, "text/xml; charset=utf-8", answer.asXML());
	}

	/** The service feed: the station with the requested id, its content types and its current weather. */
	private static Element service(Map<String, String> params) {
		Element station = (Element) data().selectSingleNode("/newsdata/station[@id='" + params.get("sid") + "']");
		if (station == null) {
			return error("Unknown station", "There is no station " + params.get("sid") + ".");
		}
		Element site = station.createCopy();
		site.setName("site");
		site.addElement("current_weather")
				.addAttribute("temp", Weather.high(site.attributeValue("city"), 0) + "&deg;")
				.addAttribute("icon", "/images/wx-" + Weather.sky(site.attributeValue("city"), 0) + "-40x40.png");
		return lsn(List.of(site));
	}

	/**
	 * A list of the data set as a category feed: the entries of every list with that id, in order (the first one's
	 * attributes go on the root); "{city}", "{state}" and "{zipcode}" take the request's values.
	 */
	@SuppressWarnings("unchecked")
	public static Element list(String id, Map<String, String> params) {
		List<Element> lists = (List<Element>) (List<?>) data().selectNodes("/newsdata/list[@id='" + id + "']");
		if (lists.isEmpty()) {
			return null;
		}
		Element root = lsn(List.of());
		for (org.dom4j.Attribute a : lists.get(0).attributes()) {
			if (!a.getName().equals("id") && !a.getName().equals("wrap")) {
				root.addAttribute(a.getName(), a.getValue());
			}
		}
		String wrap = lists.get(0).attributeValue("wrap", "categories");
		Element parent = wrap.equals("lsn") ? root : root.addElement("site");
		if (wrap.equals("categories")) {
			parent = parent.addElement("categories");
		}
		for (Element list : lists) {
			for (Element child : list.elements()) {
				parent.add(child.createCopy());
			}
		}
		try {
			return DocumentHelper.parseText(fill(root.asXML(), params)).getRootElement();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Fills in the place asked for ({city}, {state}, {zipcode}; the station's by default) and its weather today. */
	private static String fill(String text, Map<String, String> params) {
		for (String key : new String[] { "city", "state", "zipcode" }) {
			text = text.replace("{" + key + "}", DocumentHelper.createText(place(params, key)).asXML());
		}
		String city = place(params, "city");
		return text.replace("{high}", String.valueOf(Weather.high(city, 0))).replace("{low}", String.valueOf(Weather.low(city, 0)))
				.replace("{sky}", Weather.sky(city, 0));
	}

	/** The city, state or zipcode a request asks for; the station's when it names none. */
	public static String place(Map<String, String> params, String key) {
		return params.containsKey(key) ? params.get(key) : data().getRootElement().element("station").attributeValue(key, "");
	}

	/** The root of an answer: lsn with the site attribute and copies of the given elements. */
	public static Element lsn(List<Element> children) {
		Element root = DocumentHelper.createElement("lsn").addAttribute("site", SITE);
		for (Element child : children) {
			root.add(child.getParent() == null ? child : child.createCopy());
		}
		return root;
	}

	public static Element error(String title, String desc) {
		Element root = lsn(List.of());
		Element error = root.addElement("error");
		error.addElement("title").setText(title);
		error.addElement("desc").setText(desc);
		return root;
	}

	/** Registers a computed feed. */
	public static void feed(String name, Feed feed) {
		sFeeds.put(name, feed);
	}
}
