/*
 * Stand-in for the app's content server (compiled for the tests and the start command only, not into the app).
 * The data of content.json beside this file, indexed by id, and the JSON shapes in which the app's models read it
 * (key names are the public field names of the app's models). Counts and times that follow from other data
 * (track counts, play counts, last update) are computed here, with the plays posted in this session.
 */
package com.ximalaya.subting.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ContentData {

	/** The data file, relative to the project root (the working directory of Maven's tests and of the start command). */
	public static final String DATA_PATH = "stubs/server/com/ximalaya/subting/stub/content.json";

	public final JSONObject settings;
	public final List<JSONObject> subappList = new ArrayList<JSONObject>();
	public final List<JSONObject> categoryList = new ArrayList<JSONObject>();
	public final List<JSONObject> albumList = new ArrayList<JSONObject>();
	public final List<JSONObject> subjectList = new ArrayList<JSONObject>();
	public final List<JSONObject> adList = new ArrayList<JSONObject>();
	public final List<JSONObject> releaseList = new ArrayList<JSONObject>();

	private final Map<Long, JSONObject> subapps = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> categories = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> albums = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> tracks = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> albumOfTrack = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> subjects = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> focusImages = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> selected = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> activities = new LinkedHashMap<Long, JSONObject>();

	/** plays posted in this session (POST .../tracks/{id}/played), by track id */
	private final Map<Long, Integer> sessionPlays = new ConcurrentHashMap<Long, Integer>();

	private final String fileHost;
	private final String pageHost;
	public final int pageSize;

	public ContentData(JSONObject root) {
		settings = root.getJSONObject("settings");
		fileHost = settings.getString("fileHost");
		pageHost = settings.getString("pageHost");
		pageSize = settings.getIntValue("pageSize");
		index(root.getJSONArray("subapps"), "id", subapps, subappList);
		index(root.getJSONArray("users"), "uid", users, null);
		index(root.getJSONArray("categories"), "id", categories, categoryList);
		index(root.getJSONArray("albums"), "id", albums, albumList);
		index(root.getJSONArray("subjects"), "id", subjects, subjectList);
		index(root.getJSONArray("focusImages"), "id", focusImages, null);
		index(root.getJSONArray("selected"), "id", selected, null);
		index(root.getJSONArray("activities"), "id", activities, null);
		index(root.getJSONArray("ads"), "id", new LinkedHashMap<Long, JSONObject>(), adList);
		index(root.getJSONArray("releases"), "appid", new LinkedHashMap<Long, JSONObject>(), releaseList);
		for (JSONObject album : albumList) {
			JSONArray list = album.getJSONArray("tracks");
			for (int i = 0; i < list.size(); i++) {
				JSONObject track = list.getJSONObject(i);
				track.put("orderNum", i + 1);
				tracks.put(track.getLong("id"), track);
				albumOfTrack.put(track.getLong("id"), album);
			}
		}
	}

	private static void index(JSONArray array, String key, Map<Long, JSONObject> map, List<JSONObject> list) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = array.getJSONObject(i);
			map.put(item.getLong(key), item);
			if (list != null) {
				list.add(item);
			}
		}
	}

	/** Reads the data file: the system property content.server.data, else content.json on the classpath beside this class, else {@link #DATA_PATH} from the working directory or Maven's basedir. */
	public static ContentData load() throws IOException {
		InputStream in = null;
		String path = System.getProperty("content.server.data");
		if (path != null) {
			in = new FileInputStream(path);
		}
		if (in == null) {
			in = ContentData.class.getResourceAsStream("content.json");
		}
		if (in == null) {
			File file = new File(DATA_PATH);
			if (!file.isFile() && System.getProperty("basedir") != null) {
				file = new File(System.getProperty("basedir"), DATA_PATH);
			}
			in = new FileInputStream(file);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return new ContentData(JSON.parseObject(new String(out.toByteArray(), "UTF-8")));
		} finally {
			in.close();
		}
	}

	// ---------------------------------------------------------------------------------------------- look-ups

	public JSONObject subapp(long id) { return subapps.get(id); }
	public JSONObject user(long uid) { return users.get(uid); }
	public JSONObject category(long id) { return categories.get(id); }
	public JSONObject album(long id) { return albums.get(id); }
	public JSONObject track(long id) { return tracks.get(id); }
	public JSONObject albumOf(JSONObject track) { return albumOfTrack.get(track.getLong("id")); }
	public JSONObject subject(long id) { return subjects.get(id); }
	public JSONObject focusImage(long id) { return focusImages.get(id); }
	public JSONObject selected(long id) { return selected.get(id); }
	public JSONObject activity(long id) { return activities.get(id); }

	public List<JSONObject> albums(JSONArray ids) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; ids != null && i < ids.size(); i++) {
			JSONObject album = album(ids.getLongValue(i));
			if (album != null) {
				list.add(album);
			}
		}
		return list;
	}

	public List<JSONObject> tracks(JSONArray ids) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; ids != null && i < ids.size(); i++) {
			JSONObject track = track(ids.getLongValue(i));
			if (track != null) {
				list.add(track);
			}
		}
		return list;
	}

	public List<JSONObject> tracksOf(JSONObject album) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = album.getJSONArray("tracks");
		for (int i = 0; i < array.size(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/** The albums a sub-app offers, by its type: its hosts' (1, 2), its album (3), its categories' (4, 5), all (6, 7). */
	public List<JSONObject> albumsOf(JSONObject subapp) {
		int type = subapp.getIntValue("type");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject album : albumList) {
			long uid = album.getLongValue("uid");
			long categoryId = album.getLongValue("categoryId");
			boolean in;
			switch (type) {
			case 1:
				in = contains(subapp.getJSONArray("uids"), uid);
				break;
			case 2:
				in = subapp.getLongValue("uid") == uid;
				break;
			case 3:
				in = subapp.getLongValue("albumId") == album.getLongValue("id");
				break;
			case 4:
				in = contains(subapp.getJSONArray("categoryIds"), categoryId);
				break;
			case 5:
				in = subapp.getLongValue("categoryId") == categoryId;
				break;
			default:
				in = true;
			}
			if (in) {
				list.add(album);
			}
		}
		return list;
	}

	/** The categories a sub-app shows: those it names, else those of its albums. */
	public List<JSONObject> categoriesOf(JSONObject subapp) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (subapp.containsKey("categoryId")) {
			list.add(category(subapp.getLongValue("categoryId")));
		} else if (subapp.containsKey("categoryIds")) {
			JSONArray ids = subapp.getJSONArray("categoryIds");
			for (int i = 0; i < ids.size(); i++) {
				list.add(category(ids.getLongValue(i)));
			}
		} else if (subapp.getIntValue("type") == 6 || subapp.getIntValue("type") == 7) {
			list.addAll(categoryList);
		} else {
			for (JSONObject album : albumsOf(subapp)) {
				JSONObject category = category(album.getLongValue("categoryId"));
				if (category != null && !list.contains(category)) {
					list.add(category);
				}
			}
		}
		return list;
	}

	/** The albums of a category (all, or those with the tag), of those the sub-app offers. */
	public List<JSONObject> albumsOfCategory(JSONObject subapp, long categoryId, String tag) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject album : albumsOf(subapp)) {
			if (album.getLongValue("categoryId") == categoryId
					&& (tag == null || album.getJSONArray("tags").contains(tag))) {
				list.add(album);
			}
		}
		return list;
	}

	public static boolean contains(JSONArray array, long value) {
		for (int i = 0; array != null && i < array.size(); i++) {
			if (array.getLongValue(i) == value) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------------- computed values

	public synchronized void addPlay(long trackId) {
		Integer n = sessionPlays.get(trackId);
		sessionPlays.put(trackId, n == null ? 1 : n + 1);
	}

	public int plays(JSONObject track) {
		Integer n = sessionPlays.get(track.getLong("id"));
		return track.getIntValue("plays") + (n == null ? 0 : n);
	}

	public int plays(List<JSONObject> trackList) {
		int sum = 0;
		for (JSONObject track : trackList) {
			sum += plays(track);
		}
		return sum;
	}

	/** The last added track of an album. */
	public JSONObject lastTrack(JSONObject album) {
		JSONObject last = null;
		for (JSONObject track : tracksOf(album)) {
			if (last == null || track.getLongValue("createdAt") >= last.getLongValue("createdAt")) {
				last = track;
			}
		}
		return last;
	}

	/** An album is updated when a track is added to it. */
	public long updatedAt(JSONObject album) {
		JSONObject last = lastTrack(album);
		return Math.max(album.getLongValue("createdAt"), last == null ? 0 : last.getLongValue("createdAt"));
	}

	public int sizeOf(JSONObject track, int kbps) {
		return track.getIntValue("duration") * kbps * 1000 / 8;
	}

	public String image(String name) {
		return fileHost + name + ".jpg";
	}

	public String audioUrl(JSONObject track, int kbps) {
		return fileHost + "track_" + track.getLong("id") + "_" + kbps + ".mp3";
	}

	public String page(String kind, long id) {
		return pageHost + kind + "/" + id;
	}

	public static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private String nickname(long uid) {
		JSONObject user = user(uid);
		return user == null ? "" : user.getString("nickname");
	}

	private String userLogo(long uid, String size) {
		return image("user_" + uid + "_" + size);
	}

	private static String join(JSONArray array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; array != null && i < array.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(array.getString(i));
		}
		return sb.toString();
	}

	/** A JSONObject that keeps its keys in the order given: key, value, key, value, ... */
	public static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	// ---------------------------------------------------------------------------------------------- shapes

	/** model/submodel/PeopleModel */
	public JSONObject people(JSONObject user) {
		long uid = user.getLongValue("uid");
		int count = 0;
		for (JSONObject album : albumList) {
			if (album.getLongValue("uid") == uid) {
				count++;
			}
		}
		return obj("uid", uid, "nickname", user.getString("nickname"), "mediumLogo", userLogo(uid, "medium"),
				"albums", count, "personDescribe", user.getString("intro"));
	}

	/** model/album/AlbumModel */
	public JSONObject albumModel(JSONObject album) {
		long id = album.getLongValue("id");
		long uid = album.getLongValue("uid");
		List<JSONObject> trackList = tracksOf(album);
		JSONObject user = user(uid);
		return obj("albumId", id, "id", id, "title", album.getString("title"), "intro", album.getString("intro"),
				"richIntro", album.getString("intro"), "tags", join(album.getJSONArray("tags")),
				"coverLarge", image("album_" + id + "_large"), "coverWebLarge", image("album_" + id + "_large"),
				"coverSmall", image("album_" + id + "_small"), "album_cover_path_86", image("album_" + id + "_86"),
				"shares", album.getIntValue("shares"), "tracks", trackList.size(), "tracks_counts", trackList.size(),
				"uid", uid, "nickname", nickname(uid), "avatarPath", userLogo(uid, "small"), "smallLogo", userLogo(uid, "small"),
				"isVerified", user != null && user.getBooleanValue("verified"), "categoryId", album.getLongValue("categoryId"),
				"createdAt", album.getLongValue("createdAt"), "updatedAt", updatedAt(album), "playCount", plays(trackList));
	}

	/** model/album/AlbumModelNew (lists of Discover, categories, related albums, subjects) */
	public JSONObject albumModelNew(JSONObject album) {
		long id = album.getLongValue("id");
		long uid = album.getLongValue("uid");
		List<JSONObject> trackList = tracksOf(album);
		JSONObject last = lastTrack(album);
		JSONObject user = user(uid);
		boolean verified = user != null && user.getBooleanValue("verified");
		long createdAt = album.getLongValue("createdAt");
		long updatedAt = updatedAt(album);
		int plays = plays(trackList);
		JSONObject o = obj("id", id, "album_id", id, "uid", uid, "album_uid", uid, "category_id", album.getLongValue("categoryId"),
				"title", album.getString("title"), "intro", album.getString("intro"), "short_intro", album.getString("intro"),
				"tags", join(album.getJSONArray("tags")), "is_public", true, "is_publish", true,
				"cover_path", image("album_" + id + "_small"), "coverSmall", image("album_" + id + "_small"),
				"coverLarge", image("album_" + id + "_large"), "album_cover_path_86", image("album_" + id + "_86"),
				"album_cover_path_290", image("album_" + id + "_large"), "album_cover_path_640", image("album_" + id + "_large"),
				"nickname", nickname(uid), "album_nickname", nickname(uid), "avatar_path", userLogo(uid, "small"),
				"is_v", verified, "isVerified", verified,
				"created_at", date(createdAt), "updated_at", date(updatedAt), "createdAt", createdAt, "updatedAt", updatedAt,
				"plays_counts", plays, "playsCounts", plays,
				"tracks", trackList.size(), "tracks_counts", trackList.size(), "track_counts", trackList.size(), "tracksCounts", trackList.size(),
				"is_finished", album.getIntValue("finished"), "finished", album.getIntValue("finished"));
		if (last != null) {
			o.put("last_uptrack_id", last.getLongValue("id"));
			o.put("last_uptrack_title", last.getString("title"));
			o.put("last_uptrack_at", date(last.getLongValue("createdAt")));
			o.put("lastUptrackAt", last.getLongValue("createdAt"));
			o.put("last_uptrack_cover_path", image("track_" + last.getLongValue("id") + "_small"));
		}
		return o;
	}

	/** model/album/HotAlbum (the albums of index/{id} for one category, common_tag, common_category) */
	public JSONObject hotAlbum(JSONObject album) {
		long id = album.getLongValue("id");
		long uid = album.getLongValue("uid");
		JSONObject user = user(uid);
		return obj("id", id, "album_id", id, "title", album.getString("title"), "intro", album.getString("intro"),
				"category_id", album.getLongValue("categoryId"), "cover_path", image("album_" + id + "_small"),
				"cover_path_86", image("album_" + id + "_86"), "coverSmall", image("album_" + id + "_small"),
				"coverLarge", image("album_" + id + "_large"), "uid", uid, "nickname", nickname(uid),
				"is_v", user != null && user.getBooleanValue("verified"), "selected", false,
				"createdAt", album.getLongValue("createdAt"), "updatedAt", updatedAt(album));
	}

	/** model/album/HotAlbumNew (album list of a focus image) */
	public JSONObject hotAlbumNew(JSONObject album) {
		long id = album.getLongValue("id");
		JSONObject last = lastTrack(album);
		List<JSONObject> trackList = tracksOf(album);
		return obj("albumId", id, "albumUid", album.getLongValue("uid"), "title", album.getString("title"),
				"intro", album.getString("intro"), "coverSmall", image("album_" + id + "_small"),
				"coverLarge", image("album_" + id + "_large"), "playsCounts", plays(trackList),
				"tracksCounts", trackList.size(), "sharesCounts", album.getIntValue("shares"),
				"lastUptrackAt", last == null ? 0 : last.getLongValue("createdAt"), "isFavorite", false);
	}

	/** model/search/SearchAlbum */
	public JSONObject searchAlbum(JSONObject album) {
		long id = album.getLongValue("id");
		long uid = album.getLongValue("uid");
		JSONObject user = user(uid);
		return obj("id", id, "title", album.getString("title"), "intro", album.getString("intro"),
				"category_id", album.getIntValue("categoryId"), "tracks", tracksOf(album).size(), "uid", uid,
				"nickname", nickname(uid), "avatar_path", userLogo(uid, "small"), "cover_path", image("album_" + id + "_small"),
				"is_public", true, "is_v", user != null && user.getBooleanValue("verified"), "user_source", 1,
				"created_at", album.getLongValue("createdAt"), "updated_at", updatedAt(album));
	}

	/** model/category/Category */
	public JSONObject category(JSONObject category) {
		long id = category.getLongValue("id");
		return obj("category_id", id, "title", category.getString("title"), "cover", image("category_" + id));
	}

	/** model/category/CategoryTag, one per tag of the category */
	public JSONArray tags(JSONObject category) {
		JSONArray list = new JSONArray();
		JSONArray tags = category.getJSONArray("tags");
		for (int i = 0; i < tags.size(); i++) {
			list.add(obj("position", i + 1, "name", tags.getString(i),
					"cover", image("tag_" + category.getLongValue("id") + "_" + (i + 1))));
		}
		return list;
	}

	/** model/sound/AlbumSoundModel */
	public JSONObject albumSound(JSONObject track) {
		long id = track.getLongValue("id");
		JSONObject album = albumOf(track);
		return obj("trackId", id, "title", track.getString("title"), "duration", track.getIntValue("duration"),
				"albumId", album.getLongValue("id"), "albumUid", album.getLongValue("uid"),
				"coverSmall", image("track_" + id + "_small"), "coverLarge", image("track_" + id + "_large"),
				"playUrl32", audioUrl(track, 32), "playUrl64", audioUrl(track, 64),
				"mp3size_32", sizeOf(track, 32), "mp3size_64", sizeOf(track, 64),
				"createdAt", track.getLongValue("createdAt"), "playtimes", plays(track));
	}

	/** model/sound/HotSoundNew (sound list of a focus image) */
	public JSONObject hotSoundNew(JSONObject track) {
		long id = track.getLongValue("id");
		JSONObject album = albumOf(track);
		return obj("id", id, "title", track.getString("title"), "intro", track.getString("intro"),
				"uid", album.getLongValue("uid"), "duration", track.getIntValue("duration"),
				"albumId", album.getLongValue("id"), "albumTitle", album.getString("title"),
				"coverSmall", image("track_" + id + "_small"), "coverLarge", image("track_" + id + "_large"),
				"playPath32", audioUrl(track, 32), "playPath64", audioUrl(track, 64),
				"createdAt", track.getLongValue("createdAt"), "playsCounts", plays(track), "sharesCounts", track.getIntValue("shares"));
	}

	/** model/sound/SoundInfoNew (sounds of a subject) */
	public JSONObject soundInfoNew(JSONObject track) {
		long id = track.getLongValue("id");
		JSONObject album = albumOf(track);
		long uid = album.getLongValue("uid");
		return obj("id", id, "title", track.getString("title"), "uid", uid, "nickname", nickname(uid),
				"duration", track.getIntValue("duration"), "albumId", album.getLongValue("id"), "albumTitle", album.getString("title"),
				"albumCoverPath", image("album_" + album.getLongValue("id") + "_small"),
				"coverSmall", image("track_" + id + "_small"), "coverWebSmall", image("track_" + id + "_small"),
				"coverLarge", image("track_" + id + "_large"),
				"playPath32", audioUrl(track, 32), "playPath64", audioUrl(track, 64),
				"createdAt", track.getLongValue("createdAt"), "playsCounts", plays(track),
				"commentsCounts", track.getIntValue("comments"), "favoritesCounts", track.getIntValue("likes"),
				"sharesCounts", track.getIntValue("shares"), "isRelay", false, "isFavorite", false, "userSource", 1);
	}

	/**
	 * The details of one sound, read as model/sound/SoundDetails (SoundInfo's names) by the player and as
	 * SoundDetailModel by the push/focus/web "play by id" path: both sets of names.
	 */
	public JSONObject trackDetail(JSONObject track) {
		long id = track.getLongValue("id");
		JSONObject album = albumOf(track);
		long albumId = album.getLongValue("id");
		long uid = album.getLongValue("uid");
		JSONObject category = category(album.getLongValue("categoryId"));
		String intro = track.getString("intro") == null ? "" : track.getString("intro");
		return obj("ret", 0, "trackId", id, "title", track.getString("title"), "intro", intro, "rich_intro", intro,
				"lyric", track.getString("lyric") == null ? "" : track.getString("lyric"),
				"tags", join(album.getJSONArray("tags")), "uid", uid, "nickname", nickname(uid),
				"smallLogo", userLogo(uid, "small"), "userCoverPath", userLogo(uid, "small"),
				"coverSmall", image("track_" + id + "_small"), "coverLarge", image("track_" + id + "_large"),
				"albumId", albumId, "albumTitle", album.getString("title"), "albumName", album.getString("title"),
				"albumCoverPath", image("album_" + albumId + "_small"),
				"categoryId", album.getIntValue("categoryId"), "categoryName", category == null ? "" : category.getString("title"),
				"playUrl32", audioUrl(track, 32), "playUrl64", audioUrl(track, 64),
				"mp3size_32", sizeOf(track, 32), "mp3size_64", sizeOf(track, 64), "filesize", sizeOf(track, 64),
				"duration", track.getIntValue("duration"), "orderNum", track.getIntValue("orderNum"),
				"createdAt", track.getLongValue("createdAt"), "create_at", track.getLongValue("createdAt"),
				"playtimes", plays(track), "plays_counts", plays(track),
				"likes", track.getIntValue("likes"), "favorites_counts", track.getIntValue("likes"),
				"comments", track.getIntValue("comments"), "comments_counts", track.getIntValue("comments"),
				"shares", track.getIntValue("shares"), "shares_counts", track.getIntValue("shares"),
				"isLike", false, "is_favorited", false, "isRelay", false, "isPublic", true, "processState", 2, "opType", 1,
				"user_source", 1, "trackBlocks", new JSONArray());
	}

	/** communication/SoundDownloadData (one sound of an album download) */
	public JSONObject soundDownload(JSONObject track) {
		long id = track.getLongValue("id");
		return obj("trackId", id, "title", track.getString("title"), "coverSmall", image("track_" + id + "_small"),
				"duration", track.getIntValue("duration"), "playtimes", plays(track),
				"downloadUrl", audioUrl(track, 64), "playUrl32", audioUrl(track, 32), "playUrl64", audioUrl(track, 64),
				"albumId", albumOf(track).getLongValue("id"), "orderNum", track.getIntValue("orderNum"),
				"createdAt", track.getLongValue("createdAt"));
	}

	/** model/subject/SubjectModel */
	public JSONObject subjectModel(JSONObject subject) {
		long id = subject.getLongValue("id");
		long uid = subject.getLongValue("uid");
		JSONObject user = user(uid);
		return obj("subjectId", id, "title", subject.getString("title"), "intro", subject.getString("intro"),
				"contentType", subject.getIntValue("contentType"), "releasedAt", subject.getLongValue("releasedAt"),
				"coverPathSmall", image("subject_" + id + "_small"), "coverPathBig", image("subject_" + id + "_big"),
				"uid", uid, "nickname", nickname(uid), "smallLogo", userLogo(uid, "small"),
				"personalSignature", user == null ? "" : user.getString("intro"));
	}

	/** model/finding/FocusImage */
	public JSONObject focusImage(JSONObject focus) {
		long id = focus.getLongValue("id");
		return obj("id", id, "type", focus.getIntValue("type"), "shortTitle", focus.getString("shortTitle"),
				"longTitle", focus.getString("longTitle"), "pic", image("focus_" + id),
				"albumId", focus.getLongValue("albumId"), "trackId", focus.getLongValue("trackId"),
				"url", focus.getString("url") == null ? "" : focus.getString("url"));
	}

	/** model/ad/AppAd (upgrade ads, player ads) */
	public JSONObject appAd(JSONObject ad) {
		return obj("name", ad.getString("name"), "linkType", ad.getIntValue("linkType"), "link", ad.getString("link"),
				"cover", image("ad_" + ad.getLongValue("id")), "intro", ad.getString("intro"),
				"description", ad.getString("description"), "displayType", ad.getIntValue("displayType"),
				"auto", false, "isMoRen", false, "position", ad.getIntValue("position"), "androidCommontLock", 0,
				"scheme", ad.getString("scheme") == null ? "" : ad.getString("scheme"));
	}

	/** model/ad/FeedAd (banner ads) */
	public JSONObject feedAd(JSONObject ad) {
		return obj("name", ad.getString("name"), "cover", image("ad_" + ad.getLongValue("id")),
				"pic_url", image("ad_" + ad.getLongValue("id")), "link", ad.getString("link"), "web_url", ad.getString("link"));
	}

	/** model/ad/Recommend (recommended apps) */
	public JSONObject recommend(JSONObject ad) {
		return obj("name", ad.getString("name"), "link", ad.getString("link"), "cover", image("ad_" + ad.getLongValue("id")),
				"description", ad.getString("description"), "position", ad.getIntValue("position"));
	}

	public List<JSONObject> adsOf(String slot) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject ad : adList) {
			if (ad.getString("slot").equals(slot)) {
				list.add(ad);
			}
		}
		return list;
	}

	/** The newest release of an app, or null. */
	public JSONObject release(long appid) {
		JSONObject newest = null;
		for (JSONObject release : releaseList) {
			if (release.getLongValue("appid") == appid
					&& (newest == null || compareVersions(release.getString("version"), newest.getString("version")) > 0)) {
				newest = release;
			}
		}
		return newest;
	}

	/** Compares dotted version names number by number ("1.10" > "1.9"). */
	public static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length ? number(x[i]) : 0;
			int n = i < y.length ? number(y[i]) : 0;
			if (m != n) {
				return m < n ? -1 : 1;
			}
		}
		return 0;
	}

	private static int number(String s) {
		String digits = s.replaceAll("[^0-9].*$", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	// ---------------------------------------------------------------------------------------------- lists

	/** One page (1-based) of a list. */
	public static <T> List<T> page(List<T> list, int pageId, int perPage) {
		int from = Math.max(0, (pageId - 1) * perPage);
		if (from >= list.size() || perPage <= 0) {
			return Collections.emptyList();
		}
		return list.subList(from, Math.min(list.size(), from + perPage));
	}

	public static int maxPageId(int total, int perPage) {
		return perPage <= 0 ? 0 : (total + perPage - 1) / perPage;
	}
}
