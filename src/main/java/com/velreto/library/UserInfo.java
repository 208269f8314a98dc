/*
 * Viewer identity strings read once in Debugger.init and copied into every report.
 */
package com.velreto.library;

@SuppressWarnings("unused")
public class UserInfo {
    // user agent.
    public String ua = "";

    // referer.
    public String ref = "";

    // the second referer.
    public String ref2 = "";

}
