/* Stand-in for xmlwise's Plist (xmlwise is not served by any registry): loads and stores XML property lists,
   handing the parsing and writing to dd-plist. Only the members LocalNews calls. */
package xmlwise;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Plist {

	private Plist() {
	}

	/** Reads the plist at path: dict -> Map, array -> List (both mutable), integer -> Integer, string -> String. */
	public static Map<String, Object> load(String path) throws IOException {
		try {
			return (Map<String, Object>) toJava(PropertyListParser.parse(new File(path)));
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IOException("Could not parse plist " + path + ": " + e.getMessage(), e);
		}
	}

	/** Writes the map (of maps, lists, numbers, strings) as an XML plist. */
	public static void store(Map<String, ?> data, String path) throws IOException {
		PropertyListParser.saveAsXML(NSObject.fromJavaObject(data), new File(path));
	}

	private static Object toJava(NSObject object) {
		if (object instanceof NSDictionary) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
				map.put(entry.getKey(), toJava(entry.getValue()));
			}
			return map;
		}
		if (object instanceof NSArray) {
			List<Object> list = new ArrayList<Object>();
			for (NSObject item : ((NSArray) object).getArray()) {
				list.add(toJava(item));
			}
			return list;
		}
		if (object instanceof NSNumber && ((NSNumber) object).type() == NSNumber.INTEGER) {
			return ((NSNumber) object).intValue();
		}
		if (object instanceof NSString) {
			return ((NSString) object).getContent();
		}
		return object.toJavaObject();
	}
}
