/*
 * Starts an HTTP server on a free local port and sets it as the JVM's HTTP proxy, so the main
 * screen's ad configuration POST reaches it. The server records each request as method, URI and
 * body, and replies with whatever answer the test has set. Each test opens JPMainClapActivity and
 * waits for the request and its delivered response. It then checks the static ad unit ids, which
 * setUp resets to banner0 and inter0 so that any change shows.
 */
package com.belrenex.toolsapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ad set-up the main screen sends on opening. The ad configuration host is reached through a
 * proxy on this machine that answers as the test says.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSetupTest {

    /**
     * There are two entries so the success test can show that the last one is used, not the first.
     */
    private static final String ENTRIES = "[{\"banner_id\":\"banner1\",\"industrial_id\":\"inter1\"},"
            + "{\"banner_id\":\"banner2\",\"industrial_id\":\"inter2\"}]";

    private HttpServer server;
    /**
     * A copy-on-write list, because the server's handler thread adds to it while the test thread
     * reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * volatile because the test thread writes it and the handler thread reads it.
     */
    private volatile String answer;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; getAddress().getPort() reads it back for the
        // proxy property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Stored as "METHOD URI BODY". Through a proxy the URI is the full URL, which the
            // success test matches with its prefix.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] body = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only the http.* proxy properties are set, so only plain-http requests are routed to this
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        JPMainClapActivity.bannerAdUnitId = "banner0";
        JPMainClapActivity.interstitialAdUnitId = "inter0";
    }

    @After
    public void tearDown() {
        // The properties are cleared so that later tests in the same JVM are not sent to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void successSetsTheIdsOfTheLastEntry() throws InterruptedException {
        answer = "{\"status\":\"success\",\"data\":" + ENTRIES + "}";
        Robolectric.buildActivity(JPMainClapActivity.class).setup();
        waitForAnswer();

        // startsWith is used because the body may go on after appname.
        assertTrue(requests.get(0).startsWith("POST http://ads-config.example/allappmanage/technograph/getTechnoGraphAppData"
                + " appname=clap_To_find1"));
        assertEquals("banner2", JPMainClapActivity.bannerAdUnitId);
        assertEquals("inter2", JPMainClapActivity.interstitialAdUnitId);
    }

    @Test
    public void anyOtherStatusLeavesTheIds() throws InterruptedException {
        answer = "{\"status\":\"failed\",\"data\":" + ENTRIES + "}";
        Robolectric.buildActivity(JPMainClapActivity.class).setup();
        waitForAnswer();

        // With a status other than success, exactly one request is made and both ids keep their
        // setUp values.
        assertEquals(1, requests.size());
        assertEquals("banner0", JPMainClapActivity.bannerAdUnitId);
        assertEquals("inter0", JPMainClapActivity.interstitialAdUnitId);
    }

    @Test
    public void noRequestWithoutANetwork() throws InterruptedException {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Global.isNetworkAvailable returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(JPMainClapActivity.class).setup();
        // A fixed wait, since no request is expected that could end waitForAnswer early.
        Thread.sleep(500);
        assertTrue(requests.isEmpty());
    }

    /** Waits for the request, then lets the main thread run what Volley delivers for it. */
    private void waitForAnswer() throws InterruptedException {
        // Waits up to 200 × 25 ms = 5 s for the request. It then idles the main looper 20 times,
        // 25 ms apart (0.5 s), so Volley's response reaches the activity.
        for (int i = 0; i < 200 && requests.isEmpty(); i++) {
            Thread.sleep(25);
        }
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
