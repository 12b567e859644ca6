/*
 * The news server's five-day forecast (weather.jsp?type=nday&city=&state=): five <news> days for the requested place
 * (the station's city when none is given) from the stand-in weather model, with the headline "75&deg;/55&deg;F Sky".
 */
package standin;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Element;

public class FiveDayForecast implements NewsServer.Feed {

	public Element answer(Map<String, String> params) {
		if (!"nday".equals(params.get("type"))) {
			return null;
		}
		String city = NewsServer.place(params, "city");
		String state = NewsServer.place(params, "state");
		Element root = NewsServer.lsn(List.of());
		root.addAttribute("pagename", "5-Day Forecast " + city + ", " + state);
		Element site = root.addElement("site");
		LocalDate date = LocalDate.now();
		for (int day = 0; day < 5; day++, date = date.plusDays(1)) {
			Element news = site.addElement("news");
			news.addElement("title").setText(day == 0 ? "Today" : date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US));
			news.addElement("headline").setText(Weather.high(city, day) + "&deg;/" + Weather.low(city, day) + "&deg;F "
					+ Weather.sky(city, day));
			news.addElement("icon").setText("/images/wx-" + Weather.sky(city, day) + "-40x40.png");
		}
		return root;
	}
}
