/*
 * Builds a GET or a form-encoded POST with Apache HttpClient and runs both through execute, which
 * applies a 15-second connect and 30-second read timeout, records the request on the FetchRequest
 * when one is given, and returns the response without reading or releasing its entity.
 */
package mywx.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/* opens the connections of the FetchAgent threads; the response entity is left for the caller to read */
public class InternetUtils {
	private static final boolean DEBUG = false;
	private static final String TAG = "InternetUtils";
	private static final int CONNECTION_TIMEOUT = 15000; // ms
	private static final int SOCKET_TIMEOUT = 30000; // ms

	/* GET */
	public static HttpResponse OpenHttpConnection(String url, FetchRequest rq) throws IOException {
		return execute(new HttpGet(url), rq);
	}

	/* POST of the body's fields, form-encoded */
	public static HttpResponse OpenHttpConnection(String url, Map<String, String> body, FetchRequest rq) throws IOException {
		HttpPost post = new HttpPost(url);
		if (body != null) {
			List<NameValuePair> fields = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> field : body.entrySet()) {
				fields.add(new BasicNameValuePair(field.getKey(), field.getValue()));
			}
			// Field names and values are encoded as UTF-8; a null body sends a POST with no
			// entity.
			post.setEntity(new UrlEncodedFormEntity(fields, HTTP.UTF_8));
		}
		return execute(post, rq);
	}

	/* one client per call: the fetcher threads share nothing */
	private static HttpResponse execute(HttpRequestBase request, FetchRequest rq) throws IOException {
		LOGD(request.getMethod() + " " + request.getURI());
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		if (rq != null) {
			// The request is stored before the blocking execute, so other code holding the
			// FetchRequest can reach it while the call is still waiting.
			rq.httpRquest = request;
		}
		HttpResponse response = client.execute(request);
		LOGD(response.getStatusLine().toString());
		return response;
	}

	private static final void LOGD(String msg) {
		// DEBUG is a compile-time false, so nothing is logged, though callers still build the
		// message strings.
		if (DEBUG)
			android.util.Log.d(TAG, msg);
	}
}
