// Stand-in for the app's backend, the Melon login server and index server (sdk/LoginClient, sdk/IndexClient,
// sdk/UploadTask), which can't be had here. One HTTP listener on 127.0.0.1:10000 plays both roles: a POST of
// one JSON object to "/" is dispatched by its "Melon-Proto" and always answered 200 with a JSON ret_code;
// photos are PUT to and fetched from the presigned URLs under /photos/. State lives in memory while it runs.
// Captchas are printed on the console instead of being sent by SMS.
package melonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MelonServer {
	static final String HOST = System.getProperty("melon.host", "127.0.0.1");
	static final int PORT = 10000;
	private static final String PHOTO_PATH = "/photos/";

	// ret_code values of sdk/MelonRetCode
	static final int kSuccess = 0;
	static final int kPhoneAlreadyExist = 1;
	static final int kPhoneNotExist = 2;
	static final int kVerifyPasswordFailed = 4;
	static final int kVerifyCaptcheFailed = 7;
	static final int kVerifyTokenFailed = 9;
	static final int kPhotoStreamNameConflict = 10;
	static final int kOperationDenied = 11;

	// self_profile keys the server keeps itself; SetSelfProfile does not overwrite them
	private static final Set<String> SERVER_KEYS = Set.of("user_id", "phone", "register_time", "address_book");
	// the keys of a profile that GetFriendProfile shows to others
	private static final String[] PUBLIC_KEYS = { "user_id", "phone", "register_time", "nick_name", "sex", "last_icon_modified", "icon" };

	private static MelonServer instance;

	private static class Fail extends RuntimeException {
		final int code;

		Fail(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	private static class Account {
		String id;
		String phone;
		String passwordHash;
		JSONObject profile = new JSONObject();
	}

	private static class Stream {
		long id;
		Account owner;
		String name;
		long createTime;
		List<Group> groups = new ArrayList<Group>();
	}

	private static class Group {
		long id;
		Stream stream;
		String name;
		String descr;
		long createTime;
		Set<String> phones = new LinkedHashSet<String>();
		List<JSONObject> photos = new ArrayList<JSONObject>();
		Map<String, JSONObject> praises = new LinkedHashMap<String, JSONObject>();
		List<JSONObject> comments = new ArrayList<JSONObject>();
	}

	private final HttpServer httpServer;
	private final SecureRandom random = new SecureRandom();
	private long nextId = 10000;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> accountsById = new HashMap<String, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final Map<String, String> captchas = new HashMap<String, String>();
	private final Map<String, String> unusedCaptchas = new HashMap<String, String>();
	private final Map<Long, Stream> streams = new LinkedHashMap<Long, Stream>();
	private final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	private final Map<String, JSONObject> presigned = new HashMap<String, JSONObject>();
	private final Map<String, byte[]> blobs = new HashMap<String, byte[]>();
	private final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
	private final List<JSONObject> feedback = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> heartbeats = new HashMap<String, JSONObject>();

	private MelonServer() throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
		httpServer.createContext("/", this::handle);
		httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "MelonServer");
			thread.setDaemon(true);
			return thread;
		}));
		httpServer.start();
	}

	/** Starts the server once (per class loader) and returns the running instance. */
	public static synchronized MelonServer start() {
		if (instance == null) {
			try {
				instance = new MelonServer();
			} catch (IOException e) {
				throw new IllegalStateException("MelonServer can't listen on " + HOST + ":" + PORT, e);
			}
		}
		return instance;
	}

	public static void main(String[] args) {
		start();
		System.out.println("MelonServer (login server and index server) listening on http://" + HOST + ":" + PORT + "/");
	}

	/** The last captcha sent to phone, or null: the console stands in for the SMS gateway. */
	public synchronized String captcha(String phone) {
		return captchas.get(phone);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.startsWith(PHOTO_PATH)) {
				byte[] photo = photo(method, path, body);
				if (photo == null) {
					exchange.sendResponseHeaders(404, -1);
				} else if (photo.length == 0) {
					exchange.sendResponseHeaders(200, -1);
				} else {
					exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
					exchange.sendResponseHeaders(200, photo.length);
					exchange.getResponseBody().write(photo);
				}
			} else {
				byte[] answer = answer(text(body)).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
			}
		} finally {
			exchange.close();
		}
	}

	/** PUT stores the bytes of a presigned URL, GET serves them; null means no such photo. */
	private synchronized byte[] photo(String method, String path, byte[] body) {
		byte[] stored = blobs.get(path);
		if (stored == null) {
			return null;
		}
		if ("PUT".equals(method)) {
			blobs.put(path, body);
			return new byte[0];
		}
		return "GET".equals(method) && stored.length > 0 ? stored : null;
	}

	/** Bodies are UTF-8, but the login client sends ISO-8859-1. */
	private static String text(byte[] body) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
		} catch (CharacterCodingException e) {
			return new String(body, StandardCharsets.ISO_8859_1);
		}
	}

	private synchronized String answer(String text) {
		JSONObject r = new JSONObject();
		int code = kSuccess;
		try {
			JSONObject q = new JSONObject(text);
			switch (q.optString("Melon-Proto")) {
			case "GetCaptchaRequest": getCaptcha(q); break;
			case "RegisterRequest": register(q, r); break;
			case "LoginRequest": login(q, r); break;
			case "ResetPasswordRequest": resetPassword(q); break;
			case "ModifyPasswordRequest": modifyPassword(q); break;
			case "GetSelfProfileRequest": r.put("self_profile", selfProfile(auth(q))); break;
			case "SetSelfProfileRequest": setSelfProfile(q); break;
			case "GetFriendProfileRequest": getFriendProfile(q, r); break;
			case "ListMyPhotoStreamRequest": listMyPhotoStream(q, r); break;
			case "NewPhotoStreamRequest": newPhotoStream(q, r); break;
			case "NewPhotoGroupRequest": newPhotoGroup(q, r); break;
			case "GetPhotoGroupRequest": r.put("photo_group", groupJson(readable(auth(q), q))); break;
			case "ListSharedPhotoGroupRequest": listSharedPhotoGroup(q, r); break;
			case "ModifyPhotoGroupRequest": modifyPhotoGroup(q); break;
			case "DeletePhotoGroupRequest": deletePhotoGroup(q); break;
			case "DeletePhotoRequest": deletePhoto(q); break;
			case "GetPresignedUrlRequest": presign(q, r); break;
			case "AddPhotoRequest": addPhoto(q, r); break;
			case "AddPraiseRequest": addPraise(q); break;
			case "DeletePraiseRequest": deletePraise(q); break;
			case "AddCommentRequest": addComment(q, r); break;
			case "DeleteCommentRequest": deleteComment(q); break;
			case "FeedbackRequest": feedback(q); break;
			case "HeartbeatRequest": heartbeat(q); break;
			case "GetPushMessageRequest": getPushMessage(q, r); break;
			case "ErasePushMessageRequest": erasePushMessage(q); break;
			default: code = kOperationDenied; break;
			}
		} catch (Fail f) {
			code = f.code;
		} catch (JSONException | RuntimeException e) {
			// a request that lacks a field or carries one of the wrong type
			code = kOperationDenied;
		}
		try {
			r.put("ret_code", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return r.toString();
	}

	// login server

	private void getCaptcha(JSONObject q) throws JSONException {
		String phone = q.getString("phone");
		if (phone.isEmpty()) {
			throw new Fail(kOperationDenied);
		}
		String code = String.valueOf(100000 + random.nextInt(900000));
		captchas.put(phone, code);
		unusedCaptchas.put(phone, code);
		System.out.println("MelonServer: captcha " + code + " for " + phone + " (" + q.optString("purpose") + ")");
	}

	/** The last captcha sent to phone is good for one use, whatever the purpose it was asked for. */
	private void useCaptcha(String phone, String code) {
		if (code == null || !code.equals(unusedCaptchas.get(phone))) {
			throw new Fail(kVerifyCaptcheFailed);
		}
		unusedCaptchas.remove(phone);
	}

	private void register(JSONObject q, JSONObject r) throws JSONException {
		String phone = q.getString("phone");
		if (phone.isEmpty()) {
			throw new Fail(kOperationDenied);
		}
		if (accounts.containsKey(phone)) {
			throw new Fail(kPhoneAlreadyExist);
		}
		useCaptcha(phone, q.getString("captcha"));
		Account a = new Account();
		a.id = String.valueOf(nextId++);
		a.phone = phone;
		a.passwordHash = q.getString("password_hash");
		a.profile.put("user_id", a.id).put("phone", phone).put("register_time", System.currentTimeMillis())
			.put("nick_name", phone).put("sex", 0).put("icon", "").put("last_icon_modified", 0)
			.put("update_only_wifi", false).put("allow_notify", true)
			.put("black_phone_list", new JSONObject().put("phones", new JSONArray()));
		accounts.put(phone, a);
		accountsById.put(a.id, a);
		session(a, r);
	}

	/** A password login, or a captcha login, which sends the MD5 of the captcha as password_hash. */
	private void login(JSONObject q, JSONObject r) throws JSONException {
		Account a = accounts.get(q.getString("phone"));
		if (a == null) {
			throw new Fail(kPhoneNotExist);
		}
		String hash = q.getString("password_hash");
		if (!hash.equals(a.passwordHash)) {
			String code = unusedCaptchas.get(a.phone);
			if (code == null || !md5(code).equalsIgnoreCase(hash)) {
				throw new Fail(kVerifyPasswordFailed);
			}
			unusedCaptchas.remove(a.phone);
		}
		session(a, r);
	}

	private void session(Account a, JSONObject r) throws JSONException {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String token = hex(bytes);
		tokens.put(token, a);
		r.put("token", token).put("user_id", a.id).put("server_endpoint", HOST + ":" + PORT);
	}

	private void resetPassword(JSONObject q) throws JSONException {
		Account a = accounts.get(q.getString("phone"));
		if (a == null) {
			throw new Fail(kPhoneNotExist);
		}
		useCaptcha(a.phone, q.getString("captcha"));
		a.passwordHash = q.getString("new_password_hash");
	}

	/** Sent by the login client with user_id but no token: the old password is the proof. */
	private void modifyPassword(JSONObject q) throws JSONException {
		Account a = accountsById.get(q.getString("user_id"));
		if (a == null) {
			throw new Fail(kPhoneNotExist);
		}
		if (!q.getString("old_password_hash").equals(a.passwordHash)) {
			throw new Fail(kVerifyPasswordFailed);
		}
		a.passwordHash = q.getString("new_password_hash");
	}

	// index server: profiles

	private Account auth(JSONObject q) {
		Account a = accountsById.get(q.optString("user_id"));
		if (a == null) {
			throw new Fail(kPhoneNotExist);
		}
		if (tokens.get(q.optString("token")) != a) {
			throw new Fail(kVerifyTokenFailed);
		}
		return a;
	}

	private JSONObject selfProfile(Account a) throws JSONException {
		// the address book: the phones a shares groups with and the owners who share groups with a
		Set<String> phones = new TreeSet<String>();
		for (Group g : groups.values()) {
			if (g.stream.owner == a) {
				phones.addAll(g.phones);
			} else if (g.phones.contains(a.phone)) {
				phones.add(g.stream.owner.phone);
			}
		}
		phones.remove(a.phone);
		JSONArray items = new JSONArray();
		for (String phone : phones) {
			items.put(new JSONObject().put("phone", phone));
		}
		return new JSONObject(a.profile.toString()).put("address_book", new JSONObject().put("items", items));
	}

	/** Merges the keys sent into the stored profile. */
	private void setSelfProfile(JSONObject q) throws JSONException {
		Account a = auth(q);
		JSONObject p = q.getJSONObject("self_profile");
		for (Iterator<String> it = p.keys(); it.hasNext();) {
			String key = it.next();
			if (!SERVER_KEYS.contains(key) && !p.isNull(key)) {
				a.profile.put(key, p.get(key));
			}
		}
	}

	private void getFriendProfile(JSONObject q, JSONObject r) throws JSONException {
		auth(q);
		JSONArray pairs = q.getJSONObject("friends").getJSONArray("pairs");
		JSONArray profiles = new JSONArray();
		for (int i = 0; i < pairs.length(); i++) {
			Account f = accounts.get(pairs.getJSONObject(i).optString("phone"));
			if (f != null) {
				JSONObject profile = new JSONObject();
				for (String key : PUBLIC_KEYS) {
					profile.put(key, f.profile.get(key));
				}
				profiles.put(profile);
			}
		}
		r.put("profile_list", new JSONObject().put("profiles", profiles));
	}

	// index server: streams and groups

	private void listMyPhotoStream(JSONObject q, JSONObject r) throws JSONException {
		Account a = auth(q);
		JSONArray list = new JSONArray();
		for (Stream s : streams.values()) {
			if (s.owner == a) {
				JSONArray ids = new JSONArray();
				for (Group g : s.groups) {
					ids.put(new JSONObject().put("photo_group_id", String.valueOf(g.id)).put("photo_group_name", g.name));
				}
				list.put(new JSONObject().put("photo_stream_id", String.valueOf(s.id)).put("photo_stream_name", s.name)
					.put("create_time", s.createTime).put("group_list", new JSONObject().put("groups", ids)));
			}
		}
		r.put("stream_list", new JSONObject().put("streams", list));
	}

	private void newPhotoStream(JSONObject q, JSONObject r) throws JSONException {
		Account a = auth(q);
		String name = q.getString("photo_stream_name");
		for (Stream s : streams.values()) {
			if (s.owner == a && s.name.equals(name)) {
				throw new Fail(kPhotoStreamNameConflict);
			}
		}
		Stream s = new Stream();
		s.id = nextId++;
		s.owner = a;
		s.name = name;
		s.createTime = System.currentTimeMillis();
		streams.put(s.id, s);
		r.put("photo_stream_id", String.valueOf(s.id));
	}

	private void newPhotoGroup(JSONObject q, JSONObject r) throws JSONException {
		Account a = auth(q);
		Stream s = streams.get(Long.parseLong(q.get("photo_stream_id").toString()));
		if (s == null || s.owner != a) {
			throw new Fail(kOperationDenied);
		}
		Group g = new Group();
		g.id = nextId++;
		g.stream = s;
		g.name = q.getString("photo_group_name");
		g.descr = q.optString("photo_group_descr", "");
		g.createTime = System.currentTimeMillis();
		s.groups.add(g);
		groups.put(g.id, g);
		share(g, q);
		r.put("photo_group", groupJson(g));
	}

	/** Adds the phones of shared_phone_list to the group; each new one is told of the share. */
	private void share(Group g, JSONObject q) throws JSONException {
		JSONObject list = q.optJSONObject("shared_phone_list");
		JSONArray phones = list == null ? null : list.optJSONArray("phones");
		for (int i = 0; phones != null && i < phones.length(); i++) {
			String phone = phones.getString(i);
			if (!phone.isEmpty() && g.phones.add(phone) && !phone.equals(g.stream.owner.phone)) {
				push(phone, 1, "share_photo_group_msg", g, null, null);
			}
		}
	}

	private Group group(JSONObject q) throws JSONException {
		Group g = groups.get(Long.parseLong(q.get("photo_group_id").toString()));
		if (g == null) {
			throw new Fail(kOperationDenied);
		}
		return g;
	}

	/** The group of the request if a owns it or it is shared with a's phone. */
	private Group readable(Account a, JSONObject q) throws JSONException {
		Group g = group(q);
		if (g.stream.owner != a && !g.phones.contains(a.phone)) {
			throw new Fail(kOperationDenied);
		}
		return g;
	}

	private Group owned(Account a, JSONObject q) throws JSONException {
		Group g = group(q);
		if (g.stream.owner != a) {
			throw new Fail(kOperationDenied);
		}
		return g;
	}

	private JSONObject groupSummary(Group g) throws JSONException {
		Account owner = g.stream.owner;
		return new JSONObject().put("photo_group_id", String.valueOf(g.id)).put("photo_group_name", g.name)
			.put("photo_group_descr", g.descr).put("owner_user_id", owner.id).put("owner_phone", owner.phone)
			.put("owner_nick_name", owner.profile.optString("nick_name")).put("create_time", g.createTime);
	}

	private JSONObject groupJson(Group g) throws JSONException {
		long size = 0;
		JSONArray photos = new JSONArray();
		for (JSONObject photo : g.photos) {
			size += blobs.get(path(g, photo.getString("id"), false)).length + blobs.get(path(g, photo.getString("id"), true)).length;
			photos.put(photo);
		}
		return groupSummary(g).put("photo_stream_id", String.valueOf(g.stream.id)).put("photo_stream_name", g.stream.name)
			.put("photo_group_size", size)
			.put("photo_list", new JSONObject().put("photos", photos))
			.put("praise_list", new JSONObject().put("praises", new JSONArray(g.praises.values())))
			.put("comment_list", new JSONObject().put("comments", new JSONArray(g.comments)))
			.put("shared_user_phones", new JSONObject().put("phones", new JSONArray(g.phones)));
	}

	/** Groups other users shared with the caller's phone. */
	private void listSharedPhotoGroup(JSONObject q, JSONObject r) throws JSONException {
		Account a = auth(q);
		JSONArray list = new JSONArray();
		for (Group g : groups.values()) {
			if (g.stream.owner != a && g.phones.contains(a.phone)) {
				list.put(new JSONObject().put("photo_group_id", String.valueOf(g.id)).put("photo_group_name", g.name)
					.put("owner_phone", g.stream.owner.phone));
			}
		}
		r.put("group_list", new JSONObject().put("groups", list));
	}

	/**
	 * Renames the group; a share list that holds phones (the screen sends every friend it shows) becomes
	 * the group's share list, and an empty one leaves it as it is.
	 */
	private void modifyPhotoGroup(JSONObject q) throws JSONException {
		Group g = owned(auth(q), q);
		g.name = q.optString("new_photo_group_name", g.name);
		g.descr = q.optString("new_photo_group_descr", g.descr);
		JSONObject list = q.optJSONObject("shared_phone_list");
		JSONArray phones = list == null ? null : list.optJSONArray("phones");
		if (phones != null && phones.length() > 0) {
			g.phones.retainAll(strings(phones));
		}
		share(g, q);
	}

	private void deletePhotoGroup(JSONObject q) throws JSONException {
		Group g = owned(auth(q), q);
		groups.remove(g.id);
		g.stream.groups.remove(g);
		String prefix = PHOTO_PATH + g.id + "/";
		blobs.keySet().removeIf(path -> path.startsWith(prefix));
		presigned.values().removeIf(photo -> photo.optString("photo_group_id").equals(String.valueOf(g.id)));
		for (List<JSONObject> queue : messages.values()) {
			queue.removeIf(m -> m.optString("photo_group_id").equals(String.valueOf(g.id)));
		}
	}

	// index server: photos

	private static String path(Group g, String photoId, boolean thumbnail) {
		return PHOTO_PATH + g.id + "/" + photoId + (thumbnail ? ".t.jpeg" : ".jpeg");
	}

	private void deletePhoto(JSONObject q) throws JSONException {
		Group g = owned(auth(q), q);
		Set<String> ids = strings(q.getJSONArray("photo_ids"));
		for (Iterator<JSONObject> it = g.photos.iterator(); it.hasNext();) {
			String id = it.next().getString("id");
			if (ids.contains(id)) {
				it.remove();
				blobs.remove(path(g, id, false));
				blobs.remove(path(g, id, true));
			}
		}
	}

	/** Hands out the two upload URLs of a new photo; the photo's id is in their path. */
	private void presign(JSONObject q, JSONObject r) throws JSONException {
		Group g = owned(auth(q), q);
		JSONObject p = q.getJSONObject("photo_for_presign");
		String id = String.valueOf(nextId++);
		JSONObject photo = new JSONObject().put("id", id).put("photo_group_id", String.valueOf(g.id))
			.put("name", p.getString("name")).put("thumbnail_name", p.getString("thumbnail_name"))
			.put("url", "http://" + HOST + ":" + PORT + path(g, id, false))
			.put("thumbnail_url", "http://" + HOST + ":" + PORT + path(g, id, true));
		blobs.put(path(g, id, false), new byte[0]);
		blobs.put(path(g, id, true), new byte[0]);
		presigned.put(id, new JSONObject(photo.toString()).put("meta", p.opt("meta")));
		r.put("photo", photo);
	}

	/** Adds a presigned photo to its group, once per name; answers photo_group_id even on failure. */
	private void addPhoto(JSONObject q, JSONObject r) throws JSONException {
		r.put("photo_group_id", q.get("photo_group_id").toString());
		Account a = auth(q);
		Group g = owned(a, q);
		Object sent = q.get("photo");
		JSONObject p = sent instanceof JSONObject ? (JSONObject) sent : new JSONObject(sent.toString());
		String id = p.getString("id");
		for (JSONObject photo : g.photos) {
			if (photo.getString("id").equals(id) || photo.getString("name").equals(p.optString("name"))) {
				return;
			}
		}
		JSONObject pre = presigned.remove(id);
		if (pre == null || !pre.getString("photo_group_id").equals(String.valueOf(g.id))) {
			throw new Fail(kOperationDenied);
		}
		JSONObject photo = new JSONObject().put("id", id).put("name", pre.getString("name"))
			.put("thumbnail_name", pre.getString("thumbnail_name")).put("url", pre.getString("url"))
			.put("thumbnail_url", pre.getString("thumbnail_url")).put("upload_time", System.currentTimeMillis())
			.put("posterID", a.id).put("meta", meta(p.has("meta") ? p.get("meta") : pre.opt("meta"), g, id));
		g.photos.add(photo);
		for (String phone : g.phones) {
			if (!phone.equals(a.phone)) {
				push(phone, 2, "add_photo_msg", g, "photo", photo);
			}
		}
	}

	/** The photo's meta as an object (it is sent as JSON text), with its pixel size. */
	private JSONObject meta(Object sent, Group g, String id) throws JSONException {
		Object value = sent;
		try {
			while (value instanceof String && !((String) value).isEmpty()) {
				Object inner = new JSONTokener((String) value).nextValue();
				value = inner.equals(value) ? null : inner;
			}
		} catch (JSONException e) {
			value = null;
		}
		JSONObject meta = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
		if (meta.optInt("PixelWidth") <= 0 || meta.optInt("PixelHeight") <= 0) {
			int[] size = jpegSize(blobs.get(path(g, id, false)));
			if (size == null) {
				size = new int[] { 1, 1 };
			}
			meta.put("PixelWidth", size[0]).put("PixelHeight", size[1]);
		}
		return meta;
	}

	/** Width and height from a JPEG's start-of-frame header, or null. */
	private static int[] jpegSize(byte[] b) {
		if (b == null || b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8) {
			return null;
		}
		int i = 2;
		while (i + 8 < b.length && (b[i] & 0xff) == 0xff) {
			int marker = b[i + 1] & 0xff;
			if (marker == 0xff) {
				i++;
				continue;
			}
			if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
				int width = (b[i + 7] & 0xff) << 8 | b[i + 8] & 0xff;
				int height = (b[i + 5] & 0xff) << 8 | b[i + 6] & 0xff;
				return width > 0 && height > 0 ? new int[] { width, height } : null;
			}
			i += 2 + ((b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff);
		}
		return null;
	}

	// index server: praises and comments

	private void addPraise(JSONObject q) throws JSONException {
		Account a = auth(q);
		Group g = readable(a, q);
		JSONObject praise = new JSONObject().put("user_id", a.id).put("user_phone", a.phone)
			.put("user_nick_name", a.profile.optString("nick_name")).put("create_time", System.currentTimeMillis());
		g.praises.put(a.id, praise);
		if (g.stream.owner != a) {
			push(g.stream.owner.phone, 3, "add_praise_msg", g, "praise", praise);
		}
	}

	private void deletePraise(JSONObject q) throws JSONException {
		Account a = auth(q);
		readable(a, q).praises.remove(a.id);
	}

	private void addComment(JSONObject q, JSONObject r) throws JSONException {
		Account a = auth(q);
		Group g = readable(a, q);
		JSONObject sent = q.getJSONObject("comment");
		String id = String.valueOf(nextId++);
		JSONObject comment = new JSONObject().put("id", id).put("user_id", a.id).put("user_phone", a.phone)
			.put("user_nick_name", a.profile.optString("nick_name")).put("content", sent.optString("content"))
			.put("create_time", System.currentTimeMillis());
		if (sent.has("reply_to_user_id") && sent.has("reply_to_phone")) {
			comment.put("reply_to_user_id", sent.getString("reply_to_user_id")).put("reply_to_phone", sent.getString("reply_to_phone"));
		}
		g.comments.add(comment);
		if (g.stream.owner != a) {
			push(g.stream.owner.phone, 4, "add_comment_msg", g, "comment", comment);
		}
		r.put("comment_id", id);
	}

	/** The writer of a comment or the owner of the group may delete it. */
	private void deleteComment(JSONObject q) throws JSONException {
		Account a = auth(q);
		Group g = readable(a, q);
		Set<String> ids = strings(q.getJSONArray("comment_ids"));
		for (JSONObject comment : g.comments) {
			if (ids.contains(comment.getString("id")) && g.stream.owner != a && !comment.getString("user_id").equals(a.id)) {
				throw new Fail(kOperationDenied);
			}
		}
		g.comments.removeIf(comment -> ids.contains(comment.optString("id")));
	}

	// index server: feedback, heartbeats and push messages

	private void feedback(JSONObject q) throws JSONException {
		Account a = auth(q);
		feedback.add(new JSONObject().put("user_id", a.id).put("score", q.getDouble("score"))
			.put("feedback_msg", q.getString("feedback_msg")).put("time", System.currentTimeMillis()));
	}

	private void heartbeat(JSONObject q) throws JSONException {
		Account a = auth(q);
		JSONObject beat = new JSONObject(q.toString());
		beat.remove("token");
		heartbeats.put(a.id, beat.put("time", System.currentTimeMillis()));
	}

	/** Queues a message for phone (registered or not yet): the group, and the photo, praise or comment. */
	private void push(String phone, int type, String key, Group g, String itemKey, JSONObject item) throws JSONException {
		JSONObject body = new JSONObject().put("photo_group", groupSummary(g));
		if (itemKey != null) {
			body.put(itemKey, item);
		}
		JSONObject message = new JSONObject().put("msg_id", String.valueOf(nextId++)).put("type", type)
			.put("photo_group_id", String.valueOf(g.id)).put("create_time", System.currentTimeMillis()).put(key, body);
		messages.computeIfAbsent(phone, p -> new ArrayList<JSONObject>()).add(message);
	}

	private void getPushMessage(JSONObject q, JSONObject r) throws JSONException {
		List<JSONObject> queue = messages.get(auth(q).phone);
		r.put("msg_list", new JSONObject().put("msgs", new JSONArray(queue == null ? new ArrayList<JSONObject>() : queue)));
	}

	private void erasePushMessage(JSONObject q) throws JSONException {
		List<JSONObject> queue = messages.get(auth(q).phone);
		Set<String> ids = strings(q.getJSONArray("msg_ids"));
		if (queue != null) {
			queue.removeIf(m -> ids.contains(m.optString("msg_id")));
		}
	}

	private static Set<String> strings(JSONArray array) throws JSONException {
		Set<String> set = new HashSet<String>();
		for (int i = 0; i < array.length(); i++) {
			set.add(array.get(i).toString());
		}
		return set;
	}

	private static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
