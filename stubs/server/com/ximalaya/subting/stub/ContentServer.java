/*
 * Stand-in for the app's content server (compiled for the tests and the start command only, not into the app).
 * The app's hosts (util/ApiUtil: mobile.media.example, app.other.example, preapp.media.example, ad.media.example,
 * the test hosts, the hard-coded ad.ximalaya.com, the file and page hosts) all resolve to 127.0.0.1 through
 * stubs/hosts; this one HTTP server on 127.0.0.1:80 (PathFront, then the JDK's HttpServer) answers them by path
 * from the data in content.json (see ContentData), each answer computed from the request: the sub-app id in the path chooses the shape of its
 * type, ids choose the items, page parameters page them, sort and filter parameters order and choose them.
 * What the app posts (plays, download records, clicks, push binding) is kept in memory for the session.
 * Audio, images and APKs are generated from their names (MediaBytes), with Content-Length and Range.
 *
 * ContentServer.start() / ContentServer.stop() from the tests and the start command; main() runs it alone.
 */
package com.ximalaya.subting.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import static com.ximalaya.subting.stub.ContentData.obj;

/**
 * Answers the app's HTTP requests from one loopback listener: start() loads ContentData, binds
 * port 80 (retrying every half second for up to a minute while the port is taken) and puts a
 * PathFront before a JDK HttpServer on a free port, all on daemon threads. Each exchange becomes a
 * Request of decoded path segments plus merged query and form parameters. handle() first tries
 * serveFile for pages, redirects and generated media with byte ranges, then answer() routes by the
 * first segment to JSON built from the data, giving 404 when no route matches and 500 on an
 * exception. Posted plays, download records, clicks, bindings and share requests are kept in the
 * received map, and download sessions in sequences, until stop() drops the running instance. A
 * download record is kept only when it names a sequenceId handed out earlier that covers the
 * posted id.
 */
public class ContentServer implements HttpHandler {

	/** the address stubs/hosts gives the server's names; -Dcontent.server.host sets another loopback address */
	public static final String HOST = System.getProperty("content.server.host", "127.0.0.1");
	public static final int PORT = 80;
	/** how long start() waits for port 80 while another run still holds it */
	private static final long BIND_WAIT_MILLIS = 60000;
	/** an album's sounds per page when the app sends no per_page (as AlbumNewFragment's pages of 15) */
	private static final int ALBUM_PAGE_SIZE = 15;

	private static ContentServer running;

	private final ContentData data;
	private HttpServer server;
	private PathFront front;
	private ExecutorService executor;
	private final AtomicInteger counter = new AtomicInteger();
	/** what the app posted, by kind ("played", "download/record/start", "download/record", "subject/click", "focus/clicked", "pns/bind"),
	 * and the share contents it asked for ("share/content") */
	private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<String, List<Map<String, String>>>();
	/** download sessions handed out with download info: sequenceId -> the ids it covers */
	private final Map<String, List<Long>> sequences = new ConcurrentHashMap<String, List<Long>>();

	private ContentServer(ContentData data) {
		this.data = data;
	}

	/** Starts the server on 127.0.0.1:80 (once per JVM; later calls do nothing). */
	public static synchronized void start() {
		if (running != null) {
			return;
		}
		try {
			ContentServer s = new ContentServer(ContentData.load());
			s.listen();
			running = s;
		} catch (IOException e) {
			throw new IllegalStateException("content server stand-in: cannot start on " + HOST + ":" + PORT + ": " + e, e);
		}
	}

	/** Stops the server and forgets what was posted. */
	public static synchronized void stop() {
		if (running != null) {
			try {
				running.front.close();
			} catch (IOException ignored) {
				// already closed
			}
			running.server.stop(0);
			running.executor.shutdownNow();
			running = null;
		}
	}

	/** What the app posted to the server in this session, of one kind (a copy); "share/content": the share contents it asked for. */
	public static List<Map<String, String>> received(String kind) {
		ContentServer s = running;
		List<Map<String, String>> list = s == null ? null : s.received.get(kind);
		return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
	}

	/** Every audio URL of the data with its duration in ms: what the host tells Robolectric's media player about. */
	public static Map<String, Integer> audioDurations() throws IOException {
		ContentData d = running != null ? running.data : ContentData.load();
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		for (JSONObject album : d.albumList) {
			for (JSONObject track : d.tracksOf(album)) {
				map.put(d.audioUrl(track, 32), track.getIntValue("duration") * 1000);
				map.put(d.audioUrl(track, 64), track.getIntValue("duration") * 1000);
			}
		}
		return map;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				ContentServer.stop();
			}
		});
		System.out.println("content server stand-in listening on http://" + HOST + ":" + PORT + "/");
		Thread.sleep(Long.MAX_VALUE);
	}

	/** The HttpServer on a free port of 127.0.0.1, behind the front on port 80 (see PathFront); all of their threads are daemons. */
	private void listen() throws IOException {
		ServerSocket socket = new ServerSocket();
		long until = System.currentTimeMillis() + BIND_WAIT_MILLIS;
		while (true) {
			try {
				socket.bind(new InetSocketAddress(HOST, PORT), 50);
				break;
			} catch (BindException e) {
				if (System.currentTimeMillis() > until) {
					socket.close();
					throw e;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					socket.close();
					throw e;
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(HOST, 0), 50);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "content-server");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", this);
		// the server's dispatcher thread takes the daemon state of the thread that starts it
		Thread starter = new Thread(new Runnable() {
			public void run() {
				server.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		front = new PathFront(socket, server.getAddress().getPort());
		PathFront.daemon(front);
	}

	// ---------------------------------------------------------------------------------------------- requests

	/** A request: method, path segments (decoded; "//" and a trailing "/" ignored), query and form parameters. */
	static class Request {
		final String method;
		final String[] path;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Headers headers;

		Request(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod().toUpperCase();
			headers = exchange.getRequestHeaders();
			List<String> segments = new ArrayList<String>();
			for (String s : exchange.getRequestURI().getRawPath().split("/")) {
				if (s.length() > 0) {
					segments.add(decode(s));
				}
			}
			path = segments.toArray(new String[segments.size()]);
			parse(exchange.getRequestURI().getRawQuery());
			String type = headers.getFirst("Content-Type");
			if ("POST".equals(method) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					body.write(buffer, 0, n);
				}
				parse(new String(body.toByteArray(), "UTF-8"));
			}
		}

		private void parse(String query) {
			if (query == null) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0) {
					params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}

		static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return s;
			} catch (IllegalArgumentException e) {
				return s;
			}
		}

		String param(String key) {
			return params.get(key);
		}

		long longParam(String key, long otherwise) {
			try {
				return Long.parseLong(params.get(key).trim());
			} catch (Exception e) {
				return otherwise;
			}
		}

		int intParam(String key, int otherwise) {
			return (int) longParam(key, otherwise);
		}

		String segment(int i) {
			return i < path.length ? path[i] : "";
		}

		long id(int i) {
			try {
				return Long.parseLong(path[i]);
			} catch (Exception e) {
				return -1;
			}
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange);
			if (!serveFile(request, exchange)) {
				JSONObject answer = answer(request);
				if (answer == null) {
					send(exchange, request, 404, "application/json;charset=utf-8",
							JSON.toJSONString(obj("ret", 1, "msg", "no such path")).getBytes("UTF-8"));
				} else {
					send(exchange, request, 200, "application/json;charset=utf-8", JSON.toJSONString(answer).getBytes("UTF-8"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
				// headers already sent
			}
		} finally {
			exchange.close();
		}
	}

	private static JSONObject error(String msg) {
		return obj("ret", 1, "msg", msg);
	}

	private synchronized void record(String kind, Request r, Object... more) {
		Map<String, String> entry = new LinkedHashMap<String, String>(r.params);
		for (int i = 0; i + 1 < more.length; i += 2) {
			entry.put(String.valueOf(more[i]), String.valueOf(more[i + 1]));
		}
		List<Map<String, String>> list = received.get(kind);
		if (list == null) {
			list = new CopyOnWriteArrayList<Map<String, String>>();
			received.put(kind, list);
		}
		list.add(entry);
	}

	private String newSequence(List<Long> ids) {
		String sequenceId = "seq" + counter.incrementAndGet();
		sequences.put(sequenceId, ids);
		return sequenceId;
	}

	// ---------------------------------------------------------------------------------------------- routes

	private JSONObject answer(Request r) {
		String[] p = r.path;
		int n = p.length;
		String first = r.segment(0);
		if (first.equals("mobile")) {
			return mobile(r);
		}
		if (first.equals("m") && n == 4 && p[1].equals("focus") && p[3].equals("clicked")) {
			JSONObject focus = data.focusImage(r.id(2));
			if (focus == null) {
				return error("焦点图不存在");
			}
			record("focus/clicked", r, "focusId", r.id(2));
			return obj("ret", 0, "msg", "");
		}
		if ((first.equals("ting") && (n == 1 || n == 2 && p[1].equals("direct")))
				|| (first.equals("lordting") && n == 2 && p[1].equals("direct"))) {
			JSONArray list = new JSONArray();
			for (JSONObject ad : data.adsOf(String.valueOf(r.param("name")))) {
				list.add(data.appAd(ad));
			}
			return obj("ret", 0, "msg", "", "data", list);
		}
		if (first.equals("subapp")) {
			return ads(r);
		}
		if (first.equals("explore") && n >= 3) {
			JSONObject subapp = data.subapp(r.id(1));
			return subapp == null ? error("应用不存在") : explore(r, subapp);
		}
		if (first.equals("index") && n == 2) {
			JSONObject subapp = data.subapp(r.id(1));
			return subapp == null ? error("应用不存在") : index(r, subapp);
		}
		if (first.equals("search") && n == 3) {
			JSONObject subapp = data.subapp(r.id(1));
			return subapp == null ? error("应用不存在") : search(r, subapp);
		}
		if (n >= 1 && r.id(0) >= 0) {
			JSONObject subapp = data.subapp(r.id(0));
			return subapp == null ? error("应用不存在") : subappPath(r, subapp);
		}
		return null;
	}

	/** {SUB}{ID}/... */
	private JSONObject subappPath(Request r, JSONObject subapp) {
		String[] p = r.path;
		int n = p.length;
		String a = r.segment(1);
		if (n == 1) {
			return root(r, subapp);
		}
		if (n == 2 && a.equals("app_set")) {
			return subapp.getJSONObject("appSet");
		}
		if (n == 2 && a.equals("albums_uptime")) {
			return albumsUptime(r);
		}
		if (n == 3 && a.equals("bozhus")) {
			return bozhu(r, subapp, r.id(2));
		}
		if (n == 3 && a.equals("albums")) {
			JSONObject album = data.album(r.id(2));
			return album == null ? error("专辑不存在") : albumAnswer(album, r.intParam("page_id", 1), r.intParam("per_page", ALBUM_PAGE_SIZE),
					!"false".equals(r.param("isAsc")));
		}
		if (n == 4 && (a.equals("albums") || a.equals("user_albums")) && p[3].equals("relation")) {
			JSONObject album = data.album(r.id(2));
			return album == null ? error("专辑不存在") : related(r, subapp, album, a.equals("user_albums"));
		}
		if (n == 5 && a.equals("albums") && p[3].equals("download") && p[4].equals("new")) {
			JSONObject album = data.album(r.id(2));
			return album == null ? error("专辑不存在") : albumDownload(album);
		}
		if (n == 4 && a.equals("category") && p[3].equals("tags")) {
			JSONObject category = data.category(r.id(2));
			return category == null ? error("分类不存在") : obj("ret", 0, "msg", "", "count", data.tags(category).size(),
					"tags", ContentData.page(data.tags(category), r.intParam("page_id", 1), r.intParam("per_page", data.pageSize)));
		}
		if (n == 4 && a.equals("album_tag")) {
			return albumTag(r, subapp, r.id(2), p[3]);
		}
		if (n == 4 && a.equals("common_tag")) {
			List<JSONObject> albums = albumsOfTag(subapp, r.id(2), p[3]);
			return albums == null ? error("分类不存在") : hotAlbums(r, albums, obj("ret", 0, "msg", ""));
		}
		if (n == 3 && a.equals("common_category")) {
			List<JSONObject> albums = albumsOfTag(subapp, r.id(2), "all");
			return albums == null ? error("分类不存在") : obj("ret", 0, "msg", "", "albums", hotAlbums(r, albums, obj("ret", 0)));
		}
		if (n == 3 && a.equals("selected")) {
			return selected(r, r.id(2));
		}
		if (n == 3 && a.equals("tracks")) {
			JSONObject track = data.track(r.id(2));
			return track == null ? error("声音不存在") : data.trackDetail(track);
		}
		if (n == 4 && a.equals("tracks") && p[3].equals("played")) {
			return played(r, r.id(2));
		}
		if (n == 4 && a.equals("download") && p[2].equals("record") && p[3].equals("start")) {
			return downloadRecord(r, "download/record/start", r.param("sequence_id"));
		}
		if (n == 3 && a.equals("download") && p[2].equals("record")) {
			return downloadRecord(r, "download/record", r.param("sequenceId"));
		}
		if (n == 5 && p[2].equals("track") && p[4].equals("download")) {
			return trackDownload(r.id(1), r.id(3));
		}
		return null;
	}

	/** {SUB}{ID}: the sub-app's home, in the shape of its type. */
	private JSONObject root(Request r, JSONObject subapp) {
		switch (subapp.getIntValue("type")) {
		case 1: {
			List<JSONObject> people = new ArrayList<JSONObject>();
			JSONArray uids = subapp.getJSONArray("uids");
			for (int i = 0; i < uids.size(); i++) {
				JSONObject user = data.user(uids.getLongValue(i));
				if (user != null) {
					people.add(data.people(user));
				}
			}
			int pageId = r.intParam("page_id", 1);
			int perPage = r.intParam("per_page", data.pageSize);
			return obj("ret", 0, "msg", "", "totalCount", people.size(), "pageId", pageId, "pageSize", perPage,
					"maxPageId", ContentData.maxPageId(people.size(), perPage), "list", ContentData.page(people, pageId, perPage));
		}
		case 2:
			return bozhu(r, subapp, subapp.getLongValue("uid"));
		case 3:
			return albumAnswer(data.album(subapp.getLongValue("albumId")), r.intParam("page_id", 1), r.intParam("per_page", data.pageSize),
					!"false".equals(r.param("isAsc")));
		case 5: {
			long categoryId = subapp.getLongValue("categoryId");
			return obj("ret", 0, "msg", "", "category_id", categoryId,
					"albums", hotAlbums(r, data.albumsOfCategory(subapp, categoryId, null), obj("ret", 0)));
		}
		default:
			return categories(subapp);
		}
	}

	/** {SUB}index/{ID}: the album of type 3, the tags of type 5, the categories of the others. */
	private JSONObject index(Request r, JSONObject subapp) {
		switch (subapp.getIntValue("type")) {
		case 3:
			return albumAnswer(data.album(subapp.getLongValue("albumId")), r.intParam("page_id", 1), r.intParam("per_page", ALBUM_PAGE_SIZE),
					!"false".equals(r.param("isAsc")));
		case 5: {
			JSONObject category = data.category(subapp.getLongValue("categoryId"));
			return obj("ret", 0, "msg", "", "category_id", category.getLongValue("id"), "tags", data.tags(category),
					"albums", hotAlbums(r, data.albumsOfCategory(subapp, category.getLongValue("id"), null), obj("ret", 0)));
		}
		default:
			return categories(subapp);
		}
	}

	private JSONObject categories(JSONObject subapp) {
		JSONArray list = new JSONArray();
		for (JSONObject category : data.categoriesOf(subapp)) {
			list.add(data.category(category));
		}
		return obj("ret", 0, "msg", "", "list", list);
	}

	/** One host and a page of its albums (model/submodel/BozhuModel). */
	private JSONObject bozhu(Request r, JSONObject subapp, long uid) {
		JSONObject user = data.user(uid);
		if (user == null) {
			return error("主播不存在");
		}
		List<JSONObject> albums = new ArrayList<JSONObject>();
		for (JSONObject album : data.albumsOf(subapp)) {
			if (album.getLongValue("uid") == uid) {
				albums.add(data.albumModel(album));
			}
		}
		int pageId = r.intParam("page_id", 1);
		int perPage = r.intParam("per_page", data.pageSize);
		return obj("ret", 0, "msg", "", "uid", uid, "nickname", user.getString("nickname"),
				"personalSignature", user.getString("intro"), "smallLogo", data.image("user_" + uid + "_small"),
				"largeLogo", data.image("user_" + uid + "_large"), "totalCount", albums.size(), "pageId", pageId,
				"pageSize", perPage, "maxPageId", ContentData.maxPageId(albums.size(), perPage),
				"list", ContentData.page(albums, pageId, perPage));
	}

	/** An album and a page of its sounds, in album order or reversed. */
	private JSONObject albumAnswer(JSONObject album, int pageId, int perPage, boolean asc) {
		if (perPage <= 0) {
			perPage = data.pageSize;
		}
		List<JSONObject> tracks = data.tracksOf(album);
		if (!asc) {
			Collections.reverse(tracks);
		}
		JSONArray list = new JSONArray();
		for (JSONObject track : ContentData.page(tracks, pageId, perPage)) {
			list.add(data.albumSound(track));
		}
		return obj("ret", 0, "msg", "", "album", data.albumModel(album),
				"tracks", obj("pageId", pageId, "pageSize", perPage, "totalCount", tracks.size(),
						"maxPageId", ContentData.maxPageId(tracks.size(), perPage), "list", list));
	}

	/** Other albums of the same host (type 7) or of the same category (the others). */
	private JSONObject related(Request r, JSONObject subapp, JSONObject album, boolean sameHost) {
		List<JSONObject> albums = new ArrayList<JSONObject>();
		for (JSONObject other : data.albumsOf(subapp)) {
			boolean related = sameHost ? other.getLongValue("uid") == album.getLongValue("uid")
					: other.getLongValue("categoryId") == album.getLongValue("categoryId");
			if (related && other != album) {
				albums.add(data.albumModelNew(other));
			}
		}
		int pageId = r.intParam("page_id", 1);
		return obj("ret", 0, "msg", "", "totalCount", albums.size(), "pageId", pageId, "pageSize", data.pageSize,
				"maxPageId", ContentData.maxPageId(albums.size(), data.pageSize), "list", ContentData.page(albums, pageId, data.pageSize));
	}

	/** The albums of a category and tag ("all": the whole category; category 0: the sub-app's recommended albums), or null. */
	private List<JSONObject> albumsOfTag(JSONObject subapp, long categoryId, String tag) {
		if (categoryId == 0) {
			return subapp.containsKey("recommendAlbumIds") ? data.albums(subapp.getJSONArray("recommendAlbumIds")) : data.albumsOf(subapp);
		}
		if (data.category(categoryId) == null) {
			return null;
		}
		return data.albumsOfCategory(subapp, categoryId, "all".equals(tag) ? null : tag);
	}

	/** {SUB}{ID}/album_tag/{categoryId}/{tag}: filtered by finished, sorted by type, paged. */
	private JSONObject albumTag(Request r, JSONObject subapp, long categoryId, String tag) {
		List<JSONObject> albums = albumsOfTag(subapp, categoryId, tag);
		if (albums == null) {
			return error("分类不存在");
		}
		boolean finished = false, serial = false;
		for (JSONObject album : albums) {
			finished |= album.getIntValue("finished") == 2;
			serial |= album.getIntValue("finished") != 2;
		}
		String filter = String.valueOf(r.param("finished"));
		List<JSONObject> chosen = new ArrayList<JSONObject>();
		for (JSONObject album : albums) {
			boolean isFinished = album.getIntValue("finished") == 2;
			if (filter.equals("1") && isFinished || filter.equals("2") && !isFinished) {
				continue;
			}
			chosen.add(album);
		}
		final String type = r.param("type") == null ? "hot" : r.param("type");
		Collections.sort(chosen, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				if (type.equals("recent")) {
					return Long.compare(data.updatedAt(b), data.updatedAt(a));
				}
				if (type.equals("classic")) {
					return Long.compare(a.getLongValue("createdAt"), b.getLongValue("createdAt"));
				}
				return Integer.compare(data.plays(data.tracksOf(b)), data.plays(data.tracksOf(a)));
			}
		});
		int pageId = r.intParam("page_id", 1);
		int perPage = r.intParam("per_page", data.pageSize);
		JSONArray list = new JSONArray();
		for (JSONObject album : ContentData.page(chosen, pageId, perPage)) {
			list.add(data.albumModelNew(album));
		}
		return obj("ret", 0, "msg", "", "finishedSwitch", finished && serial, "totalCount", chosen.size(), "pageId", pageId,
				"pageSize", perPage, "maxPageId", ContentData.maxPageId(chosen.size(), perPage), "list", list);
	}

	/** A page of albums as model/album/HotAlbum, with its counts, into {@code into}. */
	private JSONObject hotAlbums(Request r, List<JSONObject> albums, JSONObject into) {
		int pageId = r.intParam("page_id", 1);
		int perPage = r.intParam("per_page", data.pageSize);
		JSONArray list = new JSONArray();
		for (JSONObject album : ContentData.page(albums, pageId, perPage)) {
			list.add(data.hotAlbum(album));
		}
		into.put("totalCount", albums.size());
		into.put("pageId", pageId);
		into.put("pageSize", perPage);
		into.put("maxPageId", ContentData.maxPageId(albums.size(), perPage));
		into.put("list", list);
		return into;
	}

	/** {SUB}{ID}/selected/{id}: a page of an editor's selection of albums. */
	private JSONObject selected(Request r, long id) {
		JSONObject selection = data.selected(id);
		if (selection == null) {
			return error("精选不存在");
		}
		List<JSONObject> albums = new ArrayList<JSONObject>();
		for (JSONObject album : data.albums(selection.getJSONArray("albumIds"))) {
			albums.add(data.albumModel(album));
		}
		int pageId = r.intParam("page_id", 1);
		int perPage = r.intParam("per_page", data.pageSize);
		return obj("ret", 0, "msg", "", "totalCount", albums.size(), "pageId", pageId,
				"pageSize", perPage, "maxPageId", ContentData.maxPageId(albums.size(), perPage), "list", ContentData.page(albums, pageId, perPage));
	}

	/** {SUB}{ID}/albums_uptime: the update time of each requested album, in request order. */
	private JSONObject albumsUptime(Request r) {
		JSONArray list = new JSONArray();
		String ids = r.param("album_ids");
		for (String s : ids == null ? new String[0] : ids.split(",")) {
			if (s.trim().length() == 0) {
				continue;
			}
			long albumId;
			try {
				albumId = Long.parseLong(s.trim());
			} catch (NumberFormatException e) {
				continue;
			}
			JSONObject album = data.album(albumId);
			list.add(obj("albumId", albumId, "updatedAt", album == null ? 0 : data.updatedAt(album)));
		}
		return obj("ret", 0, "msg", "", "list", list);
	}

	/** POST {SUB}{ID}/tracks/{id}/played: a listening record; counts a play and hands back a record key. */
	private JSONObject played(Request r, long trackId) {
		JSONObject track = data.track(trackId);
		if (track == null) {
			return error("声音不存在");
		}
		data.addPlay(trackId);
		String rk = "rk" + counter.incrementAndGet();
		record("played", r, "trackId", trackId, "rk", rk);
		return obj("ret", 0, "msg", "", "rk", rk);
	}

	/** GET {SUB}{ID}/{uid}/track/{trackId}/download: where to download one sound of that host, in a new download session. */
	private JSONObject trackDownload(long uid, long trackId) {
		JSONObject track = data.track(trackId);
		if (track == null || data.albumOf(track).getLongValue("uid") != uid) {
			return error("声音不存在");
		}
		JSONObject album = data.albumOf(track);
		long albumId = album.getLongValue("id");
		List<Long> ids = new ArrayList<Long>();
		ids.add(trackId);
		return obj("ret", 0, "msg", "", "sequenceId", newSequence(ids), "downloadType", 0,
				"data", obj("trackId", trackId, "downloadUrl", data.audioUrl(track, 64), "orderNum", track.getIntValue("orderNum"),
						"albumId", albumId, "albumTitle", album.getString("title"),
						"albumCoverSmall", data.image("album_" + albumId + "_small"), "coverSmall", data.image("track_" + trackId + "_small")));
	}

	/** GET {SUB}{ID}/albums/{albumId}/download/new: where to download every sound of an album, in a new download session. */
	private JSONObject albumDownload(JSONObject album) {
		JSONArray list = new JSONArray();
		List<Long> ids = new ArrayList<Long>();
		ids.add(album.getLongValue("id"));
		for (JSONObject track : data.tracksOf(album)) {
			list.add(data.soundDownload(track));
			ids.add(track.getLongValue("id"));
		}
		return obj("ret", 0, "msg", "", "sequenceId", newSequence(ids), "downloadType", 0,
				"album", data.albumModel(album), "data", list);
	}

	/** POST download/record/start and download/record: kept when they name a session handed out and an id it covers. */
	private JSONObject downloadRecord(Request r, String kind, String sequenceId) {
		List<Long> ids = sequenceId == null ? null : sequences.get(sequenceId);
		if (ids == null) {
			return error("下载会话不存在");
		}
		long id = r.longParam("track_id", r.longParam("trackId", r.longParam("album_id", -1)));
		if (!ids.contains(id)) {
			return error("下载会话不含此声音");
		}
		record(kind, r);
		return obj("ret", 0, "msg", "");
	}

	// ---------------------------------------------------------------------------------------------- Discover (type 7)

	/** {SUB}explore/{ID}/... */
	private JSONObject explore(Request r, JSONObject subapp) {
		String[] p = r.path;
		int n = p.length;
		String a = p[2];
		if (n == 3 && a.equals("recommend")) {
			JSONArray focus = new JSONArray();
			JSONArray focusIds = subapp.getJSONArray("focusIds");
			for (int i = 0; focusIds != null && i < focusIds.size(); i++) {
				JSONObject f = data.focusImage(focusIds.getLongValue(i));
				if (f != null) {
					focus.add(data.focusImage(f));
				}
			}
			JSONArray albums = new JSONArray();
			for (JSONObject album : data.albums(subapp.getJSONArray("recommendAlbumIds"))) {
				albums.add(data.albumModelNew(album));
			}
			return obj("ret", 0, "msg", "", "focusImages", obj("ret", 0, "list", focus), "recommendAlbums", obj("ret", 0, "list", albums));
		}
		if (n == 4 && a.equals("focus")) {
			return focusList(r, r.id(3));
		}
		if (n == 3 && a.equals("subjects")) {
			List<JSONObject> subjects = new ArrayList<JSONObject>();
			JSONArray ids = subapp.getJSONArray("subjectIds");
			for (int i = 0; ids != null && i < ids.size(); i++) {
				JSONObject subject = data.subject(ids.getLongValue(i));
				if (subject != null) {
					subjects.add(subject);
				}
			}
			Collections.sort(subjects, new Comparator<JSONObject>() {
				public int compare(JSONObject x, JSONObject y) {
					return Long.compare(y.getLongValue("releasedAt"), x.getLongValue("releasedAt"));
				}
			});
			int pageId = r.intParam("page_id", 1);
			int perPage = r.intParam("per_page", data.pageSize);
			JSONArray list = new JSONArray();
			for (JSONObject subject : ContentData.page(subjects, pageId, perPage)) {
				list.add(data.subjectModel(subject));
			}
			return obj("ret", 0, "msg", "", "moduleTitle", subapp.getString("moduleTitle"), "count", subjects.size(),
					"totalCount", subjects.size(), "pageId", pageId, "maxPageId", ContentData.maxPageId(subjects.size(), perPage), "list", list);
		}
		if (n == 4 && a.equals("subject")) {
			JSONObject subject = data.subject(r.id(3));
			if (subject == null) {
				return error("专题不存在");
			}
			JSONArray list = new JSONArray();
			if (subject.getIntValue("contentType") == 1) {
				for (JSONObject album : data.albums(subject.getJSONArray("albumIds"))) {
					list.add(data.albumModelNew(album));
				}
			} else {
				for (JSONObject track : data.tracks(subject.getJSONArray("trackIds"))) {
					list.add(data.soundInfoNew(track));
				}
			}
			return obj("ret", 0, "msg", "", "info", data.subjectModel(subject), "list", list);
		}
		if (n == 6 && a.equals("subject") && p[4].equals("click")) {
			if (data.subject(r.id(3)) == null) {
				return error("专题不存在");
			}
			record("subject/click", r, "subjectId", r.id(3), "contentId", p[5]);
			return obj("ret", 0, "msg", "");
		}
		return null;
	}

	/** {SUB}explore/{ID}/focus/{id}: the albums (focus type 6) or sounds (type 7) a focus image opens, paged. */
	private JSONObject focusList(Request r, long focusId) {
		JSONObject focus = data.focusImage(focusId);
		if (focus == null) {
			return error("焦点图不存在");
		}
		int pageId = r.intParam("page_id", 1);
		int perPage = r.intParam("per_page", data.pageSize);
		List<JSONObject> items = new ArrayList<JSONObject>();
		if (focus.getIntValue("type") == 6) {
			for (JSONObject album : data.albums(focus.getJSONArray("albumIds"))) {
				items.add(data.hotAlbumNew(album));
			}
		} else if (focus.getIntValue("type") == 7) {
			for (JSONObject track : data.tracks(focus.getJSONArray("trackIds"))) {
				items.add(data.hotSoundNew(track));
			}
		} else {
			return error("焦点图没有列表");
		}
		return obj("ret", 0, "msg", "", "count", items.size(), "totalCount", items.size(),
				"pageId", pageId, "maxPageId", ContentData.maxPageId(items.size(), perPage), "list", ContentData.page(items, pageId, perPage));
	}

	// ---------------------------------------------------------------------------------------------- search

	/** {SUB}search/{ID}/album_suggest and {SUB}search/{ID}/album: the sub-app's albums whose titles hold the condition. */
	private JSONObject search(Request r, JSONObject subapp) {
		String condition = r.param("condition") == null ? "" : r.param("condition").trim().toLowerCase();
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (condition.length() > 0) {
			for (JSONObject album : data.albumsOf(subapp)) {
				if (album.getString("title").toLowerCase().contains(condition)) {
					found.add(album);
				}
			}
		}
		if (r.path[2].equals("album_suggest")) {
			JSONArray list = new JSONArray();
			for (JSONObject album : found) {
				list.add(obj("id", album.getLongValue("id"), "title", album.getString("title"), "type", "album"));
			}
			return obj("ret", 0, "msg", "", "list", list);
		}
		if (r.path[2].equals("album")) {
			int pageId = r.intParam("page", 1);
			int perPage = r.intParam("pageSize", data.pageSize);
			JSONArray docs = new JSONArray();
			for (JSONObject album : ContentData.page(found, pageId, perPage)) {
				docs.add(data.searchAlbum(album));
			}
			return obj("ret", 0, "msg", "", "response", obj("totalCount", found.size(), "pageId", pageId,
					"maxPageId", ContentData.maxPageId(found.size(), perPage), "docs", docs));
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------- {API}mobile/...

	private JSONObject mobile(Request r) {
		String path = join(r.path, 1);
		if (path.equals("version")) {
			return version(r);
		}
		if (path.endsWith("share/content")) {
			return share(r, path.substring(0, path.length() - "/share/content".length()));
		}
		if (path.equals("pns/bind/subapp")) {
			return bind(r);
		}
		if (path.equals("album/track")) {
			JSONObject album = data.album(r.longParam("albumId", -1));
			return album == null ? error("专辑不存在") : albumAnswer(album, r.intParam("pageId", 1), r.intParam("pageSize", data.pageSize), true);
		}
		return null;
	}

	private static String join(String[] segments, int from) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < segments.length; i++) {
			sb.append(i == from ? "" : "/").append(segments[i]);
		}
		return sb.toString();
	}

	/** {API}mobile/version: the app's newest release when it is newer than the version the request names. */
	private JSONObject version(Request r) {
		JSONObject release = data.release(r.longParam("appid", -1));
		String current = r.param("version");
		if (release != null && current != null && current.length() > 0
				&& ContentData.compareVersions(release.getString("version"), current) > 0) {
			return obj("ret", 0, "msg", release.getString("msg"), "version", release.getString("version"),
					"download", release.getString("download"), "forceUpdate", release.getBooleanValue("forceUpdate"));
		}
		return obj("ret", 0, "msg", "已是最新版本", "version", "");
	}

	/** {API}mobile/{track|album|activity|activity/vote|activity/track|user}/share/content */
	private JSONObject share(Request r, String kind) {
		record("share/content", r, "kind", kind);
		JSONObject track = data.track(r.longParam("trackId", -1));
		String title, nickname, url, pic;
		if (kind.equals("track") && track != null) {
			title = track.getString("title");
			nickname = data.user(data.albumOf(track).getLongValue("uid")).getString("nickname");
			url = data.page("track", track.getLongValue("id"));
			pic = data.image("track_" + track.getLongValue("id") + "_large");
		} else if (kind.equals("album") && data.album(r.longParam("albumId", -1)) != null) {
			JSONObject album = data.album(r.longParam("albumId", -1));
			title = album.getString("title");
			nickname = data.user(album.getLongValue("uid")).getString("nickname");
			url = data.page("album", album.getLongValue("id"));
			pic = data.image("album_" + album.getLongValue("id") + "_large");
		} else if (kind.startsWith("activity") && data.activity(r.longParam("activityId", -1)) != null
				&& (kind.equals("activity") || track != null)) {
			JSONObject activity = data.activity(r.longParam("activityId", -1));
			title = activity.getString("title") + (kind.equals("activity") ? "" : "：" + track.getString("title"));
			nickname = track == null ? "" : data.user(data.albumOf(track).getLongValue("uid")).getString("nickname");
			url = data.page("activity", activity.getLongValue("id"));
			pic = data.image("activity_" + activity.getLongValue("id"));
		} else if (kind.equals("user") && data.user(r.longParam("shareUid", -1)) != null) {
			JSONObject user = data.user(r.longParam("shareUid", -1));
			title = user.getString("nickname");
			nickname = user.getString("nickname");
			url = data.page("user", user.getLongValue("uid"));
			pic = data.image("user_" + user.getLongValue("uid") + "_large");
		} else {
			return error("分享内容不存在");
		}
		JSONObject answer = obj("ret", 0, "msg", "", "title", title, "nickname", nickname,
				"content", "我正在听《" + title + "》" + (nickname.length() > 0 ? "（" + nickname + "）" : "") + " " + url,
				"url", url, "picUrl", pic, "weixinPic", pic.replace("_large", "_small"));
		if (track != null && !kind.equals("album") && !kind.equals("user") && !kind.equals("activity")) {
			answer.put("audioUrl", data.audioUrl(track, 64));
			answer.put("trackId", String.valueOf(track.getLongValue("id")));
		}
		return answer;
	}

	/** POST {API}mobile/pns/bind/subapp: binds a device to the push service of a sub-app. */
	private JSONObject bind(Request r) {
		if (data.subapp(r.longParam("appId", -1)) == null || r.param("deviceToken") == null || r.param("deviceToken").length() == 0) {
			return error("参数错误");
		}
		record("pns/bind", r);
		return obj("ret", 0, "msg", "");
	}

	// ---------------------------------------------------------------------------------------------- ads

	/** {AD}subapp (banner ads by name; recommended apps by t on ad.ximalaya.com) and ad.ximalaya.com/subapp/page. */
	private JSONObject ads(Request r) {
		String slot = r.param("name") != null ? r.param("name") : String.valueOf(r.param("t"));
		List<JSONObject> ads = data.adsOf(slot);
		JSONArray list = new JSONArray();
		if (r.path.length == 2 && r.path[1].equals("page")) {
			int page = r.intParam("page", 1);
			int size = r.intParam("size", data.pageSize);
			for (JSONObject ad : ContentData.page(ads, page, size)) {
				list.add(data.recommend(ad));
			}
			return obj("ret", 0, "msg", "", "size", ads.size(), "data", list);
		}
		if (r.path.length != 1) {
			return null;
		}
		for (JSONObject ad : ads) {
			list.add(slot.startsWith("reco_") ? data.recommend(ad) : data.feedAd(ad));
		}
		return obj("ret", 0, "msg", "", "size", ads.size(), "data", list);
	}

	// ---------------------------------------------------------------------------------------------- files and pages

	/** Audio, images and APKs (by the extension of the last segment), the main app's download links and web pages; false for JSON paths. */
	private boolean serveFile(Request r, HttpExchange exchange) throws IOException {
		String[] p = r.path;
		String first = r.segment(0);
		if (p.length == 0 || first.equals("page") && p.length == 3) {
			String title = null, text = null;
			if (p.length == 0) {
				StringBuilder sb = new StringBuilder();
				for (JSONObject subapp : data.subappList) {
					sb.append(sb.length() == 0 ? "" : "、").append(subapp.getString("title"));
				}
				title = "喜马拉雅听书";
				text = sb.toString();
			} else {
				JSONObject item = pageItem(p[1], r.id(2));
				if (item != null) {
					title = item.containsKey("title") ? item.getString("title")
							: item.containsKey("longTitle") ? item.getString("longTitle") : item.getString("nickname");
					text = item.getString("intro");
				}
			}
			if (title == null) {
				return false;
			}
			send(exchange, r, 200, "text/html;charset=utf-8", MediaBytes.html(title, text).getBytes("UTF-8"));
			return true;
		}
		if ((first.equals("jt") || first.equals("adrecord")) && p.length == 1 && r.param("jt") != null) {
			String target = r.param("jt") + (r.param("tag") != null ? "?tag=" + r.param("tag") : "");
			exchange.getResponseHeaders().set("Location", target);
			exchange.sendResponseHeaders(302, -1);
			return true;
		}
		if (p.length == 1 && (first.equals("download_app") || first.equals("download_lordting") || first.equals("down"))) {
			String name = first + (r.param("tag") != null ? "_" + r.param("tag") : "");
			sendGenerated(exchange, r, "application/vnd.android.package-archive", MediaBytes.apkLength(name), MediaBytes.seed(name), null);
			return true;
		}
		if (p.length == 0) {
			return false;
		}
		String file = p[p.length - 1];
		int dot = file.lastIndexOf('.');
		String name = dot < 0 ? file : file.substring(0, dot);
		String ext = dot < 0 ? "" : file.substring(dot + 1);
		if (ext.equals("mp3") && name.startsWith("track_")) {
			String[] parts = name.split("_");
			JSONObject track = parts.length == 3 ? data.track(parseLong(parts[1])) : null;
			int kbps = parts.length == 3 ? (int) parseLong(parts[2]) : 0;
			if (track == null || kbps != 32 && kbps != 64) {
				return false;
			}
			sendGenerated(exchange, r, "audio/mpeg", data.sizeOf(track, kbps), MediaBytes.seed(name), null);
			return true;
		}
		if (ext.equals("jpg") || ext.equals("png")) {
			byte[] png = MediaBytes.png(name);
			sendGenerated(exchange, r, "image/png", png.length, 0, png);
			return true;
		}
		if (ext.equals("apk")) {
			sendGenerated(exchange, r, "application/vnd.android.package-archive", MediaBytes.apkLength(name), MediaBytes.seed(name), null);
			return true;
		}
		return false;
	}

	/** The item a web page shows: album, track, activity, subject, focus or user. */
	private JSONObject pageItem(String kind, long id) {
		if (kind.equals("album")) {
			return data.album(id);
		} else if (kind.equals("track")) {
			return data.track(id);
		} else if (kind.equals("activity")) {
			return data.activity(id);
		} else if (kind.equals("subject")) {
			return data.subject(id);
		} else if (kind.equals("focus")) {
			return data.focusImage(id);
		} else if (kind.equals("user")) {
			return data.user(id);
		}
		return null;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void send(HttpExchange exchange, Request r, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(r.method)) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Sends a file of {@code length} bytes: {@code fixed}, or the stream {@code seed} gives. A "Range: bytes=a-b"
	 * (also "a-" and "-n") is answered with 206 and Content-Range, a range past the end with 416.
	 */
	private static void sendGenerated(HttpExchange exchange, Request r, String type, long length, long seed, byte[] fixed) throws IOException {
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", type);
		headers.set("Accept-Ranges", "bytes");
		long from = 0, to = length - 1;
		int code = 200;
		String range = r.headers.getFirst("Range");
		if (range != null && range.trim().startsWith("bytes=") && !range.contains(",")) {
			String spec = range.trim().substring("bytes=".length()).trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					from = Math.max(0, length - Long.parseLong(spec.substring(1).trim()));
				} else if (dash > 0) {
					from = Long.parseLong(spec.substring(0, dash).trim());
					if (dash < spec.length() - 1) {
						to = Math.min(to, Long.parseLong(spec.substring(dash + 1).trim()));
					}
				}
				code = 206;
			} catch (NumberFormatException e) {
				from = 0;
				to = length - 1;
			}
			if (code == 206 && (from >= length || from > to)) {
				headers.set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			if (code == 206) {
				headers.set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			}
		}
		long count = to - from + 1;
		if ("HEAD".equals(r.method)) {
			headers.set("Content-Length", String.valueOf(count));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, count);
		OutputStream out = exchange.getResponseBody();
		byte[] buffer = new byte[65536];
		long position = from;
		try {
			while (position <= to) {
				int n = (int) Math.min(buffer.length, to - position + 1);
				if (fixed != null) {
					System.arraycopy(fixed, (int) position, buffer, 0, n);
				} else {
					MediaBytes.fill(seed, position, buffer, n);
				}
				out.write(buffer, 0, n);
				position += n;
			}
			out.close();
		} catch (IOException e) {
			// the client stopped reading (a player or a paused download): nothing more to send
		}
	}
}
