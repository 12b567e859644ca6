/*
 * Stand-in for Twitter's API (api.twitter.com) as twitter4j calls it for LocalNews: OAuth 1.0a sign-in with a PIN
 * (a request token, the authorize page that shows the PIN for it, the access token for that PIN), the account check
 * and status updates, for one stand-in account. Later calls must carry an access token it handed out in their OAuth
 * Authorization header. It keeps each status it receives (statuses()) and, as Twitter does, refuses a status over
 * 140 characters or a duplicate. Signatures are not checked.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TwitterServer implements HttpHandler {

	public static final String SCREEN_NAME = "springfield_reader";
	private static final long USER_ID = 414141L;
	private static final int MAX_LENGTH = 140;
	private static final Pattern OAUTH_PARAM = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"");

	private static final SecureRandom sRandom = new SecureRandom();
	private static final Map<String, String> sPins = new HashMap<String, String>(); // request token -> its PIN
	private static final Set<String> sAccessTokens = new HashSet<String>();
	private static final List<String> sStatuses = new ArrayList<String>();

	/** The statuses received so far, oldest first. */
	public static synchronized List<String> statuses() {
		return new ArrayList<String>(sStatuses);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = StandIns.query(exchange);
		params.putAll(StandIns.form(StandIns.body(exchange)));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher oauth = OAUTH_PARAM.matcher(authorization == null ? "" : authorization);
		while (oauth.find()) {
			params.put(oauth.group(1), StandIns.form("v=" + oauth.group(2)).get("v"));
		}
		synchronized (TwitterServer.class) {
			if (path.equals("/oauth/request_token")) {
				String token = token();
				// Here the PIN is made with the request token and the authorize page shows it to
				// any request carrying that token; Twitter shows a PIN only after the user signs
				// in and approves.
				sPins.put(token, String.valueOf(1000000 + sRandom.nextInt(9000000)));
				StandIns.reply(exchange, 200, "text/html; charset=utf-8",
						"oauth_token=" + token + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/authorize")) {
				String pin = sPins.get(params.get("oauth_token"));
				StandIns.reply(exchange, pin == null ? 403 : 200, "text/html; charset=utf-8", pin == null
						? "<html><body><p>This page is no longer valid.</p></body></html>"
						: "<html><body><p>You've granted access to LocalNews as @" + SCREEN_NAME + ".</p>"
								+ "<p>Next, return to LocalNews and enter this PIN:</p><kbd><code>" + pin + "</code></kbd></body></html>");
			} else if (path.equals("/oauth/access_token")) {
				String pin = sPins.get(params.get("oauth_token"));
				if (pin == null || !pin.equals(params.get("oauth_verifier"))) {
					StandIns.reply(exchange, 401, "text/plain", "Error processing your OAuth request: Invalid oauth_verifier parameter");
					return;
				}
				sPins.remove(params.get("oauth_token"));
				String token = USER_ID + "-" + token();
				sAccessTokens.add(token);
				StandIns.reply(exchange, 200, "text/html; charset=utf-8", "oauth_token=" + token + "&oauth_token_secret=" + token()
						+ "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
			} else if (!sAccessTokens.contains(params.get("oauth_token"))) {
				error(exchange, 401, 89, "Invalid or expired token.");
			} else if (path.equals("/1.1/account/verify_credentials.json")) {
				// The user object has only four fields, while Twitter's verify_credentials returns
				// a full user object.
				StandIns.reply(exchange, 200, "application/json;charset=utf-8", user().toString());
			} else if (path.equals("/1.1/statuses/update.json")) {
				update(exchange, params.get("status"));
			} else {
				error(exchange, 404, 34, "Sorry, that page does not exist.");
			}
		}
	}

	private static void update(HttpExchange exchange, String status) throws IOException {
		if (status == null || status.trim().length() == 0) {
			error(exchange, 400, 170, "Missing required parameter: status.");
		} else if (status.codePointCount(0, status.length()) > MAX_LENGTH) {
			error(exchange, 403, 186, "Status is over 140 characters.");
		} else if (sStatuses.contains(status)) {
			error(exchange, 403, 187, "Status is a duplicate.");
		} else {
			sStatuses.add(status);
			JSONObject json = new JSONObject();
			try {
				// The id is the count of statuses so far, starting at 1, unlike Twitter's large
				// generated ids.
				json.put("id", sStatuses.size()).put("created_at", now()).put("text", status).put("user", user());
			} catch (Exception e) {
				throw new IOException(e);
			}
			StandIns.reply(exchange, 200, "application/json;charset=utf-8", json.toString());
		}
	}

	private static JSONObject user() throws IOException {
		try {
			return new JSONObject().put("id", USER_ID).put("screen_name", SCREEN_NAME).put("name", "Springfield Reader")
					.put("created_at", now());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
		StandIns.reply(exchange, status, "application/json;charset=utf-8",
				"{\"errors\":[{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}]}");
	}

	private static String token() {
		return Long.toString(sRandom.nextLong() & Long.MAX_VALUE, 36);
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
