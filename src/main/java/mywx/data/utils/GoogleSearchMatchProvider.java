/*
 * Resolves a free-text place query into at most maxResults UserLocation entries using the platform
 * Geocoder. Each label joins an address's lines with ", ", and the coordinates are carried as
 * strings. An IOException is printed and the list collected so far, usually empty, is returned.
 * convertSelection hands back its input unchanged.
 */
package mywx.data.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mywx.mobile.ChooseLocationActivity;
import mywx.utils.UserLocation;

public class GoogleSearchMatchProvider implements ChooseLocationActivity.ISearchMatchProvider {

	public ArrayList<UserLocation> getMatches(Context c, String sMatch,
			int maxResults) {
		Geocoder geocoder = new Geocoder(c);
		ArrayList<UserLocation> searchResultsItems = new ArrayList<UserLocation>();
		List<Address> addr;

		try {

			addr = geocoder.getFromLocationName(sMatch, maxResults);

			if (addr != null && addr.size() > 0) {

				for (int i = 0; i < addr.size(); i++) {
					// now append all the elements
					StringBuilder sb = new StringBuilder();
					// Reads address lines from index 0 until one is null, e.g. "1 Main St" and
					// "Springfield" give "1 Main St, Springfield".
					for (int j = 0;; j++) {
						String frag = addr.get(i).getAddressLine(j);
						if (frag == null)
							break;

						if (j > 0)
							sb.append(", ");
						sb.append(frag);
					}

					searchResultsItems
							.add(new UserLocation(sb.toString(), Double
									.toString(addr.get(i).getLatitude()), Double
									.toString(addr.get(i).getLongitude())));

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return searchResultsItems;
	}

	public String convertSelection(String str) {
		return str;
	}

}
