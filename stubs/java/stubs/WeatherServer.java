// A small working replacement of the internet weather server (wx-server.example:8123), for
// running the app here. It reads the request that UpdateWXFragment.encodeWeatherRequest builds,
// checks the RC4-encrypted login against stubs/wx-accounts.txt and answers with packets computed
// from the request: METAR/TAF for the requested stations from stubs/metar.txt (times moved to
// now), and radar, strike, IR, GFS winds/temperatures and minima for the requested area, each
// encoded with the app's own encoders. Start: java stubs.WeatherServer [port] (8123 by default);
// -Dwx.stubs=DIR names the folder of the two text files (default: stubs).
package stubs;

import de.ralsafen.adlconnect.GFSBriefing;
import de.ralsafen.adlconnect.GFSDataCoder;
import de.ralsafen.adlconnect.IRBriefingV1Coder;
import de.ralsafen.adlconnect.MetarTafEncoder;
import de.ralsafen.adlconnect.MetarTafEncoderV2;
import de.ralsafen.adlconnect.MinimaBriefingV1;
import de.ralsafen.adlconnect.RadarBriefingV2Coder;
import de.ralsafen.adlconnect.RangeCoder2DConfig;
import de.ralsafen.adlconnect.RangeCoder2DUtil;
import de.ralsafen.adlconnect.StrikeBriefingV2Coder;
import de.ralsafen.adlconnect.UpdateWXFragment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Radar, strike and IR images are drawn from three blobs that drift east with the time of day
 * inside whatever area the request asks for. GFS winds and temperatures come from simple formulas
 * of latitude, longitude and level. Requests that name a region get a fixed lat/lon box from
 * REGIONS, and every reply is built fresh, with nothing cached between connections.
 */
public class WeatherServer {

	static final int RADAR = 0, STRIKE = 1, METAR_TAF = 2, MESSAGE = 3, METAR_TAF_V2 = 4, GFS = 5, MINIMA = 6, IR = 7;
	static final String LOGIN_REFUSED = "Please update your login details: user name or password unknown.";
	// standard (not Europe specific) requests name a region instead of an area: lat/lon boxes
	static final double[][] REGIONS = {{43, 56, -5, 20}, {48, 61, -11, 10}, {54, 71, 4, 32}, {35, 45, -10, 5}};

	private final int port;
	private final Path dir = Paths.get(System.getProperty("wx.stubs", "stubs"));
	private ServerSocket server;
	private Thread acceptThread;

	public WeatherServer(int port) {
		this.port = port;
	}

	public int port() {
		return port;
	}

	/** Listens on 127.0.0.1:port; throws UncheckedIOException when the port is taken. */
	public void start() {
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			stop();
			throw new java.io.UncheckedIOException(e);
		}
		ServerSocket listening = server;
		acceptThread = new Thread(() -> {
			while (!listening.isClosed()) {
				try {
					Socket s = listening.accept();
					Thread t = new Thread(() -> serve(s), "wx-client");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "wx-server");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public void stop() {
		try {
			if (server != null) server.close();
			if (acceptThread != null) acceptThread.join(2000);
		} catch (IOException | InterruptedException e) {
			// stopping anyway
		}
	}

	public static void main(String[] args) throws Exception {
		WeatherServer ws = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
		ws.start();
		System.out.println("WeatherServer listening on 127.0.0.1:" + ws.port);
		ws.acceptThread.join();
	}

	// ---------------------------------------------------------------- connection

	private void serve(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[5];
			in.readFully(head);
			int length = u16(head, 3);
			byte[] request = new byte[Math.max(length, 512)];
			in.readFully(request, 0, length);
			// a sender of its whole 512-byte buffer: take the rest too, so closing sends no reset
			socket.setSoTimeout(300);
			try {
				in.readFully(request, length, 512 - Math.min(length, 512));
			} catch (SocketTimeoutException | java.io.EOFException e) {
				// a shorter sender
			}
			byte[] reply;
			try {
				reply = u16(head, 0) == length + 3 ? answer(request) : new byte[0];
			} catch (RuntimeException e) {
				reply = new byte[0]; // a request it cannot read: the app reports a transmission error
			}
			OutputStream out = socket.getOutputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(int4(reply.length));
			all.write(reply);
			out.write(all.toByteArray());
			out.flush();
			socket.shutdownOutput();
			// wait for the app to close its side
			socket.setSoTimeout(10000);
			while (in.read() >= 0) {
			}
		} catch (IOException e) {
			// the app went away
		}
	}

	// ---------------------------------------------------------------- request

	/** The packets answering one request (without the 4-byte total length). */
	synchronized byte[] answer(byte[] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int p = 5; // com version, 0, type, id (2)
		String user = rc4String(b, p);
		p += 1 + (b[p] & 0xff);
		String pass = rc4String(b, p);
		p += 1 + (b[p] & 0xff);
		p += 1 + (b[p] & 0xff); // ssid
		double lat = s32(b, p) / (360.0 * 65536.0);
		double lon = s32(b, p + 4) / (180.0 * 65536.0);
		p += 8 + 6; // position, altitude, track, ground speed

		if (user.isEmpty() || !pass.equals(accounts().get(user))) {
			packet(out, MESSAGE, MetarTafEncoder.encode(LOGIN_REFUSED));
			return out.toByteArray();
		}

		boolean radar = true, ir = true, strike = true, minima = true;
		int gfsStart = 0, gfsStop = 3;
		double[] area; // lat min, lat max, lon min, lon max
		int flags = b[p++] & 0xff;
		if (flags >= 0x80) {
			area = REGIONS[(flags & 0x7f) % REGIONS.length].clone();
		} else {
			radar = (flags >> 4) > 0;
			ir = (flags & 8) > 0;
			strike = (flags & 4) > 0;
			minima = (flags & 3) > 0;
			int levels = b[p++] & 0xff;
			gfsStart = levels == 0xff ? -1 : levels >> 4;
			gfsStop = levels & 0x0f;
			int points = b[p++] & 0xff;
			area = new double[] {lat, lat, lon, lon};
			for (int i = 0; i < points; i++, p += 6) {
				double la = u24(b, p) / (360.0 * 256.0) - 90, lo = u24(b, p + 3) / (180.0 * 256.0) - 180;
				if (i == 0) area = new double[] {la, la, lo, lo};
				area = new double[] {Math.min(area[0], la), Math.max(area[1], la), Math.min(area[2], lo), Math.max(area[3], lo)};
			}
			// a circle around the position without flight plan, a corridor along it with one
			double margin = points == 0 ? 200 / 60.0 : 1.5;
			double cos = Math.max(0.2, Math.cos(Math.toRadians((area[0] + area[1]) / 2)));
			area = new double[] {area[0] - margin, area[1] + margin, area[2] - margin / cos, area[3] + margin / cos};
		}
		area[0] = Math.max(-80, area[0]);
		area[1] = Math.min(80, area[1]);
		area[2] = Math.max(-180, area[2]);
		area[3] = Math.min(179, area[3]);

		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
		Map<String, String[]> reports = reports(now);

		// METAR/TAF for the requested stations (type 4 for METAR, type 2 for TAF)
		int stations = b[p++] & 0xff;
		for (int i = 0; i < stations; i++, p += 4) {
			long enc = u32(b, p);
			int taf = (int) (enc % 96), metar = (int) (enc / 96 % 96);
			long code = enc / 96 / 96;
			char[] icao = new char[4];
			for (int j = 3; j >= 0; j--, code /= 26) icao[j] = (char) ('A' + code % 26);
			String[] r = reports.get(new String(icao));
			if (r == null) continue;
			if (r[0] != null && metar > 0 && metar != stamp(r[0])) packet(out, METAR_TAF_V2, MetarTafEncoderV2.encode(r[0]));
			if (r[1] != null && taf > 0 && taf != stamp(r[1])) packet(out, METAR_TAF, MetarTafEncoder.encode(r[1]));
		}

		LocalDateTime radarTime = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(now.getMinute() / 5 * 5);
		for (int k = 2; k >= 0; k--) {
			LocalDateTime t = radarTime.minusMinutes(15 * k);
			if (radar) packet(out, RADAR, rangeCodedPatch(2, area, t, 0));
			if (strike) packet(out, STRIKE, rangeCodedPatch(10, area, t, 1));
			if (ir && k < 2) packet(out, IR, rangeCodedPatch(0x11, area, t.minusMinutes(t.getMinute() % 15), 2));
		}
		if (gfsStart >= 0 && gfsStart <= gfsStop && gfsStop < 8) packet(out, GFS, gfs(area, now.truncatedTo(ChronoUnit.HOURS), gfsStart, gfsStop));
		if (minima) packet(out, MINIMA, minima(area, radarTime, reports));
		return out.toByteArray();
	}

	String rc4String(byte[] b, int p) {
		byte[] enc = new byte[b[p] & 0xff];
		System.arraycopy(b, p + 1, enc, 0, enc.length);
		try {
			Cipher rc4 = Cipher.getInstance("RC4");
			rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(UpdateWXFragment.ADLConnectRC4Key, "RC4"));
			return new String(rc4.doFinal(enc), "windows-1252");
		} catch (Exception e) {
			return "";
		}
	}

	Map<String, String> accounts() throws IOException {
		Map<String, String> a = new HashMap<>();
		for (String line : Files.readAllLines(dir.resolve("wx-accounts.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 2 && !f[0].startsWith("#")) a.put(f[0], f[1]);
		}
		return a;
	}

	// ---------------------------------------------------------------- METAR/TAF and stations

	static final Pattern ISSUED = Pattern.compile("\\b(\\d\\d)(\\d\\d)(\\d\\d)Z\\b");
	static final Pattern TIMES = Pattern.compile("\\b(\\d\\d)(\\d\\d)(\\d\\d)Z\\b|\\b(\\d\\d)(\\d\\d)/(\\d\\d)(\\d\\d)\\b|\\bFM(\\d\\d)(\\d\\d)(\\d\\d)\\b");
	final Map<String, double[]> positions = new TreeMap<>();

	/** Station -> {METAR, TAF} from metar.txt, with every time moved so that the report is fresh. */
	Map<String, String[]> reports(LocalDateTime now) throws IOException {
		Map<String, String[]> map = new HashMap<>();
		for (String line : Files.readAllLines(dir.resolve("metar.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("STATION") && f.length == 4) {
				positions.put(f[1], new double[] {Double.parseDouble(f[2]), Double.parseDouble(f[3])});
			} else if ((f[0].equals("METAR") || f[0].equals("TAF")) && f.length > 2) {
				boolean metar = f[0].equals("METAR");
				// METARs at hh:20 and hh:50, TAFs issued at the full hour
				LocalDateTime issue = metar ? now.minusMinutes(20).truncatedTo(ChronoUnit.HOURS).plusMinutes(now.minusMinutes(20).getMinute() / 30 * 30 + 20)
						: now.truncatedTo(ChronoUnit.HOURS);
				map.computeIfAbsent(f[1], k -> new String[2])[metar ? 0 : 1] = moveTimes(line.trim(), issue);
			}
		}
		return map;
	}

	/** Shifts the issue time DDHHMMZ to issue and every other time group by the same amount. */
	static String moveTimes(String report, LocalDateTime issue) {
		Matcher m = ISSUED.matcher(report);
		if (!m.find()) return report;
		LocalDateTime base = at(m.group(1), m.group(2), m.group(3));
		StringBuilder sb = new StringBuilder();
		Matcher t = TIMES.matcher(report);
		while (t.find()) {
			String r;
			if (t.group(1) != null) {
				r = ddhhmm(issue.plus(ChronoUnit.MINUTES.between(base, at(t.group(1), t.group(2), t.group(3))), ChronoUnit.MINUTES)) + "Z";
			} else if (t.group(4) != null) {
				r = ddhhmm(issue.plus(ChronoUnit.MINUTES.between(base, at(t.group(4), t.group(5), "00")), ChronoUnit.MINUTES)).substring(0, 4) + "/"
						+ ddhhmm(issue.plus(ChronoUnit.MINUTES.between(base, at(t.group(6), t.group(7), "00")), ChronoUnit.MINUTES)).substring(0, 4);
			} else {
				r = "FM" + ddhhmm(issue.plus(ChronoUnit.MINUTES.between(base, at(t.group(8), t.group(9), t.group(10))), ChronoUnit.MINUTES));
			}
			t.appendReplacement(sb, r);
		}
		t.appendTail(sb);
		return sb.toString();
	}

	static LocalDateTime at(String dd, String hh, String mm) {
		return LocalDateTime.of(2001, 1, Integer.parseInt(dd), 0, 0).plusHours(Integer.parseInt(hh)).plusMinutes(Integer.parseInt(mm));
	}

	static String ddhhmm(LocalDateTime t) {
		return String.format("%02d%02d%02d", t.getDayOfMonth(), t.getHour(), t.getMinute());
	}

	/** The request's code for a stored report: 2 + (minute of the month / 5) % 94. */
	static int stamp(String report) {
		Matcher m = ISSUED.matcher(report);
		if (!m.find()) return 1;
		int minutes = Integer.parseInt(m.group(1)) * 1440 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
		return 2 + (minutes / 5) % 94;
	}

	// ---------------------------------------------------------------- synthetic weather

	/** 0..1: a few showers in the area, moving east with time. */
	static double field(double[] area, double lat, double lon, LocalDateTime t, double widen) {
		double minutes = t.getHour() * 60 + t.getMinute();
		double dLat = area[1] - area[0], dLon = area[3] - area[2];
		double cos = Math.cos(Math.toRadians(lat));
		double[][] blobs = {{0.40, 0.35}, {0.65, 0.70}, {0.25, 0.75}};
		double v = 0;
		for (int i = 0; i < blobs.length; i++) {
			double bLat = area[0] + blobs[i][0] * dLat;
			double bLon = area[2] + blobs[i][1] * dLon + 0.4 * ((minutes + 60 * i) % 240 - 120) / 60;
			double r = widen * Math.max(0.3, 0.12 * Math.min(dLat, dLon * cos)) * (1 - 0.25 * i);
			double d2 = (lat - bLat) * (lat - bLat) + (lon - bLon) * (lon - bLon) * cos * cos;
			v = Math.max(v, Math.exp(-d2 / (r * r)));
		}
		return v;
	}

	static double merc(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return Math.toDegrees(0.5 * Math.log((1 + s) / (1 - s)));
	}

	static double unmerc(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(y))) - Math.PI / 2);
	}

	/**
	 * A patch with the 12-byte header that RadarCoder (encoding 2), StrikeCoder (10) and IRCoder
	 * (0x11) read: encoding and time in bytes 0-3 with the scale in the low bits of byte 3,
	 * left-top corner cell (lat + 90) * 360 + lon + 180 in 4-5, pixel offsets in 6 and 7, width
	 * and height in 8-11; then the image, range coded. kind 0 radar (0..5), 1 strike (0..2), 2 IR (0..5).
	 */
	static byte[] rangeCodedPatch(int encoding, double[] area, LocalDateTime t, int kind) {
		int top = (int) Math.ceil(area[1]), left = (int) Math.floor(area[2]);
		int[] scales = kind == 2 ? new int[] {2, 5, 8, 10, 15, 20, 30, 40} : new int[] {10, 20, 30, 40, 50, 60, 70, 80};
		int maxSide = kind == 2 ? 200 : 300;
		int raw = 0, offX = 0, offY = 0, w = 0, h = 0;
		for (int r = scales.length - 1; r >= 0; r--) {
			double scale = scales[r];
			offX = Math.min(255, (int) ((area[2] - left) * scale));
			offY = Math.min(255, (int) ((merc(top) - merc(area[1])) * scale));
			w = Math.max(8, (int) Math.ceil((area[3] - left) * scale) - offX);
			h = Math.max(8, (int) Math.ceil((merc(top) - merc(area[0])) * scale) - offY);
			raw = r;
			if (w <= maxSide && h <= maxSide) break;
		}
		double scale = scales[raw];
		byte[][] img = new byte[w][h];
		for (int x = 0; x < w; x++) {
			double lon = left + (offX + x + 0.5) / scale;
			for (int y = 0; y < h; y++) {
				double lat = unmerc(merc(top) - (offY + y + 0.5) / scale);
				double v = field(area, lat, lon, t, kind == 2 ? 1.8 : 1);
				if (kind == 1) {
					img[x][y] = (byte) (v > 0.6 && ((x * 7919 + y * 104729 + t.getMinute() * 31) % 13) == 0 ? 2 : 1);
				} else {
					img[x][y] = (byte) (v > 0.85 ? 5 : v > 0.6 ? 4 : v > 0.4 ? 3 : v > 0.2 ? 2 : 1);
				}
			}
		}
		RangeCoder2DConfig config = kind == 0 ? RadarBriefingV2Coder.config : kind == 1 ? StrikeBriefingV2Coder.config : IRBriefingV1Coder.config;
		byte[] data = RangeCoder2DUtil.encode(img, config);
		byte[] out = new byte[12 + data.length];
		timestamp(out, encoding, t, raw);
		int cell = (top + 90) * 360 + left + 180;
		out[4] = (byte) (cell >> 8);
		out[5] = (byte) cell;
		out[6] = (byte) offX;
		out[7] = (byte) offY;
		out[8] = (byte) (w >> 8);
		out[9] = (byte) w;
		out[10] = (byte) (h >> 8);
		out[11] = (byte) h;
		System.arraycopy(data, 0, out, 12, data.length);
		return out;
	}

	/** Bytes 0-3: encoding (5 bits) year % 8 (3) | month (4) day (5) hour (6) minute (6) low (3). */
	static void timestamp(byte[] out, int encoding, LocalDateTime t, int low3) {
		int day = t.getDayOfMonth(), hour = t.getHour(), minute = t.getMinute();
		out[0] = (byte) ((encoding << 3) | (t.getYear() % 8));
		out[1] = (byte) ((t.getMonthValue() << 4) | (day >> 1));
		out[2] = (byte) (((day & 1) << 7) | (hour << 1) | (minute >> 5));
		out[3] = (byte) (((minute & 31) << 3) | low3);
	}

	/**
	 * GFS in the long header that MovingMapView.gfsDecode reads when byte 0's top bits are not 0:
	 * 0x40, year - 2000, month, day, hour, minute, grid step - 1 (degrees), top latitude + 90,
	 * left longitude + 180 (2), width (2), height (2), first level, level count - 1, then the
	 * lengths (4 each) of the three range-coded delta streams: wind direction (15 degree steps,
	 * mod 24), wind speed (5 kt steps, mod 40), temperature ((C / 2) + 64, mod 128), each in
	 * gfsDecode's serpentine order.
	 */
	static byte[] gfs(double[] area, LocalDateTime t, int start, int stop) throws IOException {
		int step = Math.max(1, (int) Math.ceil(Math.max(area[1] - area[0], area[3] - area[2]) / 24));
		int top = (int) Math.ceil(area[1]), left = (int) Math.floor(area[2]);
		int w = (int) Math.ceil((area[3] - left) / step) + 1, h = (int) Math.ceil((top - area[0]) / step) + 1;
		int levels = stop - start + 1;
		byte[] dir = new byte[w * h * levels], spd = new byte[dir.length], tmp = new byte[dir.length];
		int pos = 0, row = 0, lastDir = 0, lastSpd = 0, lastTmp = 0;
		for (int dy = 0; dy < levels; dy++) {
			int fl = new int[] {50, 80, 120, 160, 200, 260, 340, 440}[start + dy];
			for (int yi = 0; yi < h; yi++, row++) {
				int y = dy % 2 == 0 ? yi : h - 1 - yi;
				for (int xi = 0; xi < w; xi++, pos++) {
					int x = row % 2 == 0 ? xi : w - 1 - xi;
					double lat = top - step * y, lon = left + step * x;
					int d = (int) Math.round((250 + 25 * Math.sin(Math.toRadians(lon * 8 + t.getHour() * 15)) + 3 * dy) / 15) % 24;
					int s = Math.min(39, (int) Math.round((10 + 8 * (start + dy) + 6 * Math.cos(Math.toRadians(lat * 12))) / 5));
					int c = Math.max(0, Math.min(127, (int) Math.round((15 - 1.98 * fl / 10 - 0.6 * (lat - 50)) / 2) + 64));
					dir[pos] = (byte) Math.floorMod(d - lastDir, 24);
					spd[pos] = (byte) Math.floorMod(s - lastSpd, 40);
					tmp[pos] = (byte) Math.floorMod(c - lastTmp, 128);
					lastDir = d;
					lastSpd = s;
					lastTmp = c;
				}
			}
		}
		byte[][] streams = {GFSDataCoder.encode(dir, GFSBriefing.windDirStatModelCumul),
				GFSDataCoder.encode(spd, GFSBriefing.windSpeedStatModelCumul),
				GFSDataCoder.encode(tmp, GFSBriefing.tempStatModelCumul)};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0x40, (byte) (t.getYear() - 2000), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(),
				(byte) t.getHour(), (byte) t.getMinute(), (byte) (step - 1), (byte) (top + 90),
				(byte) ((left + 180) >> 8), (byte) (left + 180), (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h,
				(byte) start, (byte) (levels - 1)});
		for (byte[] s : streams) out.write(int4(s.length));
		for (byte[] s : streams) out.write(s);
		return out.toByteArray();
	}

	/**
	 * Minima in format 1 (Data.dataMinimaGenerateCache): header 01 + year - 2000 (6 bits),
	 * month, day, hour, minute as in the patches; then per station in the area, by rising index
	 * into the app's station table, index * 10 + digit in two bytes, or one byte T + (step - 1) *
	 * 10 + digit after the previous one (T = table length * 10 >> 8). digit = category * 2 +
	 * strong wind; category 0..4 from the station's METAR (ceiling and visibility).
	 */
	byte[] minima(double[] area, LocalDateTime t, Map<String, String[]> reports) {
		String[] table = MinimaBriefingV1.metarICAO;
		TreeMap<Integer, Integer> digits = new TreeMap<>();
		for (Map.Entry<String, double[]> e : positions.entrySet()) {
			double[] pos = e.getValue();
			String[] r = reports.get(e.getKey());
			int index = java.util.Arrays.asList(table).indexOf(e.getKey());
			if (r == null || r[0] == null || index < 0 || pos[0] < area[0] || pos[0] > area[1] || pos[1] < area[2] || pos[1] > area[3]) continue;
			digits.put(index, category(r[0]) * 2 + (strongWind(r[0]) ? 1 : 0));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = new byte[4];
		timestamp(head, 0, t, 0);
		head[0] = (byte) (0x40 | (t.getYear() - 2000) & 0x3f);
		out.write(head, 0, 4);
		int threshold = (table.length * 10) >> 8, last = -1;
		for (Map.Entry<Integer, Integer> e : digits.entrySet()) {
			int index = e.getKey(), digit = e.getValue();
			if (last >= 0 && threshold + (index - last - 1) * 10 + digit <= 255) {
				out.write(threshold + (index - last - 1) * 10 + digit);
			} else if ((index * 10 + digit) >> 8 < threshold || last < 0) {
				out.write((index * 10 + digit) >> 8);
				out.write(index * 10 + digit);
			} else {
				continue;
			}
			last = index;
		}
		return out.toByteArray();
	}

	static int category(String metar) {
		int vis = 9999, ceiling = 99999; // CAVOK: no groups
		Matcher v = Pattern.compile("KT (\\d{4}) ").matcher(metar);
		if (v.find()) vis = Integer.parseInt(v.group(1));
		Matcher c = Pattern.compile("\\b(BKN|OVC|VV)(\\d{3})\\b").matcher(metar);
		while (c.find()) ceiling = Math.min(ceiling, Integer.parseInt(c.group(2)) * 100);
		if (ceiling >= 3000 && vis >= 8000) return 0;
		if (ceiling >= 1500 && vis >= 5000) return 1;
		if (ceiling >= 1000 && vis >= 3000) return 2;
		if (ceiling >= 500 && vis >= 1500) return 3;
		return 4;
	}

	static boolean strongWind(String metar) {
		Matcher w = Pattern.compile("\\b(?:\\d{3}|VRB)(\\d{2,3})(?:G(\\d{2,3}))?KT\\b").matcher(metar);
		return w.find() && Math.max(Integer.parseInt(w.group(1)), w.group(2) == null ? 0 : Integer.parseInt(w.group(2))) >= 20;
	}

	// ---------------------------------------------------------------- bytes

	static void packet(ByteArrayOutputStream out, int type, byte[] data) {
		out.write(type);
		out.write(int4(data.length), 0, 4);
		out.write(data, 0, data.length);
	}

	static byte[] int4(int v) {
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	static int u16(byte[] b, int p) {
		return (b[p] & 0xff) << 8 | (b[p + 1] & 0xff);
	}

	static int u24(byte[] b, int p) {
		return (b[p] & 0xff) << 16 | u16(b, p + 1);
	}

	static int s32(byte[] b, int p) {
		return (b[p] & 0xff) << 24 | u24(b, p + 1);
	}

	static long u32(byte[] b, int p) {
		return s32(b, p) & 0xffffffffL;
	}
}
