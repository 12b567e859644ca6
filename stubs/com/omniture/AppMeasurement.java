/* Stand-in for the Omniture SDK's AppMeasurement (not served by any registry): records the values of each
   track() call in TRACKED instead of sending them. Only the members LocalNews calls. */
package com.omniture;

import android.app.Application;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppMeasurement {

	/** One snapshot per track() call: the name and value of each public String field that was set. */
	public static final List<Map<String, String>> TRACKED = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public boolean debugTracking;

	public String account, visitorNamespace, dc, trackingServer, trackingServerSecure;
	public String pageName, pageURL, channel, server, events, hier1, hier2, hier3, eVar1;
	public String prop1, prop2, prop3, prop4, prop5, prop6, prop7, prop11, prop12, prop13, prop14, prop15, prop16,
		prop17, prop18, prop20, prop21, prop22, prop23, prop24, prop33, prop42, prop54;

	public AppMeasurement(Application application) {
	}

	public void track() {
		Map<String, String> values = new LinkedHashMap<String, String>();
		try {
			for (Field field : AppMeasurement.class.getFields()) {
				if (field.getType() == String.class && field.get(this) != null) {
					values.put(field.getName(), (String) field.get(this));
				}
			}
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		if (debugTracking) {
			Log.d("AppMeasurement", "track " + values);
		}
		TRACKED.add(values);
	}
}
