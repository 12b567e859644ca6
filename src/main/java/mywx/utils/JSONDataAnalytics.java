/*
 * Reads server replies shaped as an object whose root key holds an array of result objects. The
 * first element's statusCode decides success. The helpers pull a session token, a description, a
 * label id or a list of locations from the reply. A JSONException is caught in each method and
 * turned into a default result instead of being thrown.
 */
package mywx.utils;

import java.util.ArrayList;
import java.util.List;

import mywx.data.utils.LocationInfoFromServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONDataAnalytics {
	private static final String ROOT = "root";
	private static final String STATUSCODE = "statusCode";
	private static final String DESCRIPTION = "description";
	
	/**
	 * The only statusCode accepted as success.
	 */
	private static final String DB100 = "DB100";
	
	/**
	 * login
	 */
	public static final String TOKEN = "sessiontoken";
	/**
	 * The key getJSONDataToken reads; the lowercase TOKEN is a different key.
	 */
	public static final String SESSIONTOKEN_LOGIN = "sessionToken";
	public static final String ADD = "add";
	public static final String REMOVE = "remove";
	public static final String ACTION = "action";
	
	/**
	 * location
	 */
	public static final String LABELID_SEND = "locationid";
	/**
	 * The key read by both getJSONDataLabelID and getJSONDataLocations.
	 */
	public static final String LABELID_RECEIVE = "locationID";
	public static final String LATITUDE = "latitude";
	public static final String LONTITUDE = "longitude";
	public static final String ISDEFAULT = "isDefaultLocation";
	public static final String LABEL = "label";
	public static final String DISPLAYORDER = "displayOrder";
	public static final String ISALERTCONF = "isAlertConfigured";
	
	/**
	 * True only when root is an array whose first element has statusCode equal to DB100. A missing
	 * root, an empty array or a missing statusCode throws JSONException and gives false. A root
	 * that is not an array raises ClassCastException, which this method does not catch.
	 */
	public static boolean checkJSONData(String jsonData) {
		boolean checkResult = false;
		
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			JSONArray rootArray = (JSONArray) (jsonObject.get(ROOT));
			if (rootArray != null) {
				JSONObject object = rootArray.getJSONObject(0);
				String statusCode = object.getString(STATUSCODE);
				checkResult = statusCode.equals(DB100) ? true : false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return checkResult;
	}
	
	/**
	 * Returns the initial token value when root, its first element or the sessionToken key is
	 * missing.
	 */
	public static String getJSONDataToken(String jsonData) {
		String token = "";
		
		try {
			JSONObject object = new JSONObject(jsonData);
			
			JSONArray rootArray = (JSONArray) (object.get(ROOT));
			if (rootArray != null) {
				JSONObject tempObject = rootArray.getJSONObject(0);
				token = tempObject.getString(SESSIONTOKEN_LOGIN);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return token;
	}
	
	/**
	 * Checks each element on its own and skips those whose statusCode is not DB100, so a root of
	 * three entries where the middle one fails yields a two-item list. An empty root gives an
	 * empty list, but one missing or mistyped field in an accepted entry makes the whole result
	 * null.
	 */
	public static List<LocationInfoFromServer> getJSONDataLocations(String jsonData) {
		try {
			boolean checkResult = true;
			JSONObject jsonObject = new JSONObject(jsonData);
			JSONArray jsonArray = (JSONArray) jsonObject.get(ROOT);
			if(null == jsonArray)
				return null;
			
			List<LocationInfoFromServer> infoList = new ArrayList<LocationInfoFromServer>();
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject tempObject = jsonArray.getJSONObject(i);
				if(tempObject == null) {
					checkResult = false;
				} else{
					String statusCode = tempObject.getString(STATUSCODE);
					checkResult = statusCode.equals(DB100) ? true : false;
				}
				
				if(!checkResult)
					continue;
				
				LocationInfoFromServer info = new LocationInfoFromServer();
				info.labelId = tempObject.getInt(LABELID_RECEIVE);
				info.label = tempObject.getString(LABEL);
				info.latitude = tempObject.getDouble(LATITUDE);
				info.longtitude = tempObject.getDouble(LONTITUDE);
				info.displayOrder = tempObject.getInt(DISPLAYORDER);
				info.isDefault = tempObject.getInt(ISDEFAULT);
				info.isAlertConfigured = tempObject.getInt(ISALERTCONF);
				
				infoList.add(info);
			}
			
			return infoList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Falls back to its initial value when no description can be read, so the error message may
	 * carry no text.
	 */
	public static String getJSONDataDescription(String jsonData) {
		String description = "";
		
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			JSONArray rootArray = (JSONArray) (jsonObject.get(ROOT));
			if (rootArray != null) {
				JSONObject object = rootArray.getJSONObject(0);
				description = object.getString(DESCRIPTION);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return description;
	}
	
	/**
	 * Gives -1 when root, its first element or an integer locationID is missing.
	 */
	public static Integer getJSONDataLabelID(String jsonData) {
		Integer labelID = -1;
		
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			JSONArray rootArray = (JSONArray) (jsonObject.get(ROOT));
			if (rootArray != null) {
				JSONObject object = rootArray.getJSONObject(0);
				labelID = object.getInt(LABELID_RECEIVE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return labelID;
	}
}
