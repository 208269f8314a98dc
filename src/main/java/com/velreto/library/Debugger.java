/*
 * Collects playback quality metrics from a host-supplied MediaInfoCapture and posts them, as
 * batched JSON state snapshots, to a remote collector. The constructor starts a worker thread that
 * first runs init: it schedules two timers, reads user info, fetches the collector list and
 * requests a token. The worker then runs a Looper whose handler serves the timers. A fluency
 * sample is taken every 900 ms, after which the report strategies decide whether to flag a report,
 * and every 1000 ms pending snapshots are sent if flagged. Player events arriving through onStatus
 * append snapshots to task.reports, which both threads touch under a lock on that list. Because
 * init waits until setUrl supplies a vhost, the handler and all timer-driven work only start after
 * setUrl.
 */
package com.velreto.library;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Debugger implements IDebugger {

    private static final String TAG = "DEBUGGER";
    /**
     * Combines the device model with the library version; init copies it into report.version so
     * every snapshot carries it.
     */
    private static final String VERSION = "Android/" + Build.MODEL + "/" + "1.0.3";

    /**
     * Bit flags tested by strategyEnabled against ReportStrategy. For example, rs=5 enables ERROR
     * and STARTUP. ReportStrategy stays 0 until the token response supplies "rs", so no strategy
     * fires before then.
     */
    private static final int REPORT_STRATEGY_ERROR = 0x01;
    private static final int REPORT_STRATEGY_SLOW = 0x02;
    private static final int REPORT_STRATEGY_STARTUP = 0x04;
    private static final int REPORT_STRATEGY_HEARTBEAT = 0x08;

    /**
     * Codes the two TimerTasks post to the worker's handler, which dispatches them to onTimer and
     * onWorker.
     */
    private static final int MSG_REPORT_FLUENCY = 201;
    private static final int MSG_WORK_REPORT = 202;

    /**
     * Defaults that are overwritten from the token response fields "rft" and "ri". They are
     * static, so every Debugger instance shares them. ReportFluencyTrigger is compared with the
     * fluency percentage, and ReportInterval is in ms.
     */
    private static int ReportFluencyTrigger = 90;
    private static int ReportInterval = 60 * 1000;

    private static int ReportStrategy = 0;

    /**
     * True only when every bit of v is set in ReportStrategy, so for a single flag it tells
     * whether that strategy is on.
     */
    private static final Boolean strategyEnabled(int v) {
        return (ReportStrategy & v) == v;
    }

    /**
     * Hosts for the collector-list request, overridable through the "debugger.api" system
     * property; getApiUrl picks one at random.
     */
    private String[] apis = {
        System.getProperty("debugger.api", "debugger.ossrs.net:2020")
    };

    /**
     * Stays null until init loads it, so doOnWorker skips and getDebugger throws before then.
     */
    private String[] debuggers = null;

    private MediaInfoCapture infoCapture = null;
    private Thread worker = null;
    private Task task = new Task();
    private Report report = new Report();
    /**
     * Stall statistics in ms since startup. current_empty_time is when the current stall began and
     * is 0 when not stalled; calc reads the totals.
     */
    private int total_empty_count = 0;
    private int total_empty_time = 0;
    private long current_empty_time = 0;
    /**
     * -1 means nothing has been sent yet. The startup and low-fluency strategies fire only while
     * it is -1, and the heartbeat strategy only after.
     */
    private long last_report_time = -1;
    /**
     * should_report is raised by do_report_imp and consumed by doOnWorker; reporting marks a send
     * in progress.
     */
    private Boolean should_report = false;
    private Boolean reporting = false;

    private String token = null;

    /**
     * Chosen once by getDebugger and reused, so the token and every report go to the same
     * collector.
     */
    private int debuggerIndex = -1;

    private Looper looper = null;
    /**
     * Volatile because the timer threads read it while the worker thread assigns it in cycle.
     */
    volatile Handler handler = null;
    long startUpTimeMs = 0;

    /**
     * 统计产生视频停顿的间隔
     */
    Timer timer = new Timer();
    /**
     * 上报视频质量数据
     */
    Timer reportTimer = new Timer();

    /**
     * Posting through the handler rather than sampling here makes doOnTimer and doOnWorker run one
     * at a time on the worker thread.
     */
    TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {
            // 等待工作线程创建handler
            while (handler == null);
            // 往消息队列中发送 201消息
            handler.obtainMessage(MSG_REPORT_FLUENCY).sendToTarget();
        }
    };

    TimerTask reportTask = new TimerTask() {

        @Override
        public void run() {
            // 等待工作线程创建handler
            while (handler == null);
            // 往消息队列中发消息
            handler.obtainMessage(MSG_WORK_REPORT).sendToTarget();
        }
    };

    /**
     * Package-private, so hosts obtain instances through Factory. startUpTimeMs is the baseline
     * for rtime, stall times and report timing.
     */
    Debugger(MediaInfoCapture infoCapture) {
        this.infoCapture = infoCapture;
        startUpTimeMs = System.currentTimeMillis();

        worker = new Thread(new Runnable() {

            public void run() {
                try {
                    // Init failures are logged and swallowed so that cycle still runs. doOnWorker
                    // then keeps returning early while debuggers is null.
                    try {
                        init();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Init debugger failed, err is " + e);
                    }

                    cycle();
                } catch(InterruptedException ie) {
                    ie.printStackTrace();
                } catch(Exception e) {
                    Log.i(TAG, "worker: thread exception.");
                    e.printStackTrace();
                }
            }

        });

        worker.start();
    }

    /**
     * The timers are scheduled first, and their tasks wait for the handler that cycle creates
     * after init returns. If the collector list fails to load, init returns with no token and
     * nothing is ever reported.
     */
    private void init() throws Exception {
        report.version = VERSION;
        // Queues the first snapshot, whose tid is still empty because no report id exists yet.
        on_state("init", "debugger init " + report.version);
        timer.schedule(timerTask, 900, 900);
        reportTimer.schedule(reportTask, 1000, 1000);

        UserInfo info = infoCapture.captureUserInfo();
        report.ua = info.ua;
        report.ref = info.ref;
        report.ref2 = info.ref2;

        String receive = null;
        try {
            receive = Http.get(getApiUrl());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Load error: " + e);
            onError();
            return ;
        }

        JSONObject obj = parseJson(receive);

        // The load-balancer reply must have the form {"data":{"debuggers":[...]}}, a list of host
        // strings.
        JSONArray array = obj.getJSONObject("data").getJSONArray("debuggers");
        Log.i(TAG, "Load ok, debuggers=" + array.toString());

        // @remark Parsing array json to string array.
        debuggers = new String[array.length()];

        for (int i = 0; i < array.length(); i++) {
            debuggers[i] = array.getString(i);
        }

        reporting = false;
        // Blocks until setUrl has supplied a vhost.
        requestToken();
    }

    /**
     * Creating the handler here releases the waiting TimerTasks; Looper.loop then keeps this
     * thread serving messages.
     */
    private void cycle() throws Exception {
        Looper.prepare();

        looper = Looper.myLooper();

        handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_REPORT_FLUENCY) {
                    onTimer();
                } else if (msg.what == MSG_WORK_REPORT) {
                    onWorker();
                }
                super.handleMessage(msg);
            }

        };

        Looper.loop();
    }

    private void onError() {
    }

    private String getApiUrl() {
        if (apis.length == 0) {
            throw new Error("no api");
        }

        // Scales a random fraction to [0,1000) and reduces it modulo the host count. For example,
        // 0.731 gives 731 % 3 = 2, so with three hosts index 2 is used.
        String api = apis[(int) (Math.random() * 1000 % apis.length)];
        api = "http://" + api + "/api/v1/lb";

        return api;
    }

    /**
     * On failure the token stays null, so report2Debugger keeps returning without sending.
     */
    private void requestToken() {
        try {
            doRequestToken();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Request token failed" + e);
            return ;
        }

        Log.i(TAG, "Request token Ok!");
    }

    /**
     * Polls every 300 ms until setUrl parses a vhost. The token is fetched once and reused after
     * that. For vhost h with no extras set, the query is
     * domain=h&extra0=null&extra1=null&extra2=null.
     */
    private void doRequestToken() throws Exception {
        while ("".equals(task.vhost)) {
            Log.i(TAG, "doRequestToken(): sleep 3 milliseconds");
            // 等待url设置后再请求token
            Thread.sleep(300);
        }

        if (token != null) {
            return;
        }

        String urlVar = "domain=" + URLEncoder.encode(task.vhost, "UTF-8") + "&";
        urlVar += "extra0=" + extraParam(task.extra0) + "&";
        urlVar += "extra1=" + extraParam(task.extra1) + "&";
        urlVar += "extra2=" + extraParam(task.extra2);

        String url = "http://" + getDebugger() + "/api/v1/token?" + urlVar;

        String receive = null;
        try {
            receive = Http.get(url);
        } catch (IOException e) {
            Log.e(TAG, "Request token failed, err is " + e);
            reporting = false;
            return ;
        }

        JSONObject obj = parseJson(receive);

        JSONObject data = obj.getJSONObject("data");
        // The reply's data object must hold "token"; "rft", "ri" and "rs" are optional and replace
        // the static tuning values for all instances.
        token = data.getString("token");

        if (data.has("rft")) {
            ReportFluencyTrigger = data.getInt("rft");
        }
        if (data.has("ri")) {
            ReportInterval = data.getInt("ri");
        }
        if (data.has("rs")) {
            ReportStrategy = data.getInt("rs");
        }

        Log.i(TAG, "Verify ok, rft=" + ReportFluencyTrigger + ", ri=" + ReportInterval + ", rs=" + ReportStrategy);

        reporting = false;
    }

    // an extra as the token request sends it: "null" when it is empty or unset
    private static String extraParam(String v) throws UnsupportedEncodingException {
        return URLEncoder.encode("".equals(v) ? "null" : String.valueOf(v), "UTF-8");
    }

    /**
     * Created lazily on the first getDebugger call and shared by all instances.
     */
    private static Random random = null;
    private static boolean randomInitialized = false;
    private String getDebugger() throws Exception {
        if (debuggers == null) {
            throw new DebuggerException(-1, "no debuggers");
        }

        if (debuggers.length == 0) {
            throw new DebuggerException(-1, "no debuggers");
        }

        if (!randomInitialized) {
            random = new Random();
            randomInitialized = true;
        }

        if (debuggerIndex == -1) {
            debuggerIndex = random.nextInt(debuggers.length);
        }

        return debuggers[debuggerIndex];
    }

    /**
     * Queues a copy of the live report, so later metric updates leave queued entries unchanged.
     * The copy is stamped with the last report id, the state code and the descriptions joined by
     * commas. For example, ("rejected", "Server rejected", "denied") gives pde "Server
     * rejected,denied". At least one description is required, because desc[i] is read after the
     * loop.
     */
    private void on_state(String code, String ... desc) {
        Report r = report.copy();
        r.tid = task.hash;
        r.pst = code;
        String tmp = "";
        int i = 0;
        for (i = 0; i < desc.length - 1; i++) {
            tmp += desc[i] + ",";
        }
        tmp += desc[i];

        r.pde = tmp;
        // The player's thread and the worker thread both add to and clear this list.
        synchronized (task.reports) {
            task.reports.add(r);
        }

        Log.i(TAG, "Change to state code=" + code + ", desc=" + r.pde);
    }

    private void onWorker() {
        try {
            doOnWorker();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Do onWorker failed, err is " + e);
        }
    }

    /**
     * Sends only when collectors are known, something is queued and a report was flagged. The flag
     * is cleared first, so one flag yields at most one send. last_report_time is recorded before
     * the send, so heartbeat timing counts from the attempt even if it fails.
     */
    private void doOnWorker() throws Exception {
        if (debuggers == null) {
            return;
        }

        if (debuggers.length == 0) {
            return;
        }

        if (task.reports.size() == 0) {
            return;
        }

        if (!should_report) {
            return;
        }

        should_report = false;
        if (reporting) {
            return;
        }

        reporting = true;
        last_report_time = System.currentTimeMillis() - startUpTimeMs;

        try {
            report2Debugger();
        } finally {
            reporting = false;
        }
    }

    /**
     * Without a token it returns after 300 ms, leaving the queue intact; the snapshots are sent at
     * the next flag.
     */
    private void report2Debugger() throws Exception {
        if (token == null) {
            // sleep 0.3s
            Thread.sleep(300);
            return;
        }

        String url = "http://" + getDebugger() + "/api/v1/report?" + "token=" + token;

        String data;
        // Serializing and clearing under one lock means snapshots added during the POST go into
        // the next batch. A failed POST loses the batch already taken.
        synchronized (task.reports) {
            data = task.toJson().toString();

            // Clear the reports after appended to reporting list.
            task.reports.clear();
        }

        String receive = null;
        try {
            // 数据将被POST到/api/v1/report方法
            receive = Http.post(url, data);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Report failed, err is " + e);
            return ;
        }

        JSONObject obj = parseJson(receive);

        // The returned id becomes task.hash and is stamped as tid on later snapshots and in the
        // next task JSON.
        task.hash = obj.getJSONObject("data").getString("id");
        Log.i(TAG, "Report to debugger, id=" + task.hash);
    }

    /**
     * An empty JSON object yields null; malformed text throws JSONException, which the calling
     * wrappers log.
     */
    private JSONObject parseJson(String j) throws JSONException {
        JSONObject obj = new JSONObject(j);

        if (obj.length() == 0) {
            return null;
        }

        return obj;
    }

    private void onTimer() {
        try {
            doOnTimer();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Do onTimer failed, err is " + e.toString());
        }
    }

    /**
     * Refreshes the live report's metrics from one capture; a null capture skips the whole tick.
     * Without a reported bitrate, kbps comes from byte rates in integer math: (100000 + 25000) * 8
     * / 1000 = 1000.
     */
    private void doOnTimer() {
        MediaInfo ms = infoCapture.captureMediaInfo();
        if (ms == null) {
            return;
        }

        long rtime = System.currentTimeMillis() - startUpTimeMs;

        int bitrate = 0;
        if (ms.bitrate != 0) {
            bitrate = (int)ms.bitrate;
        } else {
            bitrate = (ms.videoBytesPerSecond + ms.audioBytesPerSecond) * 8 / 1000;
        }

        report.bt = ms.bufferTime;
        report.mbt = ms.bufferTimeMax;
        report.rtime= rtime;
        report.time = ms.timeS;
        report.bl = ms.bufferLength;
        report.kbps = bitrate;
        report.fps = ms.currentFPS;
        report.flu = calc();

        // 软件运行时间，码率，buffer长度，缓冲次数，流畅度等信息
        // 视频质量各种指标
        Log.i(TAG, "on timer"
                + ", time=" + ms.timeS +"s"
                + ", bufferTime=" + ms.bufferTime + "s"
                + ", bufferLength=" + ms.bufferLength + "s"
                + ", bufferMax=" + ms.bufferTimeMax + "s"
                + ", bitrate=" + bitrate +"kbps"
                + ", fps=" + ms.currentFPS
                + ", rtime=" + rtime
                + ", ec=" + report.ec
                + ", flu=" + report.flu +"%");

        // 根据上面计算出的视频质量数据判定是否需要上报
        do_report();
    }

    /**
     * Each stall counts as 4 ms of penalty and each stalled ms as 2 ms. For example, at 60000 ms
     * with 2 stalls totalling 3000 ms, den = 8 + 6000 + 60000 = 66008 and fluency is about 90.9.
     * The result is 0 when den is not positive.
     */
    private double calc() {
        long time = System.currentTimeMillis() - startUpTimeMs;
        long den = total_empty_count * 4 + total_empty_time * 2 + time;

        if (den > 0) {
            return time * 100.0 / den;
        }

        return 0;
    }

    /**
     * captureMediaInfo is polled every 900 ms on the worker thread and may return null.
     * captureUserInfo is called once in init, and its fields are read without a null check.
     */
    public interface MediaInfoCapture {

        // 获取音视频传输数据，如bps，fps等
        MediaInfo captureMediaInfo();

        // 获取用户相关信息，如ua，ref等
        UserInfo captureUserInfo();

    }

    /**
     * Runs on the caller's thread; any failure, including bad metadata, is logged and dropped.
     */
    public void onStatus(NetStatusEvent evt) {
        try {
            doOnStatus(evt);
        } catch (Exception e) {
            Log.e(TAG, "Do onStatus failed, err is " + e.toString());
        }
    }

    /**
     * Three independent checks run on the code: connection state, play state, then buffer events.
     * Closed and failed connections set task.desc and, if the ERROR strategy is on, flag a report
     * immediately. A rejection carrying a redirect exCode is ignored entirely.
     */
    private void doOnStatus(NetStatusEvent evt) throws JSONException {
        Log.i(TAG, "code=" + evt.code + ", desc=" + evt.description);

        if (evt.hasOwnProperty("data")) {
            system_on_metadata(evt.data);
        }

        if (evt.code == NetStatusEvent.CONNECT_SUCCESS) {
            on_state("connected", "Connection connected");
        } else if (evt.code == NetStatusEvent.CONNECT_REJECTED) {
            if (evt.hasOwnProperty("ex") && evt.exCode == NetStatusEvent.CONNECT_REDIRECT) {
                return ;
            }
            on_state("rejected", "Server rejected", evt.description);
        } else if (evt.code == NetStatusEvent.CONNECT_CLOSED) {
            on_state("closed", "Connection closed", evt.description);

            task.desc = "Report for closed";
            if (strategyEnabled(REPORT_STRATEGY_ERROR)) {
                do_report_imp();
            }
        } else if (evt.code == NetStatusEvent.CONNECT_FAILED) {
            on_state("failed", "Connection failed", evt.uri, evt.description);

            task.desc = "Report for failed";
            if (strategyEnabled(REPORT_STRATEGY_ERROR)) {
                do_report_imp();
            }
        }

        if (evt.code == NetStatusEvent.PLAY_START) {
            on_state("play", "Stream start", evt.description);
        } else if (evt.code == NetStatusEvent.PLAY_STREAM_NOT_FOUND) {
            on_state("rejected", "Stream not found", evt.description);
        }

        if (evt.code == NetStatusEvent.VIDEO_DIMENSION_CHANGE) {
            // 分辨率变化时不做处理
        } else if (evt.code == NetStatusEvent.BUFFER_EMPTY) {
            on_stream_empty();
        } else if (evt.code == NetStatusEvent.BUFFER_FULL) {
            on_stream_full();
        }
    }

    /**
     * Each empty counts as one stall and restarts the stall clock, even if no full arrived in
     * between.
     */
    private void on_stream_empty() {
        long time = System.currentTimeMillis() - startUpTimeMs;

        total_empty_count += 1;
        current_empty_time = time;
    }

    /**
     * Adds the stall duration when one is open; for example, empty at 10000 and full at 12500 adds
     * 2500 ms. ec counts every full, whether or not an empty preceded it, while calc uses the
     * empty count.
     */
    private void on_stream_full() {
        long time = System.currentTimeMillis() - startUpTimeMs;

        if (current_empty_time > 0) {
            total_empty_time += time - current_empty_time;
            current_empty_time = 0;
        }
        report.ec += 1;
        report.flu = calc();

        Log.i(TAG, "Buffered count=" + report.ec + ", fluency=" + report.flu + "%");
    }

    /**
     * Copies whichever server fields are present into the task, then mirrors four of them into the
     * live report so later snapshots carry them.
     */
    private void system_on_metadata(JSONObject data) throws JSONException {
        if (data.has("srs_server")) {
            task.srs_server = data.getString("srs_server");
        }
        if (data.has("srs_primary")) {
            task.srs_primary = data.getString("srs_primary");
        }
        if (data.has("srs_authors")) {
            task.srs_authors = data.getString("srs_authors");
        }
        if (data.has("srs_id")) {
            task.srs_id = data.getInt("srs_id");
        }
        if (data.has("srs_pid")) {
            task.srs_pid = data.getInt("srs_pid");
        }
        if (data.has("srs_server_ip")) {
            task.srs_server_ip = data.getString("srs_server_ip");
        }

        report.ip = task.srs_server_ip;
        report.pid = task.srs_pid;
        report.cid = task.srs_id;
        report.server = task.srs_server;

        Log.i(TAG, "Got server info: " + data.toString());
    }

    /**
     * Startup stays satisfied on every tick until the worker records a send. Low fluency fires
     * while flu is at or below the trigger before the first report. Heartbeat fires when the time
     * since the last report exceeds ReportInterval; for example, with ri 60000 and the last report
     * at 5000 ms, a tick at 65100 ms qualifies. A later matching strategy overwrites task.desc.
     */
    private void do_report() {
        Boolean can_report = false;

        if (strategyEnabled(REPORT_STRATEGY_STARTUP) && last_report_time == -1) {
            task.desc = "Report for startup strategy";
            can_report = true;
        }

        if (strategyEnabled(REPORT_STRATEGY_SLOW) && last_report_time == -1 && report.flu <= ReportFluencyTrigger) {
            task.desc = "Report for low fluency strategy";
            can_report = true;
        }

        if (strategyEnabled(REPORT_STRATEGY_HEARTBEAT) && last_report_time != -1 && System.currentTimeMillis() - startUpTimeMs - last_report_time > ReportInterval) {
            task.desc = "Report for heartbeat strategy";
            can_report = true;
        }

        if (can_report) {
            do_report_imp();
        }
    }

    /**
     * Raises the flag and makes sure the queue is not empty, since doOnWorker sends nothing for an
     * empty list. A low-fluency snapshot is added whenever flu is at or below the trigger.
     */
    private void do_report_imp() {
        should_report = true;

        if (report.flu <= ReportFluencyTrigger) {
            on_state("play", "Fluency is low, ec=" + report.ec + ", flu=" + report.flu);
        }

        if (task.reports.size() == 0) {
            on_state("play", "Normal report");
        }
    }

    /**
     * report.url is set before parsing, so it sticks even if task.setUrl throws on a malformed
     * url. Once a vhost is parsed, the waiting token request proceeds.
     */
    public void setUrl(String v) {
        try {
            report.url = v;
            task.setUrl(v);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Do setUrl failed, err is " + e.toString());
        }
    }

    /**
     * The extras are read when the token query is built after a vhost appears, and again in every
     * task JSON sent.
     */
    public void setExtra0(String v) {
        try {
            task.extra0 = v;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Do setExtra0 failed, err is " + e.toString());
        }
    }

    public void setExtra1(String v) {
        try {
            task.extra1 = v;
        } catch (Exception e) {
            Log.e(TAG, "Do setExtra1 failed, err is " + e.toString());
        }
    }

    public void setExtra2(String v) {
        try {
            task.extra2 = v;
        } catch (Exception e) {
            Log.e(TAG, "Do setExtra2 failed, err is " + e.toString());
        }
    }

    /**
     * Carries a numeric status alongside the message; getDebugger uses -1 when no collectors are
     * known.
     */
    public static final class DebuggerException extends Exception {
        private final int status;

        public DebuggerException(int status, String message) {
            super(message);
            this.status = status;
        }
        public DebuggerException(int status, String message, Exception e) {
            super(message, e);
            this.status = status;
        }
        public String getDescription() {
            return "EXCEPTION: " + getMessage() + " STATUS: " + this.status;
        }
    }
}
