/*
 * Stand-in for the two outside servers the suite talks to: the game portal (sign-in, register,
 * invite, ads and their images) and the online score API. Neither is rebuilt here; this is just
 * enough of both for every branch of the MIDlet's code to run. It is an HTTP proxy target: start
 * it with `java stubs/PortalStub.java [port]` (0 or none picks a free port, printed on the first
 * line) and run the phone with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT and the same
 * https.proxyHost/https.proxyPort, so the hosts named in the code reach it. The portal's pages and
 * the score API answer over https only, with a self-signed key for those hosts that it makes once
 * in target/portal-stub.p12; the phone trusts it through -Djavax.net.ssl.trustStore=that file
 * (password "portalstub"). Everything else is kept in memory.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
    private static final String[][] ADS = {
        {"ad-1001", "http://wap.portal.example/ads/ad1.png", "Play more free games", "http://www.sponsor-one.example"},
        {"ad-1002", "http://wap.portal.example/ads/ad2.png", "Free ringtones every day", "http://www.sponsor-two.example"},
        // This ad's image is gone from the portal (404), so the phone shows its name instead.
        {"ad-1003", "http://wap.portal.example/ads/ad3.png", "Win a new phone", "http://www.sponsor-three.example"},
    };
    private static final Map<String, String[]> users = new HashMap<>();
    private static final Map<String, List<String>> scores = new HashMap<>();

    private static final String KEYS = "target/portal-stub.p12";
    private static final String PASSWORD = "portalstub";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer server : new HttpServer[] {plain, secure}) {
            server.createContext("/", PortalStub::handle);
            server.start();
        }
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("PortalStub listening on 127.0.0.1:" + proxy.getLocalPort());
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, plain.getAddress().getPort(), secure.getAddress().getPort())).start();
        }
    }

    /** The proxy's front: a CONNECT (https) goes to the TLS server, any other request to the plain one. */
    private static void tunnel(Socket client, int plainPort, int securePort) {
        try (client) {
            InputStream in = client.getInputStream();
            String request = readLine(in);
            boolean connect = request.startsWith("CONNECT ");
            try (Socket server = new Socket("127.0.0.1", connect ? securePort : plainPort)) {
                if (connect) {
                    while (!readLine(in).isEmpty()) {
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    server.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                Thread upstream = new Thread(() -> {
                    try {
                        in.transferTo(server.getOutputStream());
                        server.shutdownOutput();
                    } catch (IOException e) {
                    }
                });
                upstream.start();
                server.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException e) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    /** The TLS key for the hosts in the code, made once with the JDK's keytool. */
    private static SSLContext tls() throws Exception {
        if (!new File(KEYS).exists()) {
            new File(KEYS).getAbsoluteFile().getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            new ProcessBuilder(keytool, "-genkeypair", "-keystore", KEYS, "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-alias", "stub", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=PortalStub", "-ext", "san=dns:wap.portal.example,dns:www.rumblex.com")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (path.equals("/ads/ad1.png") || path.equals("/ads/ad2.png")) {
            reply(exchange, "image/png", adImage(path.charAt(7) == '1' ? 0x2a7fff : 0xff7f2a));
        } else if (!(exchange instanceof HttpsExchange)) {
            // The portal's pages and the score API carry passwords, so they answer over https only.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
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
        text(exchange, "000 stored, " + list.size() + " scores for " + key + " from client " + form.get("cid"));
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
