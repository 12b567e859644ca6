/*
 * Describes one unit of work for FetchAgent. It holds the URL, a response-type code that picks how
 * the agent parses the reply, a context code and opaque object the client uses to tell requests
 * apart, an optional map of body parameters, and the FetchClient to notify. FetchAgent reads the
 * package-private flags field directly to skip or silence cancelled requests.
 */
package mywx.utils;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class FetchRequest {

	/**
	 * Response-type codes select the parsing branch in FetchAgent.doWork and the name that
	 * toString prints, so each must stay distinct.
	 */
	public final static int XMLRESPONSE = 1;
	public final static int IMGRESPONSE = 2;
	public final static int IMAGE_LENGEND = 11;
	public final static int JSON_RESPONSE = 3;
	public final static int LOCAL_XML_RESPONSE = 7;
	public final static int LIGHTING_XML_RESPONSE = 8;
	public final static int DOWNLOAD_LOCATIONS = 4;
	public final static int LOCATION_ADD_TO_SERVER = 5;
	public final static int LOCATION_REMOVE_FROM_SERVER = 6;
	public final static int STREAM_RESPONSE = 10;

	/**
	 * FetchAgent never reads the context codes; they come back to the client inside the request
	 * passed to each callback.
	 */
	public final static int CONTEXT_DOWNLOAD_LOCATIONS = -1;
	public final static int CONTEXT_LOCATION_ADD_TO_SERVER = -2;
	public final static int CONTEXT_LOCATION_REMOVE_FROM_SERVER = -3;
	public final static int CONTEXT_LOCATION_LIGHTING = -4;
	public final static int CONTEXT_MAP_TITLE = -5;
	public final static int CONEXT_MAP_LOOPPLAY = -6;
	public final static int CONTEXT_MAP_LOOPADD = -7;
	public final static int CONTEXT_LOGIN = -8;
	public final static int CONTEXT_LOCATION_ALERT = -9;
	public final static int CONTEXT_RADAR = -11;
	public final static int CONTEXT_CLOUD = -12;
	public final static int CONTEXT_LIGHTING = -13;
	public final static int CONTEXT_FORECAST = -14;
	public final static int CONTEXT_HURRICANE = -15;
	public final static int CONTEXT_STORM = -16;
	public final static int CONTEXT_NWS = -17;
	public final static int CONTEXT_STORM_INFO = -18;
	public final static int CONTEXT_NWS_FLAG = -19;
	public final static int CONTEXT_SEARCH_LOCATION = -20;
	
	public final static int CONTEXT_CC = 0;

	/**
	 * The bit FetchAgent tests in flags. setFlag replaces the whole value, so setFlag(FLAG_CANCEL)
	 * marks a request and setFlag(0) clears every bit.
	 */
	public static final int FLAG_CANCEL = 1;
	/**
	 * Package-private and written from the caller's thread but read by worker threads.
	 */
	int flags;
	private static final String TAG = "FetchRequest";
	private static final boolean DEBUG = true;

	public interface FetchClient {
		// result type depends on the request's response type
		public void onFetchError(FetchRequest rq, String message);

		public void onFetchSuccess(FetchRequest rq, Object result);
	}
	
	/**
	 * Stores an opaque object but no body map, so a JSON-type request built this way sends a null
	 * body. A literal null as the fourth argument picks the Map constructor instead, because Map
	 * is the more specific type.
	 */
	public FetchRequest(String url, int responseType, int context, Object opaque, FetchClient target) {
		mUrl = url;
		mOpaque = opaque;
		mContext = context;
		mResponseType = responseType;
		mTarget = target;
	}

	public FetchRequest(String url, int responseType, int context, Map<String, String> map, FetchClient target) {
		mUrl = url;
		mContext = context;
		mResponseType = responseType;
		mUploadContextMap = map;
		mTarget = target;
	}

	/**
	 * Defaults the context to CONTEXT_DOWNLOAD_LOCATIONS.
	 */
	public FetchRequest(String url, int responseType, Map<String, String> map,FetchClient target) {
		this(url, responseType, CONTEXT_DOWNLOAD_LOCATIONS, map, target);
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Request : ");
		builder.append("Url = ");
		builder.append(mUrl);
		builder.append('\n');
		builder.append("Type = ");
		builder.append(getTypeNameById(mResponseType) + "\n");
		builder.append("Context = " + mContext + "");
		return builder.toString();
	}
	
	/**
	 * Returns null for any code not listed, and toString then prints the word null.
	 */
	private String getTypeNameById(int id) {
		String type = null;
		switch (id) {
		case XMLRESPONSE:
			type = "XMLRESPONSE";
			break;
		case IMGRESPONSE:
			type = "IMGRESPONSE";
			break;
		case JSON_RESPONSE:
			type = "JSON_RESPONSE";
			break;
		case DOWNLOAD_LOCATIONS:
			type = "DOWNLOAD_LOCATIONS";
			break;
		case LOCATION_ADD_TO_SERVER:
			type = "LOCATION_ADD_TO_SERVER";
			break;
		case LOCAL_XML_RESPONSE:
			type = "LOCAL_XML_RESPONSE";
			break;
		case IMAGE_LENGEND:
			type = "IMAGE_LENGEND";
			break;
		case LIGHTING_XML_RESPONSE:
			type = "LIGHTING_XML_RESPONSE";
			break;
		case LOCATION_REMOVE_FROM_SERVER:
			type = "LOCATION_REMOVE_FROM_SERVER";
			break;
		case STREAM_RESPONSE:
			type = "STREAM_RESPONSE";
			break;
		default:
			break;
		}
		
		return type;
	}

	public void setFlag(int flag) {
		flags = flag;
	}

	public String getUrl() {
		return mUrl;
	}
	/**
	 * Returns the opaque object from the first constructor; requests built with a body map return
	 * null.
	 */
	public Object getIndex() {
		return mOpaque;
	}
	public int getContext() {
		return mContext;
	}
	public void changeContext(int targetContext) {
		mContext = targetContext;
	}
	public int getResponseType() {
		return mResponseType;
	}
	public FetchClient getFetchClient() {
		return mTarget;
	}
	public Map<String, String> getBody() {
		return mUploadContextMap;
	}
	private String mUrl;
	private Object mOpaque;
	private int mContext;
	private int mResponseType;
	private FetchClient mTarget;	// notify completion
	private Map<String, String> mUploadContextMap;	// request body parameters
	HttpRequestBase httpRquest;
	
	private static final void LOGD(String msg) {
		if (DEBUG)
			android.util.Log.d(TAG, msg);
	}
}
