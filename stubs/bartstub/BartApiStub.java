// Stand-in for the BART API server, which these machines cannot reach: it answers MainActivity's two calls,
// computed from the request. sched.aspx?cmd=depart: `a` trips from orig to dest every HEADWAY minutes from now,
// ride time and fare growing with the stations' distance in its own table of codes; etd.aspx?cmd=etd: minutes
// until the next trains leave orig. An unknown code gets an error. Run: java stubs/bartstub/BartApiStub.java <port>
package bartstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BartApiStub {
    static final List<String> STATIONS = Arrays.asList(
            "12th", "16th", "19th", "24th", "ashb", "balb", "bayf", "cast", "civc", "cols", "colm",
            "conc", "daly", "dbrk", "dubl", "deln", "plza", "embr", "frmt", "ftvl", "glen", "hayw",
            "lafy", "lake", "mcar", "mlbr", "mont", "nbrk", "ncon", "oakl", "orin", "pitt", "phil",
            "powl", "rich", "rock", "sbrn", "sfia", "sanl", "shay", "ssan", "ucty", "wcrk", "wdub",
            "woak");
    static final int HEADWAY = 15;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", BartApiStub::answer);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("BART API stand-in on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        String path = exchange.getRequestURI().getPath();
        int orig = STATIONS.indexOf(query.get("orig"));
        int dest = STATIONS.indexOf(query.get("dest"));
        LocalTime now = LocalTime.now().withSecond(0).withNano(0);
        int wait = (HEADWAY - now.getMinute() % HEADWAY) % HEADWAY;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>");
        if (path.endsWith("/sched.aspx") && "depart".equals(query.get("cmd")) && orig >= 0 && dest >= 0) {
            int places = Math.abs(orig - dest);
            for (int i = 0; i < Integer.parseInt(query.getOrDefault("a", "3")); i++) {
                LocalTime leave = now.plusMinutes(wait + i * HEADWAY);
                // Trips sit directly under root with only a fare and two times; the real
                // sched.aspx reply nests them under schedule and request elements, with legs and
                // more attributes.
                xml.append(String.format(Locale.US, "<trip fare=\"%.2f\" origTimeMin=\"%s\" destTimeMin=\"%s\"/>",
                        2.10 + 0.20 * places, leave.format(TIME), leave.plusMinutes(4 + 3 * places).format(TIME)));
            }
        } else if (path.endsWith("/etd.aspx") && "etd".equals(query.get("cmd")) && orig >= 0) {
            for (int i = 0; i < 3; i++) {
                // The real etd.aspx nests minutes inside station, etd and estimate elements; here
                // they sit bare under root.
                xml.append("<minutes>").append(wait + i * HEADWAY).append("</minutes>");
            }
        } else {
            xml.append("<message><error>Invalid request or station</error></message>");
        }
        byte[] body = xml.append("</root>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
