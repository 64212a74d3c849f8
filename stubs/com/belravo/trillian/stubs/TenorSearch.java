/*
 * Stands in for the GIF search service the app's MediaServerDownloader asks (https://api.tenor.com/v1/
 * search?q=..&key=..&contentfilter=.., v1/trending?key=.., v1/gifs?key=..&ids=..; the key must be
 * this server's apiKey) and for the host
 * that serves the GIF files it lists. Answers are computed from an in-memory catalogue that a run
 * fills with addGif: a search matches every word of q against each GIF's title and tags; trending
 * lists the catalogue newest first; gifs?ids= gives the GIFs asked for. Each result has the fields
 * the app reads: "itemurl" (https://tenor.com/view/<slug>-gif-<id>) and a "media" array whose entry
 * has "gif" and "tinygif" objects with "url", "dims" [width, height] and "size". The files are
 * served from /tenor-media/<id>/<kind>.gif on the same server. SessionServer routes /v1/ and
 * /tenor-media/ here; a run reaches api.tenor.com and the media host through SessionServer as its HTTP proxy.
 */
package com.belravo.trillian.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenorSearch {

	/** One GIF of the catalogue. */
	static final class Gif {
		final String id;
		final String title;
		final String[] tags;
		final byte[] data;
		final int width;
		final int height;

		Gif(String id, String title, String[] tags, byte[] data, int width, int height) {
			this.id = id;
			this.title = title;
			this.tags = tags;
			this.data = data;
			this.width = width;
			this.height = height;
		}
	}

	private final Map<String, Gif> gifs = new LinkedHashMap<>();
	private final String mediaBase;
	/**
	 * The API key this service accepts, made when it starts. The app sends the account setting
	 * "trillian.tenor.key" (TrillianAPI.GetTenorAPIKey), so the session server hands this value out.
	 */
	public final String apiKey = Long.toHexString(new java.security.SecureRandom().nextLong());

	/** mediaBase: scheme and host the GIF files are fetched from, e.g. "https://media.tenor.com". */
	public TenorSearch(String mediaBase) {
		this.mediaBase = mediaBase;
	}

	public synchronized void addGif(String id, String title, String[] tags, byte[] data, int width, int height) {
		gifs.put(id, new Gif(id, title, tags, data, width, height));
	}

	public static boolean handles(String path) {
		return path.startsWith("/v1/") || path.startsWith("/tenor-media/");
	}

	/**
	 * Returns {status, content type, body (ISO-8859-1 string of the bytes)} for a GET of path?query.
	 */
	public synchronized String[] answer(String path, String query) {
		try {
			return answerJson(path, query);
		} catch (JSONException e) {
			return new String[] {"500", "text/plain", ""};
		}
	}

	private String[] answerJson(String path, String query) throws JSONException {
		Map<String, String> p = parseQuery(query);
		if (path.startsWith("/tenor-media/")) {
			String[] parts = path.substring("/tenor-media/".length()).split("/");
			Gif g = parts.length == 2 ? gifs.get(parts[0]) : null;
			if (g == null)
				return new String[] {"404", "text/plain", ""};
			return new String[] {"200", "image/gif", new String(g.data, StandardCharsets.ISO_8859_1)};
		}
		if (!apiKey.equals(p.get("key")))
			return new String[] {"401", "application/json", "{\"error\":\"invalid key\"}"};
		List<Gif> found = new ArrayList<>();
		if (path.equals("/v1/search")) {
			String[] words = p.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
			for (Gif g : gifs.values())
				if (matches(g, words))
					found.add(g);
		} else if (path.equals("/v1/trending")) {
			for (Gif g : gifs.values())
				found.add(0, g);
		} else if (path.equals("/v1/gifs")) {
			for (String id : p.getOrDefault("ids", "").split(",")) {
				Gif g = gifs.get(id);
				if (g != null)
					found.add(g);
			}
		} else {
			return new String[] {"404", "application/json", "{}"};
		}
		JSONArray results = new JSONArray();
		for (Gif g : found)
			results.put(result(g));
		JSONObject root = new JSONObject();
		root.put("results", results);
		root.put("next", String.valueOf(found.size()));
		return new String[] {"200", "application/json", root.toString()};
	}

	private static boolean matches(Gif g, String[] words) {
		StringBuilder text = new StringBuilder(g.title.toLowerCase(Locale.ROOT));
		for (String t : g.tags)
			text.append(' ').append(t.toLowerCase(Locale.ROOT));
		for (String w : words)
			if (!w.isEmpty() && text.indexOf(w) < 0)
				return false;
		return true;
	}

	private JSONObject result(Gif g) throws JSONException {
		String slug = g.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
		JSONObject gif = new JSONObject();
		gif.put("url", mediaBase + "/tenor-media/" + g.id + "/gif.gif");
		gif.put("dims", new JSONArray().put(g.width).put(g.height));
		gif.put("size", g.data.length);
		JSONObject tiny = new JSONObject();
		tiny.put("url", mediaBase + "/tenor-media/" + g.id + "/tinygif.gif");
		tiny.put("dims", new JSONArray().put(g.width).put(g.height));
		tiny.put("size", g.data.length);
		JSONObject media = new JSONObject();
		media.put("gif", gif);
		media.put("tinygif", tiny);
		JSONObject r = new JSONObject();
		r.put("id", g.id);
		r.put("title", g.title);
		r.put("itemurl", "https://tenor.com/view/" + (slug.isEmpty() ? "gif" : slug) + "-gif-" + g.id);
		r.put("media", new JSONArray().put(media));
		return r;
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		if (query == null)
			return m;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int e = pair.indexOf('=');
			String k = e < 0 ? pair : pair.substring(0, e);
			String v = e < 0 ? "" : pair.substring(e + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}
}
