/*
 * Checks the fetch action against the stub backend. Each call passes a URL, a flag and an options
 * object with a method and an optional body. The action answers OK with a JSON object holding the
 * response text and status. Non-2xx responses still answer OK with their status, while a refused
 * connection answers ERROR.
 */
package com.solroria.ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    private Backend backend;

    @Before
    public void start() throws Exception {
        backend = Backend.start(0);
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void answersTextAndStatusForGetPostAndNon2xx() throws Exception {
        Phone phone = new Phone();

        // The stub echoes the request id back. A GET on its root lists the calls recorded so far,
        // so the Ping just posted comes first.
        JSONObject post = answer(phone.call("fetch", "[\"" + backend.url() + "\", true, "
                + "{\"method\": \"POST\", \"body\": \"{\\\"id\\\": 5, \\\"method\\\": \\\"Ping\\\"}\"}]"));
        assertEquals(200, post.getInt("status"));
        assertEquals(5, new JSONObject(post.getString("text")).getInt("id"));

        JSONObject get = answer(phone.call("fetch", "[\"" + backend.url() + "\", true, {\"method\": \"GET\"}]"));
        assertEquals(200, get.getInt("status"));
        assertEquals("Ping", new org.json.JSONArray(get.getString("text")).getJSONObject(0).getJSONObject("request").getString("method"));

        // A POST without a body is answered 400 with a JSON error, yet the action itself still
        // succeeds.
        JSONObject rejected = answer(phone.call("fetch", "[\"" + backend.url() + "\", true, {\"method\": \"POST\"}]"));
        assertEquals(400, rejected.getInt("status"));
        assertEquals("Invalid Request", new JSONObject(rejected.getString("text")).getJSONObject("error").getString("message"));

        // An unknown path gives 404 with an empty body, compared here as the exact answer string.
        assertEquals("OK {\"text\":\"\",\"status\":404}", phone.call("fetch", "[\"" + backend.url() + "missing\", true, {\"method\": \"GET\"}]"));
    }

    @Test
    public void unreachableServerAnswersAnError() throws Exception {
        Phone phone = new Phone();
        int port;
        // Binds a free port and closes it at once, so nothing is listening when fetch connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        String answer = phone.call("fetch", "[\"http://127.0.0.1:" + port + "/\", true, {\"method\": \"GET\"}]");

        assertTrue(answer, answer.startsWith("ERROR FetchTask failed. Connection refused"));
    }

    private static JSONObject answer(String result) throws Exception {
        assertTrue(result, result.startsWith("OK "));
        return new JSONObject(result.substring("OK ".length()));
    }
}
