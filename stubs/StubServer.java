/*
 * Stand-in for the servers that the app calls and that can't be had here: the YouTube Data API v3
 * (/youtube/v3/search and /youtube/v3/videos), savedeo's download page (/download) and the
 * thumbnail images that their answers name (/thumb/<id>.png). It serves the catalogue in
 * stubs/videos.tsv: a video a line, tab-separated: id, title, ISO 8601 duration, and its formats
 * as comma-separated format:ext.
 *
 * From the project root: java stubs/StubServer.java <port>   (port 0 takes a free one)
 * It listens on 127.0.0.1 and prints its address once it does.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class StubServer {
    private static final List<String[]> videos = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/videos.tsv"))) {
            if (!line.isEmpty()) {
                videos.add(line.split("\t"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/youtube/v3/search", StubServer::search);
        server.createContext("/youtube/v3/videos", StubServer::duration);
        server.createContext("/download", StubServer::downloadPage);
        server.createContext("/thumb/", StubServer::thumb);
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The videos whose title holds every word of q, ignoring case, in catalogue order, at most maxResults. */
    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String[] words = params.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
        int max = Integer.parseInt(params.getOrDefault("maxResults", "5"));
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (String[] video : videos) {
            boolean match = true;
            for (String word : words) {
                match &= video[1].toLowerCase().contains(word);
            }
            if (match && count++ < max) {
                items.append(count > 1 ? "," : "").append("{\"id\":{\"kind\":\"youtube#video\",\"videoId\":")
                        .append(json(video[0])).append("},\"snippet\":{\"title\":").append(json(video[1]))
                        .append(",\"thumbnails\":{\"medium\":{\"url\":").append(json(base(exchange) + "/thumb/" + video[0] + ".png"))
                        .append("}}}}");
            }
        }
        send(exchange, 200, "application/json", "{\"items\":[" + items + "]}");
    }

    /** The ISO 8601 duration of the video that id names; an unknown id gives no items. */
    private static void duration(HttpExchange exchange) throws IOException {
        String[] video = find(params(exchange).get("id"));
        String item = video == null ? "" : "{\"id\":" + json(video[0]) + ",\"contentDetails\":{\"duration\":" + json(video[2]) + "}}";
        send(exchange, 200, "application/json", "{\"items\":[" + item + "]}");
    }

    /** The download page of the video whose watch URL is the url parameter: title, thumbnail and a row per format. */
    private static void downloadPage(HttpExchange exchange) throws IOException {
        String url = params(exchange).getOrDefault("url", "");
        String[] video = find(url.substring(url.indexOf("v=") + 2));
        if (video == null) {
            send(exchange, 404, "text/plain", "No such video");
            return;
        }
        StringBuilder rows = new StringBuilder();
        for (String format : video[3].split(",")) {
            String name = format.substring(0, format.lastIndexOf(':'));
            String ext = format.substring(format.lastIndexOf(':') + 1);
            String stream = base(exchange) + "/stream/" + video[0] + "/" + URLEncoder.encode(name, "UTF-8") + "." + ext;
            rows.append("<tr><td>").append(html(name)).append("</td><td><a href=\"").append(html(stream))
                    .append("\" data-event=\"download|").append(html(ext)).append('|').append(html(name))
                    .append("\">Download</a></td></tr>\n");
        }
        send(exchange, 200, "text/html; charset=utf-8", "<html><body><div id=\"main\">\n<h1>" + html(video[1]) + "</h1>\n"
                + "<div class=\"about\"><img src=\"" + html(base(exchange) + "/thumb/" + video[0] + ".png") + "\"></div>\n"
                + "<table><tbody>\n" + rows + "</tbody></table>\n</div></body></html>\n");
    }

    /** A 320x180 PNG in one colour, taken from the id. */
    private static void thumb(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring("/thumb/".length(), path.length() - ".png".length());
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static String[] find(String id) {
        for (String[] video : videos) {
            if (video[0].equals(id)) {
                return video;
            }
        }
        return null;
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return params;
    }

    /** This server as the request named it, so that the URLs it hands out reach it. */
    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
