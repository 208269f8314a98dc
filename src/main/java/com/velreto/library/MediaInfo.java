/*
 * Per-sample playback metrics the host fills in; Debugger derives kbps from the two byte rates
 * when bitrate is 0.
 */
package com.velreto.library;

@SuppressWarnings("unused")
public class MediaInfo {
    public int videoBytesPerSecond = 0;
    public int audioBytesPerSecond = 0;

    public double bitrate = 0;
    public double bufferTime = 0;
    public double bufferTimeMax = 0;
    public double timeS = 0;
    public double bufferLength = 0;
    public double currentFPS = 0;
}
