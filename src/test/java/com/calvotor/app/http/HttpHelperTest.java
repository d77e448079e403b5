/*
 * Sends HttpHelper's JSON POST to a MockWebServer and checks both the request the server records
 * and the callback the test receives, for success, an HTTP error, a refused connection and a body
 * that is not JSON. Before each test HttpHelper is initialized with OkHttpProcess and the server's
 * "/api" base URL. The post helper builds the request and waits until either callback has written
 * its field. The last two tests drive HttpRequestGate alone: its pause with a timeout, and its
 * refresh of the auth token.
 */
package com.calvotor.app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvotor.app.model.BaseResponseModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    private MockWebServer server;
    /**
     * The success callback sets this field, and it stays null if the callback never runs.
     */
    private BaseResponseModel model;
    /**
     * Set by the failure callback as "code:msg", so "500:down" records status 500 with body
     * "down".
     */
    private String failure;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        // The base URL ends in "/api", and the recorded path "/api/device/interaction/cmd" shows
        // that HttpUrls.deviceCmd is appended to it.
        String base = server.url("/api").toString();
        HttpHelper.init(new OkHttpProcess(), base);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void post(String json) throws InterruptedException {
        HttpHelper.getInstance().appendUrl(HttpUrls.deviceCmd)
                .addHeader(Collections.singletonMap("token", "t-1"))
                .addJsonParam(json)
                .jsonPost(new HttpCallBack<BaseResponseModel>(RuntimeEnvironment.getApplication()) {
                    @Override
                    public void onSuccessed(BaseResponseModel response) {
                        model = response;
                    }

                    @Override
                    public void onFailured(String errorcode, String msg) {
                        failure = errorcode + ":" + msg;
                    }
                });
        // Polls for up to 5 s of wall-clock time, idling the main looper so callbacks posted there
        // can run. On a timeout it returns quietly with both fields null, and the test's asserts
        // report the problem.
        long end = System.currentTimeMillis() + 5000;
        while (model == null && failure == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void jsonPostSendsBodyAndHeadersAndDeliversTheParsedModel() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"200\",\"msg\":\"ok\"}"));
        post("{\"cmd\":\"open\"}");

        // takeRequest waits at most 1 s and returns null if nothing arrived.
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/api/device/interaction/cmd", request.getPath());
        assertEquals("{\"cmd\":\"open\"}", request.getBody().readUtf8());
        assertEquals("t-1", request.getHeader("token"));
        // The check is a prefix match because a charset may follow the media type.
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertNull(failure);
        assertEquals("200", model.getCode());
        assertEquals("ok", model.getMsg());
    }

    @Test
    public void anHttpErrorStatusGoesToOnFailuredWithThatStatus() throws Exception {
        // A 500 response reaches onFailured with the status as its code and the body as its
        // message.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        post("{}");
        assertNull(model);
        assertEquals("500:down", failure);
    }

    @Test
    public void aFailedConnectionGoesToOnFailuredAsANetworkError() throws Exception {
        // The server is shut down before the post, so the connection fails and is reported with
        // HttpResultCode.NETWORK_ERROR as its code.
        server.shutdown();
        post("{}");
        assertNull(model);
        assertNotNull(failure);
        assertTrue(failure, failure.startsWith(HttpResultCode.NETWORK_ERROR + ":"));
    }

    @Test
    public void aBodyThatIsNotJsonGoesToOnFailured() throws Exception {
        // "<html>" is not valid JSON, so parsing fails and is reported with
        // HttpResultCode.UNKNOWN_ERROR as its code.
        server.enqueue(new MockResponse().setBody("<html>"));
        post("{}");
        assertNull(model);
        assertTrue(failure, failure.startsWith(HttpResultCode.UNKNOWN_ERROR + ":"));
    }

    @Test
    public void gateQueuesWhilePausedAndCancelsQueuedWorkWhenThePauseTimesOut() throws Exception {
        // The gate is built with a 100 ms value, which this test treats as the pause timeout.
        HttpRequestGate gate = new HttpRequestGate(100);
        StringBuilder log = new StringBuilder();
        // The idle callback runs at once, since no work is queued yet; the submitted work is
        // queued rather than run.
        gate.pause(() -> log.append("idle;"));
        gate.submit(() -> log.append("run;"), () -> log.append("cancel;"));
        assertEquals("idle;", log.toString());
        // 400 ms is four times the 100 ms timeout, so the timeout has passed before the log is
        // compared in its exact order.
        Thread.sleep(400);
        assertEquals("idle;cancel;cancel;run;", log.toString());
        // The gate refuses new starts after the timeout until resume is called.
        assertFalse(gate.canStart(""));
        gate.resume();
        assertTrue(gate.canStart(""));
    }

    @Test
    public void gateStartsARefreshWhenItIsDueAndReleasesTheQueueOnResumeAuthCheck() {
        HttpRequestGate gate = new HttpRequestGate(10_000);
        StringBuilder log = new StringBuilder();
        long now = System.currentTimeMillis();
        // The second time is already past, so the submit below starts a refresh and holds its work
        // instead of running it.
        gate.configureAuth("tok", now + 60_000, now - 1, false, () -> log.append("refresh;"));
        gate.submit(() -> log.append("run;"));
        assertEquals("refresh;", log.toString());
        // Moving the second time 30 s ahead and calling resumeAuthCheck releases the held work, so
        // "run;" follows "refresh;".
        gate.configureAuth("tok", now + 60_000, now + 30_000, false, () -> log.append("refresh;"));
        gate.resumeAuthCheck();
        assertEquals("refresh;run;", log.toString());
        assertTrue(gate.canStart("tok"));
        // canStart accepts only the configured token, so "other" is refused.
        assertFalse(gate.canStart("other"));
        // With the first time already past, even the configured token is refused.
        gate.configureAuth("tok", now - 1, now + 60_000, false, null);
        assertFalse(gate.canStart("tok"));
    }
}
