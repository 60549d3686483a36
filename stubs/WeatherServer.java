/*
 * Stand-in for the weather server's city guide, which can't be had here: it serves the four
 * /goweatherex/guide/ paths that BrowseCityActivity asks for, computing each answer from a small
 * data file (stubs/weather-data.txt). Run it with: java stubs/WeatherServer.java [port] [data file]
 * The app keeps its weather.example address; http.proxyHost/http.proxyPort point it here.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class WeatherServer {

	/** Each path: the kind it lists, the answer's array, the parent's kind and its parameter. */
	private static final String[][] LEVELS = {
			{ "continent", "continent", "continents", null, null },
			{ "country", "country", "countries", "continent", "continentid" },
			{ "state", "state", "states", "country", "countryid" },
			{ "cities", "city", "cities", "state", "stateid" } };

	private static final String NO_RESULT = "{\"head\":{\"result\":\"0\"}}";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/weather-data.txt");
		HttpServer server = start(port, data);
		System.out.println("Weather stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port, Path dataFile) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\\|"));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/goweatherex/guide/", exchange -> {
			byte[] body = answer(rows, exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String answer(List<String[]> rows, URI uri) throws IOException {
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
			}
		}
		String endpoint = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
		for (String[] level : LEVELS) {
			if (!level[0].equals(endpoint)) {
				continue;
			}
			String[] parent = level[3] == null ? null : find(rows, level[3], query.get(level[4]));
			if (level[3] != null && parent == null) {
				return NO_RESULT;
			}
			List<String[]> children = new ArrayList<>();
			for (String[] row : rows) {
				if (row[0].equals(level[1]) && row[2].equals(parent == null ? "0" : parent[1])) {
					children.add(row);
				}
			}
			StringBuilder json = new StringBuilder("{\"head\":{\"result\":\"1\"}");
			if (level[1].equals("city")) {
				json.append(",\"filterList\":").append(filter(children, query.get("alphabet")));
			}
			json.append(",\"").append(level[2]).append("\":[");
			for (String[] child : children) {
				json.append(json.charAt(json.length() - 1) == '[' ? "{" : ",{");
				json.append(quote(level[1])).append(':').append(quote(child[3]));
				if (level[1].equals("city")) {
					json.append(",\"cityId\":").append(quote(child[1]))
							.append(",\"state\":").append(quote(parent[3]))
							.append(",\"country\":").append(quote(find(rows, "country", parent[2])[3]))
							.append(",\"timeZone\":").append(quote(child[4]));
				} else {
					json.append(',').append(quote(level[1] + "Id")).append(':').append(child[1]);
				}
				json.append('}');
			}
			return json.append("]}").toString();
		}
		return NO_RESULT;
	}

	/**
	 * Keeps the cities that start with the letter asked for; with none asked and more than ten
	 * cities, answers their first letters instead of the cities. Returns the filterList's JSON.
	 */
	private static String filter(List<String[]> cities, String alphabet) {
		if (alphabet != null) {
			cities.removeIf(city -> !city[3].toUpperCase().startsWith(alphabet.toUpperCase()));
		} else if (cities.size() > 10) {
			TreeSet<String> letters = new TreeSet<>();
			for (String[] city : cities) {
				letters.add(city[3].substring(0, 1).toUpperCase());
			}
			cities.clear();
			return quote(String.join(", ", letters));
		}
		return "null";
	}

	private static String[] find(List<String[]> rows, String kind, String id) {
		for (String[] row : rows) {
			if (row[0].equals(kind) && row[1].equals(id)) {
				return row;
			}
		}
		return null;
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
