/*
 * Stand-in for the two outside servers the suite talks to: the game portal (sign-in, register,
 * invite, ads and their images) and the online score API. Neither is rebuilt here; this is just
 * enough of both for every branch of the MIDlet's code to run. It is an HTTP proxy target: start
 * it with `java stubs/PortalStub.java [port]` (0 or none picks a free port, printed on the first
 * line) and run the phone with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so the hosts
 * named in the code reach it. Everything is kept in memory.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PortalStub {
    private static final String[][] ADS = {
        {"ad-1001", "http://wap.portal.example/ads/ad1.png", "Play more free games", "http://www.sponsor-one.example"},
        {"ad-1002", "http://wap.portal.example/ads/ad2.png", "Free ringtones every day", "http://www.sponsor-two.example"},
        // This ad's image is gone from the portal (404), so the phone shows its name instead.
        {"ad-1003", "http://wap.portal.example/ads/ad3.png", "Win a new phone", "http://www.sponsor-three.example"},
    };
    private static final Map<String, String[]> users = new HashMap<>();
    private static final Map<String, List<String>> scores = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PortalStub::handle);
        server.start();
        System.out.println("PortalStub listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (path.equals("/ads/ad1.png") || path.equals("/ads/ad2.png")) {
            reply(exchange, "image/png", adImage(path.charAt(7) == '1' ? 0x2a7fff : 0xff7f2a));
        } else if (path.endsWith("/login.php")) {
            String[] user = users.get(query.get("user"));
            boolean ok = "unregistered".equals(query.get("user"))
                || (user != null && user[0].equals(query.get("pass")));
            StringBuilder ads = new StringBuilder();
            for (String[] ad : ADS) {
                ads.append(String.join("*", ad)).append('*');
            }
            text(exchange, ok ? "<html><body>" + ads + "</body></html>" : "Login failed: wrong user name or password.");
        } else if (path.endsWith("/register.php")) {
            String name = query.get("user");
            if (users.containsKey(name)) {
                text(exchange, "Error: the user name " + name + " is already taken.");
            } else {
                users.put(name, new String[] {query.get("pass"), query.get("email")});
                text(exchange, "Successfully registered as " + name + ".");
            }
        } else if (path.endsWith("/invite.php")) {
            text(exchange, "Invitation sent to " + query.get("email") + ". Thank you!");
        } else if (path.endsWith("/visit.php")) {
            text(exchange, "Visit of ad " + query.get("ad") + " recorded.");
        } else if ("POST".equals(exchange.getRequestMethod())) {
            score(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /** The score API: RequestSender's form fields in, a 3-digit status first out (000 = stored). */
    private static void score(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        Map<String, String> form = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        String[][] needed = {{"gid", "100"}, {"cid", "101"}, {"cpw", "102"}, {"req", "103"},
            {"name", "104"}, {"score", "105"}};
        for (String[] field : needed) {
            if (form.get(field[0]) == null || form.get(field[0]).isEmpty()) {
                text(exchange, field[1] + " missing " + field[0]);
                return;
            }
        }
        String key = form.get("gid") + "/" + form.getOrDefault("sgd", "0");
        List<String> list = scores.computeIfAbsent(key, k -> new ArrayList<>());
        list.add(form.get("score") + " " + form.get("name"));
        text(exchange, "000 stored, " + list.size() + " scores for " + key);
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static byte[] adImage(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, 240, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        reply(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
