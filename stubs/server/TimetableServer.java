/*
 * Stand-in for the app's timetable servers: every URL_* host and RSS_CHANNEL_LIST_URL of
 * src/main/res/raw/config.properties points here. One small HTTP server on the JDK's
 * com.sun.net.httpserver; each answer is computed from the request and the made-up timetable in
 * timetable.txt beside this file (nothing is canned). Start (JDK 17, single-file source launch):
 *   java stubs/server/TimetableServer.java [port] [timetable.txt]           port 8099 by default
 *   java stubs/server/TimetableServer.java --write-plan <file> [timetable.txt]
 * The second form writes the bundled plan (res/raw/plandata) with the same DataFile writer.
 *
 * Requests (parameter names are the values of the config keys; URL and body parameters are merged,
 * %xx is Latin-1, '+' stays literal):
 *   POST /loc <?xml ..><ReqC><MLcReq><MLc n t r|i x y/>   location lookup, MLc XML answer
 *   GET  /loc?look_..=          live trains (JSON)      /locy?look_trainid=  a train's route (JSON)
 *   /poi      nearby stations and places (MLc XML)     /p2w, /board   orders (properties)
 *   /p2w/poll poll of an order (properties)            /p2w/data      the ordered plan (DataFile)
 *   /conn     connections and their pages (DataFile)   /stops         a train's stopovers (St XML)
 *   /footpath walk geometry (segment/koord XML)        /handle        journey handle (JHandle XML)
 *   /rt       departure/arrival board (Journey XML)    /ticket        ticket order (properties: url)
 *   /ticket/show, /news/item/..  HTML pages            /news/channels, /news/feed/<id>  RSS XML
 *   /wb/..    usage pings (empty answer), counted by path; /wb/count lists the counts
 *
 * DataFile written here, little-endian, strings NUL-terminated UTF-8 at string table + u16 ref.
 * Header (read by de.talnolor.j2me.DataFile): @0 u16 version 6; @2/@4/@6 start name/value/type,
 * @8/@12 i32 start x/y; @16/@18/@20 destination name/value/type, @22/@26 x/y; @30 u16 connection
 * count; @36 i32 string table offset; @40/@42 u16 first/last day (day 1 = 1980-01-01); @44
 * creation day; @46 name; @66 i32 flags (1 = one answer page, 2 = a station board); @70 i32
 * extension offset. Extension (size 40): +0 size, +4 status 30 (40 = error), +8 u16 page sequence,
 * +10 caption (the search, sent back for later pages and footpaths), +16 u16 code, +18 product
 * filter, +26/+28 via name/"---", +30 0xFFFF (no extra trip), +32 encoding "UTF-8", +34 note, +36
 * i32 pair table offset (pairs of u16 key and value refs).
 * @48 holds the short name, up to 6 bytes: the year of the first day.
 * The connections are key/value records in the pair table, as RealtimeConnection reads them: pair i
 * is ("C" + i, index of the first pair of connection i), then "---", then each record up to "---"
 * (keys n, days, dur, chg, prod, runs, rt, delay, status, ticket; per section "<i>.type", dep, arr,
 * from, to, fromId, toId, fromX, fromY, toX, toY, name, dir, final, depPl, arrPl, rtDep, rtArr,
 * walk, attr, attr.N, pts, segs, seg.N).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimetableServer {
	static final String[] CLASS_NAMES = { "High-speed train", "Intercity", "Regional train", "Suburban train", "Bus" };
	static final String[] POI_CATS = { "SIGHTS", "SHOPPING", "FOOD", "PARKING" };
	static final String[] POI_LABELS = { "Museum", "Market", "Cafe", "Parking" };
	static final int PAGE = 6, CHANGE_MIN = 3, MAX_WAIT = 120;
	static final LocalDate DAY1 = LocalDate.of(1980, 1, 1);

	static class Station { int id, lat, lon; String name; }
	static class Trip { int idx, cls, first, every, last; String name, days; int[] st, off; }
	/** A place: a station, or an address/place with the nearest station and the walk to it. */
	static class Loc { String name, value; int type, x, y, walk, metres, cat; Station st; }
	static class Sec implements Cloneable {
		int kind, dep, arr, depDelay = -1, arrDelay = -1, metres, from, to;
		Trip trip;
		String fromName, toName;
		int[][] pts; // x, y of each stop (walks: both ends)
		Sec copy() { try { return (Sec) clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); } }
	}
	static class Conn { List<Sec> secs = new ArrayList<>(); int day; int dep() { return secs.get(0).dep; } int arr() { return secs.get(secs.size() - 1).arr; } }

	static List<Station> stations = new ArrayList<>();
	static Map<Integer, Station> byId = new HashMap<>();
	static List<Trip> trips = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		boolean plan = args.length > 0 && args[0].equals("--write-plan");
		int a = plan ? 2 : 1;
		File data = new File(args.length > a ? args[a] : "stubs/server/timetable.txt");
		if (!data.exists()) data = new File("timetable.txt");
		load(data);
		if (plan) {
			Loc from = locate("A=1@L=8000001"), to = locate("A=1@L=8000005");
			int first = day(LocalDate.of(2026, 1, 1)), last = day(LocalDate.of(2029, 12, 31));
			Files.write(new File(args[1]).toPath(), relationFile(from, to, null, "", first, last));
			return;
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		// A request not read within a second is cut off, so an https attempt (the ticket request with
		// a password) ends in a failed handshake instead of waiting for ever.
		System.setProperty("sun.net.httpserver.maxReqTime", "1");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", TimetableServer::handle);
		server.start();
		System.out.println("TimetableServer on localhost:" + port + " with " + stations.size() + " stations, " + trips.size() + " trips");
	}

	static void load(File f) throws Exception {
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			String[] p = line.trim().split(";");
			if (p[0].equals("STATION")) {
				Station s = new Station();
				s.id = Integer.parseInt(p[1]); s.name = p[2]; s.lat = Integer.parseInt(p[3]); s.lon = Integer.parseInt(p[4]);
				stations.add(s); byId.put(s.id, s);
			} else if (p[0].equals("TRIP")) {
				Trip t = new Trip();
				t.idx = trips.size(); t.name = p[1]; t.cls = Integer.parseInt(p[2]); t.first = mins(p[3]);
				t.every = Integer.parseInt(p[4]); t.last = mins(p[5]); t.days = p[6];
				String[] stops = p[7].split(",");
				t.st = new int[stops.length]; t.off = new int[stops.length];
				for (int i = 0; i < stops.length; i++) {
					String[] so = stops[i].split("\\+");
					t.st[i] = Integer.parseInt(so[0]); t.off[i] = Integer.parseInt(so[1]);
				}
				trips.add(t);
			}
		}
	}

	// ---- time helpers ----
	static int mins(String hhmm) { String[] p = hhmm.trim().split(":"); return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); }
	static int day(LocalDate d) { return (int) (d.toEpochDay() - DAY1.toEpochDay()) + 1; }
	static LocalDate date(int day) { return DAY1.plusDays(day - 1); }
	static int hhmm(int m) { return m / 60 * 100 + m % 60; }
	static String hm(int m) { m = ((m % 1440) + 1440) % 1440; return String.format("%02d:%02d", m / 60, m % 60); }
	static int today() { return day(LocalDate.now()); }
	static int nowMin() { LocalDateTime n = LocalDateTime.now(); return n.getHour() * 60 + n.getMinute(); }
	/** "dd.MM.yyyy", "d.M.yy", "yyyy-MM-dd" or with '/'; today when missing. */
	static int parseDay(String s) {
		if (s == null || s.isEmpty()) return today();
		String[] p = s.split("[.\\-/]");
		int y, m, d;
		if (p[0].length() == 4) { y = Integer.parseInt(p[0]); m = Integer.parseInt(p[1]); d = Integer.parseInt(p[2]); }
		else { d = Integer.parseInt(p[0]); m = Integer.parseInt(p[1]); y = Integer.parseInt(p[2]); }
		return day(LocalDate.of(y < 100 ? y + 2000 : y, m, d));
	}
	static String fmtDate(int day, boolean yearFirst) {
		LocalDate d = date(day);
		return yearFirst ? String.format("%04d-%02d-%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth())
				: String.format("%02d.%02d.%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
	}
	static boolean runsOn(Trip t, int day) { return t.days.indexOf((char) ('0' + date(day).getDayOfWeek().getValue())) >= 0; }
	/** Pseudo realtime: a few runs of today are late, the same on every request. */
	static int delay(Trip t, int day, int start) {
		if (day != today()) return -1;
		int h = Math.abs((t.name.hashCode() * 31 + start) * 17 + day);
		return h % 4 == 0 ? h % 11 : 0;
	}
	static String platform(Trip t, int stationId) { return t.cls == 4 ? "" + (char) ('A' + (t.idx + stationId) % 3) : "" + (1 + (t.idx * 3 + stationId) % 8); }
	/** Train names as the timetables print them: the gap after the first word widened to 8 chars ("RE    30"). */
	static String widen(String name) {
		StringBuilder b = new StringBuilder(name);
		int gap = b.indexOf(" ");
		while (gap > 0 && b.length() < 8) b.insert(gap, ' ');
		return b.toString();
	}
	static boolean allowed(String prod, int cls) { return prod == null || cls >= prod.length() || prod.charAt(cls) == '1'; }
	static String norm(String s) { return s == null ? "" : s.replace(" ", "").toLowerCase(Locale.ROOT); }
	static Trip tripByName(String text) {
		String n = norm(text.indexOf('#') >= 0 ? text.substring(0, text.indexOf('#')) : text);
		for (Trip t : trips) if (norm(t.name).equals(n)) return t;
		for (Trip t : trips) if (n.contains(norm(t.name))) return t;
		return null;
	}
	static int dist(int x1, int y1, int x2, int y2) {
		double dx = (x1 - x2) * Math.cos(Math.toRadians(y1 / 1e6)), dy = y1 - y2;
		return (int) (Math.sqrt(dx * dx + dy * dy) * 0.1112);
	}

	// ---- places ----
	static String stValue(Station s) { return "A=1@L=" + s.id + "@X=" + s.lon + "@Y=" + s.lat + "@"; }
	static String field(String v, String k) { Matcher m = Pattern.compile("(^|@)" + k + "=([^@]*)").matcher(v); return m.find() ? m.group(2) : null; }
	static Station nearest(int x, int y) {
		Station best = null;
		for (Station s : stations) if (best == null || dist(x, y, s.lon, s.lat) < dist(x, y, best.lon, best.lat)) best = s;
		return best;
	}
	/** Resolves an encoded value, a plain id, or a station name; null when unknown. */
	static Loc locate(String v) {
		if (v == null || v.isEmpty()) return null;
		Loc l = new Loc();
		String id = field(v, "L");
		if (id == null && v.matches("#?\\d+")) id = v.replace("#", "");
		Station s = null;
		if (id != null) s = byId.get(Integer.parseInt(id));
		if (s == null && v.indexOf('=') < 0) for (Station c : stations) if (c.name.equalsIgnoreCase(v.trim())) s = c;
		if (s != null) { l.st = s; l.name = s.name; l.value = stValue(s); l.type = 1; l.x = s.lon; l.y = s.lat; return l; }
		String x = field(v, "X"), y = field(v, "Y");
		if (x == null || y == null) return null;
		l.x = Integer.parseInt(x); l.y = Integer.parseInt(y);
		l.name = field(v, "O") != null ? field(v, "O") : "(" + l.y / 1e6 + ", " + l.x / 1e6 + ")";
		l.value = v; l.type = 16;
		l.st = nearest(l.x, l.y);
		l.metres = dist(l.x, l.y, l.st.lon, l.st.lat);
		l.walk = l.metres / 70 + 1;
		return l;
	}
	/** Generated places of interest: one per category beside each station. */
	static List<Loc> pois(String cats) {
		List<Loc> r = new ArrayList<>();
		for (Station s : stations) for (int j = 0; j < POI_CATS.length; j++) {
			if (cats != null && !cats.isEmpty() && !Arrays.asList(cats.split("\\|")).contains(POI_CATS[j])) continue;
			Loc l = new Loc();
			l.name = POI_LABELS[j] + " " + s.name; l.type = 3;
			l.x = s.lon + (j + 1) * 1500; l.y = s.lat + (j % 2 * 2 - 1) * 900;
			l.value = "A=4@O=" + l.name + "@X=" + l.x + "@Y=" + l.y + "@";
			l.st = s;
			l.cat = j;
			r.add(l);
		}
		return r;
	}

	// ---- connection search ----
	/** Rides of trip runs (days day-1 .. day+2) from station a to b; times relative to day. */
	static List<Sec> rides(int a, int b, int day, String prod) {
		List<Sec> r = new ArrayList<>();
		for (Trip t : trips) {
			if (!allowed(prod, t.cls)) continue;
			int i = -1, j = -1;
			for (int k = 0; k < t.st.length; k++) { if (t.st[k] == a && i < 0) i = k; if (t.st[k] == b && i >= 0 && k > i) { j = k; break; } }
			if (j < 0) continue;
			for (int d = day - 1; d <= day + 2; d++) {
				if (!runsOn(t, d)) continue;
				for (int start = t.first; start <= t.last; start += t.every) r.add(ride(t, d, start, i, j, day));
			}
		}
		return r;
	}
	static Sec ride(Trip t, int d, int start, int i, int j, int day) {
		Sec s = new Sec();
		s.kind = 2; s.trip = t;
		int base = (d - day) * 1440 + start;
		s.dep = base + t.off[i]; s.arr = base + t.off[j];
		s.from = t.st[i]; s.to = t.st[j];
		s.fromName = byId.get(s.from).name; s.toName = byId.get(s.to).name;
		int dl = delay(t, d, start);
		s.depDelay = i == 0 ? (dl < 0 ? -1 : 0) : dl; s.arrDelay = dl;
		s.pts = new int[j - i + 1][];
		for (int k = i; k <= j; k++) { Station st = byId.get(t.st[k]); s.pts[k - i] = new int[] { st.lon, st.lat, k }; }
		return s;
	}
	static Sec walk(Loc from, Loc to, int dep, int minutes, int metres) {
		Sec s = new Sec();
		s.kind = 1; s.dep = dep; s.arr = dep + minutes; s.metres = metres;
		s.fromName = from.name; s.toName = to.name;
		s.from = from.type == 1 ? from.st.id : 0; s.to = to.type == 1 ? to.st.id : 0;
		s.pts = new int[][] { { from.x, from.y, -1 }, { to.x, to.y, -1 } };
		return s;
	}
	static Loc stLoc(Station s) { return locate("A=1@L=" + s.id); }
	static boolean passes(Sec s, int via) {
		for (int[] p : s.pts) if (p[2] >= 0 && s.trip.st[p[2]] == via) return true;
		return false;
	}
	/** All connections from a to b (direct or one change) whose departure lies in [lo, hi] of day. */
	static List<Conn> search(Loc a, Loc b, Loc via, String prod, int day, int lo, int hi) {
		List<Conn> out = new ArrayList<>();
		if (a == null || b == null || a.st == b.st) return out;
		boolean direct = prod != null && prod.length() > 7 && prod.charAt(7) == '0';
		int sa = a.st.id, sb = b.st.id, v = via == null ? 0 : via.st.id;
		// later departures (up to 4 h after hi) take part, so a slow connection is not kept only
		// because the better one leaves after the window
		int hi4 = hi + 240;
		for (Sec s : rides(sa, sb, day, prod)) if (v == 0 || passes(s, v)) add(out, a, b, day, lo, hi4, s);
		if (!direct) for (Station x : stations) {
			if (x.id == sa || x.id == sb) continue;
			List<Sec> second = rides(x.id, sb, day, prod);
			if (second.isEmpty()) continue;
			for (Sec s1 : rides(sa, x.id, day, prod)) {
				Sec best = null;
				for (Sec s2 : second) if (s2.trip != s1.trip && s2.dep >= s1.arr + CHANGE_MIN && s2.dep <= s1.arr + MAX_WAIT && (best == null || s2.arr < best.arr)) best = s2;
				if (best != null && (v == 0 || x.id == v || passes(s1, v) || passes(best, v))) add(out, a, b, day, lo, hi4, s1, best);
			}
		}
		// keep only connections no other one beats (leaves later or as late, arrives earlier or as early)
		List<Conn> keep = new ArrayList<>();
		for (int i = 0; i < out.size(); i++) {
			Conn c = out.get(i);
			boolean beaten = false;
			for (int j = 0; j < out.size() && !beaten; j++) {
				Conn o = out.get(j);
				int od = (o.day - c.day) * 1440 + o.dep(), oa = (o.day - c.day) * 1440 + o.arr();
				beaten = j != i && od >= c.dep() && oa <= c.arr() && (od > c.dep() || oa < c.arr() || o.secs.size() < c.secs.size() || (o.secs.size() == c.secs.size() && j < i));
			}
			if (!beaten && (c.day - day) * 1440 + c.dep() <= hi) keep.add(c);
		}
		keep.sort((p, q) -> p.day != q.day ? p.day - q.day : p.dep() != q.dep() ? p.dep() - q.dep() : p.arr() - q.arr());
		return keep;
	}
	static void add(List<Conn> out, Loc a, Loc b, int day, int lo, int hi, Sec... rides) {
		Conn c = new Conn();
		if (a.type != 1) c.secs.add(walk(a, stLoc(a.st), rides[0].dep - a.walk, a.walk, a.metres));
		for (Sec r : rides) c.secs.add(r.copy());
		if (b.type != 1) c.secs.add(walk(stLoc(b.st), b, rides[rides.length - 1].arr, b.walk, b.metres));
		if (c.dep() < lo || c.dep() > hi) return;
		// times become relative to the day of the first departure
		int shift = Math.floorDiv(c.dep(), 1440);
		c.day = day + shift;
		for (Sec s : c.secs) { s.dep -= shift * 1440; s.arr -= shift * 1440; }
		out.add(c);
	}
	/** Up to PAGE connections leaving from minute t on (later) or before t (earlier). */
	static List<Conn> page(Loc a, Loc b, Loc via, String prod, int day, int t, boolean later, boolean byArrival) {
		List<Conn> all = new ArrayList<>();
		for (int w = 180; w <= 1440 && all.size() < PAGE; w *= 2) {
			all = later && !byArrival ? search(a, b, via, prod, day, t, t + w) : search(a, b, via, prod, day, t - w, t);
			// arrival search: the last ones arriving by t
			if (byArrival) all.removeIf(c -> (c.day - day) * 1440 + c.arr() > t);
		}
		if (all.size() > PAGE) all = later && !byArrival ? all.subList(0, PAGE) : all.subList(all.size() - PAGE, all.size());
		return all;
	}

	// ---- DataFile writer ----
	static class Out {
		byte[] b = new byte[1024]; int n;
		Map<String, Integer> strings = new HashMap<>(); ByteArrayOutputStream table = new ByteArrayOutputStream();
		void at(int pos) { while (pos > b.length - 8) b = Arrays.copyOf(b, b.length * 2); n = Math.max(n, pos); }
		void u16(int pos, int v) { at(pos + 2); b[pos] = (byte) v; b[pos + 1] = (byte) (v >> 8); }
		void i32(int pos, int v) { at(pos + 4); for (int k = 0; k < 4; k++) b[pos + k] = (byte) (v >> (8 * k)); }
		void s16(int pos, String s) {
			if (s == null) s = "---";
			Integer r = strings.get(s);
			if (r == null) {
				r = table.size(); strings.put(s, r);
				table.writeBytes(s.getBytes(StandardCharsets.UTF_8)); table.write(0);
			}
			u16(pos, r);
		}
		byte[] finish() { i32(36, n); byte[] t = table.toByteArray(); byte[] r = Arrays.copyOf(b, n + t.length); System.arraycopy(t, 0, r, n, t.length); return r; }
	}

	/**
	 * Writes connections (their days between first and last; equal ones on several days become one
	 * with several running days) in the layout described at the top, in order of departure time.
	 */
	static byte[] dataFile(Loc from, Loc to, String name, int first, int last, int flags, int status, int seq, String caption, String prod, String via, List<Conn> conns) {
		Out o = new Out();
		o.u16(0, 6);
		o.s16(2, from == null ? "---" : from.name); o.s16(4, from == null ? "---" : from.value); o.u16(6, from == null ? 0 : from.type);
		o.i32(8, from == null ? 0 : from.x); o.i32(12, from == null ? 0 : from.y);
		o.s16(16, to == null ? "---" : to.name); o.s16(18, to == null ? "---" : to.value); o.u16(20, to == null ? 0 : to.type);
		o.i32(22, to == null ? 0 : to.x); o.i32(26, to == null ? 0 : to.y);
		o.u16(40, first); o.u16(42, last); o.u16(44, first); o.s16(46, name);
		byte[] shortName = String.valueOf(date(first).getYear()).getBytes(StandardCharsets.US_ASCII);
		o.at(48 + 6); System.arraycopy(shortName, 0, o.b, 48, shortName.length);
		o.i32(66, flags);
		int ext = 74;
		o.i32(70, ext); o.i32(ext, 40); o.i32(ext + 4, status); o.u16(ext + 8, seq); o.s16(ext + 10, caption);
		o.s16(ext + 18, prod == null || prod.isEmpty() ? "---" : prod); o.s16(ext + 26, via == null ? "---" : via); o.s16(ext + 28, "---");
		o.u16(ext + 30, 0xFFFF); o.s16(ext + 32, "UTF-8"); o.s16(ext + 34, "---");
		// equal connections of several days become one
		Map<String, Conn> merged = new LinkedHashMap<>(); Map<String, char[]> days = new HashMap<>();
		for (Conn c : conns) {
			StringBuilder k = new StringBuilder();
			for (Sec s : c.secs) k.append(s.kind).append(s.trip == null ? "" : s.trip.name).append('/').append(s.dep).append('/').append(s.arr).append('/').append(s.fromName).append('/').append(s.toName).append(s.depDelay).append(s.arrDelay).append(';');
			merged.putIfAbsent(k.toString(), c);
			days.computeIfAbsent(k.toString(), x -> { char[] d = new char[last - first + 1]; Arrays.fill(d, '0'); return d; })[c.day - first] = '1';
		}
		List<String> keys = new ArrayList<>(merged.keySet());
		keys.sort((p, q) -> merged.get(p).dep() - merged.get(q).dep());
		List<String[]> pairs = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) pairs.add(new String[] { "C" + i, null });
		pairs.add(new String[] { "---", "---" });
		for (int i = 0; i < keys.size(); i++) {
			pairs.get(i)[1] = "" + pairs.size();
			record(pairs, merged.get(keys.get(i)), new String(days.get(keys.get(i))), first, flags == 2, flags == 1);
			pairs.add(new String[] { "---", "---" });
		}
		o.u16(30, keys.size());
		o.i32(ext + 36, ext + 40);
		for (int i = 0; i < pairs.size(); i++) { o.s16(ext + 40 + 4 * i, pairs.get(i)[0]); o.s16(ext + 42 + 4 * i, pairs.get(i)[1]); }
		return o.finish();
	}
	/**
	 * The key/value record of one connection (board files list the following stops as attribute lines;
	 * answer pages leave out the walks' geometry, which /footpath gives).
	 */
	static void record(List<String[]> r, Conn c, String days, int first, boolean board, boolean page) {
		int rides = 0, delay = -1, firstRide = -1, lastRide = -1;
		StringBuilder prods = new StringBuilder(), runs = new StringBuilder();
		for (int i = 0; i < c.secs.size(); i++) {
			Sec s = c.secs.get(i);
			if (s.kind != 2) continue;
			rides++; delay = Math.max(delay, Math.max(s.depDelay, s.arrDelay));
			if (firstRide < 0) firstRide = i;
			lastRide = i;
			String p = s.trip.name.split(" ")[0];
			if (prods.indexOf(p) < 0) prods.append(prods.length() > 0 ? ", " : "").append(p);
		}
		boolean[] wd = new boolean[8];
		for (int k = 0; k < days.length(); k++) if (days.charAt(k) == '1') wd[date(first + k).getDayOfWeek().getValue()] = true;
		String[] names = { "", "Mo", "Tu", "We", "Th", "Fr", "Sa", "Su" };
		for (int k = 1; k <= 7; k++) if (wd[k]) runs.append(runs.length() > 0 ? " " : "").append(names[k]);
		put(r, "n", c.secs.size()); put(r, "days", days); put(r, "dur", hhmm(c.arr() - c.dep())); put(r, "chg", Math.max(0, rides - 1));
		put(r, "prod", prods); put(r, "runs", runs.length() == 20 ? "daily" : runs);
		if (delay >= 0) { put(r, "rt", 1); put(r, "delay", delay); }
		put(r, "status", 0);
		if (firstRide >= 0) put(r, "ticket", firstRide + "," + lastRide);
		for (int i = 0; i < c.secs.size(); i++) {
			Sec s = c.secs.get(i);
			String p = i + ".";
			int[] a = s.pts[0], b = s.pts[s.pts.length - 1];
			put(r, p + "type", s.kind); put(r, p + "dep", hhmm(s.dep)); put(r, p + "arr", hhmm(s.arr));
			put(r, p + "from", s.fromName); put(r, p + "to", s.toName); put(r, p + "fromId", s.from); put(r, p + "toId", s.to);
			put(r, p + "fromX", a[0]); put(r, p + "fromY", a[1]); put(r, p + "toX", b[0]); put(r, p + "toY", b[1]);
			if (s.kind == 1) {
				put(r, p + "name", "Walk"); put(r, p + "walk", s.arr - s.dep);
				if (!page) put(r, p + "pts", a[0] + "," + a[1] + ";" + a[0] + "," + (a[1] + b[1]) / 2 + ";" + b[0] + "," + (a[1] + b[1]) / 2 + ";" + b[0] + "," + b[1]);
				if (!page) { put(r, p + "segs", 1); put(r, p + "seg.0", "WALK|" + s.fromName + "|" + s.toName + " (" + s.metres + " m)|0|3"); }
				continue;
			}
			Trip t = s.trip;
			Station end = byId.get(t.st[t.st.length - 1]);
			put(r, p + "name", widen(t.name)); put(r, p + "dir", end.name); put(r, p + "final", end.name);
			put(r, p + "depPl", platform(t, s.from)); put(r, p + "arrPl", platform(t, s.to));
			if (s.depDelay >= 0) put(r, p + "rtDep", hhmm(s.dep + s.depDelay));
			if (s.arrDelay >= 0) put(r, p + "rtArr", hhmm(s.arr + s.arrDelay));
			List<String> attr = new ArrayList<>();
			if (board) { for (int k = s.pts[0][2] + 1; k < t.st.length; k++) attr.add(byId.get(t.st[k]).name); }
			else attr.add(CLASS_NAMES[t.cls]);
			put(r, p + "attr", attr.size());
			for (int k = 0; k < attr.size(); k++) put(r, p + "attr." + k, attr.get(k));
		}
	}
	static void put(List<String[]> r, String k, Object v) { r.add(new String[] { k, String.valueOf(v) }); }
	/** A plan of every connection from a to b on the days first..last. */
	static byte[] relationFile(Loc a, Loc b, Loc via, String prod, int first, int last) {
		// every day of a weekday has the same connections; stored ones carry no realtime
		List<Conn> all = new ArrayList<>();
		Map<Integer, List<Conn>> byWeekday = new HashMap<>();
		for (int d = first; d <= last; d++) {
			final int dd = d;
			List<Conn> proto = byWeekday.computeIfAbsent(date(d).getDayOfWeek().getValue(), k -> search(a, b, via, prod, dd, 0, 1439));
			for (Conn c : proto) {
				Conn x = new Conn(); x.secs = c.secs; x.day = d; all.add(x);
				for (Sec s : c.secs) s.depDelay = s.arrDelay = -1;
			}
		}
		String name = a.name + " - " + b.name;
		return dataFile(a, b, name, first, last, 0, 30, 0, name, prod, via == null ? null : via.name, all);
	}
	/** All departures (or arrivals) at one station on the days first..last, one ride each. */
	static byte[] boardFile(Loc st, String prod, int dirId, String text, int first, int last) {
		List<Conn> all = new ArrayList<>();
		for (int d = first; d <= last; d++) for (Trip t : trips) {
			if (!allowed(prod, t.cls) || !runsOn(t, d) || (text != null && !text.isEmpty() && !norm(t.name).contains(norm(text)))) continue;
			for (int i = 0; i < t.st.length - 1; i++) {
				if (t.st[i] != st.st.id) continue;
				int j = t.st.length - 1;
				if (dirId != 0) { j = -1; for (int k = i + 1; k < t.st.length; k++) if (t.st[k] == dirId) j = k; if (j < 0) continue; }
				for (int start = t.first; start <= t.last; start += t.every) {
					Conn c = new Conn(); c.secs.add(ride(t, d, start, i, j, d)); c.day = d;
					c.secs.get(0).depDelay = c.secs.get(0).arrDelay = -1;
					if (c.dep() < 1440) all.add(c);
				}
			}
		}
		return dataFile(st, null, st.name, first, last, 2, 30, 0, st.name, prod, null, all);
	}

	// ---- HTTP ----
	static void handle(HttpExchange ex) {
		try {
			Map<String, String> p = new HashMap<>();
			String q = ex.getRequestURI().getRawQuery();
			byte[] body = ex.getRequestBody().readAllBytes();
			String bodyText = new String(body, StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			if (q != null && q.startsWith("%3C") || q != null && q.startsWith("<")) bodyText = decode(q);
			else params(q, p);
			if (!bodyText.trim().startsWith("<")) params(bodyText, p);
			String host = "http://" + ex.getRequestHeaders().getFirst("Host");
			System.out.println(ex.getRequestMethod() + " " + path + " " + p + (bodyText.trim().startsWith("<") ? " " + bodyText : ""));
			Object r;
			switch (path) {
			case "/loc": r = p.containsKey("look_minx") ? liveTrains(p) : locations(bodyText); break;
			case "/locy": r = trainRoute(p); break;
			case "/poi": r = nearby(p); break;
			case "/p2w": case "/board": r = order(p, host, path.equals("/board")); break;
			case "/p2w/poll": r = poll(p, host); break;
			case "/p2w/data": r = planData(p); break;
			case "/conn": r = connections(p); break;
			case "/stops": r = stopovers(p); break;
			case "/footpath": r = footpath(p); break;
			case "/handle": r = journeyHandle(p); break;
			case "/rt": r = board(p); break;
			case "/ticket": r = ticket(p, host); break;
			case "/ticket/show": r = ticketPage(p); break;
			case "/news/channels": r = channels(host); break;
			default:
				if (path.startsWith("/news/feed/")) r = feed(path.substring(11), host);
				else if (path.startsWith("/news/item/")) r = newsPage(path.substring(11));
				else if (path.equals("/wb/count")) r = pings.toString();
				else if (path.startsWith("/wb/")) { pings.merge(path.substring(4) + (q == null ? "" : "?" + q), 1, Integer::sum); r = ""; }
				else { send(ex, 404, "text/plain", "not found".getBytes()); return; }
			}
			byte[] out = r instanceof byte[] ? (byte[]) r : ((String) r).getBytes(StandardCharsets.UTF_8);
			String type = r instanceof byte[] ? "application/octet-stream" : ((String) r).startsWith("<?xml") ? "text/xml; charset=UTF-8"
					: ((String) r).startsWith("{") ? "application/json; charset=UTF-8" : ((String) r).startsWith("<html") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8";
			send(ex, 200, type, out);
		} catch (Throwable t) {
			t.printStackTrace();
			try { send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
		}
	}
	static void send(HttpExchange ex, int code, String type, byte[] out) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(out); }
	}
	/** %xx is one Latin-1 char; '+' stays a plus. */
	static String decode(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
			else b.append(c);
		}
		return b.toString();
	}
	static void params(String q, Map<String, String> p) {
		if (q == null) return;
		for (String kv : q.split("&")) {
			if (kv.trim().isEmpty()) continue;
			int eq = kv.indexOf('=');
			p.put(decode(eq < 0 ? kv : kv.substring(0, eq)).trim(), eq < 0 ? "" : decode(kv.substring(eq + 1)));
		}
	}
	static String x(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
	static String xml(CharSequence body) { return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Res>\n" + body + "</Res>\n"; }
	static Map<String, String> attrs(String el) {
		Map<String, String> m = new HashMap<>();
		Matcher a = Pattern.compile("([A-Za-z_]+)\\s*=\\s*\"([^\"]*)\"").matcher(el);
		while (a.find()) m.put(a.group(1), Pattern.compile("&#(\\d+);").matcher(a.group(2)).replaceAll(r -> "" + (char) Integer.parseInt(r.group(1))).replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		return m;
	}

	static String mlc(Loc l, String t, Integer d) {
		String cat = l.type == 3 ? " cat=\"" + POI_CATS[l.cat] + "\"" : "";
		String area = l.st != null ? l.st.name.split(" ")[0] : "";
		return "<MLc n=\"" + x(l.name) + "\" t=\"" + t + "\" i=\"" + x(l.value) + "\" x=\"" + l.x + "\" y=\"" + l.y + "\" o=\"" + x(area) + "\"" + cat
				+ (d == null ? "" : " dist=\"" + d + "\"") + "/>\n";
	}
	/** R1: each MLc of the request is looked up by its value, else by its name and type. */
	static String locations(String req) {
		StringBuilder b = new StringBuilder();
		Matcher m = Pattern.compile("<MLc\\b[^>]*>").matcher(req);
		while (m.find()) {
			Map<String, String> a = attrs(m.group());
			String type = a.getOrDefault("t", "ALLTYPE"), n = a.getOrDefault("n", "").trim();
			Loc exact = locate(a.containsKey("r") ? a.get("r") : a.get("i"));
			if (exact == null && n.matches("\\d+")) exact = locate(n);
			if (exact != null && (a.containsKey("i") || exact.type == 1)) { b.append(mlc(exact, exact.type == 1 ? "ST" : "ADR", null)); continue; }
			String q = norm(n);
			List<Station> hits = new ArrayList<>();
			for (Station s : stations) if (!q.isEmpty() && norm(s.name).startsWith(q)) hits.add(s);
			for (Station s : stations) if (!q.isEmpty() && norm(s.name).contains(q) && !hits.contains(s)) hits.add(s);
			if (type.equals("ALLTYPE") || type.equals("ST")) for (Station s : hits) b.append(mlc(stLoc(s), "ST", null));
			if (type.equals("ADR") || type.equals("ALLTYPE") && hits.isEmpty() && !q.isEmpty()) {
				List<Station> near = hits.isEmpty() ? stations.subList(0, Math.min(3, stations.size())) : hits;
				for (Station s : near) {
					Loc l = new Loc(); l.st = s; l.type = 2; l.name = n + ", " + s.name;
					l.x = s.lon + 900; l.y = s.lat + 600; l.value = "A=2@O=" + l.name + "@X=" + l.x + "@Y=" + l.y + "@";
					b.append(mlc(l, "ADR", null));
				}
			}
			if (type.equals("POI") || type.equals("ALLTYPE") && hits.isEmpty()) for (Loc l : pois(null)) if (!q.isEmpty() && norm(l.name).contains(q)) b.append(mlc(l, "POI", null));
		}
		return xml(b);
	}
	/** R2: stations (LOC 2), places (4) or both (6) nearest to X/Y. */
	static String nearby(Map<String, String> p) {
		int x = Integer.parseInt(p.getOrDefault("look_x", "0")), y = Integer.parseInt(p.getOrDefault("look_y", "0"));
		int loc = Integer.parseInt(p.getOrDefault("look_loc", "6")), max = Integer.parseInt(p.getOrDefault("look_nv", "30"));
		List<Loc> all = new ArrayList<>();
		if ((loc & 2) != 0) for (Station s : stations) all.add(stLoc(s));
		if ((loc & 4) != 0) all.addAll(pois(p.get("look_type")));
		all.sort((a, b) -> dist(x, y, a.x, a.y) - dist(x, y, b.x, b.y));
		StringBuilder b = new StringBuilder();
		for (Loc l : all.subList(0, Math.min(max, all.size()))) b.append(mlc(l, l.type == 1 ? "ST" : "POI", dist(x, y, l.x, l.y)));
		return xml(b);
	}

	/** R3/R4: an order answers with the poll address, or error 5 for an unknown station. */
	static String order(Map<String, String> p, String host, boolean board) {
		StringBuilder u = new StringBuilder(host + "/p2w/poll?kind=" + (board ? "board" : "rel"));
		String[] keys = board ? new String[] { "station", "prodfilter", "dirfilter", "textfilter" } : new String[] { "S", "Z", "V", "prod" };
		for (String k : keys) if (p.get(k) != null) u.append('&').append(k).append('=').append(enc(p.get(k)));
		Loc a = locate(p.get(keys[0])), b = board ? a : locate(p.get("Z"));
		if (a == null || b == null) return "error=5\nerrortext=Unknown station: " + (a == null ? p.get(keys[0]) : p.get("Z")) + "\n";
		return "time=1m\nurl=" + u + "&ready=" + System.currentTimeMillis() + "\nq=14\n";
	}
	static String enc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) b.append(Character.isLetterOrDigit(c) && c < 128 || c == '.' || c == '-' ? "" + c : String.format("%%%02x", (int) c & 0xFF));
		return b.toString();
	}
	/** R5: ready orders answer with the data address. */
	static String poll(Map<String, String> p, String host) {
		long ready = Long.parseLong(p.getOrDefault("ready", "0"));
		if (System.currentTimeMillis() < ready) return "time=" + ((ready - System.currentTimeMillis()) / 60000 + 1) + "m\n";
		StringBuilder u = new StringBuilder(host + "/p2w/data?");
		for (Map.Entry<String, String> e : p.entrySet()) if (!e.getKey().equals("ready") && !e.getKey().equals("androidversion")) u.append(e.getKey()).append('=').append(enc(e.getValue())).append('&');
		return "error=0\nurl=" + u + "\n";
	}
	/** R6: the ordered plan for 14 days from today. */
	static byte[] planData(Map<String, String> p) {
		int first = today(), last = first + 13;
		if ("board".equals(p.get("kind"))) {
			String prod = p.get("prodfilter"); if (prod != null && prod.startsWith("1:")) prod = prod.substring(2);
			Loc dir = locate(p.get("dirfilter"));
			return boardFile(locate(p.get("station")), prod, dir == null ? 0 : dir.st.id, p.get("textfilter"), first, last);
		}
		return relationFile(locate(p.get("S")), locate(p.get("Z")), locate(p.get("V")), p.get("prod"), first, last);
	}

	/** R7 (start=1) and R8 (ident = the caption of the page before, scroll 1 later, 2 earlier). */
	static byte[] connections(Map<String, String> p) {
		String[] c;
		Loc a, b, via;
		int day, t, seq = 0;
		boolean later = true, dep;
		String prod;
		if (p.containsKey("ident")) {
			c = p.get("ident").split("\\|", -1);
			if (c.length < 9) return error(9360);
			a = locate(c[0]); b = locate(c[1]); via = locate(c[2]); prod = c[3]; dep = true;
			day = Integer.parseInt(c[5]);
			later = "1".equals(p.get("scroll"));
			t = later ? Integer.parseInt(c[7]) + 1 : Integer.parseInt(c[6]) - 1;
			seq = Integer.parseInt(p.getOrDefault("seqnr", "0")) + 1;
		} else {
			a = locate(p.get("S")); b = locate(p.get("Z")); via = locate(p.get("V")); prod = p.getOrDefault("prod", "");
			dep = !"0".equals(p.get("timesel"));
			day = parseDay(p.get("date")); t = p.containsKey("time") ? mins(p.get("time")) : nowMin();
		}
		if (a == null || b == null) return error(0);
		List<Conn> cs = page(a, b, via, prod, day, t, later, !dep);
		if (cs.isEmpty()) return error(9360);
		int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE, first = day, last = day;
		for (Conn k : cs) {
			int abs = (k.day - day) * 1440 + k.dep();
			lo = Math.min(lo, abs); hi = Math.max(hi, abs);
		}
		// later/earlier pages go on from this page's first/last departure
		for (Conn k : cs) { first = Math.min(first, k.day); last = Math.max(last, k.day); }
		int shift = Math.floorDiv(lo, 1440);
		day += shift; lo -= shift * 1440; hi -= shift * 1440;
		String caption = a.value + "|" + b.value + "|" + (via == null ? "" : via.value) + "|" + prod + "|" + (dep ? 1 : 0) + "|" + day + "|" + lo + "|" + hi + "|" + seq;
		return dataFile(a, b, a.name + " - " + b.name, first, last, 1, 30, seq, caption, prod, via == null ? null : via.name, cs);
	}
	/** Status 40 (server error 1, unknown station), or code 9360 at +16 (server error 8, no connections). */
	static byte[] error(int code) {
		byte[] r = dataFile(null, null, "---", today(), today(), 1, code == 0 ? 40 : 30, 0, "---", null, null, new ArrayList<>());
		r[74 + 16] = (byte) code; r[74 + 17] = (byte) (code >> 8);
		return r;
	}

	/** The run of trip t that is at station st at minute m of day (departing or arriving), else null. */
	static int[] findRun(Trip t, int st, int day, int m, boolean departing) {
		for (int d = day - 1; d <= day; d++) {
			if (!runsOn(t, d)) continue;
			for (int start = t.first; start <= t.last; start += t.every)
				for (int i = 0; i < t.st.length; i++)
					if ((st == 0 || t.st[i] == st) && ((d - day) * 1440 + start + t.off[i]) % 1440 == m % 1440
							&& (departing ? i < t.st.length - 1 : i > 0)) return new int[] { d, start, i };
		}
		return null;
	}
	/** R9: all stops of the train run given by TEXTF passing the station STID at TIME. */
	static String stopovers(Map<String, String> p) {
		Trip t = tripByName(p.getOrDefault("textf", ""));
		boolean dep = !"arr".equals(p.get("boardtype"));
		Loc at = p.containsKey("stid") ? locate(p.get("stid")) : locate(p.get("station"));
		if (t == null || at == null) return xml("<Err code=\"1\" text=\"unknown train or station\"/>\n");
		int day = parseDay(p.get("date")), m = mins(p.getOrDefault("time", hm(nowMin())));
		int[] run = findRun(t, at.st.id, day, m, dep);
		if (run == null) run = findRun(t, at.st.id, day, m, !dep);
		if (run == null) return xml("<Err code=\"2\" text=\"no such run\"/>\n");
		StringBuilder b = new StringBuilder();
		int dl = delay(t, run[0], run[1]);
		for (int i = 0; i < t.st.length; i++) {
			Station s = byId.get(t.st[i]);
			int tm = run[1] + t.off[i];
			b.append("<St evaId=\"").append(s.id).append("\" name=\"").append(x(s.name)).append('"');
			if (i > 0) b.append(" arrTime=\"").append(hm(tm)).append('"').append(dl >= 0 ? " adelay=\"" + dl + "\"" : "");
			if (i < t.st.length - 1) b.append(" depTime=\"").append(hm(tm)).append('"').append(dl >= 0 ? " ddelay=\"" + (i == 0 ? 0 : dl) + "\"" : "");
			b.append(" platform=\"").append(platform(t, s.id)).append("\" x=\"").append(s.lon).append("\" y=\"").append(s.lat).append("\"/>\n");
		}
		return xml(b);
	}
	/** R10: the walk of section ELEMENT of the connection (found again by the page caption). */
	static String footpath(Map<String, String> p) {
		String[] c = p.getOrDefault("ident", "").split("\\|", -1);
		int el = Integer.parseInt(p.getOrDefault("element", "0"));
		if (c.length < 9) return xml("<Err code=\"1\"/>\n");
		int day = Integer.parseInt(c[5]), lo = Integer.parseInt(c[6]), hi = Integer.parseInt(c[7]);
		List<Conn> cs = search(locate(c[0]), locate(c[1]), locate(c[2]), c[3], day, lo, hi);
		Conn hit = null;
		for (Conn k : cs) if (checksum(k).equals(p.get("checksum"))) hit = k;
		for (Conn k : cs) if (hit == null && el < k.secs.size() && k.secs.get(el).kind == 1) hit = k;
		if (hit == null || el >= hit.secs.size()) return xml("<Err code=\"2\"/>\n");
		Sec s = hit.secs.get(el);
		int[] a = s.pts[0], b = s.pts[s.pts.length - 1];
		StringBuilder r = new StringBuilder("<segment icon=\"WALK\" text1=\"" + x(s.fromName) + "\" text2=\"" + x(s.toName + " (" + s.metres + " m)") + "\" startIdx=\"0\" endIdx=\"3\"/>\n");
		int[][] pts = { a, { a[0], (a[1] + b[1]) / 2 }, { b[0], (a[1] + b[1]) / 2 }, b };
		for (int[] q : pts) r.append("<koord x=\"").append(q[0]).append("\" y=\"").append(q[1]).append("\"/>\n");
		return xml(r);
	}
	/** The id TimetableModel.getChecksum gives this connection (departure/arrival hhmm, station ids, train names). */
	static String checksum(Conn c) {
		long sum = 0;
		for (Sec s : c.secs) {
			if (s.kind != 2) continue;
			long aimed = hhmm(s.dep); aimed = aimed / 100 * 60 + aimed % 100 + c.day * 1440L; sum += aimed;
			long tmp = hhmm(s.arr); tmp = tmp / 100 * 60 + tmp % 100 + c.day * 1440L;
			sum = ((sum & 0xFFFF) << 16) + ((sum & 0xFFFF0000L) >> 16) + tmp;
			tmp = ((sum & 0xFF) << 8) + ((sum & 0xFF000000L) >> 8) + ((sum & 0xFF0000) << 8) + ((sum & 0xFF00) >> 8) + s.from + s.to;
			sum = tmp;
			int count = 1;
			for (char ch : s.trip.name.toCharArray()) if (ch != ' ') sum += ch * count++;
		}
		String h = Integer.toHexString((int) (sum & 0xFFFFFFFFL)).toUpperCase();
		return "00000000".substring(h.length()) + h;
	}
	/** R11: the handle of the train TEXTF leaving STID at TIME. */
	static String journeyHandle(Map<String, String> p) {
		Trip t = tripByName(p.getOrDefault("textf", ""));
		Loc at = locate(p.get("stid"));
		if (t == null || at == null) return xml("");
		int[] run = findRun(t, at.st.id, parseDay(p.get("date")), mins(p.getOrDefault("time", hm(nowMin()))), true);
		if (run == null) return xml("");
		return xml("<JHandle tNr=\"" + t.idx + "\" cycle=\"" + run[1] + "\" puic=\"" + at.st.id + "\" fpTime=\"" + p.get("time") + "\"/>\n");
	}
	/** R12: departures (or arrivals) at STATION from TIME on; a journey handle picks one train. */
	static String board(Map<String, String> p) {
		Loc at = locate(p.get("station"));
		if (at == null) return xml("<Err code=\"1\" text=\"unknown station\"/>\n");
		boolean dep = !"arr".equals(p.get("boardtype"));
		boolean ymd = p.getOrDefault("date", "").indexOf('-') > 0;
		int day = parseDay(p.get("date")), t = mins(p.getOrDefault("time", hm(nowMin())));
		int max = Integer.parseInt(p.getOrDefault("maxJourneys", "20"));
		String prod = p.get("prodf"), text = p.get("textf");
		Loc dir = p.containsKey("dirid") ? locate(p.get("dirid")) : locate(p.get("dirloc"));
		int jid = Integer.parseInt(p.getOrDefault("jid", "-1")), jcycle = Integer.parseInt(p.getOrDefault("jcycle", "-1"));
		List<int[]> rows = new ArrayList<>(); // absolute minute, trip, stop index, run day, run start
		for (Trip tr : trips) {
			if (!allowed(prod, tr.cls) || (jid >= 0 && tr.idx != jid) || (text != null && !text.isEmpty() && !norm(tr.name).contains(norm(text)))) continue;
			for (int i = 0; i < tr.st.length; i++) {
				if (tr.st[i] != at.st.id || (dep ? i == tr.st.length - 1 : i == 0)) continue;
				if (dir != null) {
					boolean ok = false;
					for (int k = dep ? i + 1 : 0; k < (dep ? tr.st.length : i); k++) ok |= tr.st[k] == dir.st.id;
					if (!ok) continue;
				}
				for (int d = day - 1; d <= day + 1; d++) {
					if (!runsOn(tr, d)) continue;
					for (int s = tr.first; s <= tr.last; s += tr.every) {
						int abs = (d - day) * 1440 + s + tr.off[i];
						if (abs >= t && abs < t + 1440 && (jcycle < 0 || s == jcycle)) rows.add(new int[] { abs, tr.idx, i, d, s });
					}
				}
			}
		}
		rows.sort((a, b) -> a[0] - b[0]);
		StringBuilder b = new StringBuilder();
		for (int[] r : rows.subList(0, Math.min(max, rows.size()))) {
			Trip tr = trips.get(r[1]);
			Station end = byId.get(tr.st[dep ? tr.st.length - 1 : 0]);
			int dl = delay(tr, r[3], r[4]);
			b.append("<Journey fpTime=\"").append(hm(r[0])).append("\" fpDate=\"").append(fmtDate(day + Math.floorDiv(r[0], 1440), ymd)).append('"')
					.append(dl >= 0 ? " delay=\"" + dl + "\"" : "").append(" platform=\"").append(platform(tr, at.st.id)).append('"')
					.append(dep ? " dir=\"" : " targetLoc=\"").append(x(end.name)).append("\" dirnr=\"").append(end.id)
					.append("\" depStation=\"").append(x(at.name)).append("\" class=\"").append(1 << tr.cls).append("\" prod=\"").append(x(widen(tr.name))).append("#").append(CLASS_NAMES[tr.cls]).append("\"")
					.append(dl > 5 ? " delayReason=\"Delay of a preceding train\"" : "").append("/>\n");
			if (dl > 5) b.append("<HIMMessage header=\"").append(x(tr.name)).append("\" lead=\"").append(x("Delayed by " + dl + " minutes")).append("\" display=\"1\"/>\n");
		}
		return xml(b);
	}

	/** R17: usage pings seen, by their path and query after /wb/. */
	static final Map<String, Integer> pings = new java.util.concurrent.ConcurrentHashMap<>();

	/** R13: answers with the address of the ticket page for START/ZIEL at TIME. */
	static String ticket(Map<String, String> p, String host) {
		Loc a = locate(p.get("tstart")), b = locate(p.get("tziel"));
		if (a == null || b == null) return "error=1\nerrortext=No ticket for this journey\n";
		int km = dist(a.x, a.y, b.x, b.y) / 1000 + 1;
		String kl = p.getOrDefault("kl", "2");
		int cents = (150 + km * 18) * ("1".equals(kl) ? 16 : 10) / 10;
		return "url=" + host + "/ticket/show?from=" + a.st.id + "&to=" + b.st.id + "&time=" + p.getOrDefault("ttime", "") + "&kl=" + kl + "&price=" + cents + "\n";
	}
	static String ticketPage(Map<String, String> p) {
		Station a = byId.get(Integer.parseInt(p.get("from"))), b = byId.get(Integer.parseInt(p.get("to")));
		int cents = Integer.parseInt(p.get("price"));
		return "<html><head><title>Ticket</title></head><body><h1>Ticket " + x(a.name) + " - " + x(b.name) + "</h1><p>Class " + x(p.get("kl")) + ", " + x(p.get("time"))
				+ "</p><p>Price: " + cents / 100 + "." + String.format("%02d", cents % 100) + " EUR</p></body></html>";
	}

	/** R14: two channels computed from the timetable. */
	static String channels(String host) {
		return xml("<newschannel id=\"lines\" link=\"" + host + "/news/feed/lines\" fixed=\"true\"/>\n<newschannel id=\"stations\" link=\"" + host + "/news/feed/stations\"/>\n");
	}
	static String feed(String id, String host) {
		String date = String.format(Locale.ENGLISH, "%1$ta, %1$te %1$tb %1$tY 05:00:00 +0000", LocalDate.now());
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
		boolean lines = id.equals("lines");
		b.append("<title>").append(lines ? "Lines" : "Stations").append("</title><description>").append(lines ? "Lines and their timetables" : "Stations and their lines").append("</description>\n");
		int n = lines ? trips.size() : id.equals("stations") ? stations.size() : 0;
		for (int i = 0; i < n; i++) {
			String[] item = newsItem(id, i);
			b.append("<item><title>").append(x(item[0])).append("</title><description>").append(x(item[1])).append("</description><link>").append(host)
					.append("/news/item/").append(id).append('/').append(i).append("</link><pubDate>").append(date).append("</pubDate></item>\n");
		}
		return b.append("</channel></rss>\n").toString();
	}
	static String[] newsItem(String id, int i) {
		if (id.equals("lines")) {
			Trip t = trips.get(i);
			return new String[] { t.name + ": " + byId.get(t.st[0]).name + " - " + byId.get(t.st[t.st.length - 1]).name,
					CLASS_NAMES[t.cls] + " every " + t.every + " minutes from " + hm(t.first) + " to " + hm(t.last) + ", " + t.st.length + " stops, days " + t.days };
		}
		Station s = stations.get(i);
		StringBuilder l = new StringBuilder();
		for (Trip t : trips) for (int k : t.st) if (k == s.id) l.append(l.length() > 0 ? ", " : "").append(t.name);
		return new String[] { s.name, "Lines: " + l };
	}
	static String newsPage(String rest) {
		String[] p = rest.split("[/?]");
		String[] item = newsItem(p[0], Integer.parseInt(p[1]));
		return "<html><head><title>" + x(item[0]) + "</title></head><body><h2>" + x(item[0]) + "</h2><p>" + x(item[1]) + "</p></body></html>";
	}

	/** R15: trains running now inside the box, placed between their stops. */
	static String liveTrains(Map<String, String> p) {
		int minx = Integer.parseInt(p.get("look_minx")), maxx = Integer.parseInt(p.get("look_maxx"));
		int miny = Integer.parseInt(p.get("look_miny")), maxy = Integer.parseInt(p.get("look_maxy"));
		int mask = Integer.parseInt(p.getOrDefault("look_productclass", "31"));
		int day = today(), now = nowMin();
		StringBuilder b = new StringBuilder("{\"look\":{\"trains\":[");
		boolean first = true;
		for (Trip t : trips) {
			if ((mask & (1 << t.cls)) == 0) continue;
			for (int d = day - 1; d <= day; d++) {
				if (!runsOn(t, d)) continue;
				for (int s = t.first; s <= t.last; s += t.every) {
					int m = now + (day - d) * 1440 - s;
					if (m < 0 || m >= t.off[t.off.length - 1]) continue;
					int i = 0;
					while (t.off[i + 1] <= m) i++;
					Station a = byId.get(t.st[i]), c = byId.get(t.st[i + 1]);
					double f = (m - t.off[i]) / (double) (t.off[i + 1] - t.off[i]);
					int px = (int) (a.lon + f * (c.lon - a.lon)), py = (int) (a.lat + f * (c.lat - a.lat));
					if (px < minx || px > maxx || py < miny || py > maxy) continue;
					// 32 steps clockwise, 0 = heading west, 8 = north, 16 = east
					double bearing = Math.atan2((c.lon - a.lon) * Math.cos(Math.toRadians(a.lat / 1e6)), c.lat - a.lat);
					int dir = ((int) Math.round(bearing / (2 * Math.PI) * 32) + 40) % 32;
					b.append(first ? "" : ",").append("{\"x\":").append(px).append(",\"y\":").append(py).append(",\"direction\":").append(dir)
							.append(",\"prodclass\":").append(1 << t.cls).append(",\"name\":\"").append(t.name).append("\",\"trainid\":\"").append(t.idx + "_" + d + "_" + s).append("\"}");
					first = false;
				}
			}
		}
		return b.append("]}}").toString();
	}
	/** R16: the stops of the train id from R15. */
	static String trainRoute(Map<String, String> p) {
		Trip t = trips.get(Integer.parseInt(p.getOrDefault("look_trainid", "0").split("_")[0]));
		StringBuilder b = new StringBuilder("{\"stops\":[");
		for (int i = 0; i < t.st.length; i++) {
			Station s = byId.get(t.st[i]);
			b.append(i > 0 ? "," : "").append("{\"x\":").append(s.lon).append(",\"y\":").append(s.lat).append(",\"name\":\"").append(s.name).append("\"}");
		}
		return b.append("]}").toString();
	}
}
