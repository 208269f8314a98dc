/*
 * Surface a player uses to feed status events, the stream url and three optional extra values into
 * the debugger.
 */
package com.velreto.library;

public interface IDebugger {

    // handle player net status events
    void onStatus(NetStatusEvent evt);

    // 视频播放url，里面包含域名，流id等信息
    void setUrl(String v);

    void setExtra0(String v);

    void setExtra1(String v);

    void setExtra2(String v);

}
