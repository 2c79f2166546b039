/*
 * Base for the app tests. Before each test it starts a backend server on a free port and points
 * the app's URLs at it. It also resets every static the app keeps between screens, since those
 * statics outlive a single test. The helpers drive the main looper while the server answers on
 * other threads: waitFor polls a condition, settle runs a fixed number of rounds, and advance
 * moves the clock. Other helpers read the server's recorded actions and log, start the main
 * screen, and pull started activities in order.
 */
package com.tordera.sfapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.taobao.sophix.SophixManager;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.api.UpdateChecker;
import com.tordera.sfapp.net.HttpRequestThread;
import com.tordera.sfapp.presenter.ProductHolder;
import com.tordera.sfapp.tool.ServerConfig;
import com.tordera.sfapp.userCenter.bean.UserCache;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.view.MainActivity;
import com.tordera.sfapp.view.NewEnterActivity;
import com.tordera.sfapp.view.Pre1Activity;
import com.tordera.sfapp.view.Pre2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.BackendServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in on a free port for each test, points the app at it, and clears the
 * app's static state that a previous test left behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The number the server is told to log in as when mainScreen is asked for a logged-in start.
     */
    protected static final String PHONE = "13800138000";
    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, so the URLs below must be read from it
        // afterwards.
        server = BackendServer.start(0);
        ServerConfig.reqUrl = server.apiUrl();
        ServerConfig.reqMUrl = server.webUrl();
        ServerConfig.imgHead = server.apiUrl() + "img/";
        app = RuntimeEnvironment.getApplication();
        // An empty session counts as logged out; mainScreen waits for it to become non-empty.
        ApiConstants.session = "";
        UserCache.name = null;
        UserCache.phone = null;
        // Each field is reset to the value the app's own tests start from, not necessarily a
        // meaningful one.
        UserCache.headImgUrl = "a";
        UserCache.notificationCount = 0;
        UserCache.actionCount = 0;
        StartPageActivity.readyToEnterMain = false;
        StartPageActivity.patchNeedsRestart = false;
        HttpRequestThread.errorCount = 0;
        HttpRequestThread.lastToastTime = 0;
        HttpRequestThread.sessionExpired = false;
        // Private statics are reached by reflection because they have no setters.
        ReflectionHelpers.setStaticField(ActionSender.class, "lastParams", null);
        ReflectionHelpers.setStaticField(NewEnterActivity.class, "todayList", null);
        ReflectionHelpers.setStaticField(NewEnterActivity.class, "historyList", null);
        ReflectionHelpers.setStaticField(NewEnterActivity.class, "futureList", null);
        SophixManager.queryResultCode = 6;
        SophixManager.processKilled = false;
        UpdateChecker.hasNewVersion = false;
        Pre1Activity.records = null;
        Pre2Activity.registerList = new ArrayList<>();
        ProductHolder.product = null;
        // FileProvider keeps the folders it read first, and each test's app has folders of its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main thread's due work until the condition holds, letting requests answer. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Up to 500 rounds of 20 ms, roughly ten seconds plus idle time, before the test fails.
        for (int i = 0; i < 500; i++) {
            // The main looper is idled before each check, so work posted by answered requests runs
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main thread's clock run on, e.g. for countdowns. */
    protected void advance(long millis) {
        // Unlike idle, idleFor moves the looper's clock forward, so delayed posts such as timer
        // ticks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets outstanding requests answer. */
    protected void settle() {
        // Fifteen rounds, about 300 ms of sleeping, with no condition checked.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected List<Map<String, String>> actions(String actId) {
        List<Map<String, String>> found = new ArrayList<>();
        // Keeps the server's order, so get(0) is the earliest matching action.
        for (Map<String, String> action : server.actions()) {
            if (actId.equals(action.get("actId"))) {
                found.add(action);
            }
        }
        return found;
    }

    protected void waitForAction(String actId) {
        waitFor("action " + actId, () -> !actions(actId).isEmpty());
    }

    /** The last SMS code the backend wrote to its log for the phone (the phone's inbox). */
    protected String smsCode(String phone) {
        String code = null;
        for (String line : server.log()) {
            // Skips any non-digits after the prefix and takes the next six digits. Because the
            // loop goes on after a match, a later line overrides an earlier code.
            Matcher matcher = Pattern.compile("SMS to " + phone + ": \\D*(\\d{6})").matcher(line);
            if (matcher.find()) {
                code = matcher.group(1);
            }
        }
        // Null when the log has no code for that phone.
        return code;
    }

    /** Starts the main screen; with loggedIn the device login succeeds for PHONE. */
    protected MainActivity startMain(boolean loggedIn) {
        return mainScreen(loggedIn).get();
    }

    /** The main screen's controller, started as {@link #startMain} starts it. */
    protected ActivityController<MainActivity> mainScreen(boolean loggedIn) {
        if (loggedIn) {
            // Must be set before setup, because the app logs in while the main screen starts.
            server.settings().setProperty("devicePhone", PHONE);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        if (loggedIn) {
            waitFor("login", () -> ApiConstants.session != null && !ApiConstants.session.isEmpty());
        }
        settle();
        return main;
    }

    /** Creates the activity the app started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T nextActivity(Class<T> type) {
        // Earlier started intents of other types are consumed and lost while searching for the
        // wanted one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        while (!type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
            assertNotNull("no " + type.getSimpleName() + " started", intent);
        }
        // The intent is passed so the new activity sees the same extras it was started with.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent nextIntent() {
        // Null once all started activities have been taken.
        return shadowOf(app).getNextStartedActivity();
    }

    protected String text(Activity activity, int id) {
        // Throws if the view is not a TextView or is not found.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
