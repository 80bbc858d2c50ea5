/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here). It keeps the
 * engine's GL thread: runOnGLThread runs work in order on one engine thread of its own.
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {

    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public void runOnGLThread(Runnable runnable) {
        GL_THREAD.execute(runnable);
    }
}
