package com.fm.openinstall;

import android.app.Activity;
import android.os.Bundle;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * The example app: one Activity that asks the SDK for the data it was installed and opened with,
 * and prints each result.
 */
public class ExampleActivity extends Activity {

    static final String APP_KEY = "exampleKey";

    /**
     * Counts the results printed; Example waits for it to reach 2.
     */
    int printed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenInstall.init(this, APP_KEY);
        OpenInstall.getInstall(this, (appData, error) -> print("getInstall", appData, error));
        OpenInstall.getWakeUp(this, (appData, error) -> print("getWakeUp", appData, error));
    }

    private void print(String job, AppData appData, Error error) {
        // Exactly one of appData and error is non-null, so a null error means appData is set.
        if (error == null) {
            System.out.println(job + ": channel " + appData.getChannel() + ", data " + appData.getData());
        } else {
            System.out.println(job + ": error " + error.getErrorCode() + ", " + error.getErrorMsg());
        }
        // Runs on the main looper, which Example idles while it polls this count.
        printed++;
    }
}
