/*
 * Talks to the local Parse backend over plain HttpURLConnection, so tests can seed data, change
 * config and check results without going through the app. Every helper funnels into request, which
 * sends one JSON call and returns the parsed answer or throws; json builds the bodies, and pointer
 * and geo build Parse's typed values for them.
 */
package com.elbevo.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** Test helper: the local backend's REST API, with the master key, for test data and checks. */
public final class Backend {
    public static final String ROOT = "http://127.0.0.1:1337";

    private Backend() {
    }

    /**
     * Without a session token the call uses the master key and bypasses access rules; with one it
     * sends the REST key and that token instead, so the backend acts as that user and applies that
     * user's permissions.
     */
    public static JSONObject request(String method, String path, JSONObject body, String sessionToken) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(ROOT + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
            if (sessionToken != null) {
                c.setRequestProperty("X-Parse-REST-API-Key", "local-rest-api-key");
                c.setRequestProperty("X-Parse-Session-Token", sessionToken);
            } else {
                c.setRequestProperty("X-Parse-Master-Key", "local-master-key");
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // getInputStream throws for error codes, so the error body is read instead; either
            // stream can be null when there is no body, which the loop below allows.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            String text = bytes.toString("UTF-8");
            // Any status of 400 or more becomes an IllegalStateException carrying method, path,
            // code and body, so a failed seeding step stops the test with the backend's reason.
            if (code >= 400) {
                throw new IllegalStateException(method + " " + path + " -> " + code + " " + text);
            }
            // An empty body parses as an empty object instead of failing.
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (Exception e) {
            // Checked exceptions are wrapped so callers need no throws clause; runtime ones,
            // including the one thrown above, pass through unchanged.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Takes alternating keys and values: json("a", 1, "b", 2) gives {"a":1,"b":2}. An odd count
     * fails on the missing value, and a non-String key fails the cast.
     */
    public static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends the first 8 characters of a random UUID, for example core followed by eight hex
     * digits, so users and config values from separate runs against the same backend do not clash.
     */
    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs up a user; the answer holds objectId and sessionToken. */
    public static JSONObject signUp(String email, String password, String first, String last) {
        JSONObject user = request("POST", "/parse/users", json("username", email, "email", email,
                "password", password, "firstname", first, "lastname", last), null);
        try {
            // With the master key the sign-up answer holds no session: a login gives one.
            return user.put("sessionToken", request("GET", "/parse/login?username="
                    + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"),
                    null, null).getString("sessionToken"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject create(String className, JSONObject fields) {
        return request("POST", "/parse/classes/" + className, fields, null);
    }

    public static JSONObject get(String className, String objectId) {
        return request("GET", "/parse/classes/" + className + "/" + objectId, null, null);
    }

    /**
     * The where clause is JSON, URL-encoded into the query string; the matching objects come back
     * in the answer's results array.
     */
    public static JSONArray query(String className, JSONObject where) {
        try {
            return request("GET", "/parse/classes/" + className + "?where="
                    + URLEncoder.encode(where.toString(), "UTF-8"), null, null).getJSONArray("results");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parse's REST encoding of a reference to another object, usable as a field value or inside a
     * where clause, as the installation tests do.
     */
    public static JSONObject pointer(String className, String objectId) {
        return json("__type", "Pointer", "className", className, "objectId", objectId);
    }

    public static JSONObject geo(double lat, double lon) {
        return json("__type", "GeoPoint", "latitude", lat, "longitude", lon);
    }

    /** Sets keys of the app's ParseConfig. */
    public static void config(JSONObject params) {
        request("PUT", "/parse/config", json("params", params), null);
    }

    /** Registers a local sign-in identity the backend's Facebook and Weibo stand-ins accept. */
    public static void identity(String provider, String id, String token, String name, String email) {
        request("POST", "/local/identities", json("provider", provider, "id", id, "token", token,
                "name", name, "screen_name", name, "email", email), null);
    }

    /** The newest mail the backend's mail stand-in wrote for the address, or null. */
    public static JSONObject mailTo(String email) throws Exception {
        // Mail files are named by the address followed by a dash and are looked up relative to the
        // working directory; listFiles gives null when the folder does not exist.
        File[] files = new File("stubs/parse-server/mail").listFiles((d, n) -> n.startsWith(email + "-"));
        if (files == null || files.length == 0) {
            return null;
        }
        // Keeps the file with the latest modification time, so earlier mails to the same address
        // are ignored.
        File newest = files[0];
        for (File f : files) {
            if (f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        return new JSONObject(new String(Files.readAllBytes(newest.toPath()), StandardCharsets.UTF_8));
    }
}
