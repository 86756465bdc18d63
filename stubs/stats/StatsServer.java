// Stand-in for the app's backend at http://stats.example, which can't be had here: a small working
// server on loopback that keeps the ad revenue reports it receives and answers from them in the
// backend's {code, data, msg} shape. The app reaches it through the JVM's http.proxyHost and
// http.proxyPort settings. Config values come from the settings stats.config.<key> (seconds).
// Run alone: java -cp target/classes stats.StatsServer [port]
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StatsServer {
    private final HttpServer server;
    private final List<Report> reports = new ArrayList<>();

    private static final class Report {
        final String username;
        final double ecpmYuan;
        final LocalDate day = LocalDate.now();

        Report(String username, double ecpmYuan) {
            this.username = username;
            this.ecpmYuan = ecpmYuan;
        }
    }

    public StatsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/ADRevenueData/addADRevenueData", exchange -> answer(exchange,
                addReport(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))));
        server.createContext("/api/ADRevenueData/getADRevenueData", exchange -> answer(exchange,
                "{\"code\":200,\"data\":" + todayCount(query(exchange).get("username")) + ",\"msg\":\"ok\"}"));
        server.createContext("/api/userDetails/getUserDetails", exchange -> answer(exchange,
                userDetails(query(exchange).get("username"))));
        server.createContext("/api/systemConfig/getSystemConfig", exchange -> answer(exchange,
                config(query(exchange).get("key"))));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StatsServer server = new StatsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stats backend on " + server.getHost() + ":" + server.getPort());
    }

    public String getHost() {
        return server.getAddress().getHostString();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized String addReport(Map<String, String> report) {
        String username = report.get("username");
        if (username == null || username.trim().isEmpty()) {
            return "{\"code\":400,\"data\":null,\"msg\":\"username is required\"}";
        }
        double ecpmYuan;
        try {
            ecpmYuan = Double.parseDouble(report.get("ecpmYuan"));
        } catch (RuntimeException e) {
            return "{\"code\":400,\"data\":null,\"msg\":\"ecpmYuan is not a number\"}";
        }
        reports.add(new Report(username, ecpmYuan));
        return "{\"code\":200,\"data\":null,\"msg\":\"ok\"}";
    }

    private synchronized int todayCount(String username) {
        int count = 0;
        for (Report report : reports) {
            if (report.username.equals(username) && report.day.equals(LocalDate.now())) {
                count++;
            }
        }
        return count;
    }

    private synchronized String userDetails(String username) {
        boolean seen = false;
        double revenue = 0;
        for (Report report : reports) {
            if (report.username.equals(username)) {
                seen = true;
                revenue += report.ecpmYuan;
            }
        }
        return seen ? "{\"code\":200,\"data\":" + revenue + ",\"msg\":\"ok\"}"
                : "{\"code\":404,\"data\":null,\"msg\":\"user not found\"}";
    }

    private static String config(String key) {
        String seconds = key == null ? null : System.getProperty("stats.config." + key);
        if (seconds == null || !seconds.matches("\\d+")) {
            return "{\"code\":404,\"data\":null,\"msg\":\"no config for " + key + "\"}";
        }
        return "{\"code\":200,\"data\":" + seconds + ",\"msg\":\"ok\"}";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
