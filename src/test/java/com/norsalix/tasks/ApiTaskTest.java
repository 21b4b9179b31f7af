/*
 * Runs CategoryLoader against real HTTP endpoints and checks the one line that load builds from
 * its onResult callback, polling until the callback has filled a one-slot array. reroute starts an
 * in-process HttpServer on a free port and points the JVM's http proxy properties at it, so every
 * http request, localhost included, gets its fixed reply. restore clears the proxy and stops the
 * server; fake is the state the two share.
 */
package com.norsalix.tasks;

import static com.norsalix.TestSupport.*;
import static org.junit.Assert.*;

import android.util.Pair;

import com.norsalix.callbacks.AlbumResultListener;
import com.norsalix.model.Album2;
import com.norsalix.utils.ConnectionHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

/** What a task reports for a reply, a refusal and an unreachable or unreadable server. */
@RunWith(RobolectricTestRunner.class)
public class ApiTaskTest {
    static final String API = "http://localhost:8089/api";
    private static HttpServer fake;

    /** status, code, message, names of the categories the task reported. */
    static String load(Pair<String, String> request) {
        String[] out = new String[1];
        new CategoryLoader(new AlbumResultListener() {
            public void onComplete() {
            }

            public void onResult(String status, String code, String message, ArrayList<Album2> list) {
                StringBuilder names = new StringBuilder();
                // Each name gets a trailing ';', so two categories give "Road Trip;By the Sea;"
                // and an empty list gives an empty last part.
                for (Album2 c : list) names.append(c.getName()).append(';');
                // Concatenation would print null parts as "null", so the expected "0|||" means a
                // failure reports empty, not null, code and message and an empty list.
                out[0] = status + "|" + code + "|" + message + "|" + names;
            }
        }, request).execute();
        waitUntil("the reply", () -> out[0] != null);
        return out[0];
    }

    /** Until restore(), a proxy setting sends requests to a server answering reply (null: HTTP 500). */
    public static void reroute(String reply) throws IOException {
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", x -> {
            // String.valueOf turns a null reply into the body "null", which is sent with status
            // 500.
            byte[] body = String.valueOf(reply).getBytes();
            x.sendResponseHeaders(reply == null ? 500 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        fake.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + fake.getAddress().getPort());
        // The default non-proxy list covers localhost and 127.*, so it is emptied here; otherwise
        // requests to localhost:8089 would bypass the fake.
        System.setProperty("http.nonProxyHosts", "");
    }

    public static void restore() {
        // Without a proxy host the port and non-proxy settings are not consulted, so clearing the
        // host alone turns the http proxy off.
        System.clearProperty("http.proxyHost");
        if (fake != null) fake.stop(0);
        fake = null;
    }

    @Test
    public void pagesOfTheStandIn() {
        ConnectionHelper connection = new ConnectionHelper(RuntimeEnvironment.getApplication(), null);
        assertEquals("1|0||Road Trip;By the Sea;", load(connection.buildRequest("cat_list", 2, "", "", "", "")));
    }

    @Test
    public void refusalKeepsCodeAndMessage() {
        assertEquals("1|-1|unknown method: nope|", load(new Pair<>(API, "{\"method\":\"nope\",\"api_key\":\"norsalix-demo-key\"}")));
    }

    @Test
    public void unreachableOrUnreadableIsStatusZero() throws IOException {
        // Binding port 0 and then closing the socket yields a port with normally nothing
        // listening, so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals("0|||", load(new Pair<>("http://localhost:" + closed.getLocalPort() + "/api", "{}")));
        reroute("{\"status\":\"1\",\"categories\":[{\"id\":\"c1\"}]}"); // a reply the task cannot read
        try {
            assertEquals("0|||", load(new Pair<>(API, "{}")));
        } finally {
            // In finally so the proxy settings and server do not leak into later tests in the same
            // JVM.
            restore();
        }
    }
}
