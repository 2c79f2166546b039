/*
 * Drives the app's update flow against the test server. `offer` sets what the server's update
 * check answers, and the tests then tap the version row, or start the main screen, and follow the
 * update screen it opens. The download tests throttle the server so the screen can be paused,
 * resumed or cut off partway. They compare the saved file byte for byte with `served`, which
 * rebuilds the package from a fixed seed. The last test runs the downloader directly on a file
 * that already holds part of the package.
 */
package com.tordera.sfapp;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.taobao.sophix.SophixManager;
import com.tordera.sfapp.api.UpdateChecker;
import com.tordera.sfapp.tool.download.Category;
import com.tordera.sfapp.tool.download.DownloadListener2;
import com.tordera.sfapp.view.MainActivity;
import com.tordera.sfapp.view.UpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App update: the check and the download.
 */
public class UpdateTest extends AppTestBase {

    /**
     * Each call replaces the properties the previous one set. Only the code and the force flag
     * vary; the name and description stay fixed so tests can check them on the update screen. A
     * code of 2 counts as newer than the installed app and a code of 1 does not, as the
     * quiet-check test shows.
     */
    private void offer(String code, boolean force) {
        server.settings().setProperty("latestVersionCode", code);
        server.settings().setProperty("latestVersionName", "1.1");
        server.settings().setProperty("updateDescribe", "修复已知问题");
        server.settings().setProperty("forceUpdate", String.valueOf(force));
    }

    /**
     * Polls with peek rather than take, so the started intent stays queued and `nextActivity` can
     * still create the screen from it. Suffix matching lets callers pass the simple class name.
     */
    private void waitForStart(String activity) {
        waitFor(activity, () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().endsWith(activity);
        });
    }

    /** The package the server sends for its update file. */
    private byte[] served(int size) {
        byte[] data = new byte[size];
        // Seeding with the file name's hash makes the bytes fixed for a given size. The test can
        // therefore rebuild the whole package, or any offset range of it, without fetching, as
        // long as the server seeds the same way.
        new Random("update.apk".hashCode()).nextBytes(data);
        return data;
    }

    @Test
    public void theVersionRowOpensTheNewerVersionOrSaysItIsTheLatest() {
        // With no offer set yet, the first tap only shows the up-to-date toast.
        MainActivity main = startMain(true);
        main.selectTab(3);
        settle();
        click(main, R.id.rl_version);
        waitFor("latest toast", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // The offer is set after the main screen started, so only the tap's own check sees it.
        // Because it is not forced, the update screen keeps its cancel button.
        offer("2", false);
        click(main, R.id.rl_version);
        waitForStart("UpdateActivity");
        UpdateActivity update = nextActivity(UpdateActivity.class);
        assertEquals("1.1", text(update, R.id.tv_version_name));
        assertEquals("修复已知问题", text(update, R.id.update_content));
        assertEquals(server.webUrl() + "files/update.apk", update.getIntent().getStringExtra("url"));
        assertTrue(update.findViewById(R.id.update_cancel).isShown());
    }

    @Test
    public void theDownloadShowsProgressPausesResumesAndInstalls() throws Exception {
        // 2097152 bytes is 2 MiB, which the size label shows as 2.0M. The throttle keeps the
        // transfer slow enough for the pause tap to land before the end.
        server.settings().setProperty("packageSize", "2097152");
        server.settings().setProperty("throttleKbps", "16000");
        offer("2", false);
        MainActivity main = startMain(true);
        main.selectTab(3);
        settle();
        click(main, R.id.rl_version);
        waitForStart("UpdateActivity");
        UpdateActivity update = nextActivity(UpdateActivity.class);
        File file = new File(UpdateActivity.getDownloadDir(update));

        click(update, R.id.update_enter);
        waitFor("progress", () -> text(update, R.id.update_enter).equals("暂停下载"));
        assertTrue(text(update, R.id.tv_size).matches("\\d\\.\\dM/2\\.0M"));
        assertTrue(text(update, R.id.tv_speed).matches("\\d+KB/s"));
        assertTrue(update.findViewById(R.id.progressBar).isShown());

        // The second tap on the same button pauses. The file then holds only part of the package
        // and keeps its length across a settle, so nothing is written after the pause.
        click(update, R.id.update_enter);
        settle();
        assertEquals("继续下载", text(update, R.id.update_enter));
        long paused = file.length();
        assertTrue(paused > 0 && paused < 2097152);
        settle();
        assertEquals(paused, file.length());

        // The third tap resumes the paused download.
        click(update, R.id.update_enter);
        // the download ends while its start and progress messages still wait on the screen's queue
        Handler queue = ReflectionHelpers.getField(update, "handler");
        // Polls at most 500 times 20 ms, about ten seconds, until a message with `what` 2 is
        // queued. A message with `what` 1 must still be pending at that point, and the screen must
        // nonetheless end on the finished label.
        for (int i = 0; i < 500 && !queue.hasMessages(2); i++) {
            Thread.sleep(20);
        }
        assertTrue(queue.hasMessages(1));
        waitFor("finished", () -> text(update, R.id.update_enter).equals("开始安装"));
        assertArrayEquals(served(2097152), Files.readAllBytes(file.toPath()));
        // The two GETs are one for the first start and one for the resume.
        assertEquals(2, server.log().stream().filter(l -> l.equals("GET /m/files/update.apk")).count());
        // Finishing opens the installer: a view intent with the package-archive type, pointing at
        // the downloaded file.
        Intent install = nextIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getName(), install.getData().getLastPathSegment());
    }

    @Test
    public void aDownloadCutOffMidwayOffersToGoOn() {
        server.settings().setProperty("packageSize", "2097152");
        server.settings().setProperty("throttleKbps", "16000");
        // Opens the update screen with only the url extra, without the main screen or an update
        // check.
        Intent intent = new Intent(app, UpdateActivity.class).putExtra("url", server.webUrl() + "files/update.apk");
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        click(update, R.id.update_enter);
        waitFor("progress", () -> text(update, R.id.update_enter).equals("暂停下载"));
        // Stopping the server mid-transfer makes the download fail, and the screen answers by
        // offering to continue.
        server.stop();
        waitFor("cut off", () -> text(update, R.id.update_enter).equals("继续下载"));
    }

    @Test
    public void aQuietCheckOpensOnlyAForcedUpdateWhoseBackEndsTheApp() {
        offer("2", false);
        MainActivity main = startMain(true);
        // Startup runs the check without a tap. A newer version that is not forced only sets the
        // flag and the version row's label, and starts nothing.
        waitFor("check", () -> UpdateChecker.hasNewVersion);
        assertNull(nextIntent());
        main.selectTab(3);
        settle();
        assertEquals("1.0 有新版本", text(main, R.id.tv_version));

        // A forced offer that is not newer changes nothing visible, so the wait counts update
        // requests instead. The flag goes back to false and still nothing opens.
        offer("1", true);
        startMain(true);
        waitFor("second check", () -> server.log().stream().filter(l -> l.equals("GET /Api/update")).count() == 2);
        settle();
        assertFalse(UpdateChecker.hasNewVersion);
        assertNull(nextIntent());

        // Forced and newer: the update screen opens on its own with cancel hidden. Back then
        // finishes it, sets `SophixManager.processKilled` and finishes the main screen as well.
        offer("2", true);
        startMain(true);
        waitForStart("UpdateActivity");
        UpdateActivity update = nextActivity(UpdateActivity.class);
        assertEquals(View.GONE, update.findViewById(R.id.update_cancel).getVisibility());
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(update.isFinishing());
        assertTrue(SophixManager.processKilled);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aResumedDownloadKeepsWhatItHasAndAnUnfitPartRestarts() throws Exception {
        File file = new File(app.getFilesDir(), "part.download");
        byte[] expected = served(262144);
        // A one-element array, so the anonymous listener can set the flag from the download's
        // completion callback.
        boolean[] done = {false};
        DownloadListener2 listener = new DownloadListener2() {
            @Override
            public void onProgressUpdate(String size, String speed, int progress, int state, String extra) {
            }

            @Override
            public void onDownloadComplete(String size, String filePath) {
                done[0] = true;
            }
        };
        // a kept part is continued, not fetched again
        byte[] part = new byte[100000];
        Files.write(file.toPath(), part);
        // `execute` returns before the transfer ends, so completion is awaited through the
        // listener's flag.
        new Category(app, "update", server.webUrl() + "files/update.apk", file.getPath(), listener, true).execute();
        waitFor("resumed", () -> done[0]);
        byte[] got = Files.readAllBytes(file.toPath());
        assertEquals(262144, got.length);
        // The 100000 zero bytes written beforehand survive at the start. The remaining 262144 −
        // 100000 = 162144 bytes equal the package from offset 100000 onward.
        assertArrayEquals(part, Arrays.copyOf(got, 100000));
        assertArrayEquals(Arrays.copyOfRange(expected, 100000, 262144), Arrays.copyOfRange(got, 100000, 262144));

        // a part as long as the package does not fit it (416): downloaded anew
        done[0] = false;
        // A part exactly as long as the package leaves no range to ask for. The whole file must
        // still end up equal to the package.
        Files.write(file.toPath(), new byte[262144]);
        new Category(app, "update", server.webUrl() + "files/update.apk", file.getPath(), listener, true).execute();
        waitFor("downloaded anew", () -> done[0]);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }
}
