// Stand-in for the railway site (pass.rw.by), which can't be reached from tests: a local HTTP server
// that builds the station search, route, station, train and board pages from the timetable in
// timetable.txt (a class-path resource next to this class), in the forms the app's parsers read.
package stub.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToIntFunction;

public class RailwaySite {

	static final String[] MONTHS = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};
	static final String TYPES = "YIirRCA";
	static final String[] SVG = {"international", "interregional_business", "interregional_economy", "regional_economy", "regional_business", "city", "airport"};

	static class Stop {
		String[] f; // station, arrival, dwell, departure, way, platform
		int at, go; // arrival and departure in minutes from the start day's midnight (a missing one takes the other)
	}

	static class Train {
		String[] f; // number, type letter, days text, weekdays, delay, numbering
		List<Stop> stops = new ArrayList<>();
		List<String[]> seats = new ArrayList<>();

		String name() { return stops.get(0).f[0] + " — " + stops.get(stops.size() - 1).f[0]; }

		/** Index of the stop where the train halts at the named station, or -1. */
		int halt(String station) {
			for (int i = 0; i < stops.size(); i++)
				if (stops.get(i).f[0].equals(station) && !stops.get(i).f[2].equals("-")) return i;
			return -1;
		}

		/** Whether the train runs through stop i on the given yyyy-MM-dd date ("everyday": always). */
		boolean runs(int i, String date) {
			if (date.equals("everyday")) return true;
			int day = LocalDate.parse(date).minusDays(stops.get(i).go / 1440).getDayOfWeek().getValue();
			return f[3].contains(String.valueOf(day));
		}
	}

	private final List<String[]> stations = new ArrayList<>();
	private final List<Train> trains = new ArrayList<>();
	private HttpServer server;

	public RailwaySite() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(RailwaySite.class.getResourceAsStream("timetable.txt"), StandardCharsets.UTF_8));
		Train t = null;
		int prev = 0;
		for (String line; (line = in.readLine()) != null; ) {
			String[] f = line.split("\\|", -1);
			String[] rest = Arrays.copyOfRange(f, 1, f.length);
			if (f[0].equals("S")) stations.add(rest);
			if (f[0].equals("T")) { t = new Train(); t.f = rest; trains.add(t); prev = 0; }
			if (f[0].equals("C")) t.seats.add(rest);
			if (f[0].equals("P")) {
				Stop s = new Stop();
				s.f = rest;
				s.at = prev = minutes(rest[1], prev);
				s.go = prev = minutes(rest[3], prev);
				if (rest[1].isEmpty()) s.at = s.go;
				t.stops.add(s);
			}
		}
		in.close();
	}

	/** Absolute minutes of an "HH:mm" time not earlier than prev; an empty time gives prev. */
	static int minutes(String hhmm, int prev) {
		if (hhmm.isEmpty()) return prev;
		int m = prev / 1440 * 1440 + Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
		return m < prev ? m + 1440 : m;
	}

	/** Starts the server on a free local port and returns its base URL. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = p.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String date = q.getOrDefault("date", "everyday"), body = null, type = "text/html; charset=utf-8";
		switch (ex.getRequestURI().getPath()) {
			case "/ru/ajax/autocomplete/search/": body = search(q.getOrDefault("term", "")); type = "application/json; charset=utf-8"; break;
			case "/ru/route/": body = route(q.get("from"), q.get("to"), date); break;
			case "/ru/station/": body = station(q.get("station"), date); break;
			case "/ru/train/": body = train(q.get("train"), date); break;
			case "/ru/tablo/": body = board(q.get("set_exp")); break;
		}
		byte[] b = (body == null ? "<html><body>Страница не найдена</body></html>" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** Stations whose name starts with the term, ignoring case. */
	private String search(String term) {
		StringBuilder sb = new StringBuilder();
		for (String[] s : stations)
			if (s[0].toLowerCase(Locale.ROOT).startsWith(term.toLowerCase(Locale.ROOT)))
				sb.append(sb.length() == 0 ? "" : ",").append(String.format("{\"value\":\"%s\",\"label_tail\":\"%s\",\"ecp\":\"%s\",\"exp\":\"%s\"}", (Object[]) s));
		return "[" + sb + "]";
	}

	private String route(String from, String to, String date) {
		StringBuilder sb = new StringBuilder(head("Расписание " + from + " — " + to));
		for (Train t : sorted(t -> t.halt(from) < 0 ? -1 : t.stops.get(t.halt(from)).go % 1440)) {
			int i = t.halt(from), j = t.halt(to);
			if (i < 0 || j <= i || !t.runs(i, date)) continue;
			Stop a = t.stops.get(i), b = t.stops.get(j);
			List<String> halts = new ArrayList<>();
			for (Stop s : t.stops.subList(i + 1, j))
				if (!s.f[2].equals("-")) halts.add(s.f[0]);
			int days = b.at / 1440 - a.go / 1440, min = b.at - a.go;
			String arrival = b.f[1];
			if (days > 0 && !date.equals("everyday")) {
				LocalDate d = LocalDate.parse(date).plusDays(days);
				arrival += ", " + d.getDayOfMonth() + " " + MONTHS[d.getMonthValue() - 1];
			}
			sb.append(rowHead(t, date)).append("<span class=\"train-route\">").append(t.name()).append("</span></a></div>\n")
				.append("<div class=\"sch-table__descr\">").append(t.f[2]).append("</div>\n")
				.append("<div class=\"sch-table__time train-from-time\">").append(a.f[3]).append("</div>\n")
				.append("<div class=\"sch-table__time train-to-time\">").append(arrival).append("</div>\n")
				.append("<div class=\"sch-table__duration train-duration-time\">").append(min >= 60 ? min / 60 + " ч " : "").append(min % 60).append(" мин</div>\n")
				.append("<table><tbody><tr><td class=\"train_halts\">")
				.append(halts.isEmpty() ? "без остановок" : halts.size() == j - i - 1 ? "везде" : String.join(", ", halts)).append("</td></tr></tbody></table>\n")
				.append(tickets(t, (double) min / (t.stops.get(t.stops.size() - 1).at - t.stops.get(0).go))).append("</div>\n");
		}
		return sb.append("</body></html>").toString();
	}

	private String station(String name, String date) {
		StringBuilder sb = new StringBuilder(head("Расписание по станции " + name));
		for (Train t : sorted(t -> t.halt(name) < 0 ? -1 : t.stops.get(t.halt(name)).go % 1440)) {
			int i = t.halt(name);
			if (i < 0 || !t.runs(i, date)) continue;
			Stop s = t.stops.get(i);
			List<String> halts = new ArrayList<>();
			for (Stop h : t.stops)
				if (!h.f[2].equals("-")) halts.add(h.f[0]);
			sb.append(rowHead(t, date)).append(t.name()).append("</a></div>\n")
				.append("<span class=\"sch-table__stands-names\">").append(String.join(", ", halts)).append("</span>\n")
				.append("<div class=\"sch-table__descr\">").append(t.f[2]).append("</div>\n")
				.append("<div class=\"sch-table__col arrival\">").append(s.f[1]).append("</div>\n")
				.append("<div class=\"sch-table__col departure\">").append(s.f[3]).append("</div>\n")
				.append("<div class=\"sch-table__duration train-duration-time\">").append(s.f[2]).append("</div>\n")
				.append(tickets(t, 1)).append("</div>\n");
		}
		return sb.append("</body></html>").toString();
	}

	private String train(String number, String date) {
		for (Train t : trains) {
			if (!t.f[0].equals(number)) continue;
			StringBuilder sb = new StringBuilder(head("Поезд " + number + " " + t.name() + ", " + date))
				.append("<table><thead><tr><th>Станция</th><th>Прибытие</th><th>Стоянка</th><th>Отправление</th></tr></thead><tbody>\n");
			for (Stop s : t.stops)
				sb.append("<tr><td>").append(s.f[0]).append("</td><td>").append(s.f[1]).append("</td><td>").append(s.f[2]).append("</td><td>").append(s.f[3]).append("</td></tr>\n");
			return sb.append("</tbody></table></body></html>").toString();
		}
		return null;
	}

	private String board(String exp) {
		String[] st = null;
		StringBuilder links = new StringBuilder("<div id=\"cityPopup\">");
		for (String[] s : stations) {
			if (s[3].equals(exp) && s[4].equals("1")) st = s;
			if (s[4].equals("1")) links.append("<a class=\"city__link\" href=\"/ru/tablo/?set_exp=").append(s[3]).append("\">").append(s[0]).append("</a>");
		}
		if (st == null) return null;
		String name = st[0];
		StringBuilder sb = new StringBuilder(head("Табло " + name)).append("<a class=\"info-table__link\">").append(name).append("</a>\n")
			.append(links).append("</div>\n<table class=\"info-table\"><tbody>\n");
		for (Train t : sorted(t -> t.halt(name) < 0 ? -1 : t.stops.get(t.halt(name)).at % 1440)) {
			int i = t.halt(name);
			if (i < 0) continue;
			Stop s = t.stops.get(i);
			sb.append("<tr class=\"info-table__row\"><td class=\"train\"><div class=\"info-table__train-type\"><i class=\"svg-").append(svg(t))
				.append("\"></i></div><span class=\"train-num\">").append(t.f[0]).append("</span> ").append(t.name()).append("</td>")
				.append("<td class=\"arrival\">").append(s.f[1]).append("</td><td class=\"departure\">").append(s.f[3])
				.append("</td><td class=\"railway\">").append(s.f[4]).append("</td><td class=\"platform\">").append(s.f[5])
				.append("</td><td class=\"status\">").append(t.f[4]).append("</td><td class=\"num\">").append(t.f[5]).append("</td></tr>\n");
		}
		return sb.append("</tbody></table></body></html>").toString();
	}

	private List<Train> sorted(ToIntFunction<Train> key) {
		List<Train> list = new ArrayList<>(trains);
		list.sort(Comparator.comparingInt(key));
		return list;
	}

	private static String svg(Train t) {
		return SVG[TYPES.indexOf(t.f[1])];
	}

	private static String head(String title) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n";
	}

	/** Row opening up to the route link's text: type, number and the train page link. */
	private static String rowHead(Train t, String date) {
		return "<div class=\"sch-table__row\">\n<div class=\"sch-table__train-type\"><i class=\"svg-" + svg(t) + "\"></i></div>\n"
			+ "<span class=\"train-number\">" + t.f[0] + "</span>\n<div class=\"sch-table__link-wrap\"><a class=\"sch-table__route\" data-href=\"/ru/train/?train="
			+ URLEncoder.encode(t.f[0], StandardCharsets.UTF_8) + "&amp;date=" + date + "\">";
	}

	/** Seat classes with free seats and the price share for the given part of the route. */
	private static String tickets(Train t, double part) {
		StringBuilder sb = new StringBuilder("<div class=\"sch-table__tickets\">");
		for (String[] c : t.seats)
			sb.append("<div class=\"sch-table__t-item has-quant\"><div class=\"sch-table__t-name\">").append(c[0])
				.append("</div><a class=\"sch-table__t-quant\">").append(c[1]).append("</a><div class=\"sch-table__t-cost\">")
				.append(String.format(Locale.ROOT, "%.2f", Double.parseDouble(c[2]) * part).replace('.', ',')).append(" BYN</div></div>");
		return sb.append("</div>\n").toString();
	}
}
