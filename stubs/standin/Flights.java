/*
 * The stand-in news server's flight.jsp: searches the flight table of the data set (the <flight> entries of
 * stubs/data/flights.xml) by departure and arrival airport on a date from a time on (depap, arrap, depdate, time),
 * or by flight number on a date (acid, depdate), and answers the matches as a category feed of <news> rows.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class Flights implements NewsServer.Feed {

	@SuppressWarnings("unchecked")
	public Element answer(Map<String, String> params) {
		String number = params.containsKey("acid") ? params.get("acid").replaceAll("\\s", "") : null;
		String time = params.containsKey("time") ? params.get("time") : "0000";
		List<Element> found = new ArrayList<Element>();
		for (Element flight : (List<Element>) (List<?>) NewsServer.data().selectNodes("/newsdata/flight")) {
			if (!flight.attributeValue("date").equals(params.get("depdate"))) {
				continue;
			}
			if (number != null ? flight.attributeValue("number").equalsIgnoreCase(number)
					: flight.attributeValue("dep").equalsIgnoreCase(params.get("depap"))
							&& flight.attributeValue("arr").equalsIgnoreCase(params.get("arrap"))
							&& flight.attributeValue("departs").compareTo(time) >= 0) {
				found.add(flight);
			}
		}
		found.sort(Comparator.comparing((Element f) -> f.attributeValue("departs")));

		Element root = NewsServer.lsn(List.of()).addAttribute("hierarchy", "wlnt41,android_app,flights,results")
				.addAttribute("pagename", "Flight Results");
		Element categories = root.addElement("site").addElement("categories");
		for (Element f : found) {
			String digits = f.attributeValue("number").substring(2);
			String title = f.attributeValue("airline") + " " + digits;
			Element news = categories.addElement("news");
			news.addElement("title").setText(title);
			news.addElement("headline").setText(String.format("%s %s - %s %s: %s", f.attributeValue("dep"),
					clock(f.attributeValue("departs")), f.attributeValue("arr"), clock(f.attributeValue("arrives")),
					f.attributeValue("status")));
			news.addElement("desc").setText(String.format("<h2>%s</h2><p>Flight %s on %s: <b>%s</b></p>"
					+ "<p>Departs %s at %s, gate %s.<br/>Arrives %s at %s.</p>", title, f.attributeValue("number"),
					f.attributeValue("date"), f.attributeValue("status"), f.attributeValue("dep"),
					clock(f.attributeValue("departs")), f.attributeValue("gate"), f.attributeValue("arr"),
					clock(f.attributeValue("arrives"))));
		}
		return root;
	}

	/** "1310" as "1:10 PM". */
	private static String clock(String hhmm) {
		int hour = Integer.parseInt(hhmm.substring(0, 2));
		return String.format("%d:%s %s", (hour + 11) % 12 + 1, hhmm.substring(2), hour < 12 ? "AM" : "PM");
	}
}
