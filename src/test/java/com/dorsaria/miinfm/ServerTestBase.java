/*
 * Base class for tests that need the account server. Before each test it clears FileProvider's
 * static cache and starts an AccountServer on the port named by account_server_url, and after each
 * test it stops that server. waitFor pumps the main looper until a condition holds. loginAs calls
 * the getVcode and login endpoints through a plain OkHttp client and stores the result through
 * SessionManager, the same store the app reads from.
 */
package com.dorsaria.miinfm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import stubs.AccountServer;
import unnamed.SessionManager;

/**
 * Runs the account-server stand-in (stubs/) on the port of the app's account_server_url, fresh
 * from its seed for each test, and lets a test wait for the app's network answers.
 */
public abstract class ServerTestBase {

    /** Seeded user with a profile and two bound devices. */
    public static final String KNOWN_PHONE = "13800000001";

    protected AccountServer server;

    @Before
    public void startServer() throws IOException {
        // FileProvider keeps the files dir of the first test in a static cache; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The port the app's own setting names, so the app reaches this server.
        server = new AccountServer(Uri.parse(ApplicationProvider.getApplicationContext()
                .getString(R.string.account_server_url)).getPort());
        // The server starts only after its port has been read from the app's URL; a URL with no
        // explicit port would give getPort -1.
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where Retrofit and Glide deliver, until cond holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier cond) {
        // The deadline uses wall-clock time, while idle() runs only the tasks already due on the
        // looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is idled before checking, so a condition that queued work satisfies
            // passes on the first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that becomes true in the last round
            // still passes.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                // The 20 ms pause gives background threads, such as network calls, time to finish
                // and post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs phone in on the stand-in and keeps the session as LoginActivity does after a login. */
    protected void loginAs(String phone) throws IOException {
        // Uses its own OkHttp client, not the app's Retrofit, so logging in does not pass through
        // the app code being tested.
        OkHttpClient http = new OkHttpClient();
        String base = server.baseUrl();
        // The response is discarded; this call only makes the server issue a code, which lastCode
        // returns next.
        http.newCall(new Request.Builder().url(base + "app/getVcode?mobile=" + phone).build()).execute().close();
        JsonObject body = new JsonObject();
        body.addProperty("mobile", phone);
        body.addProperty("code", server.lastCode(phone));
        Request login = new Request.Builder().url(base + "app/login")
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = http.newCall(login).execute()) {
            // Expects a JSON object whose data member holds accessToken and expiredAt; any other
            // shape throws and fails the test.
            JsonObject data = new JsonParser().parse(response.body().string()).getAsJsonObject()
                    .getAsJsonObject("data");
            SessionManager.getInstance().saveSession(phone, data.get("accessToken").getAsString(),
                    data.get("expiredAt").getAsLong());
        }
    }
}
