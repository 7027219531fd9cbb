/*
 * Drives the OpenInstall entry points under Robolectric and checks each callback's (AppData,
 * Error) pair, as recorded into results. Tests build an installed APK with zip, optionally passed
 * through withSigningBlock, and point the app's sourceDir at it with installApk; wake-up tests
 * pass view Intents built by link and base64. Server-backed cases start the in-process
 * AppDataServer, then wait on the main looper with idleUntil, or on requests the server has
 * received with awaitReport. tearDown resets the SDK and the debug flag after each test, so that
 * each test's init is checked afresh.
 */
package com.fm.openinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import appdata.AppDataServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OpenInstallTest {

    /** Each callback's (AppData, Error), in the order they arrived. */
    private final List<Object[]> results = new ArrayList<>();

    @After
    public void tearDown() {
        // Without this, a later test's init could be ignored as a repeat, as the second init in
        // the first test shows.
        OpenInstall.destory();
        // Turns off the debug logging that setDebugTurnsTheDebugLogOnAndOff enables, so later log
        // checks start from off.
        OpenInstall.setDebug(false);
    }

    /**
     * Expects init(app) to throw while the manifest has no com.openinstall.APP_KEY meta-data, and
     * to take manifestKey once it is present; the later init with secondKey must be ignored.
     */
    @Test
    public void initTakesTheKeyFromTheManifestAndIgnoresASecondInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            OpenInstall.init(app);
            throw new AssertionError("init without meta-data must throw");
        } catch (IllegalArgumentException expected) {
        }
        Bundle metaData = new Bundle();
        metaData.putString("com.openinstall.APP_KEY", "manifestKey");
        // The key is set only after the first init, which is why that call fails and the later one
        // succeeds.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // Data is "" rather than null, so assertData below expects "".
        AppDataServer.start().addInstall("manifestKey", "fromManifest", "");
        installApk(zip(null));
        OpenInstall.init(app);
        // If secondKey were used, the server would return an empty body and the result would be
        // NO_USE, as in installGivesNoUseForAnEmptyAnswer, instead of fromManifest.
        OpenInstall.init(app, "secondKey");
        OpenInstall.getInstall(activity(new Intent()), this::record);
        // The server answer reaches the listener through the main looper, so the test idles until
        // one result is recorded.
        idleUntil(() -> results.size() == 1);
        assertData("fromManifest", "", 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void initRejectsAnEmptyKey() {
        // Rejected at once, so no server or APK needs to be set up.
        OpenInstall.init(RuntimeEnvironment.getApplication(), "");
    }

    @Test
    public void setDebugTurnsTheDebugLogOnAndOff() {
        OpenInstall.init(RuntimeEnvironment.getApplication(), "key");
        // With no data URI the SDK logs "getWakeUp : uri is null" at debug level, so the message
        // must be absent here and present after setDebug(true).
        OpenInstall.getWakeUp(activity(new Intent()), this::record);
        assertFalse(logged("getWakeUp : uri is null"));
        OpenInstall.setDebug(true);
        OpenInstall.getWakeUp(activity(new Intent()), this::record);
        assertTrue(logged("getWakeUp : uri is null"));
    }

    /**
     * A /c/ link on appdata.example carries its JSON in the path, so it decodes with no server,
     * and the result is recorded before getWakeUp returns. A second call on the same Activity, and
     * so on the same Intent, must not call back again.
     */
    @Test
    public void wakeUpDecodesAChannelLinkOncePerIntent() {
        OpenInstall.init(RuntimeEnvironment.getApplication(), "key");
        // Here c becomes the channel ch1 and d becomes the data a=1.
        Activity activity = activity(link("appdata.example", "/c/" + base64("{\"c\":\"ch1\",\"d\":\"a=1\"}")));
        OpenInstall.getWakeUp(activity, this::record);
        OpenInstall.getWakeUp(activity, this::record);
        assertEquals(1, results.size());
        assertData("ch1", "a=1", 0);
    }

    @Test
    public void wakeUpErrors() {
        OpenInstall.init(RuntimeEnvironment.getApplication(), "key");
        // Valid Base64 whose text is not JSON gives DATA_ERROR at index 0.
        OpenInstall.getWakeUp(activity(link("appdata.example", "/c/" + base64("{bad"))), this::record);
        // The same /c/ form on another host is not treated as a channel link, so it gives NO_USE.
        OpenInstall.getWakeUp(activity(link("other.example", "/c/" + base64("{}"))), this::record);
        // The right host, but a path that is neither /c/ nor /h/, also gives NO_USE.
        OpenInstall.getWakeUp(activity(link("appdata.example", "/x/1")), this::record);
        // An Intent with no data URI gives NOT_LINK.
        OpenInstall.getWakeUp(activity(new Intent()), this::record);
        // A lone character is not a complete Base64 group; the test expects DATA_ERROR.
        OpenInstall.getWakeUp(activity(link("appdata.example", "/c/A")), this::record);
        // All five calls answer synchronously, so their results sit at indexes 0 to 4 in call
        // order, with no idling.
        assertError(Error.DATA_ERROR, 0);
        assertError(Error.NO_USE, 1);
        assertError(Error.NO_USE, 2);
        assertError(Error.NOT_LINK, 3);
        assertError(Error.DATA_ERROR, 4);
    }

    /**
     * The first getInstall must read the channel JSON from the APK's signing block (pair id
     * 987894612) with no server, and the second must give NOT_INSTALL.
     */
    @Test
    public void installReadsTheSigningBlockOnlyOnTheFirstCall() throws Exception {
        // zip(null) leaves no zip comment, which withSigningBlock needs in order to find the end
        // record.
        installApk(withSigningBlock(zip(null), "{\"c\":\"sig\",\"d\":\"x=2\"}"));
        OpenInstall.init(RuntimeEnvironment.getApplication(), "key");
        Activity activity = activity(new Intent());
        OpenInstall.getInstall(activity, this::record);
        OpenInstall.getInstall(activity, this::record);
        assertData("sig", "x=2", 0);
        assertError(Error.NOT_INSTALL, 1);
    }

    @Test
    public void installReadsTheZipCommentWithoutASigningBlockAndReportsIt() throws Exception {
        AppDataServer server = AppDataServer.start();
        installApk(zip("{\"c\":\"zc\",\"d\":\"y=3\"}"));
        OpenInstall.init(RuntimeEnvironment.getApplication(), "zipKey");
        OpenInstall.getInstall(activity(new Intent()), this::record);
        assertData("zc", "y=3", 0);
        // The report is sent in the background, so the test polls the server rather than the
        // looper.
        Map<String, String> report = awaitReport(server, "/stats/install", "zipKey");
        assertEquals("zc", report.get("channelCode"));
    }

    @Test
    public void installAsksTheServerWhenNothingIsEmbedded() throws Exception {
        AppDataServer server = AppDataServer.start();
        server.addInstall("unbindKey", "srv", "z=1");
        installApk(zip(null));
        OpenInstall.init(RuntimeEnvironment.getApplication(), "unbindKey");
        OpenInstall.getInstall(activity(new Intent()), this::record);
        idleUntil(() -> results.size() == 1);
        assertData("srv", "z=1", 0);
        Map<String, String> query = awaitReport(server, "/unbind/", "unbindKey");
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), query.get("pkg"));
        assertEquals("android", query.get("platform"));
        for (String key : new String[] {"version", "model", "buildId", "buildDisplay", "brand"}) {
            assertTrue(key, query.containsKey(key));
        }
    }

    @Test
    public void installSavesTheMarketAndAsksTheServer() throws Exception {
        AppDataServer.start().addInstall("marketKey", "mkt", "m=1");
        installApk(zip("{\"m\":\"store1\"}"));
        OpenInstall.init(RuntimeEnvironment.getApplication(), "marketKey");
        Activity activity = activity(new Intent());
        OpenInstall.getInstall(activity, this::record);
        idleUntil(() -> results.size() == 1);
        assertData("mkt", "m=1", 0);
        assertEquals("store1", activity.getSharedPreferences("FM_config", Context.MODE_PRIVATE).getString("FM_market", null));
    }

    @Test
    public void installGivesNoUseForAnEmptyAnswer() throws Exception {
        AppDataServer.start();
        installApk(zip(null));
        OpenInstall.init(RuntimeEnvironment.getApplication(), "unknownKey");
        OpenInstall.getInstall(activity(new Intent()), this::record);
        idleUntil(() -> results.size() == 1);
        assertError(Error.NO_USE, 0);
    }

    @Test
    public void installGivesNetworkNullWithoutANetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NETWORK_NULL is recorded synchronously, without idling.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        installApk(zip(null));
        OpenInstall.init(RuntimeEnvironment.getApplication(), "key");
        OpenInstall.getInstall(activity(new Intent()), this::record);
        assertError(Error.NETWORK_NULL, 0);
    }

    @Test
    public void wakeUpResolvesAShortLinkAndReportsIt() throws Exception {
        AppDataServer server = AppDataServer.start();
        server.addLink("code1", "short", "s=1");
        OpenInstall.init(RuntimeEnvironment.getApplication(), "linkKey");
        OpenInstall.getWakeUp(activity(link("appdata.example", "/h/code1")), this::record);
        idleUntil(() -> results.size() == 1);
        assertData("short", "s=1", 0);
        Map<String, String> report = awaitReport(server, "/stats/wakeup", "linkKey");
        assertEquals("https://appdata.example/h/code1", report.get("url"));
        assertEquals("short", report.get("channelCode"));
    }

    @Test
    public void wakeUpGivesFailureForAnUnknownCode() throws Exception {
        AppDataServer.start();
        OpenInstall.init(RuntimeEnvironment.getApplication(), "key");
        OpenInstall.getWakeUp(activity(link("appdata.example", "/h/unknown")), this::record);
        idleUntil(() -> results.size() == 1);
        assertError(Error.FAILURE, 0);
        assertTrue(((Error) results.get(0)[1]).getErrorMsg().contains("404"));
    }

    @Test
    public void destoryLetsInitRunAgain() {
        OpenInstall.init(RuntimeEnvironment.getApplication(), "first");
        OpenInstall.destory();
        try {
            OpenInstall.init(RuntimeEnvironment.getApplication(), "");
            throw new AssertionError("init after destory must check its key again");
        } catch (IllegalArgumentException expected) {
        }
        OpenInstall.init(RuntimeEnvironment.getApplication(), "second");
        OpenInstall.getWakeUp(activity(link("appdata.example", "/c/" + base64("{\"c\":\"again\"}"))), this::record);
        assertData("again", null, 0);
    }

    // ========================== helpers ==========================

    private void record(AppData data, Error error) {
        // assertData and assertError look results up by index, so call order matters.
        results.add(new Object[] {data, error});
    }

    private void assertData(String channel, String data, int index) {
        Object[] result = results.get(index);
        // A success has no Error, and both AppData fields must match, null included.
        assertNull(result[1]);
        assertEquals(channel, ((AppData) result[0]).getChannel());
        assertEquals(data, ((AppData) result[0]).getData());
    }

    private void assertError(int code, int index) {
        Object[] result = results.get(index);
        // A failure has no AppData.
        assertNull(result[0]);
        assertEquals(code, ((Error) result[1]).getErrorCode());
    }

    /** Idles the main looper, where AsyncTask results reach the listener, with a bound, until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms bound the wait to about ten seconds; when the bound runs out the
        // method simply returns, leaving the next assertion to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // idle runs only the tasks already posted; the sleep gives background work time to
            // post its result.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Waits, with a bound, for the server to receive a request to path from appKey. */
    private static Map<String, String> awaitReport(AppDataServer server, String path, String appKey) throws InterruptedException {
        // This uses the same ten-second bound as idleUntil, but it throws when no matching request
        // arrives.
        for (int i = 0; i < 200; i++) {
            for (Map<String, String> params : server.received(path)) {
                // Matching on appKey picks this test's request out of those that earlier tests
                // left in the shared server.
                if (appKey.equals(params.get("appKey"))) {
                    return params;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request to " + path + " from " + appKey);
    }

    private static boolean logged(String message) {
        // Exact match on the message of any captured Log call.
        return ShadowLog.getLogs().stream().anyMatch(item -> message.equals(item.msg));
    }

    static Activity activity(Intent intent) {
        // create() runs onCreate only, which is enough for getIntent to return the given Intent.
        return Robolectric.buildActivity(Activity.class, intent).create().get();
    }

    static Intent link(String host, String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + path));
    }

    static String base64(String json) {
        // Uses the URL-safe alphabet and keeps the = padding, so the result can sit in a link
        // path.
        return Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Points ApplicationInfo.sourceDir, which Robolectric leaves null, at a file that stands for the installed APK. */
    static void installApk(byte[] apk) throws Exception {
        File file = File.createTempFile("installed", ".apk");
        // Each test writes a new temp file; all of them are removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), apk);
        // Set only after the bytes are written, so a reader of sourceDir finds the whole file.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();
    }

    static byte[] zip(String comment) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // One 64-byte entry makes a valid archive; a comment, if given, goes at the end of the
            // end-of-central-directory record.
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[64]);
            zip.closeEntry();
            if (comment != null) {
                zip.setComment(comment);
            }
        }
        return out.toByteArray();
    }

    /** Puts an APK signing block with the pair 987894612 = value before the central directory of a comment-less zip. */
    static byte[] withSigningBlock(byte[] zip, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The single pair is an 8-byte length, a 4-byte id and the value; for a 3-byte value this
        // gives 15.
        int pairs = 8 + 4 + bytes.length;
        // The block is the leading size, the pairs, the trailing size and the 16-byte magic, so 3
        // bytes give 8 + 15 + 24 = 47.
        ByteBuffer block = ByteBuffer.allocate(8 + pairs + 24).order(ByteOrder.LITTLE_ENDIAN);
        // Both size fields count everything but the leading size (39 for 3 bytes); the pair length
        // 7 covers the id and the value.
        block.putLong(pairs + 24).putLong(4 + bytes.length).putInt(987894612).put(bytes);
        block.putLong(pairs + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));

        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // This holds only for a zip with no comment, whose end record is then exactly its last 22
        // bytes.
        int end = zip.length - 22;
        // Offset 16 of the end record holds where the central directory starts.
        int centralDir = in.getInt(end + 16);
        ByteBuffer apk = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes right before the central directory, which shifts the directory and the
        // end record by the block's size.
        apk.put(zip, 0, centralDir).put(block.array()).put(zip, centralDir, zip.length - centralDir);
        // The end record's directory offset is rewritten to point past the block, or readers would
        // look for the directory inside it.
        apk.putInt(end + block.capacity() + 16, centralDir + block.capacity());
        return apk.array();
    }
}
