package com.ixvetro.lipp;

import android.content.Intent;

import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.AuthLippServiceResponse;
import com.ixvetro.lipp.host.TestHost;
import com.parse.ParseInstallation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test side of the signed-in state: an account signed up through the app, and what the servers hold. */
public final class Accounts {

    private Accounts() {
    }

    /** Signs a new account up through the app's own ServicesManager and keeps it signed in. */
    public static LippUser signUp(String prefix) throws Exception {
        TestHost.startServer();
        String name = prefix + System.nanoTime();
        AuthLippServiceResponse[] reply = new AuthLippServiceResponse[1];
        ServicesManager.getInstance(RuntimeEnvironment.getApplication()).lippService_SignupEmail(
                name + "@example.com", "secret1", name, "en", (response, e) -> reply[0] = response);
        TestHost.waitFor(() -> reply[0] != null);
        reply[0].result.user.save(RuntimeEnvironment.getApplication(), reply[0].result.token, null);
        return LippUser.load(RuntimeEnvironment.getApplication());
    }

    public static void signOut() {
        LippUser me = LippUser.load(RuntimeEnvironment.getApplication());
        if (me != null) {
            me.logout(RuntimeEnvironment.getApplication());
        }
    }

    /** The device's part: GCM's registration reply, handed to the Parse SDK as its GCM receiver does. */
    public static String registerWithGcm() throws Exception {
        String token = "gcm-" + System.nanoTime();
        com.parse.GcmReply.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", token));
        TestHost.waitFor(() -> token.equals(ParseInstallation.getCurrentInstallation().getString("deviceToken")));
        return token;
    }

    /** GET user/{id} on the server stand-in, or null when it answers 404. */
    public static JSONObject serverUser(String id) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8765/user/" + id).openConnection();
        return http.getResponseCode() == 404 ? null : new JSONObject(read(http.getInputStream())).getJSONObject("result");
    }

    /** The device tokens the server stand-in keeps for the user (it shows them to no client). */
    @SuppressWarnings("unchecked")
    public static Set<String> serverDevices(String userId) throws Exception {
        Object server = field(TestHost.class, null, "server");
        Object store = field(server.getClass(), server, "store");
        Object user = ((Map<String, Object>) field(store.getClass(), store, "users")).get(userId);
        return (Set<String>) field(user.getClass(), user, "devices");
    }

    /** This device's installation as Parse Server keeps it (REST API, master key). */
    public static JSONObject parseInstallation() throws Exception {
        String where = "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}";
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:1337/parse/installations?where="
                + URLEncoder.encode(where, "UTF-8")).openConnection();
        http.setRequestProperty("X-Parse-Application-Id", "lipp");
        http.setRequestProperty("X-Parse-Master-Key", "lipp-master-key");
        JSONArray results = new JSONObject(read(http.getInputStream())).getJSONArray("results");
        return results.length() == 0 ? new JSONObject() : results.getJSONObject(0);
    }

    public static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String read(InputStream in) throws Exception {
        return new String(bytes(in), "UTF-8");
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
