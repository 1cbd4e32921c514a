// Stands in for the network I/O boards the program reaches over HTTP (no device is rebuilt, this only answers
// as the program's own code expects):
//  - the XML relay board (Device/XML_device through Security7/WiFi16_Base): GET /current_state.xml?pw=PASS[&Name=value...]
//    applies the writes, then replies with the state as <Group><Param>value</Param></Group> (a wrong password: LoginKey page);
//  - the DAEnetIP3 module (Device/daenetip3_device): GET /command.html?P=PASS&CMD=?&CMD=value&... replies "CMD=value;" pairs
//    (a wrong password: "Unauthorized operation.");
//  - the XML board's data logger (Controllers/LoggerWindowController): GET /log_files.xml?pw=PASS lists the *.CSV files of
//    the log folder, GET /<file>?pw=PASS sends one.
// Groups, params and command names are those of the XML and DAEnetIP3 templates in Security7/Device.java. All state
// (relays, inputs, analog values, door, configuration) starts at 0 or empty and is kept from what it is sent: inputs and
// temperatures are set the same way as outputs (e.g. &DigitalInput1=1&Temperature1=21.5).
// Usage: HttpDevice [port (default 8080)] [password (default admin)] [log folder (default: a new temp folder holding one
// sample log file made from the state, to which a row is added at each change of the XML board's state)]
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpDevice {

    static String pass;
    static Path logDir;
    static Path sampleLog;

    // XML board: group -> (param -> value); a write name sets the first param of the group of the same name
    static final Map<String, Map<String, String>> xml = new LinkedHashMap<>();
    static long doorDone;          // when the moving door reaches its end (ms)
    // DAEnetIP3: command -> value; "DOA" is the outputs DO1..DO8 as one hex number (bit 0 = DO1)
    static final Map<String, String> dae = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        pass = args.length > 1 ? args[1] : "admin";
        for (int i = 1; i <= 8; i++) group("Relay" + i, "State", "0");
        for (int i = 1; i <= 4; i++) group("DigitalInput" + i, "Value", "0");
        for (int i = 1; i <= 4; i++) group("AnalogInput" + i, "Value", "0");
        for (int i = 1; i <= 2; i++) group("Temperature" + i, "Value", "0.0");
        for (int i = 1; i <= 2; i++) group("AnalogOutput" + i, "Value", "0");
        group("Door1", "State", "CLOSED");
        xml.get("Door1").put("OpeningTime", "5");
        xml.get("Door1").put("ClosingTime", "5");
        xml.get("Door1").put("LastOpened", "");
        xml.get("Door1").put("LastClosed", "");
        group("Logger", "Status", "0");
        for (int i = 1; i <= 8; i++) dae.put("DO" + i, "0");
        for (int i = 1; i <= 4; i++) dae.put("DI" + i, "0");
        for (int i = 1; i <= 4; i++) dae.put("AI" + i, "0");
        dae.put("MAC", "02:00:00:00:00:02");
        dae.put("FW", "1.0");
        dae.put("DN", "StandIn");
        dae.put("LOC", "");
        if (args.length > 2) {
            logDir = Paths.get(args[2]).toAbsolutePath().normalize();
        } else {
            logDir = Files.createTempDirectory("httpdevice-logs");
            sampleLog = logDir.resolve(new SimpleDateFormat("yyMMdd").format(new Date()) + "00.CSV");
            logRow();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/current_state.xml", ex -> handle(ex, () -> reply(ex, currentState(query(ex)))));
        server.createContext("/command.html", ex -> handle(ex, () -> reply(ex, command(query(ex)))));
        server.createContext("/log_files.xml", ex -> handle(ex, () -> reply(ex, logFiles(query(ex)))));
        server.createContext("/", ex -> handle(ex, () -> logFile(ex)));
        server.start();
        System.out.println("HttpDevice: port " + port + ", password " + pass + ", log folder " + logDir);
    }

    interface Handler {
        void run() throws IOException;
    }

    // a request the board cannot take (e.g. a value that is not a number) gets 400 with the reason
    static void handle(HttpExchange ex, Handler h) throws IOException {
        try {
            h.run();
        } catch (RuntimeException e) {
            System.out.println("HttpDevice: " + e);
            send(ex, 400, e.toString());
        }
    }

    static void group(String name, String param, String value) {
        xml.put(name, new LinkedHashMap<>());
        xml.get(name).put(param, value);
    }

    // the query's name=value pairs in order, decoded
    static List<String[]> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        System.out.println("HttpDevice: " + ex.getRequestURI().getPath() + "?" + q);
        List<String[]> res = new ArrayList<>();
        for (String pair : (q == null ? "" : q).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            res.add(new String[]{decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1))});
        }
        return res;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static boolean passOk(List<String[]> q, String key) {
        return !q.isEmpty() && q.get(0)[0].equals(key) && q.get(0)[1].equals(pass);
    }

    static final String LOGIN = "<html><body><form>Password: <input type=\"password\" name=\"LoginKey\"></form></body></html>";

    //<editor-fold defaultstate="collapsed" desc="XML board">
    static synchronized String currentState(List<String[]> q) throws IOException {
        if (!passOk(q, "pw")) return LOGIN;
        boolean changed = false;
        for (int i = 1; i < q.size(); i++) changed |= writeXml(q.get(i)[0], q.get(i)[1]);
        doorMoves();
        if (changed) logRow();
        xml.get("Logger").put("Status", String.valueOf(csvNames().size()));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CurrentState>");
        for (Map.Entry<String, Map<String, String>> g : xml.entrySet()) {
            sb.append('<').append(g.getKey()).append('>');
            for (Map.Entry<String, String> p : g.getValue().entrySet()) {
                sb.append('<').append(p.getKey()).append('>').append(p.getValue()).append("</").append(p.getKey()).append('>');
            }
            sb.append("</").append(g.getKey()).append('>');
        }
        return sb.append("</CurrentState>").toString();
    }

    static boolean writeXml(String name, String value) {
        String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        if (name.equals("AllRelays")) {
            // bit j of the number is relay j+1
            int bits = Integer.parseInt(value);
            for (int j = 0; j < 8; j++) xml.get("Relay" + (j + 1)).put("State", String.valueOf((bits >> j) & 1));
        } else if (name.equals("Door1")) {
            Map<String, String> door = xml.get("Door1");
            if (value.equalsIgnoreCase("OPEN")) {
                door.put("State", "OPENING");
                door.put("LastOpened", now);
                doorDone = System.currentTimeMillis() + 1000L * Long.parseLong(door.get("OpeningTime"));
            } else if (value.equalsIgnoreCase("CLOSE")) {
                door.put("State", "CLOSING");
                door.put("LastClosed", now);
                doorDone = System.currentTimeMillis() + 1000L * Long.parseLong(door.get("ClosingTime"));
            } else if (value.equalsIgnoreCase("STOP")) {
                door.put("State", "STOPPED");
            } else {
                door.put("State", value);
            }
        } else if (xml.containsKey(name)) {
            Map<String, String> g = xml.get(name);
            g.put(g.keySet().iterator().next(), value);
        } else {
            System.out.println("HttpDevice: unknown name " + name + " ignored");
            return false;
        }
        return true;
    }

    // a moving door stops at its end when its opening/closing time has passed
    static void doorMoves() {
        Map<String, String> door = xml.get("Door1");
        if (System.currentTimeMillis() < doorDone) return;
        if (door.get("State").equals("OPENING")) door.put("State", "OPENED");
        if (door.get("State").equals("CLOSING")) door.put("State", "CLOSED");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="DAEnetIP3">
    static synchronized String command(List<String[]> q) {
        if (!passOk(q, "P")) return "Unauthorized operation.";
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < q.size(); i++) {
            String cmd = q.get(i)[0], value = q.get(i)[1];
            if (!value.equals("?")) {
                if (cmd.equals("DOA")) {
                    long bits = Long.parseLong(value, 16);
                    for (int j = 0; j < 8; j++) dae.put("DO" + (j + 1), String.valueOf((bits >> j) & 1));
                } else {
                    dae.put(cmd, value);
                }
                if (cmd.equals("RST")) System.out.println("HttpDevice: DAEnetIP3 reboot requested");
            }
            if (cmd.equals("DOA")) {
                int bits = 0;
                for (int j = 0; j < 8; j++) bits |= Integer.parseInt(dae.get("DO" + (j + 1))) << j;
                sb.append("DOA=").append(String.format("%04X", bits)).append(';');
            } else if (dae.containsKey(cmd)) {
                sb.append(cmd).append('=').append(dae.get(cmd)).append(';');
            }
        }
        return sb.toString();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="logger">
    // the list as LoggerWindowController parses it: <LogFiles>< file>NAME.CSV< /file>...</LogFiles>
    static synchronized String logFiles(List<String[]> q) {
        if (!passOk(q, "pw")) return LOGIN;
        StringBuilder sb = new StringBuilder("<LogFiles>");
        for (String name : csvNames()) sb.append("< file>").append(name).append("< /file>");
        return sb.append("</LogFiles>").toString();
    }

    static List<String> csvNames() {
        List<String> names = new ArrayList<>();
        File[] files = logDir.toFile().listFiles();
        if (files != null) {
            for (File f : files) if (f.isFile() && f.getName().endsWith(".CSV")) names.add(f.getName());
        }
        names.sort(null);
        return names;
    }

    static void logFile(HttpExchange ex) throws IOException {
        List<String[]> q = query(ex);
        String name = ex.getRequestURI().getPath().substring(1);
        Path file = logDir.resolve(name).normalize();
        if (!passOk(q, "pw")) {
            reply(ex, LOGIN);
        } else if (name.contains("/") || !file.startsWith(logDir) || !Files.isRegularFile(file)) {
            send(ex, 404, "Not found: " + name);
        } else {
            byte[] body;
            synchronized (HttpDevice.class) {
                body = Files.readAllBytes(file);
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // one row of the sample log in the columns the logger charts read: date, 16 digital (inputs, then relays),
    // 8 analog (inputs, then outputs), 8 temperatures; columns the board lacks hold 0
    static void logRow() throws IOException {
        if (sampleLog == null) return;
        List<String> names = new ArrayList<>(), values = new ArrayList<>();
        String[][] blocks = {{"DigitalInput", "Relay"}, {"AnalogInput", "AnalogOutput"}, {"Temperature"}};
        int[] sizes = {16, 8, 8};
        for (int b = 0; b < blocks.length; b++) {
            int n = 0;
            for (String prefix : blocks[b]) {
                for (int i = 1; xml.containsKey(prefix + i); i++, n++) {
                    names.add(prefix + i);
                    values.add(xml.get(prefix + i).values().iterator().next());
                }
            }
            for (; n < sizes[b]; n++) {
                names.add("Unused" + (names.size() + 1));
                values.add("0");
            }
        }
        String row = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "," + String.join(",", values) + "\r\n";
        if (!Files.exists(sampleLog)) {
            Files.write(sampleLog, ("Date/Time," + String.join(",", names) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        Files.write(sampleLog, row.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }
    //</editor-fold>

    static void reply(HttpExchange ex, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", text.startsWith("<?xml") ? "text/xml" : "text/html");
        send(ex, 200, text);
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
