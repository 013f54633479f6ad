/*
 * Stand-in for the publisher's journal server, which can't be had here. It serves, on loopback,
 * from a data folder on this machine:
 *   GET /catalog                      the catalogue (catalog.json, each journal's archiveSize taken
 *                                     from its archive file)
 *   GET /archives/<archive name>      an archive, with Content-Length
 *   GET /preview/<name>/<w>/<h>       the first page image of <name>.zip scaled to w x h, as PNG
 * Run: java stubs/JournalServer.java stubs/data [port, 8765 by default]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

public class JournalServer {
    private static final Pattern ARCHIVE_NAME = Pattern.compile("\"archiveName\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PREVIEW = Pattern.compile("/preview/([^/]+)/(\\d+)/(\\d+)");

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, data);
            } catch (IOException | RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Journal server on http://localhost:" + port + " serving " + data.toAbsolutePath());
    }

    private static void serve(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher preview = PREVIEW.matcher(path);
        if (path.equals("/catalog")) {
            send(exchange, 200, "application/json", catalogue(data).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/archives/") && Files.isRegularFile(data.resolve(path.substring(10)))) {
            send(exchange, 200, "application/zip", Files.readAllBytes(data.resolve(path.substring(10))));
        } else if (preview.matches() && Files.isRegularFile(data.resolve(preview.group(1) + ".zip"))) {
            byte[] png = thumbnail(data.resolve(preview.group(1) + ".zip"),
                    Integer.parseInt(preview.group(2)), Integer.parseInt(preview.group(3)));
            send(exchange, 200, "image/png", png);
        } else {
            send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The catalogue file with each journal's archiveSize put beside its archiveName.
     */
    private static String catalogue(Path data) throws IOException {
        String json = new String(Files.readAllBytes(data.resolve("catalog.json")), StandardCharsets.UTF_8);
        Matcher matcher = ARCHIVE_NAME.matcher(json);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            long size = Files.size(data.resolve(matcher.group(1)));
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group() + ", \"archiveSize\": " + size));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The archive's first image, by name, scaled to the asked size.
     */
    private static byte[] thumbnail(Path archive, int width, int height) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry first = zip.stream()
                    .filter(entry -> entry.getName().toLowerCase().matches(".*\\.(png|jpe?g)"))
                    .min(Comparator.comparing(ZipEntry::getName))
                    .orElseThrow(() -> new IOException("no page image in " + archive));
            BufferedImage page = ImageIO.read(zip.getInputStream(first));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(page, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", png);
            return png.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
