/*
 * Drives AgentInitializer and Uploader end to end against an HTTPS Collector started on a free
 * port for each test, and records each listener call as a string in heard. Each test checks what
 * report() returns, the records the collector kept, the listener events, and whether DeviceInfo's
 * last time was saved; it stays -2 when nothing succeeded. The last test runs its own TLS socket
 * server that answers 500, and expects three tries with each connection closed by the client.
 */
package com.elsavia.tagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.Collector;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private Application app;
    private HttpsServer collector;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. RECORDS is static, so it is cleared to drop
        // records from earlier tests.
        collector = Collector.start(0);
        Collector.RECORDS.clear();
    }

    @After
    public void tearDown() {
        // DEBUG is static and outlives the test, so it is put back to false.
        AgentInitializer.DEBUG = false;
        collector.stop(0);
    }

    /**
     * Each call replaces the static uploader through init and adds a listener that writes to
     * heard.
     */
    private Uploader init(String host) {
        Uploader uploader = AgentInitializer.init(app, host, "example", "demo");
        uploader.addListener(new Uploader.UploadListener() {
            public void onFailure() {
                heard.add("failure");
            }

            public void onSuccess(int bytes) {
                heard.add("success " + bytes);
            }
        });
        return uploader;
    }

    private String collectHost(String path) {
        return "localhost:" + collector.getAddress().getPort() + path;
    }

    @Test
    public void reportUploadsEveryLineAsARecord() {
        long before = System.currentTimeMillis() / 1000;
        AgentInitializer.DEBUG = true;
        Uploader uploader = init(collectHost("/collect"));
        // The second element holds a newline and a tab, so it becomes two records. The tab in
        // "step\ttwo" stays inside the last part because the collector splits each line into at
        // most 22 parts.
        List<String> logs = Arrays.asList("started", "step one\nstep\ttwo");

        assertTrue(AgentInitializer.report(logs));

        assertEquals(3, Collector.RECORDS.size());
        String[] lines = {"started", "step one", "step\ttwo"};
        for (int i = 0; i < 3; i++) {
            String[] record = Collector.RECORDS.get(i);
            // 22 parts are the 21 ParamKeys fields, each ended by its tab, then the log line;
            // indexes 0, 2, 7 and 8 are app_id, app_ch, user_id and prd_pkg in the collector's
            // field order.
            assertEquals(22, record.length);
            assertEquals("example", record[0]);
            assertEquals("demo", record[2]);
            assertEquals(DeviceInfo.getUuid(app), record[7]);
            assertEquals(app.getPackageName(), record[8]);
            assertEquals(lines[i], record[21]);
        }
        // The expected byte count is the length of a body rebuilt from the same lines.
        assertEquals(Collections.singletonList("success " + uploader.buildBody(logs).length), heard);
        assertTrue(DeviceInfo.getLastTime(app) >= before);
        assertTrue(ShadowLog.getLogsForTag("TagentUploader").get(1).msg.startsWith("request url:https://" + collectHost("/collect?")));
    }

    @Test
    public void nothingToSendOrNoHostReturnsFalseAndTellsNoOne() {
        init(collectHost("/collect"));
        // An empty list and an empty host must both give false, with no listener call and no saved
        // time.
        assertFalse(AgentInitializer.report(Collections.<String>emptyList()));
        init("");
        assertFalse(AgentInitializer.report(Collections.singletonList("line")));
        assertTrue(heard.isEmpty());
        assertEquals(-2, DeviceInfo.getLastTime(app));
    }

    @Test
    public void refusedOrUnreachableCollectorFailsAndTellsListener() throws Exception {
        // The collector has no context at /other, so the server answers 404. The second host uses
        // a port just freed by closing a ServerSocket, so nothing listens there.
        init(collectHost("/other"));
        assertFalse(AgentInitializer.report(Collections.singletonList("line")));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        init("localhost:" + closed + "/collect");
        assertFalse(AgentInitializer.report(Collections.singletonList("line")));
        assertEquals(Arrays.asList("failure", "failure"), heard);
        assertTrue(Collector.RECORDS.isEmpty());
        assertEquals(-2, DeviceInfo.getLastTime(app));
    }

    @Test
    public void errorAnswerReleasesTheConnectionOfEachTry() throws Exception {
        List<Boolean> released = Collections.synchronizedList(new ArrayList<Boolean>());
        // Backlog of 5, bound to localhost, with the same key as the collector.
        try (ServerSocket server = Collector.sslContext().getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("localhost"))) {
            Thread thread = new Thread(() -> {
                for (int i = 0; i < 3; i++) {
                    try (Socket socket = server.accept()) {
                        socket.setSoTimeout(2000);
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                        int length = 0;
                        // Reads headers up to the blank line and keeps Content-Length so the body
                        // can be skipped; 15 is the length of "content-length:".
                        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        in.skip(length);
                        // After the 500 answer, read() returning -1 means the client closed its
                        // side, which counts as released. A timeout or any other error counts as
                        // not released.
                        socket.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 5\r\n\r\nerror".getBytes(StandardCharsets.ISO_8859_1));
                        socket.getOutputStream().flush();
                        released.add(in.read() == -1);
                    } catch (Exception e) {
                        released.add(false);
                    }
                }
            });
            thread.start();
            init("localhost:" + server.getLocalPort() + "/collect");
            assertFalse(AgentInitializer.report(Collections.singletonList("line")));
            // Waits at most 20 s for the server thread to handle its three connections.
            thread.join(20000);
        }
        // Each of the three tries must be released, and the whole report must give a single
        // failure.
        assertEquals(Arrays.asList(true, true, true), released);
        assertEquals(Collections.singletonList("failure"), heard);
    }
}
