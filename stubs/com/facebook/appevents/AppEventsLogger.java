/*
 * Stand-in for Facebook App Events (an analytics service that would send to its servers): it logs
 * what it is given under the tag "AppEvents".
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder("logEvent ").append(eventName);
        for (String key : parameters.keySet()) {
            text.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.i("AppEvents", text.toString());
    }
}
