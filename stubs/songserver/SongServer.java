// Stand-in for the song sites that the app reads (the search pages, the second search source, the
// top-songs page, the Bollywood list, the update file and the song files): a small HTTP server on
// 127.0.0.1 that builds every reply from the songs in catalogue.tsv and the request.
// Alone from a shell: java -cp target/classes songserver.SongServer [port [versionCode]]
package songserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

public final class SongServer {

	static final class Song {
		String title, artist, film, lists;
		int length;
		long size;

		String file() {
			return title.toLowerCase(Locale.ROOT).replace(' ', '-') + ".mp3";
		}

		/** Every word is in the title or the artist, in any case. */
		boolean matches(String[] words) {
			String text = (title + " " + artist).toLowerCase(Locale.ROOT);
			for (String word : words) {
				if (!text.contains(word)) {
					return false;
				}
			}
			return words.length > 0;
		}
	}

	private final List<Song> songs = new ArrayList<Song>();
	private final HttpServer server;
	private volatile int versionCode = 1;

	private SongServer(int port) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				SongServer.class.getResourceAsStream("catalogue.tsv"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split("\t", -1);
			Song song = new Song();
			song.title = f[0];
			song.artist = f[1];
			song.film = f[2];
			song.length = Integer.parseInt(f[3]);
			song.size = Long.parseLong(f[4]);
			song.lists = f[5];
			songs.add(song);
		}
		in.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	/** Starts a server on the port; 0 takes any free one. */
	public static SongServer start(int port) throws IOException {
		SongServer songServer = new SongServer(port);
		songServer.server.start();
		return songServer;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The version code that the update file gives. */
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		try {
			if (path.equals("/")) {
				StringBuilder page = new StringBuilder("<html><body>");
				for (Song song : songs) {
					if (song.lists.contains("t")) {
						page.append("<div id=\"topsong\"><div id=\"topright\"><a href=\"/mp3/")
								.append(song.title.toLowerCase(Locale.ROOT).replace(' ', '_')).append(".html\">")
								.append(song.title).append(" - ").append(song.artist).append("</a><span>")
								.append(song.film).append("</span></div></div>\n");
					}
				}
				reply(exchange, 200, "text/html", page.append("</body></html>").toString());
			} else if (path.startsWith("/mp3/") && path.endsWith(".html")) {
				String[] words = words(path.substring(5, path.length() - 5).replace('_', ' '));
				StringBuilder page = new StringBuilder("<html><body>");
				for (Song song : songs) {
					if (song.matches(words)) {
						page.append("<div id=\"song_html\"><div class=\"left\">").append(details(song))
								.append("</div><div id=\"right_song\">").append(song.title).append(" - ")
								.append(song.artist).append("</div><a href=\"/songs/").append(song.file())
								.append("\">Download</a></div>\n");
					}
				}
				reply(exchange, 200, "text/html", page.append("</body></html>").toString());
			} else if (path.equals("/browser-extension/search")) {
				String[] words = words(param(exchange, "q"));
				String limit = param(exchange, "limit");
				List<Song> found = new ArrayList<Song>();
				for (Song song : songs) {
					if (song.matches(words) && (limit.isEmpty() || found.size() < Integer.parseInt(limit))) {
						found.add(song);
					}
				}
				reply(exchange, 200, "application/json", tracks(found, base));
			} else if (path.equals("/geet/geetlist.json")) {
				List<Song> found = new ArrayList<Song>();
				for (Song song : songs) {
					if (song.lists.contains("b")) {
						found.add(song);
					}
				}
				reply(exchange, 200, "application/json", tracks(found, base));
			} else if (path.equals("/version.json")) {
				reply(exchange, 200, "application/json", "{\"versionCode\": " + versionCode + "}");
			} else if (path.startsWith("/songs/") && song(path.substring(7)) != null) {
				sendSong(exchange, song(path.substring(7)));
			} else {
				reply(exchange, 404, "text/plain", "Not found: " + path);
			}
		} finally {
			exchange.close();
		}
	}

	private Song song(String file) {
		for (Song song : songs) {
			if (song.file().equals(file)) {
				return song;
			}
		}
		return null;
	}

	private static String[] words(String text) {
		String trimmed = text.trim().toLowerCase(Locale.ROOT);
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	private static String param(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	private static String details(Song song) {
		return String.format(Locale.ROOT, "%d:%02d, %.2f MB, %s", song.length / 60, song.length % 60,
				song.size / 1048576.0, song.film);
	}

	private static String tracks(List<Song> found, String base) {
		StringBuilder json = new StringBuilder("{\"tracks\":[");
		for (Song song : found) {
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"track\":").append(quote(song.title))
					.append(",\"artist\":").append(quote(song.artist)).append(",\"file\":")
					.append(quote(base + "/songs/" + song.file())).append(",\"length\":\"").append(song.length)
					.append("\",\"size\":\"").append(song.size).append("\"}");
		}
		return json.append("]}").toString();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/**
	 * The song's bytes, the same for every request of it, sent at about 3 MB/s
	 * so that a download can be watched and cancelled.
	 */
	private static void sendSong(HttpExchange exchange, Song song) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, song.size);
		OutputStream out = exchange.getResponseBody();
		// The body is pseudo-random bytes rather than MPEG audio, so a downloaded file has the
		// size the catalogue gives but will not play, unlike a real song file served as
		// audio/mpeg.
		Random bytes = new Random(song.file().hashCode());
		byte[] chunk = new byte[65536];
		for (long sent = 0; sent < song.size; sent += chunk.length) {
			bytes.nextBytes(chunk);
			out.write(chunk, 0, (int) Math.min(chunk.length, song.size - sent));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		SongServer songServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		if (args.length > 1) {
			songServer.setVersionCode(Integer.parseInt(args[1]));
		}
		System.out.println("Song server at " + songServer.url());
	}
}
