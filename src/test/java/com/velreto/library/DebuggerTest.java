/*
 * Runs Factory-created debuggers against one DebuggerServer and checks what reaches it and what is
 * logged. setUp points the debugger.api property at the service and clears rs, ri and rft, so each
 * token carries the server's defaults unless a test sets them first. Results arrive
 * asynchronously, so the helpers report and logged poll every 50 ms for up to 5 s: report reads
 * the service's kept bodies, and logged reads Robolectric's ShadowLog under the DEBUGGER tag. The
 * capture returns the media field, so a test changes what the debugger samples by reassigning
 * media.
 */
package com.velreto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import stubs.DebuggerServer;

// The jobs as a player runs them, against the debugger service stand-in. Debuggers never stop, and
// rs and ri are shared by all of them: each test reads only the reports of its own stream.
@RunWith(RobolectricTestRunner.class)
public class DebuggerTest {

    /**
     * Created on the first setUp and never stopped, so reports from earlier tests stay in it, and
     * reports() must filter by stream name.
     */
    private static DebuggerServer service;

    // what the player shows; null while it has nothing
    private volatile MediaInfo media = playback(0);

    @Before
    public void setUp() throws Exception {
        if (service == null) {
            service = new DebuggerServer(0);
        }
        // debugger.api is reset on every run because noServiceIsOnlyLogged and
        // failedReportsAreOnlyLogged point it at other ports.
        System.setProperty("debugger.api", service.address());
        System.clearProperty("rs");
        System.clearProperty("ri");
        System.clearProperty("rft");
    }

    @Test
    public void startsForAPlayer() throws Exception {
        start("rtmp://example.com/live/init");

        // The first report on the stream holds the init state as its first entry, and its pde
        // carries the platform, host and version string.
        JSONObject init = report("init", 0).getJSONArray("reports").getJSONObject(0);
        assertTrue(service.requests.contains("GET /api/v1/lb"));
        assertEquals("init", init.getString("pst"));
        assertEquals("debugger init Android/robolectric/1.0.3", init.getString("pde"));
    }

    @Test
    public void noServiceIsOnlyLogged() throws Exception {
        // The port is bound and then released when try-with-resources closes the socket, so
        // nothing listens there and the GET to the load balancer fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("debugger.api", "127.0.0.1:" + closed.getLocalPort());
        }
        start("rtmp://example.com/live/nolb");

        assertTrue(logged("Load error"));
    }

    @Test
    public void describesTheStream() throws Exception {
        // A URL without a scheme is rejected and only logged. The same debugger stays usable, so
        // extras set afterwards still reach the token query when the second setUrl succeeds.
        IDebugger debugger = Factory.createDebugger(capture());
        debugger.setUrl("example.com/live/described");
        assertTrue(logged("Do setUrl failed"));
        debugger.setExtra0("player-7");
        debugger.setExtra2("cdn-b");
        debugger.setUrl("rtmp://origin.example.com/live/described?vhost=vhost.example");

        JSONObject task = report("described", 0);
        // extra1 is never set and appears as the literal text null. The domain is taken from the
        // vhost query parameter.
        assertTrue(service.requests.contains(
                "GET /api/v1/token?domain=vhost.example&extra0=player-7&extra1=null&extra2=cdn-b"));
        assertEquals("origin.example.com", task.getString("host"));
        assertEquals("vhost.example", task.getString("vhost"));
        assertEquals("vhost.example", task.getString("customer"));
        assertEquals("live", task.getString("app"));
        assertEquals("player-7", task.getString("extra0"));
        assertEquals("cdn-b", task.getString("extra2"));
    }

    @Test
    public void urlRules() {
        Task task = new Task();
        task.setUrl("rtmp://origin.example.com/a/b/s?token=t&domain=vhost.example");
        // Parsing the same URL a second time must leave the fields exactly as the first parse set
        // them. app keeps every path segment between the host and the last one, so this URL gives
        // "a/b".
        task.setUrl("rtmp://origin.example.com/a/b/s?token=t&domain=vhost.example");

        assertEquals("a/b", task.app);
        assertEquals("s", task.stream);
        assertEquals("origin.example.com", task.host);
        assertEquals("vhost.example", task.vhost);
    }

    @Test
    public void feedsPlayerEvents() throws Exception {
        System.setProperty("rs", "1"); // error reports only
        System.setProperty("rft", "0"); // and no low fluency state
        IDebugger debugger = start("rtmp://example.com/live/events");
        assertTrue(logged("Verify ok"));

        JSONObject server = new JSONObject().put("srs_server", "origin/1.0").put("srs_server_ip", "127.0.0.1")
                .put("srs_pid", 4321).put("srs_id", 107);
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.CONNECT_SUCCESS, "connect", server));
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.PLAY_START, "play", null));
        // A rejection that carries the redirect code adds no state: the list checked below has no
        // entry for it.
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.CONNECT_REJECTED, "redirect", null,
                NetStatusEvent.CONNECT_REDIRECT, ""));
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.CONNECT_REJECTED, "denied", null));
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.PLAY_STREAM_NOT_FOUND, "gone", null));
        // With rft 0, this empty and full pair adds no state either.
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.BUFFER_EMPTY, "empty", null));
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.BUFFER_FULL, "full", null));
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.CONNECT_FAILED, "failed", null, 0, "rtmp://example.com"));

        // With rs 1, the first report on the stream is sent at the failed event. Entry 0 of its
        // states comes before connected, so the loop starts at 1.
        JSONObject task = report("events", 0);
        assertEquals("Report for failed", task.getString("desc"));
        JSONArray states = task.getJSONArray("reports");
        List<String> pde = new ArrayList<>();
        for (int i = 1; i < states.length(); i++) {
            pde.add(states.getJSONObject(i).getString("pst") + ":" + states.getJSONObject(i).getString("pde"));
        }
        // Each state is written as pst:pde, and pde joins the description with the event's text
        // and, for failed, the URL, all separated by commas.
        assertEquals("[connected:Connection connected, play:Stream start,play, rejected:Server rejected,denied, "
                + "rejected:Stream not found,gone, failed:Connection failed,rtmp://example.com,failed]", pde.toString());

        JSONObject connected = states.getJSONObject(1);
        assertEquals("127.0.0.1", connected.getString("ip"));
        assertEquals(4321, connected.getInt("pid"));
        assertEquals(107, connected.getInt("cid"));
        assertEquals("origin/1.0", connected.getString("server"));
        assertEquals(0, connected.getInt("ec"));
        JSONObject failed = states.getJSONObject(5);
        // ec is 0 at connected and 1 at failed. flu must lie strictly between 0 and 100.
        assertEquals(1, failed.getInt("ec"));
        assertTrue(failed.getDouble("flu") > 0 && failed.getDouble("flu") < 100);

        // Closing sends a second report on the stream, and the state list of that report starts
        // afresh with closed.
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.CONNECT_CLOSED, "closed", null));
        task = report("events", 1);
        assertEquals("Report for closed", task.getString("desc"));
        assertEquals("closed", task.getJSONArray("reports").getJSONObject(0).getString("pst"));
    }

    @Test
    public void samplesAndReportsQuality() throws Exception {
        // With ri at 500, samples are due every half second. While media is null, the 2 s wait
        // spans about four intervals and still yields nothing.
        System.setProperty("ri", "500");
        media = null;
        start("rtmp://example.com/live/quality");
        assertTrue(logged("Verify ok"));
        Thread.sleep(2000);
        assertTrue(reports("quality").isEmpty()); // no figures, no sample, no startup report

        media = playback(0);
        // Report 0 is the startup report. Report 1 is a sample whose tid must equal the id the
        // service gave report 0, which reports() copies into the JSON as id.
        String first = report("quality", 0).getString("id");
        JSONObject sample = report("quality", 1).getJSONArray("reports").getJSONObject(0);
        assertEquals(first, sample.getString("tid"));
        assertEquals("Normal report", sample.getString("pde"));
        // With bitrate 0, kbps is derived from the byte rates: 125000 bytes/s times 8 bits,
        // divided by 1000, gives 1000.
        assertEquals(1000, sample.getInt("kbps")); // (100000 + 25000) bytes/s
        assertEquals(25, sample.getInt("fps"));
        assertEquals(2.5, sample.getDouble("bl"), 0);
        assertEquals("test-ua", sample.getString("ua"));

        // A nonzero bitrate is reported as it stands, 800, in place of the byte-rate figure.
        media = playback(800);
        assertEquals(800, report("quality", 2).getJSONArray("reports").getJSONObject(0).getInt("kbps"));
    }

    @Test
    public void failedReportsAreOnlyLogged() throws Exception {
        System.setProperty("ri", "500");
        media = null;
        // The job gets its token from a private server. Once that server is stopped and a new one
        // is created on the same port, its token set is empty, so the report POST gets 403.
        DebuggerServer restarted = new DebuggerServer(0);
        String address = restarted.address();
        System.setProperty("debugger.api", address);
        start("rtmp://example.com/live/refused");
        assertTrue(logged("Verify ok"));
        restarted.stop();
        restarted = new DebuggerServer(Integer.parseInt(address.split(":")[1])); // it knows no token now

        media = playback(0);
        assertTrue(logged("Report failed"));
        // The first call the new server logs is the rejected report, carrying the old token.
        assertTrue(restarted.requests.get(0).startsWith("POST /api/v1/report?token="));
        assertTrue(restarted.reports.isEmpty());
        restarted.stop();

        // an empty page in the service's place: the reports go on after it
        AtomicInteger posts = new AtomicInteger();
        // An HttpServer on the same port answers every call with 200 and no body, and counts the
        // calls while waiting up to 5 s for two of them.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(address.split(":")[1])), 0);
        page.createContext("/", exchange -> {
            posts.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        page.start();
        for (int waited = 0; posts.get() < 2 && waited < 5000; waited += 50) {
            Thread.sleep(50);
        }
        page.stop(0);
        // Math.min caps the count, so more than two posts within the wait still pass.
        assertEquals(2, Math.min(posts.get(), 2));
    }

    /**
     * Only bitrate varies between calls; the byte rates, buffer length and fps are fixed.
     */
    private static MediaInfo playback(double bitrate) {
        MediaInfo info = new MediaInfo();
        info.bitrate = bitrate;
        info.videoBytesPerSecond = 100000;
        info.audioBytesPerSecond = 25000;
        info.bufferLength = 2.5;
        info.currentFPS = 25;
        return info;
    }

    private Debugger.MediaInfoCapture capture() {
        return new Debugger.MediaInfoCapture() {
            @Override
            public MediaInfo captureMediaInfo() {
                return media;
            }

            @Override
            public UserInfo captureUserInfo() {
                UserInfo info = new UserInfo();
                info.ua = "test-ua";
                return info;
            }
        };
    }

    private IDebugger start(String url) {
        IDebugger debugger = Factory.createDebugger(capture());
        debugger.setUrl(url);
        return debugger;
    }

    // the Task JSON of each report on the stream that the service kept, with the id it gave
    private static List<JSONObject> reports(String stream) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Iterating over a Collections.synchronizedMap view needs the map's own lock; without it,
        // a report arriving during the loop could break the iteration.
        synchronized (service.reports) {
            for (Map.Entry<String, String> report : service.reports.entrySet()) {
                JSONObject task = new JSONObject(report.getValue());
                if (task.getString("stream").equals(stream)) {
                    // The LinkedHashMap keeps insertion order, so the index passed to report()
                    // counts this stream's reports in the order the service received them.
                    found.add(task.put("id", report.getKey()));
                }
            }
        }
        return found;
    }

    /**
     * This throws after about 100 polls (5 s), so a missing report fails the test with the stream
     * name and index.
     */
    private static JSONObject report(String stream, int n) throws Exception {
        for (int waited = 0; waited < 5000; waited += 50) {
            List<JSONObject> found = reports(stream);
            if (found.size() > n) {
                return found.get(n);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no report " + n + " on " + stream);
    }

    /**
     * This returns false instead of throwing, leaving the failure to the caller's assertTrue. The
     * match is a prefix of any message tagged DEBUGGER.
     */
    private static boolean logged(String text) throws InterruptedException {
        for (int waited = 0; waited < 5000; waited += 50) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DEBUGGER")) {
                if (item.msg.startsWith(text)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}
