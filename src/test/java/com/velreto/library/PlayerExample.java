/*
 * Runs the library's flow once as a player would. It creates a debugger whose capture returns
 * fixed figures plus the elapsed time, sets an extra and the URL, then feeds connect and play
 * events and a buffer empty and full pair 400 ms apart. It then polls the log for up to 30 s until
 * two "Report to debugger" lines appear and prints the count. Nothing is asserted, so the test
 * passes even when no report is sent.
 */
package com.velreto.library;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's example: a player's part, run by Robolectric (the Android host here) against the
 * debugger service stand-in. With `java stubs/DebuggerServer.java` running:
 * mvn test -Dtest=PlayerExample -Ddebugger.api=127.0.0.1:2020
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws Exception {
        // Sends Robolectric's captured log to standard output, so the library's lines appear in
        // the console as it runs.
        ShadowLog.stream = System.out;
        final long start = System.currentTimeMillis();

        IDebugger debugger = Factory.createDebugger(new Debugger.MediaInfoCapture() {
            @Override
            public MediaInfo captureMediaInfo() {
                // the figures of a pretend playback, 800 kbps of video and 128 kbps of audio
                MediaInfo info = new MediaInfo();
                info.videoBytesPerSecond = 100000;
                info.audioBytesPerSecond = 16000;
                info.bufferTime = 1;
                info.bufferTimeMax = 3;
                info.bufferLength = 1.5;
                info.currentFPS = 25;
                // timeS grows with wall-clock time since play began; for example, it is 1.5 when
                // the capture runs 1500 ms after start.
                info.timeS = (System.currentTimeMillis() - start) / 1000.0;
                return info;
            }

            @Override
            public UserInfo captureUserInfo() {
                UserInfo info = new UserInfo();
                info.ua = "PlayerExample/1.0";
                info.ref = "https://example.com/live.html";
                return info;
            }
        });

        debugger.setExtra0("example");
        debugger.setUrl("rtmp://example.com/live/livestream");

        JSONObject server = new JSONObject().put("srs_server", "origin/1.0").put("srs_server_ip", "127.0.0.1")
                .put("srs_pid", 4321).put("srs_id", 107);
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.CONNECT_SUCCESS, "NetConnection.Connect.Success", server));
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.PLAY_START, "NetStream.Play.Start", null));
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.BUFFER_EMPTY, "NetStream.Buffer.Empty", null));
        // The sleep makes the buffer stay empty for about 400 ms before the full event.
        Thread.sleep(400);
        debugger.onStatus(new NetStatusEvent(NetStatusEvent.BUFFER_FULL, "NetStream.Buffer.Full", null));

        // the startup report, then a heartbeat after ri ms
        long deadline = System.currentTimeMillis() + 30000;
        while (reports() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        System.out.println("PlayerExample: " + reports() + " reports sent");
    }

    private static int reports() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DEBUGGER")) {
            // Each message under the DEBUGGER tag that starts with the text counts once, so the
            // total includes every report logged so far.
            n += item.msg.startsWith("Report to debugger") ? 1 : 0;
        }
        return n;
    }
}
