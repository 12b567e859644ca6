/*
 * Stores weather alert bulletins and their texts for each UserLocation, read from DOM documents,
 * and writes them into views. Update turns each "alert" element into a Bulletin for a location and
 * caches every CDATA "text" element by id in a textMap shared by all locations. Layout joins a
 * bulletin to its text through the textid. updateAlertFlag separately keeps colored alert items
 * for only the latest location it was given. clear empties bulletins and texts but leaves the
 * alert flags.
 */
package mywx.data.utils;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import mywx.utils.UserLocation;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NWS {

	private Hashtable<UserLocation, NWSBulletins> nwsMap;
	/**
	 * The first text stored for an id wins; later documents cannot replace it until clear runs.
	 */
	private Hashtable<String,String> textMap;
	/**
	 * Holds at most one location, because updateAlertFlag clears it before each put.
	 */
	private HashMap<UserLocation, ArrayList<AlertItem>> alertFlagsMap;

	/**
	 * Only the part of an alert text after the last occurrence of this separator is shown.
	 */
	private static final String SPLITOR = "--------------";

	public class Bulletin {

		String description;
		String textid;

		String latitude;
		String longitude;

		public Bulletin(final String description, final String textid) {
			this.description = description;
			this.textid = textid;
		}
	}

	public class AlertItem {
		public int color;
		public String text;
	}

	private class NWSBulletins {

		public ArrayList<Bulletin> bulletins;

		public NWSBulletins() {
			this.bulletins = new ArrayList<Bulletin>();
		}

		public void Add(Bulletin b) {
			synchronized (bulletins) {
				this.bulletins.add(b);
			}
		}

		public void Layout(final View v) {
			// show each bulletin's description followed by the text
			// after the last separator of its alert text.
			final Resources res = v.getResources();
			final String pckg = v.getContext().getPackageName();

			final TextView t = (TextView) v.findViewById(res.getIdentifier("nwstexts", "id", pckg));

			if(t != null) {
				String texts;

				// An empty bulletin list shows the "allclear" string instead of an empty text.
				if (bulletins.size() > 0) {
					texts = "";
				} else {
					texts = v.getContext().getString(res.getIdentifier("allclear", "string", pckg));
				}

				for (int i = 0; i < bulletins.size(); i++) {
					// A bulletin whose text id is not yet cached is skipped, description included.
					// For "Head--------------Body" the output is the description, a newline, then
					// "Body"; a text with no separator adds only the description.
					if (NWS.this.textMap.containsKey(bulletins.get(i).textid)) {
						texts += bulletins.get(i).description + "\n";
						String str = NWS.this.textMap.get(bulletins.get(i).textid);
						if (str != null) {
							int pos = str.lastIndexOf(SPLITOR);
							if (pos != -1) {
								texts += str.substring(pos + SPLITOR.length());
							}
						}
					}
				}

				t.setText(texts);
			}
		}

	}

	public NWS() {
		this.nwsMap = new Hashtable<UserLocation, NWSBulletins>();
		this.textMap = new Hashtable<String, String>();
		alertFlagsMap = new HashMap<UserLocation, ArrayList<AlertItem>>();
	}

	public boolean containLocation(UserLocation loc) {
		return this.nwsMap.containsKey(loc);
	}

	public boolean containAlertLocationFlag(UserLocation loc) {
		return alertFlagsMap.containsKey(loc);
	}

	public ArrayList<AlertItem> getAlertFlagItem(UserLocation loc) {
		return alertFlagsMap.get(loc);
	}

	/**
	 * A null loc does nothing. The color is parsed as hex, so "FF0000" becomes 16711680. A missing
	 * or bad color throws inside the try and is logged, and the map stays unchanged.
	 */
	public void updateAlertFlag(UserLocation loc, Object o) {

		if (loc != null) {
			Document document = (Document) o;
			try {
				NodeList nl = document.getElementsByTagName("item");
				if(nl != null) {
					Log.d("updateAlertFlag", " ======== item child count = " + nl.getLength() + "++++++++");
					ArrayList<AlertItem> info = new ArrayList<NWS.AlertItem>();
					for(int i = 0; i < nl.getLength(); i++) {
						Element e = (Element) nl.item(i);
						AlertItem item = new AlertItem();
						item.color = Integer.parseInt(e.getAttribute("color"), 16);
						item.text = e.getAttribute("name");
						Log.d("updateAlertFlag", " color = " + item.color + " text = " + item.text);
						info.add(item);
					}

					// Cleared even when the new list is empty, so a document with no items removes
					// the flags for every location.
					if(alertFlagsMap.size() != 0) {
						alertFlagsMap.clear();
					}
					if(info.size() > 0) {
						alertFlagsMap.put(loc, info);
					}
				}
			}catch (Exception e) {
				Log.e("exception", e.toString());
			}
		}

	}

	public boolean showAlertImage(UserLocation loc) {
		if(nwsMap.containsKey(loc)) {
			NWSBulletins nwsb = nwsMap.get(loc);
			if(nwsb != null) {
				int nB = 0;
				synchronized(nwsb.bulletins) {
					nB = nwsb.bulletins.size();
				}
				if(nB > 0) return true;
			}
		}
		return false;
	}

	/**
	 * The cast is outside the try, so a wrong type reaches the caller. Texts are cached before
	 * nwsMap is updated, so a failure in the text loop still leaves the earlier texts in textMap
	 * while the bulletins for loc stay as they were.
	 */
	public void Update(UserLocation loc, Object o) {
		final Document doc = (Document)o;
		NWSBulletins nwsb = new NWSBulletins();

		try {
			NodeList nl = doc.getElementsByTagName("alert");

			if(nl != null) {
				for(int i = 0; i < nl.getLength(); i++) {
					//Example:
					//	<alert name="Red Flag Warning" textid="k0MoV" key="38.17,-94.82">

					final Node alertChild = nl.item(i);
					final NamedNodeMap alertAttrib = alertChild.getAttributes();

					Bulletin b = new Bulletin(
							alertAttrib.getNamedItem("name").getNodeValue(),
							alertAttrib.getNamedItem("textid").getNodeValue()
							);

					nwsb.Add(b);
					
					Node key = alertAttrib.getNamedItem("key");
					String keyStr = key != null ? key.getNodeValue() : null;
					if(keyStr != null) {
						// A key such as "38.17,-94.82" gives latitude "38.17" and longitude
						// "-94.82". A key with no comma throws, and the exception is caught below.
						String[] split = keyStr.split(",");
						b.latitude = split[0];
						b.longitude = split[1];
					}

				}
			}

			nl = doc.getElementsByTagName("text");

			if(nl != null) {
				for(int i = 0; i < nl.getLength(); i++) {
					final Node textChild = nl.item(i);
					final String textId = textChild.getAttributes().getNamedItem("id").getNodeValue();

					//Only CDATA text content is handled
					if(textChild.getFirstChild().getNodeType() == Node.CDATA_SECTION_NODE) {
						CDATASection t = (CDATASection) textChild.getFirstChild();

						String text = t.getData();

						if(!this.textMap.containsKey(textId)) {
							this.textMap.put(textId, text);
						}
					}
				}
			}

			this.nwsMap.put(loc, nwsb);
		}catch (Exception e) {
			Log.e("exception", e.toString());
		}

	}

	public void layout(final View v, final UserLocation loc) {

		if(loc != null) {
			try {
				final Resources res = v.getResources();
				final String pckg = v.getContext().getPackageName();

				final TextView tt = (TextView) v.findViewById(res.getIdentifier("label", "id", pckg)) ;
				if(tt != null)
					tt.setText(loc.label);

				// Until Update has stored bulletins for loc, the "loading" string is shown
				// instead.
				if(this.nwsMap.containsKey(loc)) {
					nwsMap.get(loc).Layout(v);
				} else {
					TextView textDisplay=(TextView)v.findViewById(res.getIdentifier("nwstexts", "id", pckg));
					textDisplay.setText(v.getContext().getString(res.getIdentifier("loading", "string", pckg)));

				}
			} catch (Exception e) {
				//missing views or resources are ignored
			}
		}
	}

	public void clear() {
		nwsMap.clear();
		textMap.clear();
	}

}
