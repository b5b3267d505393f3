/*
 * Keeps foreground flags for the app's activities, set from lifecycle callbacks that every
 * subclass inherits.
 */
package com.evlevia.tales.activites;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static, so shared by all subclasses: true after any onResume and false after any onPause,
     * and therefore briefly false while one activity hands over to another.
     */
    private static boolean isAppRunning = false;


    /**
     * Per instance; set on resume and cleared only by the back button, not by pausing.
     */
    private boolean isActivityRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public static boolean isAppRunning() {
        return isAppRunning;
    }

    public boolean isActivityRunning() {
        return isActivityRunning;
    }

    @Override
    protected void onPause() {
        isAppRunning = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isAppRunning = true;
        isActivityRunning = true;
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        isActivityRunning = false;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
