/* Stand-in for the Facebook Android SDK's Util (not served by any registry): parses Graph responses with org.json.
   Only the members LocalNews calls. */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/** Parses a Graph response; an "error" object in it becomes a FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// A bare "true" or "false" answer throws JSONException here; the Facebook SDK turns "true"
		// into an object and "false" into a FacebookError.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
