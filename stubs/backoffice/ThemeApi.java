/*
 * Theme and image downloads of the content-server stand-in (a stand-in for the operator's content
 * server, see ContentServer). At start the theme zip is built from theme/branding.json (beside
 * data.json) and one placeholder PNG, a single solid colour made here, for every image the file
 * names; the login reply names it in followUp.theme (themeURI, and the zip's MD5 as themeVersion)
 * of every customer that names no theme of its own. Plain GETs, not JSON requests:
 *
 *   /theme/Android_Theme.zip       the zip
 *   /theme/Android_Theme.zip.md5   its MD5 as hex text
 *   /images/NAME.png               a placeholder PNG of one colour (from the name) for any NAME
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class ThemeApi {

    static final String THEME_DIR = "theme";
    static final String BRANDING_FILE = "branding.json";
    static final String ZIP_PATH = "/theme/Android_Theme.zip";
    static final String IMAGES_PATH = "/images/";

    private static final int IMAGE_SIZE = 32;

    private final ContentServer server;
    private final byte[] zip;
    private final String md5;

    ThemeApi(ContentServer server, File dir) throws IOException, JSONException {
        this.server = server;
        byte[] branding = Files.readAllBytes(new File(new File(dir, THEME_DIR), BRANDING_FILE).toPath());
        zip = buildZip(branding, imageNames(new JSONObject(new String(branding, StandardCharsets.UTF_8))));
        md5 = md5(zip);
    }

    void register() throws JSONException {
        server.addRawContext(ZIP_PATH, exchange -> send(exchange, zip, "application/zip"));
        server.addRawContext(ZIP_PATH + ".md5", exchange -> send(exchange, md5.getBytes(StandardCharsets.UTF_8), "text/plain"));
        server.addRawContext(IMAGES_PATH, this::image);
        JSONArray customers = ContentServer.array(server.getData(), "customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            JSONObject followUp = customer.optJSONObject("followUp");
            if (followUp == null) {
                followUp = new JSONObject();
                customer.put("followUp", followUp);
            }
            if (!followUp.has("theme")) {
                followUp.put("theme", new JSONObject().put("themeURI", server.getUrl() + ZIP_PATH).put("themeVersion", md5));
            }
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(IMAGES_PATH.length());
        if (!name.endsWith(".png") || name.contains("/")) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        send(exchange, png(name), "image/png");
    }

    /** The images branding.json names: the top-level ".png" values and the category icons. */
    private static Set<String> imageNames(JSONObject branding) throws JSONException {
        Set<String> names = new LinkedHashSet<>();
        for (Iterator<String> keys = branding.keys(); keys.hasNext(); ) {
            String value = branding.optString(keys.next());
            if (value.endsWith(".png")) {
                names.add(value);
            }
        }
        JSONArray categories = branding.optJSONArray("categoryList");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            String icon = categories.getJSONObject(i).optString("categoryIcon");
            if (!icon.isEmpty()) {
                names.add(icon);
            }
        }
        return names;
    }

    private static byte[] buildZip(byte[] branding, Set<String> imageNames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(BRANDING_FILE));
            out.write(branding);
            out.closeEntry();
            for (String name : imageNames) {
                out.putNextEntry(new ZipEntry(name));
                out.write(png(name));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A square PNG of one opaque colour taken from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < IMAGE_SIZE; y++) {
            for (int x = 0; x < IMAGE_SIZE; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        send(exchange, 200, body, type);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
