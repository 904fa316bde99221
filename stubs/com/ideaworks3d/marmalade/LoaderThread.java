/*
 * Stand-in for the game engine's loader thread, which is not rebuilt here: only the members that the
 * extensions call.
 */
package com.ideaworks3d.marmalade;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class LoaderThread {
    private final Handler m_Handler = new Handler(Looper.getMainLooper());

    /** Runs the runnable on the UI thread and returns once it has run. */
    public void runOnOSThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        m_Handler.post(new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        boolean interrupted = false;
        while (done.getCount() > 0) {
            try {
                done.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }
}
