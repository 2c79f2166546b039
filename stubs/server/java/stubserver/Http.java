// Stand-in for the app's backend, which cannot be had: HTTP helpers (request parsing, answers,
// downloadable files with Range support, generated images).
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class Http {
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,15})-(\\d{0,15})");
    private static final int CHUNK = 8192;

    private Http() {
    }

    /** URL-decodes (UTF-8); text that is not valid URL encoding is kept as it is. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Adds the decoded parameters of a raw query string to {@code into}. */
    static void readQuery(String rawQuery, Map<String, String> into) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    /**
     * Parses a multipart/form-data body. String parts are URL-decoded into {@code fields}; parts with
     * a filename go as raw bytes into {@code files}.
     */
    static void readMultipart(byte[] body, String contentType, Map<String, String> fields,
                              Map<String, byte[]> files) {
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!boundary.find()) {
            return;
        }
        // ISO-8859-1 maps every byte to one char, so the parts can be cut as text and turned back into bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find() || !part.endsWith("\r\n")) {
                continue; // preamble, closing delimiter or a broken part
            }
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (FILENAME.matcher(part.substring(0, split)).find()) {
                files.put(name.group(1), content);
            } else {
                fields.put(name.group(1), decode(new String(content, StandardCharsets.UTF_8)));
            }
        }
    }

    /** Answers 200 with {@code body}, or 404 when {@code body} is null. */
    static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
        int status = body == null ? 404 : 200;
        if (body == null) {
            contentType = "text/plain; charset=utf-8";
            body = "404 Not Found".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Serves {@code size} bytes of content derived from {@code name} as an Android package, honouring
     * "Range: bytes=N-" (and N-M) with 206, limited to {@code kbps} kilobits per second if > 0.
     */
    static void sendPackage(HttpExchange ex, String name, int size, int kbps) throws IOException {
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", "application/vnd.android.package-archive");
        headers.set("Accept-Ranges", "bytes");
        long from = 0;
        long to = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= size || from > to) {
                headers.set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        ex.sendResponseHeaders(status, length);
        long bytesPerSecond = kbps > 0 ? Math.max(1, kbps * 1000L / 8) : 0;
        long started = System.nanoTime();
        try (OutputStream out = ex.getResponseBody()) {
            long sent = 0;
            while (sent < length) {
                int n = (int) Math.min(CHUNK, length - sent);
                out.write(data, (int) (from + sent), n);
                sent += n;
                if (bytesPerSecond > 0) {
                    out.flush();
                    long dueMillis = sent * 1000 / bytesPerSecond;
                    long elapsedMillis = (System.nanoTime() - started) / 1_000_000;
                    if (dueMillis > elapsedMillis) {
                        Thread.sleep(dueMillis - elapsedMillis);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A 48x48 solid-colour PNG whose colour is derived from {@code name}. */
    static byte[] png(String name) {
        int rgb = (name.hashCode() * 0x9E3779B1) & 0xffffff;
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Lowercase hex MD5 of the UTF-8 bytes of {@code text}. */
    static String md5hex(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
