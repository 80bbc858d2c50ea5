/*
 * Stand-in for the Cocos2d-x JavaScript bridge. There is no JS engine here: evalString logs the
 * script under the tag "evalString", so a run and a test can read what JS would get.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "evalString";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
