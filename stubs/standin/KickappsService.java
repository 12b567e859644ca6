/*
 * Stand-in for the Kickapps community service (affiliate.kickapps.com, api.kickapps.com, https) as
 * kickapps.Kickapps calls it: the SOAP request signInRegisterUser registers a member (when it carries an e-mail)
 * or signs one in and issues a REST token; the REST calls list a site's categories and take an upload for a valid
 * token. The sites, their categories and first members come from stubs/data/kickapps.xml; members who sign up and
 * uploads are kept in memory (uploads() lets a test read them). Errors answer a non-200 status with a <faultstring>.
 * Also the Community feed of the news server (FEED, feed=kickapps): the Kickapps site of the requesting station.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class KickappsService implements HttpHandler {

	/** One upload the service took. */
	public static final class Upload {
		public final String site, type, user, name, description, location, category;
		public final byte[] media;

		Upload(String site, String type, String user, Map<String, byte[]> parts) {
			this.site = site;
			this.type = type;
			this.user = user;
			name = text(parts.get("name"));
			description = text(parts.get("description"));
			location = text(parts.get("location"));
			category = text(parts.get("category"));
			media = parts.get("media");
		}
	}

	/** The Community feed: the station's site (oid) as <kickapps ...><desc/></kickapps>. */
	public static final NewsServer.Feed FEED = new NewsServer.Feed() {
		public Element answer(Map<String, String> params) {
			Element site = site("station", params.get("oid"));
			if (site == null) {
				return NewsServer.error("No community", "Station " + params.get("oid") + " has no Kickapps site.");
			}
			Element kickapps = DocumentHelper.createElement("kickapps");
			for (String name : new String[] { "title", "logged_in_icon", "user_name", "email", "site_name", "restful_key", "site_id" }) {
				kickapps.addAttribute(name, site.attributeValue(name));
			}
			kickapps.addElement("desc").setText(site.elementText("desc"));
			return NewsServer.lsn(List.of(kickapps));
		}
	};

	private static final Pattern REST = Pattern.compile("/rest/(upload/(photo|video)|category/get)/(\\w+)");
	/** Members by site id, then by name: name, password, email, birthday, gender, id. */
	private static final Map<String, Map<String, Map<String, String>>> sMembers = new HashMap<String, Map<String, Map<String, String>>>();
	/** REST tokens: token -> {site id, member name}. */
	private static final Map<String, String[]> sTokens = new HashMap<String, String[]>();
	private static final List<Upload> sUploads = new ArrayList<Upload>();
	private static volatile boolean sOffline;

	public static synchronized List<Upload> uploads() {
		return new ArrayList<Upload>(sUploads);
	}

	/** Takes the service off the network (each request's connection is dropped unanswered) or puts it back. */
	public static void setOffline(boolean offline) {
		sOffline = offline;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher rest = REST.matcher(path);
		if (sOffline) {
			exchange.close();
		} else if (path.equals("/soap/KaSoapSvc")) {
			soap(exchange);
		} else if (rest.matches()) {
			rest(exchange, rest.group(2), rest.group(3));
		} else {
			fault(exchange, 404, "No service at " + path);
		}
	}

	/** signInRegisterUser: a registration when the request has an e-mail, else a sign-in. */
	private static synchronized void soap(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String key;
		try {
			Document envelope = DocumentHelper.parseText(StandIns.body(exchange));
			key = envelope.valueOf("//*[local-name()='Key']");
			Node request = envelope.selectSingleNode("//*[local-name()='processRequestin0']");
			for (Object param : DocumentHelper.parseText(request.getText()).getRootElement().elements("Param")) {
				params.put(((Element) param).attributeValue("paramName"), ((Element) param).attributeValue("paramValue"));
			}
		} catch (Exception e) {
			fault(exchange, 500, "Malformed request: " + e.getMessage());
			return;
		}
		Element site = site("restful_key", key);
		if (site == null || !site.attributeValue("site_name").equals(params.get("affiliateSiteName"))) {
			fault(exchange, 500, "Invalid affiliate key or site name");
			return;
		}
		Map<String, Map<String, String>> members = members(site);
		String name = String.valueOf(params.get("userName"));
		Map<String, String> member = members.get(name.toLowerCase());
		if (params.containsKey("email")) {
			if (member != null) {
				fault(exchange, 500, "The user name " + name + " is already taken");
				return;
			}
			member = new HashMap<String, String>(params);
			member.put("name", name);
			member.put("id", String.valueOf(10000 + members.size()));
			members.put(name.toLowerCase(), member);
		} else if (member == null || !member.get("password").equals(params.get("password"))) {
			fault(exchange, 500, "Invalid user name or password");
			return;
		}
		String token = "true".equals(params.get("genRestApiToken")) ? UUID.randomUUID().toString().replace("-", "") : "";
		if (!token.isEmpty()) {
			sTokens.put(token, new String[] { site.attributeValue("site_id"), member.get("name") });
		}
		// The answer's values are read by position (kickapps.Kickapps.Parser): keep the order of the quoted values.
		Element response = DocumentHelper.createElement(DocumentHelper.createQName("KassoResponse",
				DocumentHelper.createNamespace("", "http://schemas.kickapps.com/services/soap")))
				.addAttribute("responseName", "signInRegisterUser");
		String[][] values = { { "signOnStatus", params.containsKey("email") ? "REGISTERED" : "SUCCESS" },
				{ "sessionToken", UUID.randomUUID().toString() }, { "transactionId", String.valueOf(System.nanoTime()) },
				{ "affiliateSiteId", site.attributeValue("site_id") }, { "userId", member.get("id") },
				{ "email", member.get("email") }, { "userName", member.get("name") }, { "restApiToken", token } };
		for (String[] value : values) {
			response.addElement("Param", response.getNamespaceURI()).addAttribute("paramName", value[0])
					.addAttribute("paramValue", value[1]);
		}
		Document answer = DocumentHelper.createDocument();
		answer.addElement("soap:Envelope", "http://schemas.xmlsoap.org/soap/envelope/").addElement("soap:Body")
				.addElement("ns1:processRequestResponse", "http://soap.services.kickapps.com").addElement("ns1:out")
				.setText(response.asXML());
		StandIns.reply(exchange, 200, "text/xml; charset=utf-8", answer.asXML());
	}

	/** The REST calls: a multipart form with the token t; an upload (type photo or video) or the categories. */
	private static synchronized void rest(HttpExchange exchange, String type, String siteId) throws IOException {
		Map<String, byte[]> parts = multipart(exchange);
		String[] owner = sTokens.get(text(parts.get("t")));
		Element site = site("site_id", siteId);
		if (site == null || owner == null || !owner[0].equals(siteId)) {
			fault(exchange, 401, "Invalid token for site " + siteId);
		} else if (type == null) {
			StringBuilder json = new StringBuilder("{\"categories\":[");
			for (Object category : site.elements("category")) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"name\":\"")
						.append(((Element) category).getText().replace("\"", "\\\"")).append("\"}");
			}
			StandIns.reply(exchange, 200, "application/json", json.append("]}").toString());
		} else if (parts.get("media") == null || parts.get("media").length == 0) {
			fault(exchange, 400, "No media");
		} else {
			sUploads.add(new Upload(siteId, type, owner[1], parts));
			StandIns.reply(exchange, 200, "application/json", "{\"status\":\"1\",\"mediaId\":\"" + sUploads.size() + "\"}");
		}
	}

	/** The Kickapps site (of stubs/data) whose attribute has the value. */
	static Element site(String attribute, String value) {
		for (Object site : NewsServer.data().getRootElement().elements("kickapps_site")) {
			if (((Element) site).attributeValue(attribute).equals(value)) {
				return (Element) site;
			}
		}
		return null;
	}

	private static Map<String, Map<String, String>> members(Element site) {
		Map<String, Map<String, String>> members = sMembers.get(site.attributeValue("site_id"));
		if (members == null) {
			members = new HashMap<String, Map<String, String>>();
			for (Object m : site.elements("member")) {
				Map<String, String> member = new HashMap<String, String>();
				for (Object a : ((Element) m).attributes()) {
					member.put(((org.dom4j.Attribute) a).getName(), ((org.dom4j.Attribute) a).getValue());
				}
				member.put("id", String.valueOf(10000 + members.size()));
				members.put(member.get("name").toLowerCase(), member);
			}
			sMembers.put(site.attributeValue("site_id"), members);
		}
		return members;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return parts;
		}
		// ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split("--" + Pattern.quote(type.substring(b + 9).replace("\"", "")))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (end > 0 && name.find() && name.start() < end) {
				String content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
				parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static String text(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	private static void fault(HttpExchange exchange, int status, String message) throws IOException {
		Element envelope = DocumentHelper.createElement(DocumentHelper.createQName("Envelope",
				DocumentHelper.createNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/")));
		Element fault = envelope.addElement("soap:Body").addElement("soap:Fault");
		fault.addElement("faultcode").setText(status == 500 ? "soap:Server" : "soap:Client");
		fault.addElement("faultstring").setText(message);
		StandIns.reply(exchange, status, "text/xml; charset=utf-8", envelope.asXML());
	}
}
