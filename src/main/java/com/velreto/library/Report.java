/*
 * One snapshot of playback metrics and player state, serialized as one element of a task's reports
 * array. Debugger keeps a single live Report that it updates on each sample and event. on_state
 * queues copies of it, so each queued entry keeps the values from the moment it was taken.
 */
package com.velreto.library;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Report {
    public String version = "";
    public String state = "onStatus";

    // buffer time, 缓冲剩余秒数, NetStream.bufferTime 当前要缓冲到多少秒才开始播放
    public double bt = 0;

    // max buffer time, 缓冲剩余最大值, NetStream.bufferTimeMax 配置过的最大缓存时间
    public double mbt = 0;

    // uptime, 软件运行时间, ms
    public double rtime = 0;

    // video time, 视频播放的时间
    public double time = 0;

    // buffer length, 缓冲区视频秒数, NetStream.bufferLength 当前缓存区数据有多少秒
    public double bl = 0;

    // bitrate, 码率, MediaInfo.bitrate 视频的码率。一般是音频码率和视频码率相加大小
    public double kbps = 0;

    // fps, 帧率, MediaInfo.currentFPS 视频的帧率
    public double fps = 0;

    // empty count, 卡顿次数, 统计产生视频停顿的次数
    public int ec = 0;

    // fluency, 流畅度百分比, time * 100 / (time + emptyCount * 4 + emptyTime * 2)
    public double flu = 0;

    // player state, 播放器状态，如onStatus
    public String pst = "";

    // player description, 播放器状态描述，如Connection connected
    public String pde = "";

    /**
     * tid holds the id the collector returned for the previous report. ip, pid, cid and server
     * mirror metadata received from the stream server.
     */
    public String tid = "";
    public String ip = "";
    public int pid = 0;
    public int cid = 0;
    public String server = "";

    // url地址，rtmp://my-domain.com/live/livestream
    public String url = "";

    /**
     * Fixed values that copy and toJson pass through unchanged.
     */
    public String ossrs_rtmp = "ignore";
    public String ossrs_rtmp_desc = "Ignored";
    public String ua = "";
    public String ref = "";
    public String ref2 = "";
    /**
     * Epoch ms at which copy made the snapshot; it stays 0 on the live report.
     */
    public long create = 0;

    /**
     * Uses field names as JSON keys.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject reportObj = new JSONObject();

        reportObj.put("version", version);
        reportObj.put("state", state);

        reportObj.put("bt", bt);
        reportObj.put("mbt", mbt);
        reportObj.put("rtime", rtime);
        reportObj.put("time", time);
        reportObj.put("bl", bl);
        reportObj.put("kbps", kbps);
        reportObj.put("fps", fps);
        reportObj.put("ec", ec);
        reportObj.put("flu", flu);

        reportObj.put("pst", pst);
        reportObj.put("pde", pde);
        reportObj.put("tid", tid);
        reportObj.put("ip", ip);
        reportObj.put("pid", pid);
        reportObj.put("cid", cid);
        reportObj.put("server", server);
        reportObj.put("url", url);

        reportObj.put("ua", ua);
        reportObj.put("ref", ref);
        reportObj.put("ref2", ref2);
        reportObj.put("create", create);

        reportObj.put("ossrs_rtmp", ossrs_rtmp);
        reportObj.put("ossrs_rtmp_desc", ossrs_rtmp_desc);

        return reportObj;
    }

    /**
     * Copies every field except create, which is stamped with the current time so each queued
     * snapshot records when it was taken.
     */
    public Report copy() {
        Report r = new Report();

        r.version = version;
        r.state = state;

        r.bt = bt;
        r.mbt = mbt;
        r.rtime = rtime;
        r.time = time;
        r.bl = bl;
        r.kbps = kbps;
        r.fps = fps;
        r.ec = ec;
        r.flu = flu;

        r.pst = pst;
        r.pde = pde;
        r.tid = tid;
        r.ip = ip;
        r.pid = pid;
        r.cid = cid;
        r.server = server;
        r.url = url;

        r.ua = ua;
        r.ref = ref;
        r.ref2 = ref2;
        r.create = (new Date()).getTime();

        r.ossrs_rtmp = ossrs_rtmp;
        r.ossrs_rtmp_desc = ossrs_rtmp_desc;

        return r;
    }

}
