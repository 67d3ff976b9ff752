/*
 * A stand-in for the web sign-in service (the page at R.string.login_cognito_url), which is not
 * rebuilt; part of the content-server stand-in (see ContentServer), at /web-sign-in.
 *
 * GET shows a form for an email and a password. POST checks them against the customers of the
 * data file; for a customer with a "webSignIn" token the reply page hands the content server's
 * address, the token and its provider id to the app through the page's "AndroidJSInterface"
 * bridge: AndroidJSInterface.updateCredentials(endPoint, token, providerId). A refused sign-in
 * is reported with AndroidJSInterface.onError(message).
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class WebSignInPage implements HttpHandler {

    static final String PATH = "/web-sign-in";

    private static final String FORM = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Sign in</title></head>"
            + "<body style=\"font-family: sans-serif; color: #000; background: #fff; padding: 16px\">"
            + "<h2>Sign in</h2>"
            + "<form method=\"post\" action=\"" + PATH + "\">"
            + "<p><input name=\"email\" type=\"email\" placeholder=\"Email\" style=\"width: 100%\"></p>"
            + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\" style=\"width: 100%\"></p>"
            + "<p><button type=\"submit\">Sign in</button></p>"
            + "</form></body></html>";

    private final ContentServer server;

    WebSignInPage(ContentServer server) {
        this.server = server;
    }

    void register() {
        server.addRawContext(PATH, this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String page;
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                page = signIn(form.getOrDefault("email", ""), form.getOrDefault("password", ""));
            } catch (JSONException e) {
                page = replyPage("AndroidJSInterface.onError(" + JSONObject.quote(e.getMessage()) + ");");
            }
        } else {
            page = FORM;
        }
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String signIn(String email, String password) throws JSONException {
        synchronized (server) {
            JSONArray customers = ContentServer.array(server.getData(), "customers");
            for (int i = 0; i < customers.length(); i++) {
                JSONObject customer = customers.getJSONObject(i);
                if (!customer.optString("username").equalsIgnoreCase(email.trim())
                        || !customer.optString("password").equals(password)) {
                    continue;
                }
                JSONArray tokens = customer.optJSONArray("webSignIn");
                if (tokens == null || tokens.length() == 0) {
                    return replyPage("AndroidJSInterface.onError(" + JSONObject.quote("This account has no web sign-in.") + ");");
                }
                JSONObject token = tokens.getJSONObject(0);
                return replyPage("AndroidJSInterface.updateCredentials(" + JSONObject.quote(server.getUrl()) + ", "
                        + JSONObject.quote(token.getString("token")) + ", " + JSONObject.quote(token.getString("providerId")) + ");");
            }
        }
        return replyPage("AndroidJSInterface.onError(" + JSONObject.quote("Wrong email or password.") + ");");
    }

    /** A page that runs {@code call} on the app's bridge, or says that it needs the app. */
    private static String replyPage(String call) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head>"
                + "<body style=\"font-family: sans-serif; color: #000; background: #fff; padding: 16px\">"
                + "<p id=\"result\">Signing in…</p><script>"
                + "if (window.AndroidJSInterface) { " + call + " } "
                + "else { document.getElementById('result').textContent = 'Open this page in the app to sign in.'; }"
                + "</script></body></html>";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
