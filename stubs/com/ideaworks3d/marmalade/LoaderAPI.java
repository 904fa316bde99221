/*
 * Stand-in for the game engine's loader (its Java side), which hosts these extensions and is not
 * rebuilt here: only the members that the extensions call.
 */
package com.ideaworks3d.marmalade;

import android.util.Log;
import android.view.View;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class LoaderAPI {
    static LoaderActivity s_Activity;
    private static final Deque<View.OnKeyListener> s_KeyListeners = new ConcurrentLinkedDeque<View.OnKeyListener>();

    /** The running activity, set by its onCreate. */
    public static LoaderActivity getActivity() {
        return s_Activity;
    }

    public static void trace(String text) {
        Log.i("LoaderAPI", text);
    }

    /** The engine's configuration: here a Java system property of that name, else the default. */
    public static int s3eConfigGet(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }

    public static void pushKeyListener(View.OnKeyListener listener) {
        s_KeyListeners.push(listener);
    }

    public static void popKeyListener() {
        s_KeyListeners.poll();
    }

    static View.OnKeyListener topKeyListener() {
        return s_KeyListeners.peek();
    }

    public static void s3eDeviceYield(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
