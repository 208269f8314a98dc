/*
 * Holds one playback session's identity parsed from the stream url, server metadata, extra values
 * and queued report snapshots. toJson serializes all of it as the body posted to the collector.
 * The reports list is shared by the player's thread and the worker, so Debugger locks on it. hash
 * carries the id returned by the previous report.
 */
package com.velreto.library;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task {
    public String srs_server = ""; // Server identify.
    public String srs_primary = ""; // Primary authors.
    public String srs_authors = ""; // All authors.
    public int srs_id = 0; // Client id.
    public int srs_pid = 0; // Server pid.
    public String srs_server_ip = ""; // Server ip.
    public ArrayList<Report> reports = new ArrayList<Report>();

    // url 直播地址 rtmp://my-domain.com/live/livestream
    public String get_url() {
        return _url;
    }

    /*
     "rtmp://my-domain.com/live/livestream"
        => vhost = host = my-domain.com
        => app = live
        => stream = livestream

     "rtmp://my-domain.com/live/livestream?domain=your-vhost"
        => vhost = your-vhost
     */
    public void setUrl(String v) {
        _url = v;

        // A url without "://" makes splits[1] throw here, which Debugger.setUrl catches and logs.
        String[] splits = v.split("[?]");

        String u = splits[0];

        String question = null;

        if (splits.length > 1) {
            question = splits[1];
        }

        splits = u.split("://");

        String schema = splits[0]; // rtmp
        u = splits[1]; // my-domain.com/live/livestream

        // The first path part is the host and the last is the stream, with the middle parts
        // forming app. For "h/a/b/s", the loop adds "a/", then i=2 adds "b", so app is "a/b". For
        // "h/live/s", the loop does not run and app is "live".
        splits = u.split("/");
        host = vhost = splits[0]; // my-domain.com
        stream = splits[splits.length - 1]; // livestream

        app = "";
        int i = 1;
        for (i = 1; i < splits.length - 2; i++) {
            app += splits[i] + "/"; // live
        }

        app += splits[i];

        // Any parameter whose text contains "vhost" or "domain" replaces vhost with the text after
        // its first "=", and the last match wins. A matching parameter without "=" throws.
        if (question != null) {
            splits = question.split("&");
            for (i = 0; i < splits.length; i++) {
                if (splits[i].contains("vhost") || splits[i].contains("domain")) {
                    vhost = splits[i].split("=")[1];
                }
            }
        }

        // customer always mirrors the final vhost.
        customer = vhost;
    }

    private String _url = "";

    public String user = "osmf";
    public String customer = "Unknown";
    public String vhost = "";
    public String app = ""; // live
    public String stream = ""; // livestream
    public String host = "";
    public String desc = "Unknown";
    public String extra0 = "";
    public String extra1 = "";
    public String extra2 = "";
    public String method = "play";
    public String hash = "";

    /**
     * reports are read without a lock here; Debugger calls this while holding the reports lock.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject taskObj = new JSONObject();

        taskObj.put("user", user);
        taskObj.put("customer", customer);
        taskObj.put("vhost", vhost);
        taskObj.put("app", app);
        taskObj.put("stream", stream);
        taskObj.put("host", host);
        taskObj.put("desc", desc);
        taskObj.put("extra0", extra0);
        taskObj.put("extra1", extra1);
        taskObj.put("extra2", extra2);
        taskObj.put("method", method);
        taskObj.put("hash", hash);

        JSONArray array = new JSONArray();
        for (int i = 0; i < reports.size(); i++) {
            array.put(reports.get(i).toJson());
        }

        taskObj.put("reports", array);

        return taskObj;
    }
}
