/*
 * The news server's ad feed (stand-in): ?feed=ad&zone=Z&geocity&geostate&geozip[&geoloc] answers
 * <lsn><ad position type height title params>HTML or link</ad></lsn> with the ads of zone Z in the data set
 * (<ad zone="Z" ...> entries of stubs/data), "{city}", "{state}" and "{zipcode}" filled with the place asked for.
 */
package standin;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

class AdFeed implements NewsServer.Feed {

	public Element answer(Map<String, String> params) throws Exception {
		Element root = NewsServer.lsn(List.of());
		for (Node node : NewsServer.data().selectNodes("/newsdata/ad[@zone='" + params.get("zone") + "']")) {
			Element ad = ((Element) node).createCopy();
			ad.remove(ad.attribute("zone"));
			root.add(ad);
		}
		String xml = root.asXML();
		for (String key : new String[] { "city", "state", "zip" }) {
			String value = params.containsKey("geo" + key) ? params.get("geo" + key) : "";
			xml = xml.replace("{" + (key.equals("zip") ? "zipcode" : key) + "}", DocumentHelper.createText(value).asXML());
		}
		return DocumentHelper.parseText(xml).getRootElement();
	}
}
