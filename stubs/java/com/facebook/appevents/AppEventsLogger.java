// Stand-in for Facebook's AppEventsLogger (not served here): each event goes to logcat.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public final class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", "event: " + eventName);
    }
}
