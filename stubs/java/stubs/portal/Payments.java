/*
 * Stand-in for the payments server (not app code): payments.example:8080/ContoTV/Users and
 * /ContoTV/Transactions, the JSON protocol of it.evletec.android.server (form field JSON, one
 * JSON object back). Users: create (new userID and userCode for a udid), restore by userCode
 * (unknown code: userGenericError; a user is used on at most MAX_DEVICES devices in HOLD_MILLIS:
 * userMaximumDeviceReached with needToWait, the seconds until a slot frees), content access
 * (granted only to a user holding a PURCHASED purchase recorded from a receipt it verified).
 * Transactions: products (from stubs/data/payments/products.txt, with the products this user holds
 * a nonce for as buyingProductID), nonce, cancel (drops the nonce), receipt (the signed data's nonce
 * must be one given to this user for the order's product; records the orders, one response
 * element per order). The Market stand-in signs nothing, so the signature is not checked.
 * State lives in static maps; reset() empties them.
 */
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payments implements HttpHandler {

	static final int MAX_DEVICES = 2;
	static final long HOLD_MILLIS = 30L * 24 * 3600 * 1000;
	private static final String[] STATES = { "PURCHASED", "CANCELED", "REFUNDED" };
	private static final SecureRandom RANDOM = new SecureRandom();

	private static class User {
		String userID;
		String userCode;
		/** udid -> last time seen */
		Map<String, Long> devices = new HashMap<String, Long>();
		/** nonce -> product it was given for */
		Map<String, String> nonces = new LinkedHashMap<String, String>();
		/** orderId -> {productId, purchaseState} */
		Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();
	}

	private static final Map<String, User> USERS = new HashMap<String, User>();
	private static final Map<String, User> BY_CODE = new HashMap<String, User>();
	private static int sLastUser = 1000;

	public static synchronized void reset() {
		USERS.clear();
		BY_CODE.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONObject reply = null;
		String json = formField(readAll(exchange.getRequestBody()), "JSON");
		try {
			if (json != null && path.endsWith("/Users"))
				reply = users(new JSONObject(json));
			else if (json != null && path.endsWith("/Transactions"))
				reply = transactions(new JSONObject(json));
		} catch (JSONException e) {
			reply = null;
		}
		int status = reply == null ? (path.endsWith("/Users") || path.endsWith("/Transactions") ? 400 : 404) : 200;
		byte[] body = reply == null ? new byte[0] : ascii(reply.toString()).getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static synchronized JSONObject users(JSONObject request) throws JSONException {
		String op = request.getString("operationCode");
		String udid = request.optString("udid");
		JSONObject reply = new JSONObject();
		reply.put("operationCode", op.replace("Request", "Reply"));
		reply.put("udid", udid);
		User user;
		if (op.equals("CreateUserRequest")) {
			if (udid.length() == 0)
				return error(reply, "userUDIDExpected");
			user = new User();
			user.userID = String.valueOf(++sLastUser);
			do {
				user.userCode = code();
			} while (BY_CODE.containsKey(user.userCode));
			USERS.put(user.userID, user);
			BY_CODE.put(user.userCode, user);
			user.devices.put(udid, System.currentTimeMillis());
			reply.put("userCode", user.userCode);
		} else if (op.equals("RestoreUserRequest")) {
			user = BY_CODE.get(request.optString("userCode"));
		} else if (op.equals("ContentAccessRequest")) {
			user = USERS.get(request.optString("userID"));
			reply.put("contentID", request.optString("contentID"));
			if (request.optString("contentID").length() == 0)
				return error(reply, "userContentIDExpected");
		} else {
			return null;
		}
		if (user == null)
			return error(reply, "userGenericError");
		long needToWait = useDevice(user, udid);
		reply.put("needToWait", needToWait);
		if (needToWait > 0)
			return error(reply, "userMaximumDeviceReached");
		reply.put("userID", user.userID);
		if (op.equals("ContentAccessRequest"))
			reply.put("accessGranted", holdsPurchase(user));
		reply.put("errorCode", "ok");
		return reply;
	}

	/** 0 when the udid may use this user (it is then recorded), else the seconds until a device slot frees. */
	private static long useDevice(User user, String udid) {
		long now = System.currentTimeMillis();
		long oldest = now;
		for (Iterator<Long> it = user.devices.values().iterator(); it.hasNext();) {
			long seen = it.next();
			if (seen + HOLD_MILLIS <= now)
				it.remove();
			else
				oldest = Math.min(oldest, seen);
		}
		if (user.devices.containsKey(udid) || user.devices.size() < MAX_DEVICES) {
			user.devices.put(udid, now);
			return 0;
		}
		return Math.max(1, (oldest + HOLD_MILLIS - now) / 1000);
	}

	private static boolean holdsPurchase(User user) {
		for (String[] purchase : user.purchases.values())
			if (purchase[1].equals("PURCHASED"))
				return true;
		return false;
	}

	private static synchronized JSONObject transactions(JSONObject request) throws JSONException {
		String op = request.getString("operationCode");
		User user = USERS.get(request.optString("userID"));
		JSONObject reply = new JSONObject();
		reply.put("operationCode", op.replace("Request", "Reply"));
		reply.put("store", request.getString("store"));
		reply.put("userID", request.optString("userID"));
		if (op.equals("ProductsRequest")) {
			reply.put("products", new JSONArray());
			reply.put("buyingProductID", new JSONArray());
		}
		if (user == null)
			return error(reply, "userGenericError");
		Map<String, String[]> products = products();
		if (op.equals("ProductsRequest")) {
			for (String[] product : products.values())
				reply.getJSONArray("products").put(new JSONObject().put("productID", product[0])
						.put("title", product[1]).put("androidPrice", product[2]));
			for (String productId : new LinkedHashSet<String>(user.nonces.values()))
				reply.getJSONArray("buyingProductID").put(productId);
		} else if (op.equals("NonceRequest")) {
			String productId = request.optString("productId");
			if (!products.containsKey(productId))
				return error(reply, "parameterProcessingError");
			if (user.nonces.containsValue(productId))
				return error(reply, "buyingProduct");
			String nonce = String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
			user.nonces.put(nonce, productId);
			reply.put("nonce", nonce);
		} else if (op.equals("CancelRequest")) {
			String nonce = request.optString("nonce");
			reply.put("nonce", nonce);
			if (user.nonces.remove(nonce) == null)
				return error(reply, "nonceRemoveError");
		} else if (op.equals("ReceiptRequest")) {
			String nonce = request.optString("nonce");
			reply.put("nonce", nonce);
			String productId = user.nonces.get(nonce);
			if (productId == null)
				return error(reply, "invalidNonce");
			JSONArray response = new JSONArray();
			JSONArray receipts = request.getJSONArray("receipt");
			for (int i = 0; i < receipts.length(); i++) {
				JSONObject signedData = new JSONObject(receipts.getJSONObject(i).getString("receipt"));
				if (!nonce.equals(String.valueOf(signedData.optLong("nonce"))))
					return error(reply, "invalidNonce");
				JSONArray orders = signedData.optJSONArray("orders");
				for (int j = 0; orders != null && j < orders.length(); j++)
					response.put(recordOrder(user, productId, orders.getJSONObject(j)));
			}
			user.nonces.remove(nonce);
			reply.put("response", response);
		} else {
			return null;
		}
		reply.put("errorCode", "ok");
		return reply;
	}

	/** One response element: the order recorded (ok), seen before (alreadyHandled), or not for the nonce's product. */
	private static JSONObject recordOrder(User user, String productId, JSONObject order) throws JSONException {
		String orderId = order.getString("orderId");
		String state = STATES[order.optInt("purchaseState")];
		String resultCode;
		if (!productId.equals(order.optString("productId")))
			resultCode = "genericError";
		else if (user.purchases.containsKey(orderId))
			resultCode = "alreadyHandled";
		else {
			user.purchases.put(orderId, new String[] { productId, state });
			resultCode = "ok";
		}
		int bought = 0;
		for (String[] purchase : user.purchases.values())
			if (purchase[0].equals(order.optString("productId")) && purchase[1].equals("PURCHASED"))
				bought++;
		return new JSONObject().put("id", orderId).put("productId", order.optString("productId"))
				.put("resultCode", resultCode).put("purchaseState", state).put("numberOfBoughtItem", bought);
	}

	private static JSONObject error(JSONObject reply, String errorCode) throws JSONException {
		return reply.put("errorCode", errorCode);
	}

	/** productID -> {productID, title, androidPrice}, read from the data file. */
	private static Map<String, String[]> products() {
		Map<String, String[]> products = new LinkedHashMap<String, String[]>();
		try {
			for (String line : Files.readAllLines(new File("stubs/data/payments/products.txt").toPath(),
					StandardCharsets.UTF_8)) {
				String[] fields = line.split("\\|");
				if (!line.startsWith("#") && fields.length == 3)
					products.put(fields[0], fields);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return products;
	}

	private static String code() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 8; i++)
			code.append(letters.charAt(RANDOM.nextInt(letters.length())));
		return code.toString();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0)
			bytes.write(buffer, 0, read);
		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** The form field's value (UrlEncodedFormEntity encodes ISO-8859-1 by default). */
	private static String formField(String form, String name) throws IOException {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name))
				return URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1");
		}
		return null;
	}

	/** Non-ASCII characters as JSON escapes, so the reply reads the same in any charset. */
	private static String ascii(String json) {
		StringBuilder out = new StringBuilder();
		for (char c : json.toCharArray())
			out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return out.toString();
	}
}
