/*
 * Creates the IDebugger for a host. Constructing it immediately starts the worker thread, and init
 * failures stay inside that thread.
 */
package com.velreto.library;

/**
 * Factory class for the debugger.
 *
 * The factory usually ignore the errors thrown from the debugger,
 * for example, there is no effect if we failed to init the debugger.
 */
public class Factory {

    public static IDebugger createDebugger(Debugger.MediaInfoCapture infoCapture) {
        return new Debugger(infoCapture);
    }

}
