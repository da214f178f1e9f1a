/*
 * Stand-in for the Series 7 3G gateway (a device), not part of JalriLin. It listens on ports 80
 * (HTTP, behind basic auth admin/admin) and 23 (telnet, user admin, password TelnetPassword) of
 * the series7.host address and keeps a device state loaded from the file named on its command
 * line: "Key=Value" lines named after the status XML's elements, and the stored SMS as
 * "<stat>,<PDU>" lines. StatusDelay (milliseconds) holds back the status page's body after its head.
 *
 *   java -cp stubs/target/classes stubs.Series7Gateway stubs/gateway-state.txt
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series7Gateway {

    private static final String[][] SECTIONS = {
        {"Device", "SoftwareVersion", "Bootloader", "WirelessDriver", "SerialNumber"},
        {"ThreeG", "Network", "Link", "Mode", "SignalStrength", "SimInfo", "WANIP", "Downloaded", "Uploaded",
            "IMSI", "IMEI", "APN", "Band"},
        {"LAN", "LANIP", "DefaultGateway", "PrimaryDNS", "SecondaryDNS"},
        {"Wifi", "SSID", "Authentication", "Encryption"}};
    private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());

    private final Map<String, String> state = new LinkedHashMap<>();
    /** Stored messages, each {index, stat, PDU}. */
    private final List<String[]> messages = new ArrayList<>();
    /** The path of every HTTP request that passed the login, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int wrongPins = 0;
    private final MiniHttpServer http;
    private ServerSocket telnet;

    public Series7Gateway(String stateFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(stateFile))) {
            line = line.trim();
            if (line.matches("\\d,[0-9A-Fa-f]+")) {
                messages.add(new String[] {String.valueOf(messages.size() + 1), line.substring(0, 1), line.substring(2)});
            } else if (!line.startsWith("#") && line.contains("=")) {
                state.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            }
        }
        http = new MiniHttpServer() {
            protected Response handle(Request request) {
                return answer(request);
            }
        };
    }

    public synchronized String get(String key) {
        return state.getOrDefault(key, "");
    }

    public synchronized void set(String key, String value) {
        state.put(key, value);
    }

    /** The stored messages as "<index>,<stat>" each. */
    public synchronized List<String> messageList() {
        List<String> list = new ArrayList<>();
        for (String[] m : messages) {
            list.add(m[0] + "," + m[1]);
        }
        return list;
    }

    public void start() throws IOException {
        String host = System.getProperty("series7.host", "10.0.0.138");
        http.start(host, 80);
        telnet = new ServerSocket();
        telnet.setReuseAddress(true);
        telnet.bind(new InetSocketAddress(InetAddress.getByName(host), 23));
        Thread t = new Thread(() -> {
            while (!telnet.isClosed()) {
                try {
                    Socket s = telnet.accept();
                    Thread session = new Thread(() -> telnetSession(s));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        System.out.println("Series 7 gateway stand-in on " + host + ": HTTP 80, telnet 23");
    }

    public void stop() throws IOException {
        http.stop();
        telnet.close();
    }

    private synchronized MiniHttpServer.Response answer(MiniHttpServer.Request request) {
        if (!AUTHORIZATION.equals(request.headers.get("authorization"))) {
            MiniHttpServer.Response r = new MiniHttpServer.Response(401, "text/html", "<html>401 Unauthorized</html>");
            r.extraHeader = "WWW-Authenticate: Basic realm=\"Series7\"\r\n";
            return r;
        }
        requests.add(request.path);
        Map<String, String> p = request.params;
        String pin = p.getOrDefault("PIN_CODE", "");
        switch (request.path.toLowerCase()) {
            case "/3g_xml.cgi":
                MiniHttpServer.Response status = new MiniHttpServer.Response(200, "text/xml", statusXml());
                status.bodyDelay = Integer.parseInt(state.getOrDefault("StatusDelay", "0"));
                return status;
            case "/pincfg.html":
                return page("<script>var RemPin_Code = '" + get("RememberPIN") + "';</script>");
            case "/3gpinoff.3g":
                if (get("SimInfo").equals("USIM is PIN locked")) {
                    if (pin.equals(get("PIN"))) {
                        wrongPins = 0;
                        set("SimInfo", "SIM inserted");
                        set("RememberPIN", p.getOrDefault("RemPIN_CODE", "0"));
                    } else if (++wrongPins >= 3) {
                        set("SimInfo", "PUK LOCK");
                    }
                }
                return page("PIN");
            case "/3gpinswitch.3g":
                if (pin.equals(get("PIN"))) {
                    set("PINCheck", "off");
                }
                return page("PIN check");
            case "/3gpuk.3g":
                if (get("SimInfo").equals("PUK LOCK") && p.getOrDefault("PUK_CODE", "").equals(get("PUK"))) {
                    wrongPins = 0;
                    set("PIN", pin);
                    set("SimInfo", "SIM inserted");
                }
                return page("PUK");
            case "/thrigcfg.cgi":
                set("APN" + p.get("THRI_PROF"), p.getOrDefault("THRI_APN", ""));
                return page("3G profile");
            case "/3gconnected.3g":
                connect(p.get("THRI_PROF"));
                return page("Connect");
            default:
                return new MiniHttpServer.Response(404, "text/html", "<html>404 Not Found</html>");
        }
    }

    private static MiniHttpServer.Response page(String body) {
        return new MiniHttpServer.Response(200, "text/html", "<html><body>" + body + "</body></html>");
    }

    /** Brings the link up on that profile when its APN is the one the SIM accepts. */
    private synchronized void connect(String profile) {
        set("Profile", profile);
        boolean accepted = get("SimInfo").equals("SIM inserted") && get("APN" + profile).equals(get("AcceptedAPN"));
        set("Link", accepted ? "Connected" : "Disconnected");
    }

    private synchronized String statusXml() {
        set("APN", get("APN" + get("Profile")));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Series7>\n");
        for (String[] section : SECTIONS) {
            xml.append("<").append(section[0]).append(">\n");
            for (int i = 1; i < section.length; i++) {
                String value = get(section[i]).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                xml.append("<").append(section[i]).append(">").append(value).append("</").append(section[i]).append(">\n");
            }
            xml.append("</").append(section[0]).append(">\n");
        }
        return xml.append("</Series7>\n").toString();
    }

    private void telnetSession(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Writer out = new OutputStreamWriter(socket.getOutputStream());
            while (true) {
                out.write("Login: ");
                out.flush();
                String user = in.readLine();
                out.write("Password: ");
                out.flush();
                String password = in.readLine();
                if (user == null || password == null) {
                    return;
                }
                if (user.trim().equals("admin") && password.trim().equals(get("TelnetPassword"))) {
                    break;
                }
                out.write("\r\nLogin incorrect. Try again.\r\n");
            }
            out.write("\r\n> ");
            out.flush();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                out.write(command(line.trim()) + "> ");
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized String command(String line) {
        String[] words = line.split("\\s+");
        if (line.startsWith("sierra show --CMGL ") && words.length == 4) {
            String stat = words[3];
            StringBuilder reply = new StringBuilder();
            for (String[] m : messages) {
                if (stat.equals("4") || stat.equals(m[1])) {
                    int length = m[2].length() / 2 - Integer.parseInt(m[2].substring(0, 2), 16) - 1;
                    reply.append("+CMGL: ").append(m[0]).append(",").append(m[1]).append(",,").append(length).append("\r\n");
                    reply.append(m[2]).append("\r\n");
                    if (m[1].equals("0")) {
                        m[1] = "1";
                    }
                }
            }
            return reply.append("OK\r\n").toString();
        } else if (line.startsWith("sierra set --CMGD ") && words.length == 4) {
            for (Iterator<String[]> i = messages.iterator(); i.hasNext();) {
                if (i.next()[0].equals(words[3])) {
                    i.remove();
                }
            }
            return "OK\r\n";
        } else if (line.equals("sierra set --connection connect")) {
            connect(get("Profile"));
            return "OK\r\n";
        } else if (line.equals("sierra set --connection disconnect")) {
            set("Link", "Disconnected");
            return "OK\r\n";
        } else if (line.startsWith("sierra set --usrpwd ") && words.length == 4) {
            connect(words[3]);
            return "OK\r\n";
        }
        return "ERROR\r\n";
    }

    public static void main(String[] args) throws Exception {
        new Series7Gateway(args[0]).start();
        Thread.currentThread().join();
    }
}
