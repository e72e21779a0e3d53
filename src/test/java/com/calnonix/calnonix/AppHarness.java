package com.calnonix.calnonix;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import backend.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared ground of the tests: the backend stand-in on the port api_settings_server names, direct
 * calls to it for setting up accounts and photos, a logged-in account, and waiting for replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static ApiServer server;
    static long serverFree, serverSeconds;

    static String API;
    static String CLIENT;

    /**
     * Set by login; call and upload send token, so login must run before them.
     */
    String token, uid;

    @Before
    public void backend() throws Exception {
        API = RuntimeEnvironment.getApplication().getString(R.string.api_settings_server);
        CLIENT = RuntimeEnvironment.getApplication().getString(R.string.api_settings_client_id);
        restartServer(100, 3600);
    }

    /** (Re)starts the stand-in when it runs with other start options. */
    static void restartServer(long free, long seconds) throws Exception {
        // With the same options, the running server is kept and nothing restarts.
        if (server != null && serverFree == free && serverSeconds == seconds) return;
        if (server != null) server.stop();
        server = new ApiServer(new URL(API).getPort(), free, seconds).start();
        serverFree = free;
        serverSeconds = seconds;
    }

    static JSONObject api(String action, String... pairs) throws Exception {
        // client_id always goes first: api(auth, login, x, password, p) sends
        // client_id=<id>&login=x&password=p. Only values are URL-encoded, and pairs must have an
        // even length.
        StringBuilder body = new StringBuilder("client_id=" + CLIENT);
        for (int i = 0; i < pairs.length; i += 2) {
            body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(API + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException here for an error status, so a failing action
        // fails the test.
        return new JSONObject(read(c.getInputStream()));
    }

    /** Calls an action with this test's access token. */
    JSONObject call(String action, String... pairs) throws Exception {
        String[] all = new String[pairs.length + 2];
        all[0] = "access_token";
        all[1] = token;
        // The token pair comes first, then the caller's pairs unchanged.
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        return api(action, all);
    }

    /** Registers and logs in a new account, and stores its tokens as MyActivity does. */
    String login() throws Exception {
        // A new random name on each call, so each call registers a separate account.
        String login = "u" + UUID.randomUUID().toString().substring(0, 8);
        api("registration", "login", login, "password", "secret");
        JSONObject data = api("auth", "login", login, "password", "secret").getJSONObject("data");
        token = data.getString("access_token");
        uid = data.getString("id");
        // The reply's expired is in seconds, so 3600 gives now plus 3,600,000 ms. commit writes
        // synchronously, so an activity built right after sees the tokens.
        prefs().edit()
                .putString("access_token", token)
                .putString("refresh_token", data.getString("refresh_token"))
                .putLong("expired", System.currentTimeMillis() + data.getInt("expired") * 1000L)
                .putString("uid", uid)
                .commit();
        return login;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("api_pref", 0);
    }

    String createAlbum(String name) throws Exception {
        return call("create_album", "album_name", name).getJSONObject("data").getString("id");
    }

    /** The comments of the album's photos, in order, joined by spaces. */
    String comments(String album) {
        try {
            JSONArray photos = call("get_photos", "album_id", album).getJSONArray("data");
            String s = "";
            // Photos with comments one and three give one three.
            for (int i = 0; i < photos.length(); i++) s += (i > 0 ? " " : "") + photos.getJSONObject(i).getString("comment");
            return s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Uploads a small PNG into the albums, e.g. "[3]", as PhotoUpLoader posts it. */
    JSONObject upload(String albums, String comment) throws Exception {
        String boundary = "b" + UUID.randomUUID();
        HttpURLConnection c = (HttpURLConnection) new URL(API + "photo_upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] fields = {"client_id", CLIENT, "access_token", token, "albums", albums, "comment", comment};
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The photo part comes last and carries only a filename, with no Content-Type header.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.png\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(png());
        // The closing delimiter is the boundary followed by two dashes.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        return new JSONObject(read(c.getInputStream()));
    }

    static byte[] png() throws Exception {
        // Reads photo.png from the root of the test classpath.
        try (InputStream in = AppHarness.class.getResourceAsStream("/photo.png")) {
            return in.readAllBytes();
        }
    }

    static String read(InputStream in) throws Exception {
        // Closes the stream after decoding it as UTF-8.
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, for replies that arrive on other threads. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // A ten-second limit, counted from the call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs everything queued on the main looper, including callbacks posted from HTTP
            // threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // A short pause lets the other threads make progress between checks.
            Thread.sleep(20);
        }
    }
}
