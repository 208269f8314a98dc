/*
 * A player network status event passed to Debugger.onStatus. It holds a code from the constants
 * below, plus an optional extra code, a description, a uri and JSON metadata. hasOwnProperty tells
 * whether an optional part was supplied, treating UNKNOWN and null as absent. Only data, when
 * present, is parsed for server details.
 */
package com.velreto.library;

import org.json.JSONObject;

// 播放器网络状态事件，如：连接、播放、缓冲等
public class NetStatusEvent {

    public static final int UNKNOWN = -1;

    public static final int CONNECT_SUCCESS = 100;
    public static final int CONNECT_REJECTED = 101;
    public static final int CONNECT_CLOSED = 102;
    public static final int CONNECT_FAILED = 103;

    public static final int PLAY_START = 150;
    public static final int PLAY_STREAM_NOT_FOUND = 151;

    public static final int VIDEO_DIMENSION_CHANGE = 200;
    public static final int BUFFER_EMPTY = 201;
    public static final int BUFFER_FULL = 203;

    /**
     * Used as exCode; Debugger ignores a CONNECT_REJECTED event that carries it.
     */
    public static final int CONNECT_REDIRECT = 302;

    public int code = UNKNOWN;
    public int exCode = UNKNOWN;
    public String description = null;
    public JSONObject data = null;
    public String uri = "";

    public NetStatusEvent(int code, String description, JSONObject data) {
        this.code = code;
        this.description = description;
        this.data = data;
    }

    public NetStatusEvent(int code, String description, JSONObject data, int exCode, String uri) {
        this(code, description, data);

        this.exCode = exCode;
        this.uri = uri;
    }

    /**
     * Unknown names return false. "ex" is true only when the five-argument constructor received an
     * exCode other than UNKNOWN.
     */
    public boolean hasOwnProperty(String name) {
        if ("data".equals(name)) {
            return data != null;
        } else if ("code".equals(name)) {
            return code != UNKNOWN;
        } else if ("description".equals(name)) {
            return description != null;
        } else if ("ex".equals(name)) {
            return exCode != UNKNOWN;
        }

        return false;
    }

}
