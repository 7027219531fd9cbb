package com.fm.openinstall;

import appdata.AppDataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example app under Robolectric, which plays the host: mvn -B test -Dtest=Example.
 * It asserts nothing, and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        AppDataServer server = AppDataServer.start();
        server.addInstall(ExampleActivity.APP_KEY, "store-a", "uid=7");
        server.addLink("welcome", "summer-ad", "ref=42");
        // Nothing is embedded in the APK, so getInstall has to ask the server for store-a.
        OpenInstallTest.installApk(OpenInstallTest.zip(null));

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class,
                OpenInstallTest.link("appdata.example", "/h/welcome")).setup().get();
        // Both callbacks must print before destory resets the SDK for later tests.
        OpenInstallTest.idleUntil(() -> activity.printed == 2);
        OpenInstall.destory();
    }
}
