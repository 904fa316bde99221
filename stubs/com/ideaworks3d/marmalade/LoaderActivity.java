/*
 * Stand-in for the game engine's loader activity, which hosts these extensions and is not rebuilt
 * here: only the members that the extensions call.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class LoaderActivity extends Activity {
    /** True between onPause and onResume. */
    public boolean m_ActivityPaused;
    private final LoaderThread m_LoaderThread = new LoaderThread();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoaderAPI.s_Activity = this;
    }

    @Override
    protected void onPause() {
        m_ActivityPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_ActivityPaused = false;
    }

    public LoaderThread LoaderThread() {
        return m_LoaderThread;
    }

    /** A key press goes to the top pushed key listener first. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View.OnKeyListener listener = LoaderAPI.topKeyListener();
        if (listener != null && listener.onKey(getWindow().getDecorView(), event.getKeyCode(), event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
