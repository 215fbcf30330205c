/*
 * Stand-in for the app's backend (both hosts of Configure, routed by path): an in-memory HTTP server
 * for tests and the launcher, reached through the JVM's http proxy setting. Test-facing API:
 *   static StubServer start() throws IOException; int port();
 *   Member addMember(String mobile, String encryptedPassword)   registered guide, signed in (member.token)
 *   Member member(String mobile); Member memberByToken(String token); String lastSmsCode(String mobile)
 *   Activity addActivity(String guideId, String title, String startDate, String endDate, boolean published)
 *   List<Activity> activities(String guideId)
 *   String addParticipant(String activityId, String name, String mobile)   returns the participant's QR code
 *   void addPoints(String guideId, String description, int point, boolean award, boolean inTransit)
 *   void setLatestVersion(String version); void setAbout(String title, String content); byte[] image(String url)
 *   fields participantSms {activityId, mobile, content}, emails {to, subject, body}, comments,
 *   plainHttp (paths that came over plain http, not https)
 * Model fields are public: Member.info (guide_info keys), social, points {created_at, description, point,
 * is_award, is_in_transit}; Activity.f (activity keys), plans, participants.
 */
package com.lordavo.guide.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer implements HttpHandler {
	static final String API_PASSWORD = "API_PASSWORD_PLACEHOLDER";
	static final int PROFILE_BONUS = 100;
	static final List<String> INFO_KEYS = Arrays.asList("nickname", "name", "email", "gender", "other_skill", "oversea",
			"province", "city", "area", "location", "skill_id", "id_number", "emergency_name", "emergency_phone",
			"experience", "profile_image", "id_image_1", "id_image_2");
	static final List<String> ACTIVITY_KEYS = Arrays.asList("action", "title", "type", "other_type", "color",
			"min_ppl", "max_ppl", "unlimit_ppl", "slogan", "other_slogan", "equipment", "other_equipment", "toughness",
			"start_date", "end_date", "start_time", "fee", "fee_desc", "remark", "activity_notice", "oversea", "venue",
			"province", "city", "area", "is_half_day_activity", "is_departure");
	static final List<String> INTS = Arrays.asList("type", "min_ppl", "max_ppl", "toughness");
	static final List<String> BOOLS = Arrays.asList("unlimit_ppl", "oversea", "is_half_day_activity", "is_departure",
			"is_shared_qq", "is_shared_weibo", "is_shared_wechat");
	static final List<String> PLAN_KEYS = Arrays.asList("from_day", "to_day", "theme", "venue", "detail");

	public static class Member {
		public String id, mobile, password, token, refer = "";
		public boolean bonusPaid;
		public final Map<String, String> info = new HashMap<String, String>();
		public final Map<String, String> social = new LinkedHashMap<String, String>();
		public final List<String[]> points = new ArrayList<String[]>();
	}

	public static class Activity {
		public String id, guideId;
		public final Map<String, String> f = new LinkedHashMap<String, String>();
		public final List<Map<String, String>> plans = new ArrayList<Map<String, String>>();
		public final List<Participant> participants = new ArrayList<Participant>();
	}

	public static class Participant {
		public String userId, nickname, name, gender = "", mobile, joinDate, qr;
		public boolean removed, attend;
	}

	interface Route {
		Object run(Req q) throws Exception;
	}

	static class Req {
		final Map<String, String> p = new HashMap<String, String>();
		String base;

		String p(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		boolean has(String k) {
			return p.containsKey(k);
		}
	}

	static class Page {
		final int status;
		final String type;
		final byte[] body;

		Page(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	public final List<String[]> participantSms = Collections.synchronizedList(new ArrayList<String[]>());
	public final List<String[]> emails = Collections.synchronizedList(new ArrayList<String[]>());
	public final List<String> comments = Collections.synchronizedList(new ArrayList<String>());
	public final Set<String> plainHttp = Collections.synchronizedSet(new HashSet<String>());

	private HttpServer mServer;
	private HttpsServer mTlsServer;
	private ServerSocket mTunnel;
	/** Holds the certificate the https side shows, for the client to trust. */
	public SSLContext tls;
	private final Random mRandom = new Random();
	private int mSeq;
	private final Map<String, Route> mRoutes = new HashMap<String, Route>();
	private final Map<String, Member> mMembers = new LinkedHashMap<String, Member>();
	private final Map<String, Member> mSessions = new HashMap<String, Member>();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final Map<String, String> mLastCode = new HashMap<String, String>();
	private final Map<String, Activity> mActivities = new LinkedHashMap<String, Activity>();
	private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
	private final List<String> mRegBgs = new ArrayList<String>(), mCalBgs = new ArrayList<String>();
	private String mLatestVersion = "1.0", mAboutTitle = "About",
			mAboutContent = "This app helps tour guides plan activities, share them and take attendance.";
	private final List<String> mSlogans = Arrays.asList("Explore the unknown", "Travel light, go far",
			"Friends on the road", "Every step counts");
	private final List<String> mSkills = Arrays.asList("Hiking", "Climbing", "Cycling", "Camping", "Diving",
			"Photography", "First aid", "Skiing");
	private final Map<String, List<String>> mEquipment = new LinkedHashMap<String, List<String>>();

	public static StubServer start() throws IOException {
		StubServer s = new StubServer();
		s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.mServer.createContext("/", s);
		s.mServer.start();
		s.startTls();
		return s;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** The https proxy's port: it takes CONNECT and tunnels to the https side. */
	public int tlsProxyPort() {
		return mTunnel.getLocalPort();
	}

	/** https: the same handler behind a certificate that keytool makes here for the backend's host names. */
	private void startTls() throws IOException {
		char[] pass = "stubpass".toCharArray();
		File store = new File(System.getProperty("java.io.tmpdir"), "stub-" + UUID.randomUUID() + ".p12");
		try {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keyalg", "RSA", "-alias", "stub", "-dname", "CN=travelapp.example", "-ext",
					"SAN=dns:api.travelapp.example,dns:apidev.travelapp.example,dns:app.travelapp.example,"
							+ "dns:appdev.travelapp.example",
					"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass",
					new String(pass)).inheritIO().start();
			p.waitFor();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keys);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			store.delete();
		}
		mTlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mTlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		mTlsServer.createContext("/", this);
		mTlsServer.start();
		mTunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket client = mTunnel.accept();
					new Thread(() -> tunnel(client)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/**
	 * Reads the CONNECT request's head (up to its empty line) and, for the backend's hosts, answers it and copies
	 * bytes both ways; other hosts (WeChat's own server) are out of reach, as offline.
	 */
	private void tunnel(Socket client) {
		try (Socket server = new Socket(InetAddress.getLoopbackAddress(), mTlsServer.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			for (int ends = 0, b; ends < 4 && (b = in.read()) >= 0; head.append((char) b))
				ends = b == '\r' || b == '\n' ? ends + 1 : 0;
			if (!head.toString().matches("(?s)CONNECT [a-z]+\\.travelapp\\.example:443 .*")) {
				client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> copy(in, server));
			up.start();
			copy(server.getInputStream(), client);
			up.join();
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static void copy(InputStream in, Socket to) {
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				to.getOutputStream().write(buf, 0, n);
			to.shutdownOutput();
		} catch (IOException e) {
			// closed
		}
	}

	StubServer() throws IOException {
		mEquipment.put("Clothing", Arrays.asList("Jacket", "Rain coat", "Hat", "Hiking boots"));
		mEquipment.put("Gear", Arrays.asList("Backpack", "Torch", "Tent", "Sleeping bag"));
		mEquipment.put("Supplies", Arrays.asList("Water", "Snacks", "First aid kit"));
		for (int i = 0; i < 15; i++) {
			BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor(i / 15f, 0.5f, 0.8f));
			g.fillRect(0, 0, 90, 160);
			g.setColor(Color.getHSBColor(i / 15f, 0.3f, 1f));
			g.fillRect(0, 110, 90, 50);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			String path = "travelapp/img/bg" + (i + 1) + ".png";
			mImages.put(path, out.toByteArray());
			(i < 3 ? mRegBgs : mCalBgs).add(path);
		}
		routes();
	}

	// ---- test API ----

	public synchronized Member addMember(String mobile, String encryptedPassword) {
		Member m = newMember(mobile, encryptedPassword);
		session(m);
		return m;
	}

	public synchronized Member member(String mobile) {
		for (Member m : mMembers.values())
			if (m.mobile.equals(mobile))
				return m;
		return null;
	}

	public synchronized Member memberByToken(String token) {
		return mSessions.get(token);
	}

	public synchronized String lastSmsCode(String mobile) {
		return mLastCode.get(mobile);
	}

	public synchronized Activity addActivity(String guideId, String title, String startDate, String endDate,
			boolean published) {
		Activity a = newActivity(guideId);
		a.f.put("title", title);
		a.f.put("start_date", startDate);
		a.f.put("end_date", endDate);
		a.f.put("action", published ? "published" : "save");
		return a;
	}

	public synchronized List<Activity> activities(String guideId) {
		List<Activity> l = new ArrayList<Activity>();
		for (Activity a : mActivities.values())
			if (a.guideId.equals(guideId))
				l.add(a);
		return l;
	}

	public synchronized String addParticipant(String activityId, String name, String mobile) {
		Participant p = new Participant();
		p.userId = "u" + (++mSeq);
		p.nickname = p.name = name;
		p.mobile = mobile;
		p.joinDate = now("yyyy-MM-dd HH:mm:ss");
		p.qr = "TICKET-" + activityId + "-" + p.userId + "-" + Integer.toHexString(mRandom.nextInt());
		mActivities.get(activityId).participants.add(p);
		return p.qr;
	}

	public synchronized void addPoints(String guideId, String description, int point, boolean award,
			boolean inTransit) {
		mMembers.get(guideId).points.add(0, new String[] { now("yyyy-MM-dd"), description, "" + point,
				award ? "1" : "0", inTransit ? "1" : "0" });
	}

	public synchronized void setLatestVersion(String version) {
		mLatestVersion = version;
	}

	public synchronized void setAbout(String title, String content) {
		mAboutTitle = title;
		mAboutContent = content;
	}

	public synchronized byte[] image(String url) {
		return mImages.get(url.replaceFirst("^https?://[^/]+/+", ""));
	}

	// ---- HTTP ----

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Page page;
		try {
			URI u = ex.getRequestURI();
			Req q = new Req();
			String host = u.getHost() != null ? u.getAuthority() : ex.getRequestHeaders().getFirst("Host");
			q.base = "http://" + host + "/";
			parseForm(q, u.getRawQuery());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			parseForm(q, new String(body.toByteArray(), StandardCharsets.UTF_8));
			String path = u.getPath().replaceAll("/{2,}", "/").replaceFirst("^/", "");
			if (!(ex instanceof HttpsExchange))
				plainHttp.add(path);
			Object r;
			if (path.startsWith("activity/"))
				r = activityPage(q, path.substring(9));
			else if (mImages.containsKey(path))
				r = new Page(200, path.endsWith(".png") ? "image/png" : "image/jpeg", mImages.get(path));
			else if (mRoutes.containsKey(path))
				r = mRoutes.get(path).run(q);
			else
				r = new Page(404, "application/json", json(err("Not found: " + path)).getBytes(StandardCharsets.UTF_8));
			page = r instanceof Page ? (Page) r
					: new Page(200, "application/json; charset=utf-8", json(r).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			page = new Page(200, "application/json; charset=utf-8",
					json(err(String.valueOf(e.getMessage()))).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", page.type);
		ex.sendResponseHeaders(page.status, page.body.length == 0 ? -1 : page.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(page.body);
		out.close();
	}

	/** A bare name (a null value on the client) reads as empty; values that are not URL-encoded pass as they are. */
	static void parseForm(Req q, String s) {
		if (s == null || s.isEmpty())
			return;
		for (String part : s.split("&")) {
			if (part.isEmpty())
				continue;
			int i = part.indexOf('=');
			q.p.put(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// ---- routes ----

	private void routes() {
		mRoutes.put("member/get_mobile_code", q -> {
			String mobile = q.p("mobile").trim();
			boolean reg = "1".equals(q.p("for_registration"));
			if (mobile.isEmpty())
				return obj("ok", "0", "error", "Please enter your mobile number");
			if (reg == (member(mobile) != null))
				return obj("ok", "0", "error", reg ? "This mobile number is already registered"
						: "This mobile number is not registered");
			String code = String.format("%06d", mRandom.nextInt(1000000));
			mCodes.put((reg ? "1:" : "0:") + mobile, code);
			mLastCode.put(mobile, code);
			return obj("ok", "1", "countdown", 1);
		});
		mRoutes.put("member/registration", q -> {
			String mobile = q.p("mobile").trim();
			boolean social = q.has("social_type");
			if (social && !API_PASSWORD.equals(q.p("api_password")))
				return err("Invalid api password");
			if (social && findSocial(q.p("social_type"), q.p("social_id")) != null)
				return err("This account is already registered");
			if (member(mobile) != null)
				return err("This mobile number is already registered");
			if (q.p("mobile_code").isEmpty() || !q.p("mobile_code").equals(mCodes.get("1:" + mobile)))
				return err("Invalid verification code");
			mCodes.remove("1:" + mobile);
			Member m = newMember(mobile, q.p("password"));
			m.refer = q.p("refer_mobile").trim();
			if (social)
				m.social.put(q.p("social_type"), q.p("social_id"));
			session(m);
			return loginReply(m, q.base);
		});
		mRoutes.put("member/login", q -> {
			Member m;
			if (q.has("social_type")) {
				if (!API_PASSWORD.equals(q.p("api_password")))
					return err("Invalid api password");
				m = findSocial(q.p("social_type"), q.p("social_id"));
				if (m == null)
					return err("This account is not registered");
			} else {
				m = member(q.p("mobile").trim());
				if (m == null)
					return err("This mobile number is not registered");
				if (m.password.isEmpty() || !m.password.equals(q.p("password")))
					return err("Incorrect password");
			}
			session(m);
			return loginReply(m, q.base);
		});
		mRoutes.put("member/logout", q -> {
			mSessions.remove(q.p("token"));
			return ok();
		});
		mRoutes.put("member/forget_password", q -> {
			String mobile = q.p("mobile").trim();
			Member m = member(mobile);
			if (m == null)
				return err("This mobile number is not registered");
			if (q.p("mobile_code").isEmpty() || !q.p("mobile_code").equals(mCodes.get("0:" + mobile)))
				return err("Invalid verification code");
			mCodes.remove("0:" + mobile);
			m.password = q.p("password");
			return ok();
		});
		mRoutes.put("member/update_password", q -> {
			Member m = auth(q);
			if (m == null)
				return err("Invalid token");
			if (!m.password.equals(q.p("old_password")))
				return err("Old password incorrect");
			m.password = q.p("new_password");
			return ok();
		});
		mRoutes.put("member/points/list", q -> {
			Member m = auth(q);
			if (m == null)
				return err("Invalid token");
			List<Object> l = new ArrayList<Object>();
			for (String[] p : m.points)
				l.add(obj("created_at", p[0], "description", p[1], "point", p[2], "is_award", p[3],
						"is_in_transit", p[4]));
			return obj("ok", "1", "total_point", "" + balance(m, false), "list", l);
		});
		mRoutes.put("guide/get_guide_info", q -> {
			Member m = auth(q);
			return m == null ? err("Invalid token") : loginReply(m, q.base);
		});
		mRoutes.put("guide/update_guide_info", q -> {
			Member m = auth(q);
			if (m == null)
				return err("Invalid token");
			for (String k : new String[] { "nickname", "email", "id_number", "skill_id", "emergency_name",
					"emergency_phone", "experience", "other_skill", "gender" })
				if (q.has(k))
					m.info.put(k, q.p(k));
			if (q.has("realname"))
				m.info.put("name", q.p("realname"));
			if (q.has("oversea")) {
				boolean over = "1".equals(q.p("oversea"));
				m.info.put("oversea", over ? "1" : "0");
				m.info.put("location", over ? q.p("location") : "");
				m.info.put("province", over ? "" : q.p("province"));
				m.info.put("city", over ? "" : q.p("city"));
				m.info.put("area", "");
			}
			for (String k : new String[] { "id_image_1", "id_image_2" })
				if (!q.p(k).isEmpty())
					m.info.put(k, storeImage(q.p(k)));
			return ok();
		});
		mRoutes.put("guide/update_guide_image", q -> {
			Member m = auth(q);
			if (m == null)
				return err("Invalid token");
			m.info.put("profile_image", storeImage(q.p("profile_image")));
			return obj("ok", 1, "profile_image", url(q.base, m.info.get("profile_image")));
		});
		mRoutes.put("guide/update_guide_location", q -> {
			Member m = auth(q);
			if (m == null)
				return err("Invalid token");
			m.info.put("location", q.p("location"));
			return ok();
		});
		mRoutes.put("guide/update_guide_social_info", q -> {
			Member m = auth(q);
			if (m == null)
				return err("Invalid token");
			Member other = findSocial(q.p("social_type"), q.p("social_id"));
			if (q.p("social_id").isEmpty() || other != null && other != m)
				return err("This account is already bound to another user");
			m.social.put(q.p("social_type"), q.p("social_id"));
			return ok();
		});
		mRoutes.put("guide/profile/completed", q -> {
			Member m = auth(q);
			if (m == null || !m.bonusPaid && !complete(m))
				return obj("success", 0);
			if (!m.bonusPaid) {
				m.bonusPaid = true;
				addPoints(m.id, "Profile completed", PROFILE_BONUS, true, false);
			}
			return ok();
		});
		mRoutes.put("travelapp/api/guide/has_created_activity.is", q -> {
			Member m = auth(q);
			return m == null ? err("Invalid token")
					: obj("has_created_activity", activities(m.id).isEmpty() ? "0" : "1");
		});
		mRoutes.put("travelapp/api/guide/add_edit_activity.is", q -> saveActivity(q));
		mRoutes.put("travelapp/api/guide/get_activity.is", q -> {
			Member m = auth(q);
			if (m == null)
				return err("Invalid token");
			int y = toInt(q.p("year")), mo = toInt(q.p("month"));
			String from = String.format("%04d-%02d-01", y, mo), to = String.format("%04d-%02d-31", y, mo);
			List<Object> l = new ArrayList<Object>();
			for (Activity a : activities(m.id))
				if (a.f.get("start_date").compareTo(to) <= 0 && end(a).compareTo(from) >= 0)
					l.add(activityJson(a, q.base));
			return l;
		});
		mRoutes.put("travelapp/api/guide/get_activity_detail.is", q -> {
			Member m = auth(q);
			Activity a = mActivities.get(q.p("activity_id"));
			if (m == null)
				return err("Invalid token");
			if (a == null || !a.guideId.equals(m.id) && "save".equals(a.f.get("action")))
				return err("Activity not found");
			return activityJson(a, q.base);
		});
		mRoutes.put("travelapp/api/guide/search_activity.is", q -> {
			Member m = auth(q);
			if (m == null)
				return err("Invalid token");
			String today = now("yyyy-MM-dd"), kw = q.p("keyword").toLowerCase();
			List<Object> l = new ArrayList<Object>();
			for (Activity a : sorted(activities(m.id))) {
				if (end(a).compareTo(today) < 0 != "0".equals(q.p("status"))
						|| q.has("activity_type") && toInt(q.p("activity_type")) != toInt(a.f.get("type"))
						|| q.has("province") && !q.p("province").equals(a.f.get("province"))
						|| q.has("city") && !q.p("city").equals(a.f.get("city"))
						|| !a.f.get("title").toLowerCase().contains(kw)
						|| q.has("start_date") && end(a).compareTo(q.p("start_date")) < 0
						|| q.has("end_date") && a.f.get("start_date").compareTo(q.p("end_date")) > 0)
					continue;
				l.add(activityJson(a, q.base));
			}
			return l;
		});
		mRoutes.put("travelapp/api/guide/delete_activity.is", q -> {
			Activity a = own(q);
			if (a == null)
				return err("Activity not found");
			if (joined(a) > 0)
				return err("The activity has participants");
			mActivities.remove(a.id);
			return ok();
		});
		mRoutes.put("travelapp/api/guide/activity_departure.is", q -> {
			Activity a = own(q);
			if (a == null)
				return err("Activity not found");
			a.f.put("is_departure", "true");
			return ok();
		});
		mRoutes.put("travelapp/api/guide/activity_shared.is", q -> {
			Activity a = own(q);
			String t = q.p("social_type");
			if (a == null)
				return err("Activity not found");
			if (!Arrays.asList("qq", "weixin", "wechat", "weibo").contains(t))
				return err("Unknown social type");
			a.f.put("is_shared_" + ("weixin".equals(t) ? "wechat" : t), "true");
			a.f.put("action", "published");
			return ok();
		});
		mRoutes.put("travelapp/api/guide/get_attendance.is", q -> {
			Activity a = own(q);
			if (a == null)
				return err("Activity not found");
			List<Object> l = new ArrayList<Object>();
			for (Participant p : a.participants)
				l.add(obj("user_id", p.userId, "nickname", p.nickname, "name", p.name, "gender", p.gender,
						"mobile", p.mobile, "join_date", p.joinDate, "is_removed", p.removed ? 1 : 0,
						"is_attend", p.attend ? "1" : "0"));
			return l;
		});
		mRoutes.put("travelapp/api/guide/take_attendance.is", q -> attend(q, true));
		mRoutes.put("travelapp/api/guide/remove_attendance.is", q -> attend(q, false));
		mRoutes.put("travelapp/api/guide/take_attendance_qr.is", q -> {
			Activity a = own(q);
			if (a == null)
				return err("Activity not found");
			for (Activity b : mActivities.values())
				for (Participant p : b.participants)
					if (p.qr.equals(q.p("qrcode"))) {
						if (b != a)
							return err("This ticket is for another activity");
						if (p.removed)
							return err("This participant has been removed");
						if (isTrue(a.f.get("is_departure")))
							return err("The activity has already departed");
						p.attend = true;
						return ok();
					}
			return err("Invalid ticket");
		});
		mRoutes.put("travelapp/api/guide/remove_user.is", q -> {
			Activity a = own(q);
			Participant p = a == null ? null : participant(a, q.p("user_id"));
			if (p == null)
				return err("Participant not found");
			p.removed = true;
			return ok();
		});
		mRoutes.put("travelapp/api/guide/restore_user.is", q -> {
			Activity a = own(q);
			Participant p = a == null ? null : participant(a, q.p("user_id"));
			if (p == null)
				return err("Participant not found");
			if (p.removed && !isTrue(a.f.get("unlimit_ppl")) && joined(a) >= toInt(a.f.get("max_ppl")))
				return err("Quota full");
			p.removed = false;
			return ok();
		});
		mRoutes.put("travelapp/api/guide/activity_sms.is", q -> {
			Activity a = own(q);
			if (a == null)
				return err("Activity not found");
			if (q.p("content").trim().isEmpty())
				return err("Please enter the message");
			for (Participant p : a.participants)
				if (!p.removed)
					participantSms.add(new String[] { a.id, p.mobile, q.p("content") });
			return ok();
		});
		mRoutes.put("travelapp/api/guide/export_email.is", q -> {
			Activity a = own(q);
			if (a == null)
				return err("Activity not found");
			String to = mMembers.get(a.guideId).info.get("email");
			if (to.isEmpty())
				return err("Please add your e-mail address to your profile first");
			StringBuilder b = new StringBuilder("name,mobile,join_date,present,removed\n");
			for (Participant p : a.participants)
				b.append(p.name).append(',').append(p.mobile).append(',').append(p.joinDate).append(',')
						.append(p.attend ? 1 : 0).append(',').append(p.removed ? 1 : 0).append('\n');
			emails.add(new String[] { to, "Attendance list: " + a.f.get("title"), b.toString() });
			return ok();
		});
		mRoutes.put("travelapp/api/guide/get_bg_image.is", q -> {
			List<Object> reg = new ArrayList<Object>();
			for (String p : mRegBgs)
				reg.add(q.base + p);
			Map<String, Object> cal = new LinkedHashMap<String, Object>();
			for (int i = 0; i < mCalBgs.size(); i++)
				cal.put("" + (i + 1), q.base + mCalBgs.get(i));
			return obj("registration", reg, "calendar", cal);
		});
		mRoutes.put("travelapp/api/guide/get_slogan.is", q -> mSlogans);
		mRoutes.put("travelapp/api/guide/get_equipment.is", q -> {
			List<Object> l = new ArrayList<Object>();
			for (Map.Entry<String, List<String>> e : mEquipment.entrySet())
				l.add(obj("name", e.getKey(), "options", e.getValue()));
			return l;
		});
		mRoutes.put("travelapp/api/guide/get_professional.is", q -> mSkills);
		mRoutes.put("travelapp/api/guide/about.is", q -> obj("title", mAboutTitle, "content", mAboutContent));
		mRoutes.put("travelapp/api/guide/check_version.is", q -> {
			boolean newer = compareVersions(mLatestVersion, q.p("version")) > 0;
			return obj("show_alert", newer ? "1" : "0", "message",
					newer ? "Version " + mLatestVersion + " is available. Update now?" : "");
		});
		mRoutes.put("travelapp/api/guide/comment.is", q -> {
			if (q.p("comment").trim().isEmpty())
				return obj("success", 0);
			comments.add(q.p("comment"));
			return ok();
		});
		mRoutes.put("travelapp/api/guide/t_and_c_register.is", q -> {
			return html("Terms and Conditions", "<ol><li>You must give true details when you register.</li>"
					+ "<li>You are responsible for the activities you publish and for the safety of your "
					+ "participants.</li><li>Bonus points have no cash value and may be changed.</li>"
					+ "<li>Your mobile number is used to sign in and to send you verification codes.</li></ol>");
		});
		mRoutes.put("travelapp/web/risk", q -> {
			return html("Warm reminder", "<p>Outdoor activities carry risks. Check the weather, bring the "
					+ "listed equipment, follow your guide and know your own limits.</p>");
		});
		mRoutes.put("travelapp/web/review/index.html", q -> {
			return html("Rate us", "<p>Thank you for using the app. The latest version is "
					+ esc(mLatestVersion) + " (store " + esc(q.p("type")) + ").</p>");
		});
	}

	// ---- activities ----

	private Object saveActivity(Req q) {
		Member m = auth(q);
		if (m == null)
			return err("Invalid token");
		Activity a = null;
		if (q.has("activity_id")) {
			a = mActivities.get(q.p("activity_id"));
			if (a == null || !a.guideId.equals(m.id))
				return err("Activity not found");
		}
		if (a == null)
			a = newActivity(m.id);
		for (String k : ACTIVITY_KEYS)
			if (q.has(k))
				a.f.put(k, q.p(k));
		for (int i = 1; i <= 3; i++)
			a.f.put("image" + i, keepOrStore(q, "image" + i, a.f.get("image" + i)));
		List<Map<String, String>> plans = new ArrayList<Map<String, String>>();
		for (int n = 1; q.has("from_day_" + n) || q.has("theme_" + n); n++) {
			Map<String, String> old = null;
			for (Map<String, String> p : a.plans)
				if (p.get("plan_id").equals(q.p("plan_id_" + n)))
					old = p;
			Map<String, String> p = new HashMap<String, String>();
			p.put("plan_id", old != null ? old.get("plan_id") : "" + (++mSeq));
			for (String k : PLAN_KEYS)
				p.put(k, q.p(k + "_" + n));
			for (int i = 1; i <= 3; i++)
				p.put("image" + i, keepOrStore(q, "image" + i + "_" + n, old == null ? "" : old.get("image" + i)));
			plans.add(p);
		}
		a.plans.clear();
		a.plans.addAll(plans);
		return obj("success", "1", "activity_id", a.id, "activity_link", q.base + "activity/" + a.id,
				"preview_link", q.base + "activity/" + a.id + "?preview=1", "image1", url(q.base, a.f.get("image1")));
	}

	private Activity newActivity(String guideId) {
		Activity a = new Activity();
		a.id = "" + (++mSeq);
		a.guideId = guideId;
		for (String k : ACTIVITY_KEYS)
			a.f.put(k, "");
		for (String k : BOOLS)
			a.f.put(k, "false");
		for (int i = 1; i <= 3; i++)
			a.f.put("image" + i, "");
		a.f.put("action", "save");
		a.f.put("type", "1");
		a.f.put("color", "#4CAF50");
		a.f.put("min_ppl", "1");
		a.f.put("max_ppl", "20");
		a.f.put("toughness", "1");
		a.f.put("start_time", "08:00");
		mActivities.put(a.id, a);
		return a;
	}

	private Map<String, Object> activityJson(Activity a, String base) {
		Map<String, Object> o = obj("activity_id", a.id);
		for (Map.Entry<String, String> e : a.f.entrySet()) {
			String k = e.getKey(), v = e.getValue() == null ? "" : e.getValue();
			o.put(k, INTS.contains(k) ? (Object) toInt(v) : BOOLS.contains(k) ? (Object) isTrue(v)
					: k.startsWith("image") ? url(base, v) : v);
		}
		o.put("joined_ppl", joined(a));
		o.put("activity_link", base + "activity/" + a.id);
		o.put("preview_link", base + "activity/" + a.id + "?preview=1");
		o.put("qr_link", base + "activity/" + a.id + "?preview=2");
		List<Object> plans = new ArrayList<Object>();
		for (Map<String, String> p : a.plans) {
			Map<String, Object> j = obj("plan_id", p.get("plan_id"), "from_day", toInt(p.get("from_day")),
					"to_day", toInt(p.get("to_day")), "theme", p.get("theme"), "venue", p.get("venue"),
					"detail", p.get("detail"));
			for (int i = 1; i <= 3; i++)
				j.put("image" + i, url(base, p.get("image" + i)));
			plans.add(j);
		}
		o.put("plan", plans);
		return o;
	}

	/** The page behind activity_link (public), preview_link (preview=1, with the share links) and the QR code (preview=2). */
	private Page activityPage(Req q, String id) {
		Activity a = mActivities.get(id);
		boolean preview = "1".equals(q.p("preview"));
		if (a == null || !preview && "save".equals(a.f.get("action"))) {
			Page p = html("Not found", "<p>This activity is not available.</p>");
			return new Page(404, p.type, p.body);
		}
		Map<String, String> f = a.f;
		StringBuilder b = new StringBuilder();
		if ("1".equals(q.p("share"))) {
			b.append("<p id=\"shared\">Shared to:");
			for (String s : new String[] { "qq", "wechat", "weibo" })
				if (isTrue(f.get("is_shared_" + s)))
					b.append(' ').append(s);
			b.append("</p>");
		}
		if ("save".equals(f.get("action")))
			b.append("<p><em>Not published yet</em></p>");
		b.append("<p>").append(esc(f.get("start_date"))).append(' ').append(esc(f.get("start_time")))
				.append(" to ").append(esc(f.get("end_date"))).append("</p><p>")
				.append(esc((f.get("venue") + " " + f.get("province") + " " + f.get("city") + " " + f.get("area")).trim()))
				.append("</p><p>Participants: ").append(joined(a)).append(" / ")
				.append(isTrue(f.get("unlimit_ppl")) ? "unlimited" : esc(f.get("max_ppl")))
				.append("</p><p>Fee: ").append(esc(f.get("fee"))).append(' ').append(esc(f.get("fee_desc")))
				.append("</p><p>Toughness: ").append(esc(f.get("toughness"))).append("</p><p>")
				.append(esc(join(f.get("slogan"), f.get("other_slogan")))).append("</p><p>Equipment: ")
				.append(esc(join(f.get("equipment"), f.get("other_equipment")))).append("</p><p>")
				.append(esc(f.get("activity_notice"))).append("</p>");
		for (int i = 1; i <= 3; i++)
			img(b, url(q.base, f.get("image" + i)));
		for (Map<String, String> p : a.plans) {
			b.append("<h2>Day ").append(esc(p.get("from_day"))).append(p.get("from_day").equals(p.get("to_day"))
					? "" : "-" + esc(p.get("to_day"))).append(": ").append(esc(p.get("theme"))).append("</h2><p>")
					.append(esc(p.get("venue"))).append("</p><p>").append(esc(p.get("detail"))).append("</p>");
			for (int i = 1; i <= 3; i++)
				img(b, url(q.base, p.get("image" + i)));
		}
		b.append("<p><a href=\"").append(q.base).append("travelapp/web/risk\">Warm reminder</a></p>");
		if (preview)
			b.append("<p id=\"share\">Share: <a href=\"qq://share\">QQ</a> <a href=\"wechat://share\">WeChat</a> "
					+ "<a href=\"weibo://share\">Weibo</a></p>");
		b.append("<script>var bgm=false;function bgm_on(){bgm=true;}function bgm_off(){bgm=false;}</script>");
		return html(f.get("title"), b.toString());
	}

	private Object attend(Req q, boolean present) {
		Activity a = own(q);
		Participant p = a == null ? null : participant(a, q.p("user_id"));
		if (p == null || p.removed)
			return err("Participant not found");
		if (isTrue(a.f.get("is_departure")))
			return err("The activity has already departed");
		p.attend = present;
		return ok();
	}

	private Activity own(Req q) {
		Member m = auth(q);
		Activity a = mActivities.get(q.p("activity_id"));
		return m == null || a == null || !a.guideId.equals(m.id) ? null : a;
	}

	static Participant participant(Activity a, String userId) {
		for (Participant p : a.participants)
			if (p.userId.equals(userId))
				return p;
		return null;
	}

	static int joined(Activity a) {
		int n = 0;
		for (Participant p : a.participants)
			if (!p.removed)
				n++;
		return n;
	}

	static String end(Activity a) {
		String e = a.f.get("end_date");
		return e == null || e.isEmpty() ? a.f.get("start_date") : e;
	}

	static List<Activity> sorted(List<Activity> l) {
		Collections.sort(l, (x, y) -> (x.f.get("start_date") + x.id).compareTo(y.f.get("start_date") + y.id));
		return l;
	}

	// ---- members ----

	private Member newMember(String mobile, String password) {
		Member m = new Member();
		m.id = "" + (++mSeq);
		m.mobile = mobile;
		m.password = password == null ? "" : password;
		for (String k : INFO_KEYS)
			m.info.put(k, "");
		m.info.put("oversea", "0");
		mMembers.put(m.id, m);
		return m;
	}

	private void session(Member m) {
		m.token = UUID.randomUUID().toString().replace("-", "");
		mSessions.put(m.token, m);
	}

	private Member auth(Req q) {
		Member m = mSessions.get(q.p("token"));
		return m != null && m.id.equals(q.p("guide_id")) ? m : null;
	}

	private Member findSocial(String type, String id) {
		for (Member m : mMembers.values())
			if (!id.isEmpty() && id.equals(m.social.get(type)))
				return m;
		return null;
	}

	/** The same fields as the client's profile check. */
	static boolean complete(Member m) {
		for (String k : new String[] { "nickname", "name", "email", "id_number", "id_image_1", "id_image_2",
				"skill_id", "emergency_name", "emergency_phone", "gender",
				"1".equals(m.info.get("oversea")) ? "location" : "province" })
			if (m.info.get(k).isEmpty())
				return false;
		return true;
	}

	static int balance(Member m, boolean inTransit) {
		int n = 0;
		for (String[] p : m.points)
			if ("1".equals(p[4]) == inTransit)
				n += ("1".equals(p[3]) ? 1 : -1) * toInt(p[2]);
		return n;
	}

	private Map<String, Object> loginReply(Member m, String base) {
		Map<String, Object> g = obj("guide_id", m.id, "is_guide", 1, "mobile", m.mobile);
		for (String k : INFO_KEYS)
			g.put(k, "oversea".equals(k) ? (Object) toInt(m.info.get(k))
					: k.contains("image") ? url(base, m.info.get(k)) : m.info.get(k));
		g.put("point_balance", "" + balance(m, false));
		g.put("point_in_transit_balance", "" + balance(m, true));
		g.put("profile_has_completed", m.bonusPaid ? "1" : "0");
		List<Object> social = new ArrayList<Object>();
		for (Map.Entry<String, String> e : m.social.entrySet())
			social.add(obj("type", e.getKey(), "id", e.getValue()));
		g.put("social", social);
		return obj("error", "", "token", m.token, "hv_recommend", m.refer.isEmpty() ? 0 : 1, "guide_info", g);
	}

	// ---- images ----

	/** A sent value that is absent or empty keeps the old image; a link is kept as it is. */
	private String keepOrStore(Req q, String key, String old) {
		String v = q.p(key);
		return v.isEmpty() ? old : v.startsWith("http") ? v : storeImage(v);
	}

	/** Takes a data URI or bare base64 (whitespace allowed); returns the path it is served at. */
	private String storeImage(String data) {
		byte[] b = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1).replace(' ', '+'));
		if (b.length == 0)
			throw new IllegalArgumentException("Invalid image");
		String path = "travelapp/img/" + (++mSeq) + (b[0] == (byte) 0x89 ? ".png" : ".jpg");
		mImages.put(path, b);
		return path;
	}

	static String url(String base, String ref) {
		return ref == null || ref.isEmpty() || ref.startsWith("http") ? (ref == null ? "" : ref) : base + ref;
	}

	// ---- helpers ----

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok() {
		return obj("success", 1);
	}

	static Map<String, Object> err(String msg) {
		return obj("success", 0, "error", msg);
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(b, o);
		return b.toString();
	}

	static void json(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (b.charAt(b.length() - 1) != '{')
					b.append(',');
				json(b, String.valueOf(e.getKey()));
				b.append(':');
				json(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			for (Object x : (Collection<?>) o) {
				if (b.charAt(b.length() - 1) != '[')
					b.append(',');
				json(b, x);
			}
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else {
			b.append('"');
			for (char c : String.valueOf(o == null ? "" : o).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		}
	}

	static Page html(String title, String body) {
		String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
				+ "</h1>" + body + "</body></html>";
		return new Page(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static void img(StringBuilder b, String url) {
		if (!url.isEmpty())
			b.append("<img src=\"").append(esc(url)).append("\" width=\"100%\">");
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Shows the API separator of slogans and equipment as a comma list, with the "other" text after. */
	static String join(String list, String other) {
		String s = list.replace("|", ", ");
		return s.isEmpty() ? other : other.isEmpty() ? s : s + ", " + other;
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static boolean isTrue(String s) {
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	static String now(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? toInt(x[i]) : 0) - (i < y.length ? toInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}
}
