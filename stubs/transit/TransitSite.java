/*
 * Stand-in for the transit operator's web site, which can't be reached here. A small HTTP server
 * that the JVM uses as its HTTP proxy on 127.0.0.1, so the app keeps its real addresses. It
 * answers the stop search and the bus and train departure requests in the page forms the app's
 * parsers read, worked out from routes.txt beside it and the current time in Japan; the system
 * property transit.time (HH:mm) fixes that time. Any other address gets 404.
 */
package transit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransitSite {

    static final String DATA = "stubs/transit/routes.txt";

    /** One direction of a route: its stops and the minutes from the first stop to each. */
    static class Route {
        String number;
        int fare, first, last, headway;
        List<String> codes = new ArrayList<>();
        List<Integer> minutes = new ArrayList<>();

        int at(String code) {
            return codes.indexOf(code);
        }
    }

    /** One journey: its departure in minutes of the day and its page row. */
    static class Trip implements Comparable<Trip> {
        int dep;
        String row;

        Trip(int dep, String row) {
            this.dep = dep;
            this.row = row;
        }

        public int compareTo(Trip o) {
            return Integer.compare(dep, o.dep);
        }
    }

    final Map<String, String> labels = new LinkedHashMap<>(); // code -> marker + "Name(City)"
    final List<Route> routes = new ArrayList<>();
    HttpServer server;

    /** Starts the site on a free port of 127.0.0.1 and makes it this JVM's HTTP proxy. */
    public static TransitSite start() throws IOException {
        TransitSite site = new TransitSite();
        site.load();
        site.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.server.createContext("/", site::handle);
        site.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(site.server.getAddress().getPort()));
        return site;
    }

    public void stop() {
        server.stop(0);
    }

    void load() throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(" +");
            if (f[0].equals("stop")) {
                labels.put(f[1], f[2] + f[3]);
            } else if (f[0].equals("route")) {
                Route forth = new Route(), back = new Route();
                for (Route r : new Route[]{forth, back}) {
                    r.number = f[1];
                    r.fare = Integer.parseInt(f[2]);
                    r.first = minutes(f[3]);
                    r.last = minutes(f[4]);
                    r.headway = Integer.parseInt(f[5]);
                }
                int total = 0;
                for (int i = 6; i < f.length; i += 2) {
                    forth.codes.add(f[i]);
                    forth.minutes.add(total);
                    if (i + 1 < f.length) total += Integer.parseInt(f[i + 1]);
                }
                for (int i = forth.codes.size() - 1; i >= 0; i--) {
                    back.codes.add(forth.codes.get(i));
                    back.minutes.add(total - forth.minutes.get(i));
                }
                routes.add(forth);
                routes.add(back);
            }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        String page = null;
        if (path.equals("/busstop")) {
            page = search(query.get("keyword"));
        } else if (path.equals("/realtime") && query.containsKey("t_list")) {
            page = buses(query.get("f_list"), query.get("t_list"), now());
        } else if (path.equals("/train") && query.containsKey("t_list")) {
            page = trains(query.get("f_list"), query.get("t_list"), now());
        }
        byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One option a stop whose name holds the keyword, each on its own line. */
    String search(String keyword) {
        StringBuilder page = new StringBuilder("<html><body><select name=\"stop\">\n");
        for (Map.Entry<String, String> stop : labels.entrySet()) {
            String label = stop.getValue();
            if (name(stop.getKey()).contains(keyword)) {
                page.append("<option value=\"").append(stop.getKey()).append("\" class=\"stop\">")
                        .append(label).append("</option>\n");
            }
        }
        return page.append("</select></body></html>").toString();
    }

    /** Buses from one stop to the other, from five minutes ago to an hour ahead. */
    String buses(String from, String to, int now) {
        List<Trip> trips = new ArrayList<>();
        for (Route r : routes) {
            int f = r.at(from), t = r.at(to);
            if (f < 0 || t <= f) continue;
            for (int start = r.first; start <= r.last; start += r.headway) {
                int dep = start + r.minutes.get(f);
                if (dep < now - 5 || dep > now + 60) continue;
                String pass, location = "";
                if (dep <= now) {
                    pass = "発車済み";
                } else if (now < start) {
                    pass = "始発待ち";
                } else {
                    int p = f;
                    while (start + r.minutes.get(p) > now) p--;
                    pass = (f - p) + "停前";
                    location = "<span class=\"location\">" + refs(name(r.codes.get(p))) + "</span>";
                }
                String dest = name(r.codes.get(r.codes.size() - 1)) + "行き";
                trips.add(new Trip(dep, "<li class=\"time\">" + time(dep) + " - "
                        + time(start + r.minutes.get(t)) + " <span class=\"pass\">" + refs(pass) + "</span>"
                        + location + "<span class=\"delay ok\">" + refs("定刻") + "</span><span class=\"mark num\">"
                        + r.number + "</span><span class=\"name\">" + refs(dest) + "</span><span class=\"num\">"
                        + r.fare + "</span><span class=\"rosen\">f=busbin&amp;no=" + r.number + "&amp;from="
                        + from + "&amp;to=" + to + "</span><a href=\"map?no=" + r.number + "\">map</a></li>\n"));
            }
        }
        StringBuilder page = new StringBuilder("<html><body><p class=\"info_time\">" + time(now) + " 現在</p><ul>\n");
        Collections.sort(trips);
        for (Trip trip : trips.subList(0, Math.min(8, trips.size()))) page.append(trip.row);
        return page.append("</ul></body></html>").toString();
    }

    /** Trains from now on: direct ones, or else with one change where two lines meet. */
    String trains(String from, String to, int now) {
        List<Trip> trips = new ArrayList<>();
        int fare = 0;
        boolean direct = false;
        for (Route r : routes) {
            int f = r.at(from), t = r.at(to);
            if (f < 0 || t <= f) continue;
            direct = true;
            fare = r.fare;
            for (int start = r.first; start <= r.last; start += r.headway) {
                int dep = start + r.minutes.get(f), arr = start + r.minutes.get(t);
                if (dep >= now) trips.add(new Trip(dep, "<tr class=\"trip\"><td rowspan=\"1\"><strong>"
                        + time(dep) + "</strong></td><td><strong>" + time(arr) + "</strong></td></tr>\n"));
            }
        }
        for (Route a : routes) {
            for (Route b : routes) {
                int f = a.at(from), t = b.at(to);
                if (direct || f < 0 || t < 0 || a.number.equals(b.number)) continue;
                for (int x = f + 1; x < a.codes.size(); x++) {
                    String change = a.codes.get(x);
                    int bx = b.at(change);
                    if (bx < 0 || bx >= t) continue;
                    fare = a.fare + b.fare;
                    for (int start = a.first; start <= a.last; start += a.headway) {
                        int dep = start + a.minutes.get(f), reach = start + a.minutes.get(x);
                        int next = b.first;
                        while (next + b.minutes.get(bx) < reach && next <= b.last) next += b.headway;
                        if (dep < now || next > b.last) continue;
                        int leave = next + b.minutes.get(bx), arr = next + b.minutes.get(t);
                        trips.add(new Trip(dep, "<tr class=\"trip\"><td rowspan=\"2\"><strong>" + time(dep)
                                + "</strong></td><td><strong>" + time(arr) + "</strong></td><td>" + name(change)
                                + "</td></tr>\n<tr class=\"leg\"><td>" + name(change) + " " + time(leave)
                                + "</td></tr>\n"));
                    }
                }
            }
        }
        StringBuilder page = new StringBuilder("<html><body><p class=\"fare\">運賃 <span>" + fare
                + "</span>円</p><table><tr class=\"head\"><th>発</th><th>着</th></tr>\n");
        Collections.sort(trips);
        for (Trip trip : trips.subList(0, Math.min(6, trips.size()))) page.append(trip.row);
        return page.append("</table></body></html>").toString();
    }

    /** The stop's name without its marker and city. */
    String name(String code) {
        String label = labels.get(code);
        return label.substring(1, label.lastIndexOf('('));
    }

    /** Non-ASCII characters as decimal character references, as the departure pages send them. */
    static String refs(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 128) out.append(c);
            else out.append("&#").append((int) c).append(';');
        }
        return out.toString();
    }

    static int now() {
        String fixed = System.getProperty("transit.time");
        return minutes(fixed != null ? fixed : LocalTime.now(ZoneId.of("Asia/Tokyo")).toString());
    }

    static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    static String time(int minutes) {
        return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
    }
}
