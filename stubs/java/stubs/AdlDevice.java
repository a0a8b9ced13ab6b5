// Stand-in for the ADL box, the cockpit data-link device the app talks to (a device: not rebuilt
// here). A small TCP server on 127.0.0.1 that speaks the app's device protocol as WLAN.java
// writes and parses it, so that the app can run on this machine: STATE from its own state, the
// data sets the app pushes kept and served back, the action commands, a few traffic targets, and
// GDL90 attitude frames sent to 127.0.0.1:4000. It has no weather of its own.
// Run alone: java stubs.AdlDevice [port]   (port 5000 unless given; runs until killed)
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Position, attitude, signal, battery, network and version fields are fixed values here, or are
 * computed from the clock: the reported position moves east from one fixed point at a constant
 * ground speed and a fixed track. Traffic is a fixed table of four targets placed around that
 * position, and everything the app uploads lives only in memory until the process ends.
 */
public class AdlDevice {
    static final Charset CP1252 = Charset.forName("windows-1252");
    static final int TYPE = 5;               // a type with cellular, traffic and callsign (ConfigFragment)
    static final String IMEI = "300234010753370";
    static final double LAT0 = 50.03, LON0 = 8.57, PITCH = 2.5, ROLL = -4.0;
    static final int GS_KT = 60, TRACK = 90, ALT_FT = 2500;

    private final int wantedPort;
    private final InetAddress loopback;
    private ServerSocket server;
    private Socket client;
    private DatagramSocket udp;
    private volatile boolean running;
    private final List<String> commands = new ArrayList<>();

    // device state, guarded by this
    private final long startMillis = System.currentTimeMillis();
    private long bootMillis = startMillis;
    private volatile int com = 49;           // 254 while the flasher runs (WLAN.java flash branches)
    private int ipadCom;                     // the app's com version as SET:IPAD gave it (com 12 to 23)
    private String version = "9.10";
    private int sbdMode, dataMode = 2, tracking, ahrsState = 1;
    private long satRequestMillis;           // 0: no satellite request running
    private double levelPitch, levelRoll;
    private int flashOffset, flashSum;
    // data sets by the name used in GET:/SET:, each with serial, header fields after the serial,
    // text lines and binary block (WLAN.java's readers)
    private final Map<String, Integer> serials = new HashMap<>();
    private final Map<String, String> heads = new HashMap<>();
    private final Map<String, List<String>> texts = new HashMap<>();
    private final Map<String, byte[]> blocks = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> pending = new HashMap<>();

    public AdlDevice(int tcpPort) {
        wantedPort = tcpPort;
        try {
            loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String name : new String[] {"RAD_STR", "GFS", "MIN", "RAD", "IR", "STR"}) {
            put(name, 0, "", null, new byte[0]);
        }
        put("FPL", 0, "0,0,-1,0.000000,0.000000", new ArrayList<>(), null);
        put("MET", 0, "0", new ArrayList<>(), null);
        put("SAT", 0, "0,0,0,0,0,0,0,0", new ArrayList<>(), null);
        put("CREDENTIALS", 0, "", Arrays.asList("", ""), null);
        // config and callsign as a device reports them that has had them set once after its
        // factory state (serial 1); messages and inbox start from that state and count the
        // device's own changes, as later ones do
        put("CONFIG", 2, "0,2,3,0,2,1,6,24", Arrays.asList("ADL-StandIn", "secret12"), null);
        put("CALLSIGN", 2, "0", Arrays.asList("DEABC"), null);
        put("MSG", 1, "0", new ArrayList<>(), null);
        message("ADL stand-in ready");
        put("INBOX", 1, "", null, new byte[0]);
        addInbox(0, false, "+4917012345678", "Welcome aboard");
    }

    public int port() {
        return server == null ? wantedPort : server.getLocalPort();
    }

    public void start() {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(loopback, wantedPort));
            udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        running = true;
        daemon(this::acceptLoop);
        daemon(this::gdl90Loop);
    }

    public void stop() {
        running = false;
        try {
            server.close();
            udp.close();
            Socket c = client;
            if (c != null) c.close();
        } catch (IOException | RuntimeException e) {
            // closing anyway
        }
    }

    /**
     * Runs as firmware of this com version (49 unless set): the credentials, inbox and minima forms
     * it speaks, and the 33-field STATE up to com 23 (the 55-field one, which the app reads up to 49, above).
     */
    public void setCom(int comVersion) {
        com = comVersion;
    }

    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        AdlDevice device = new AdlDevice(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        device.start();
        System.out.println("ADL stand-in on 127.0.0.1:" + device.port());
        Thread.currentThread().join();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- connection

    private void acceptLoop() {
        while (running) {
            try (Socket s = server.accept()) {
                client = s;
                s.setTcpNoDelay(true);
                serve(new BufferedInputStream(s.getInputStream()), s.getOutputStream());
            } catch (IOException e) {
                // client gone or server closed: wait for the next one
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        String line;
        while ((line = readLine(in)) != null) {
            String[] p = line.split(",", -1);
            String cmd = p[0].split(" ")[0];
            int nLines = 0, nBytes = 0;
            switch (cmd) {
                case "SET:FPL": case "SET:MET": case "SET:SAT": nLines = num(p, 2); break;
                case "SET:CREDENTIALS": nLines = com >= 26 && com <= 30 ? 3 : 2; break; // 26 to 30: and the callsign
                case "SET:CONFIG": nLines = 2; break;
                case "SET:CALLSIGN": nLines = 1; break;
                case "SET:INBOX": nBytes = com <= 22 ? 0 : num(p, 2); break;
                case "SET:MIN": nBytes = com >= 49 ? num(p, 1) : 0; break;
                case "SEND:LOG": nBytes = num(p, 1); break;
                case "SET:GFSRAW": case "SET:RAD": case "SET:IR": case "SET:STR": case "WRITE:FLASH": nBytes = num(p, 3); break;
                case "SEND:MSG": nBytes = num(p, p.length - 1); break;
                default: break;
            }
            List<String> text = new ArrayList<>();
            for (int i = 0; i < nLines; i++) {
                String l = readLine(in);
                if (l == null) return;
                text.add(l);
            }
            byte[] bin = com <= 22 && cmd.equals("SET:INBOX") ? oldInbox(in, num(p, 2)) : in.readNBytes(Math.max(0, nBytes));
            StringBuilder record = new StringBuilder(line);
            for (String l : text) record.append('\n').append(l);
            if (cmd.startsWith("SEND:")) record.append('\n').append(new String(bin, CP1252));
            synchronized (commands) {
                commands.add(record.toString());
            }
            byte[] reply;
            synchronized (this) {
                reply = handle(cmd, p, text, bin);
            }
            if (reply != null) {
                out.write(reply);
                out.flush();
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        String s = new String(b.toByteArray(), CP1252);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static int num(String[] p, int i) {
        try {
            return Integer.parseInt(p[i].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String tail(String[] p, int from) {
        return String.join(",", Arrays.copyOfRange(p, Math.min(from, p.length), p.length));
    }

    private static int sum(byte[] b) {
        int s = 0;
        for (byte x : b) s += x & 0xFF;
        return s;
    }

    // ---------------------------------------------------------------- commands

    /** Applies one command; returns the reply bytes for a GET, null otherwise. */
    private byte[] handle(String cmd, String[] p, List<String> text, byte[] bin) {
        long now = System.currentTimeMillis();
        switch (cmd) {
            case "GET:STATE": return bytes(stateLine() + "\n");
            case "GET:FPL": case "GET:MET": case "GET:SAT": case "GET:CREDENTIALS": case "GET:CONFIG":
            case "GET:CALLSIGN": case "GET:MSG": {
                String name = cmd.substring(4);
                StringBuilder r = new StringBuilder(name).append(',').append(serials.get(name));
                if (!heads.get(name).isEmpty()) r.append(',').append(heads.get(name));
                for (String l : texts.get(name)) r.append('\n').append(l);
                return bytes(r.append('\n').toString());
            }
            case "GET:INBOX": {
                byte[] b = blocks.get("INBOX");
                if (com <= 22) return bytes(oldInbox(b));
                return withBlock("INBOX," + serials.get("INBOX") + "," + b.length + "," + sum(b), b);
            }
            case "GET:GFS": case "GET:MIN": {
                String name = cmd.substring(4);
                return withBlock(name + "," + serials.get(name) + "," + blocks.get(name).length, blocks.get(name));
            }
            case "GET:RAD_STR":
                return bytes(String.format(Locale.US, "RAD_STR,%d,%d,%d,%d\n", serials.get("RAD_STR"),
                        count("RAD"), count("IR"), count("STR")));
            case "GET:RAD": case "GET:IR": case "GET:STR": {
                String name = cmd.substring(4);
                byte[] b = num(p, 1) < count(name) ? blocks.get(name) : new byte[0];
                return withBlock(String.format(Locale.US, "%s,%d,%d,%d,%d", name, serials.get("RAD_STR"),
                        count(name), num(p, 1), b.length), b);
            }
            case "GET:TRAFFIC": return bytes(traffic(num(p, 1), num(p, 2)));
            case "SET:FPL": case "SET:SAT": case "SET:CONFIG": case "SET:CALLSIGN":
                put(cmd.substring(4), num(p, 1), tail(p, 2), text, null);
                break;
            case "SET:MET": put("MET", num(p, 1), String.valueOf(text.size()), text, null); break;
            case "SET:CREDENTIALS": put("CREDENTIALS", num(p, 1), "", text, null); break;
            case "SET:INBOX": if (com <= 22 || sum(bin) == num(p, 3)) put("INBOX", num(p, 1), "", null, bin); break;
            case "SET:MIN":
                if (com < 49) put("MIN", num(p, 1), "", null, null); // the serial only
                else if (sum(bin) == num(p, 2)) put("MIN", num(p, 3), "", null, bin);
                break;
            case "SET:IPAD": ipadCom = num(p, 1); break;
            case "SET:GFSRAW": case "SET:RAD": case "SET:IR": case "SET:STR": {
                String name = cmd.equals("SET:GFSRAW") ? "GFS" : cmd.substring(4);
                if (num(p, 2) == 0) pending.put(name, new ByteArrayOutputStream());
                if (pending.containsKey(name) && sum(bin) == num(p, 4)) pending.get(name).writeBytes(bin);
                break;
            }
            case "SET:GFS": takePending("GFS", num(p, 1)); break;
            case "SET:RAD_STR":
                takePending("RAD", 0);
                takePending("IR", 0);
                takePending("STR", 0);
                serials.put("RAD_STR", num(p, 1));
                break;
            case "SET:DATAMODE": dataMode = num(p, 1); break;
            case "AHRS:RESET": ahrsState = 1; levelPitch = 0; levelRoll = 0; break;
            case "AHRS:SETLEVEL": ahrsState = 3; levelPitch = PITCH; levelRoll = ROLL; break;
            case "AHRS:SET_UP": ahrsState = 5; break;
            case "AHRS:SET_DOWN": ahrsState = 7; break;
            case "SAT:REQ": case "SAT:AUTO":
                sbdMode = cmd.equals("SAT:AUTO") ? 1 : 0;
                satRequestMillis = now;
                message(sbdMode == 1 ? "Automatic downloads started" : "Single download requested");
                break;
            case "SAT:STOP": sbdMode = 0; satRequestMillis = 0; message("Download stopped"); break;
            case "SEND:MSG": {
                String to = tail(Arrays.copyOf(p, p.length - 1), 2);
                addInbox(num(p, 1), true, to, new String(bin, CP1252));
                message("Message to " + to + " sent");
                break;
            }
            case "SEND:LOG": message("Tracking message sent: " + new String(bin, CP1252)); break;
            case "LOG:AUTO": tracking = 1; break;
            case "LOG:STOP": tracking = 0; break;
            case "REBOOT": bootMillis = now; break;
            case "WRITE:FLASH":
                if (num(p, 2) == flashOffset && sum(bin) == num(p, 4)) {
                    flashOffset += bin.length;
                    flashSum += sum(bin);
                }
                break;
            case "MOVE:FLASH":
                if (num(p, 1) == flashOffset && num(p, 2) == flashSum) {
                    // flasher image received: run the flasher (254); firmware image: new firmware
                    if (com == 254) {
                        com = 49;
                        version = "9.20";
                    } else {
                        com = 254;
                    }
                    bootMillis = now;
                }
                flashOffset = 0;
                flashSum = 0;
                break;
            default: break;
        }
        return null;
    }

    /**
     * The inbox as com 22 and older send it: per record a line "length,read,year,month,day,hour,minute",
     * the address line and the body; made into the records of addInbox.
     */
    private static byte[] oldInbox(InputStream in, int n) throws IOException {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            String head = readLine(in), address = readLine(in);
            if (address == null) break;
            String[] f = head.split(",");
            byte[] a = bytes(address), t = in.readNBytes(num(f, 0));
            r.write(8 + a.length + t.length);
            r.write(num(f, 1) << 2);
            for (int j = 2; j < 7; j++) r.write(num(f, j));
            r.writeBytes(a);
            r.write(0);
            r.writeBytes(t);
        }
        return r.toByteArray();
    }

    /** GET:INBOX's answer for com 22 and older: "INBOX,serial,n", then the records as oldInbox reads them. */
    private String oldInbox(byte[] b) {
        StringBuilder s = new StringBuilder();
        int n = 0;
        for (int off = 0; off < b.length && b[off] != 0; off += b[off] & 0xFF, n++) {
            int end = off + (b[off] & 0xFF), a = off + 7;
            while (b[a] != 0) a++;
            s.append(String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d\n%s\n%s", end - a - 1, (b[off + 1] >> 2) & 1,
                    b[off + 2], b[off + 3], b[off + 4], b[off + 5], b[off + 6],
                    new String(b, off + 7, a - off - 7, CP1252), new String(b, a + 1, end - a - 1, CP1252)));
        }
        return "INBOX," + serials.get("INBOX") + "," + n + "\n" + s;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(CP1252);
    }

    private static byte[] withBlock(String head, byte[] b) {
        byte[] h = bytes(head + "\n");
        byte[] r = Arrays.copyOf(h, h.length + b.length);
        System.arraycopy(b, 0, r, h.length, b.length);
        return r;
    }

    private void put(String name, int serial, String head, List<String> text, byte[] block) {
        serials.put(name, serial);
        heads.put(name, head);
        texts.put(name, text == null ? new ArrayList<>() : new ArrayList<>(text));
        if (block != null) blocks.put(name, block);
    }

    private int count(String name) {
        return blocks.get(name).length > 0 ? 1 : 0;
    }

    private void takePending(String name, int serial) {
        ByteArrayOutputStream b = pending.remove(name);
        blocks.put(name, b == null ? new byte[0] : b.toByteArray());
        serials.put(name, serial);
    }

    /** One more line for the app's "ADL messages" box (GET:MSG). */
    private void message(String text) {
        List<String> lines = texts.get("MSG");
        lines.add(text);
        while (lines.size() > 5) lines.remove(0);
        heads.put("MSG", String.valueOf(lines.size()));
        serials.merge("MSG", 1, Integer::sum);
    }

    /**
     * Puts a record first in the inbox, in the app's layout (Data.dataInbox*): length, flags
     * (type << 4, bit 3 outgoing, bit 2 read), year-2000, month, day, hour, minute, address, 0, body.
     */
    private void addInbox(int type, boolean outgoing, String address, String body) {
        byte[] a = address.getBytes(CP1252), t = body.getBytes(CP1252);
        int len = 8 + a.length + t.length;
        if (len > 255) return;
        ZonedDateTime n = ZonedDateTime.now(ZoneOffset.UTC);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(len);
        r.write((type << 4) | (outgoing ? 0x0C : 0));
        r.write(n.getYear() - 2000);
        r.write(n.getMonthValue());
        r.write(n.getDayOfMonth());
        r.write(n.getHour());
        r.write(n.getMinute());
        r.writeBytes(a);
        r.write(0);
        r.writeBytes(t);
        byte[] old = blocks.get("INBOX");
        int keep = 0;
        while (keep < old.length && keep + (old[keep] & 0xFF) + len < 1899 && old[keep] != 0) keep += old[keep] & 0xFF;
        r.write(old, 0, keep);
        put("INBOX", serials.get("INBOX") + 1, "", null, r.toByteArray());
    }

    // ---------------------------------------------------------------- STATE, traffic, GDL90

    private double[] position() {
        double hours = (System.currentTimeMillis() - startMillis) / 3600000.0;
        double lon = LON0 + GS_KT * hours / 60.0 / Math.cos(Math.toRadians(LAT0));
        return new double[] {LAT0, lon};
    }

    /** The STATE answer: 55 fields (WLAN.readState), or the 6-field one in flash mode. */
    private String stateLine() {
        int msgSerial = serials.get("MSG");
        if (com >= 250) {
            return String.format(Locale.US, "STATE,%d,%s,%d,%d,%d", com, version, TYPE, msgSerial, flashOffset);
        }
        long now = System.currentTimeMillis();
        int sbdReq = 0, busy = 0;
        if (satRequestMillis > 0) {
            long t = now - satRequestMillis;
            sbdReq = t < 800 ? 1 : t < 1600 ? 2 : 3;            // sending, receiving, done
            busy = t < 1600 ? 1 : 0;
        }
        double[] pos = position();
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        if (com <= 23) {
            return oldStateLine(pos, utc, sbdReq);
        }
        List<Object> f = new ArrayList<>(Arrays.asList("STATE", com, version, TYPE, IMEI,
                4, 0, "3.6", 5, "4.8", 4, 3, "StandInNet", 9,
                String.format(Locale.US, "%.6f", pos[0]), String.format(Locale.US, "%.6f", pos[1]),
                ALT_FT, TRACK, GS_KT, utc.getYear(), utc.getMonthValue(), utc.getDayOfMonth(),
                utc.getHour(), utc.getMinute(), utc.getSecond(), ALT_FT - 50,
                sbdMode, sbdReq, busy, busy, tracking, dataMode));
        for (String name : new String[] {"RAD_STR", "GFS", "FPL", "MET", "MIN", "SAT", "INBOX", "MSG",
                "CREDENTIALS", "CONFIG", "CALLSIGN"}) {
            f.add(serials.get(name));
        }
        f.addAll(Arrays.asList(flashOffset, ahrsState,
                String.format(Locale.US, "%.1f", PITCH - levelPitch), String.format(Locale.US, "%.1f", ROLL - levelRoll),
                "0.00", "4.05", Long.toHexString((now - bootMillis) / 1000),
                Integer.toHexString(fplHash()), Integer.toHexString(metHash()), Integer.toHexString(inboxHash()),
                "2", "2A2B2C2D2E"));
        StringBuilder s = new StringBuilder();
        for (Object o : f) s.append(s.length() == 0 ? "" : ",").append(o);
        return s.toString();
    }

    /** The 33-field STATE of com 23 and older: the app's com version in place of the type, no AHRS. */
    private String oldStateLine(double[] pos, ZonedDateTime utc, int sbdReq) {
        List<Object> f = new ArrayList<>(Arrays.asList("STATE", com, version, ipadCom, IMEI, 4, 0, 5, 9,
                String.format(Locale.US, "%.6f", pos[0]), String.format(Locale.US, "%.6f", pos[1]),
                ALT_FT, TRACK, GS_KT, utc.getYear(), utc.getMonthValue(), utc.getDayOfMonth(),
                utc.getHour(), utc.getMinute(), utc.getSecond(), sbdMode, sbdReq, tracking));
        for (String name : new String[] {"RAD_STR", "GFS", "FPL", "MET", "MIN", "SAT", "INBOX", "MSG", "CREDENTIALS"}) {
            f.add(serials.get(name));
        }
        f.add(0); // ATC flight plan serial
        StringBuilder s = new StringBuilder();
        for (Object o : f) s.append(s.length() == 0 ? "" : ",").append(o);
        return s.toString();
    }

    /** Data.dataFPLCalculateHash over the plan as this device holds it. */
    private int fplHash() {
        String[] h = heads.get("FPL").split(",");
        int n = num(h, 0), active = num(h, 2);
        int x = num(h, 1) & 0xFFFF;
        x = (x * 15 ^ active) & 0xFFFF;
        if (active >= 0) {
            x = (x * 15 ^ (int) (Double.parseDouble(h[3]) * 100)) & 0xFFFF;
            x = (x * 15 ^ (int) (Double.parseDouble(h[4]) * 100)) & 0xFFFF;
        }
        x = (x * 15 ^ n) & 0xFFFF;
        for (String l : texts.get("FPL")) {
            String[] w = l.split(",");
            byte[] name = bytes(w[0]);
            for (int j = name.length - 1; j >= 0; j--) x = (x * 15 ^ name[j]) & 0xFFFF;
            x = (x * 15 ^ (int) (Double.parseDouble(w[1]) * 100)) & 0xFFFF;
            x = (x * 15 ^ (int) (Double.parseDouble(w[2]) * 100)) & 0xFFFF;
        }
        return x;
    }

    /** Data.dataMetarTafCalculateHash. */
    private int metHash() {
        List<String> lines = texts.get("MET");
        int x = lines.size() & 0xFFFF;
        for (String l : lines) {
            byte[] b = bytes(l);
            for (int j = b.length - 1; j >= 0; j--) x = (x * 15 ^ (b[j] & 0xFF)) & 0xFFFF;
        }
        return x;
    }

    /** Data.dataInboxCalculateHash. */
    private int inboxHash() {
        byte[] b = blocks.get("INBOX");
        int x = b.length & 0xFFFF;
        for (byte v : b) x = (x * 15 ^ (v & 0xFF)) & 0xFFFF;
        return x;
    }

    /** TRAFFIC3 answer (WLAN.readTraffic): hex, category, callsign, lat, lon, alt, track, gs, vs, squawk, rssi. */
    private String traffic(int offset, int max) {
        double[] pos = position();
        Object[][] t = {
            {0x3C6586, 1, "DEHYZ", 0.05, -0.08, 3500, 270, 110, 0, 7000},
            {0x3D1A2B, 3, "DLH4AB", -0.10, 0.12, 9000, 45, 250, 1200, 1000},
            {0x3C4D5E, 7, "CHX12", 0.02, 0.05, 1500, 180, 90, -300, 20},
            {0x3E0F11, 9, "DKEFG", -0.03, -0.02, 4200, 120, 60, 200, 7000},
        };
        int n = Math.max(0, Math.min(max, t.length - offset));
        StringBuilder s = new StringBuilder(String.format(Locale.US, "TRAFFIC3,%d,%d,%d\n", offset, n, t.length));
        for (int i = offset; i < offset + n; i++) {
            Object[] a = t[i];
            s.append(String.format(Locale.US, "%06X,%X,%s,%.5f,%.5f,%d,%d,%d,%d,%d,3C50\n", a[0], a[1], a[2],
                    pos[0] + (double) a[3], pos[1] + (double) a[4], a[5], a[6], a[7], a[8], a[9]));
        }
        return s.toString();
    }

    private void gdl90Loop() {
        while (running) {
            try {
                int roll, pitch;
                synchronized (this) {
                    roll = (int) Math.round((ROLL - levelRoll) * 10);
                    pitch = (int) Math.round((PITCH - levelPitch) * 10);
                }
                byte[] f = gdl90Frame(new byte[] {0x65, 0x01, (byte) (roll >> 8), (byte) roll,
                        (byte) (pitch >> 8), (byte) pitch, 0, (byte) (TRACK * 10 >> 8), (byte) (TRACK * 10)});
                udp.send(new DatagramPacket(f, f.length, loopback, 4000));
                Thread.sleep(1000);
            } catch (IOException | InterruptedException e) {
                if (!running) return;
            }
        }
    }

    /** GDL90 framing: flag 0x7E, message and CRC-16 (low byte first), 0x7D escapes, flag. */
    static byte[] gdl90Frame(byte[] msg) {
        int crc = 0;
        for (byte b : msg) {
            int t = (crc >> 8) << 8;
            for (int i = 0; i < 8; i++) t = (t & 0x8000) != 0 ? (t << 1) ^ 0x1021 : t << 1;
            crc = (t ^ (crc << 8) ^ (b & 0xFF)) & 0xFFFF;
        }
        byte[] body = Arrays.copyOf(msg, msg.length + 2);
        body[msg.length] = (byte) crc;
        body[msg.length + 1] = (byte) (crc >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (byte b : body) {
            if (b == 0x7E || b == 0x7D) {
                out.write(0x7D);
                out.write(b ^ 0x20);
            } else {
                out.write(b);
            }
        }
        out.write(0x7E);
        return out.toByteArray();
    }
}
