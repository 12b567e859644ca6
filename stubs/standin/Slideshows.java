/*
 * Stand-in for the news server's slideshow.jsp feed (the link a page gives to a photo gallery):
 * slideshow.jsp?id=<list> answers the slides of that list of the data set (<slideshow><image/><caption/></slideshow>
 * entries under /lsn/site), as the category feed of a gallery does.
 */
package standin;

import java.util.Map;

import org.dom4j.Element;

public class Slideshows implements NewsServer.Feed {

	public Element answer(Map<String, String> params) {
		Element gallery = NewsServer.list(params.get("id"), params);
		if (gallery == null || gallery.selectSingleNode("site/slideshow") == null) {
			return NewsServer.error("No slideshow", "There is no slideshow " + params.get("id") + ".");
		}
		return gallery;
	}
}
