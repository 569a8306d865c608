// Stand-in for the ad server: a plain stand-in, not the real server. A small HTTP server on this
// machine (loopback, a free port) that answers the two calls HomeFragment makes, as it reads them:
// POST /index.php/api/user/login (form username, password) -> {"code":0,"result":"<token>"}, a
// wrong account refused with 401; GET /index.php/api/ad/index?token=<token> -> {"code":0,
// "result":[{"ad_id":..,"ad_title":..,"ad_img":"<url>"},...]} in GBK, an unknown token refused with 401.
// The images it lists are small PNGs (one solid colour each) that it serves under /uploads/.
// start() runs it once per JVM and sets the system property "qualaria.ad.host" that
// QualariaConstants reads, so the app calls this server instead of its fixed address.
package standin.ad;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class AdServer {
    public static final String HOST_PROPERTY = "qualaria.ad.host";
    public static final String ACCOUNT = "Advertiser";
    public static final String PASSWORD = "YOUR_AD_PASSWORD";

    private static AdServer instance;

    private final HttpServer server;
    private final String host;
    private final Map<String, String> accounts = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    /** Ad title -> colour (0xRRGGBB) of its image. */
    private final Map<String, Integer> ads = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();

    /** Starts the server once (later calls return the running one) and points the app at it. */
    public static synchronized AdServer start() {
        if (instance == null) {
            try {
                instance = new AdServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty(HOST_PROPERTY, instance.host);
        return instance;
    }

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(null);
        server.start();
        reset();
    }

    /** The advertiser account and three ads again; tokens and the request log forgotten. */
    public synchronized void reset() {
        accounts.clear();
        accounts.put(ACCOUNT, PASSWORD);
        tokens.clear();
        ads.clear();
        ads.put("智能门锁", 0x1E88E5);
        ads.put("指纹解锁", 0x43A047);
        ads.put("网关套装", 0xFB8C00);
        requests.clear();
    }

    public String host() {
        return host;
    }

    /** Replaces the ads: title -> image colour (0xRRGGBB). */
    public synchronized void setAds(Map<String, Integer> newAds) {
        ads.clear();
        ads.putAll(newAds);
    }

    /** "METHOD path" of every request received so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange.getRequestBody());
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + path);
        }
        if (path.equals("/index.php/api/user/login") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
            String token = login(f.get("username"), f.get("password"));
            if (token == null) {
                json(exchange, 401, "{\"code\":401,\"msg\":\"用户名或密码错误\",\"result\":\"\"}");
            } else {
                json(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"result\":\"" + token + "\"}");
            }
        } else if (path.equals("/index.php/api/ad/index") && exchange.getRequestMethod().equals("GET")) {
            String list = adList(query.get("token"));
            if (list == null) {
                json(exchange, 401, "{\"code\":401,\"msg\":\"token无效\",\"result\":[]}");
            } else {
                // In GBK, the charset the app decodes this list with.
                send(exchange, 200, "application/json; charset=gbk", ("{\"code\":0,\"msg\":\"ok\",\"result\":" + list + "}").getBytes("GBK"));
            }
        } else if (path.startsWith("/uploads/ad") && path.endsWith(".png")) {
            Integer colour = colourOf(path.substring("/uploads/ad".length(), path.length() - 4));
            if (colour == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/png", png(colour));
            }
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String login(String username, String password) {
        if (username == null || password == null || !password.equals(accounts.get(username))) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    private synchronized String adList(String token) {
        if (token == null || !tokens.contains(token)) {
            return null;
        }
        StringBuilder sb = new StringBuilder("[");
        int id = 1;
        for (String title : ads.keySet()) {
            if (id > 1) sb.append(',');
            sb.append("{\"ad_id\":").append(id).append(",\"ad_title\":\"").append(title)
                    .append("\",\"ad_img\":\"").append(host).append("/uploads/ad").append(id).append(".png\"}");
            id++;
        }
        return sb.append(']').toString();
    }

    private synchronized Integer colourOf(String number) {
        try {
            int n = Integer.parseInt(number);
            return n < 1 || n > ads.size() ? null : new ArrayList<>(ads.values()).get(n - 1);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A 640x240 image of one colour. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 640, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
