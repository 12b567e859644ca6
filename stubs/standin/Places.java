/*
 * The news stand-in's place lookups (CategoryListController): a city and state for a "City, ST", a zip code or a
 * position, or the zip code nearest a position, found in the cities of the data set.
 */
package standin;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

class Places implements NewsServer.Feed {

	private final boolean mZipcode;

	/** @param inZipcode answer the zip code (feed=zipcode) instead of the city and state (feed=citystate) */
	Places(boolean inZipcode) {
		mZipcode = inZipcode;
	}

	@SuppressWarnings("unchecked")
	public Element answer(Map<String, String> params) {
		Element found = null;
		double nearest = Double.MAX_VALUE;
		for (Element city : (List<Element>) (List<?>) NewsServer.data().selectNodes("/newsdata/city")) {
			if (params.containsKey("lat")) {
				double dLat = Double.parseDouble(params.get("lat")) - Double.parseDouble(city.attributeValue("lat"));
				double dLng = Double.parseDouble(params.get("long")) - Double.parseDouble(city.attributeValue("lng"));
				if (dLat * dLat + dLng * dLng < nearest) {
					nearest = dLat * dLat + dLng * dLng;
					found = city;
				}
			} else if (city.attributeValue("zipcode").equals(params.get("zipcode"))
					|| (city.attributeValue("name").equalsIgnoreCase(params.get("city"))
							&& city.attributeValue("state").equalsIgnoreCase(params.get("state")))) {
				found = city;
			}
		}
		if (found == null) {
			String asked = params.containsKey("zipcode") ? params.get("zipcode") : params.get("city") + ", " + params.get("state");
			return NewsServer.error("Location Not Found", "There is no weather for " + asked + ".");
		}
		Element root = NewsServer.lsn(List.of());
		if (mZipcode) {
			root.addElement("zipcode").setText(found.attributeValue("zipcode"));
		} else {
			root.addElement("city").setText(found.attributeValue("name"));
			root.addElement("state").setText(found.attributeValue("state"));
		}
		return root;
	}
}
