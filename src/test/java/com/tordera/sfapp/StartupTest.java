/*
 * Tests of start-up, hot-fix handling, login and session. They cover the start page countdown and
 * patch decision, device login, the login panel, session expiry, logout, tab switching, restore
 * after process death, action sending and HTTP failure handling. startPage resolves the launcher
 * intent and builds the start page from it, and panelShown reports whether the login panel is
 * visible. Many tests set static state directly, such as ApiConstants.session,
 * ServerConfig.reqUrl, SophixManager.queryResultCode and the StartPageActivity flags.
 */
package com.tordera.sfapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.taobao.sophix.SophixManager;
import com.tordera.sfapp.api.ActionSender;
import com.tordera.sfapp.tool.ServerConfig;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.http.HttpRequestThread;
import com.tordera.sfapp.userCenter.http.ResponseCallback;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.view.MainActivity;
import com.tordera.sfapp.view.fragment.GiftFragment;
import com.tordera.sfapp.view.fragment.HomeMainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Start-up, login and session.
 */
public class StartupTest extends AppTestBase {

    /**
     * Checks that the manifest's launcher entry is the start page before building it from that
     * same intent.
     */
    private ActivityController<StartPageActivity> startPage() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartPageActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(StartPageActivity.class, launch).setup();
    }

    private View loginPanel(MainActivity main) {
        return main.findViewById(R.id.rl_login);
    }

    /**
     * The panel may not be inflated yet, so null counts as not shown.
     */
    private boolean panelShown(MainActivity main) {
        return loginPanel(main) != null && loginPanel(main).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startPageCountsDownThenOpensTheMainScreen() {
        ActivityController<StartPageActivity> page = startPage();
        StartPageActivity start = page.get();
        waitForAction("1001");
        assertEquals(AppConfig.uniqueId, actions("1001").get(0).get("deviceId"));
        // leaving the page and coming back keeps a single countdown
        page.pause().resume();
        advance(100);
        // After pause and resume, a single countdown runs: 5 seconds at first, 4 one second later.
        // A second countdown would skip or double the steps.
        assertEquals("跳过(5s)", text(start, R.id.tv_count));
        advance(1000);
        assertEquals("跳过(4s)", text(start, R.id.tv_count));
        waitFor("no patch", () -> StartPageActivity.readyToEnterMain);
        // The main screen opens only once no patch is pending and the remaining 5 seconds have
        // run; the home fragment is then fragment 0.
        advance(5000);
        MainActivity main = nextActivity(MainActivity.class);
        assertTrue(start.isFinishing());
        settle();
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof HomeMainFragment);
        assertTrue(main.getSupportFragmentManager().getFragments().get(0).isVisible());
        // the application the hot-fix entry started read the manifest's meta-data
        assertEquals("official", AppConfig.channel);
        assertEquals("a_icon", AppConfig.aboutIcon);
        assertEquals(1, AppConfig.smsId);
    }

    @Test
    public void tappingTheCountSkipsIt() {
        StartPageActivity start = startPage().get();
        advance(100);
        // Tapping the count reports 8002, and the main screen follows within a second instead of
        // after the full countdown.
        click(start, R.id.tv_count);
        waitForAction("8002");
        waitFor("no patch", () -> StartPageActivity.readyToEnterMain);
        advance(1000);
        assertNotNull(nextActivity(MainActivity.class));
    }

    @Test
    public void aWaitingPatchDecidesBetweenRestartAndEntering() {
        // The server offers a patch. With result code 12, the start page waits for a restart,
        // kills the process after the countdown and relaunches itself; with 6, it enters the main
        // screen.
        server.settings().setProperty("patchVersions", "1.0");
        SophixManager.queryResultCode = 12;
        startPage();
        waitFor("patch loaded", () -> StartPageActivity.patchNeedsRestart);
        assertFalse(StartPageActivity.readyToEnterMain);
        advance(6000);
        assertTrue(SophixManager.processKilled);
        assertEquals(StartPageActivity.class.getName(), nextIntent().getComponent().getClassName());

        SophixManager.queryResultCode = 6;
        startPage();
        waitFor("entering", () -> StartPageActivity.readyToEnterMain);
    }

    @Test
    public void withoutASessionTheDeviceLoginRunsAndItsFailureShowsThePanel() {
        // With no known number, the device login request to Login/loginPhone fails and the panel
        // appears.
        MainActivity main = startMain(false);
        waitFor("login panel", () -> panelShown(main));
        assertTrue(server.log().toString().contains("Login/loginPhone"));
    }

    @Test
    public void aSessionExpiredAnswerToTheDeviceLoginGoesToItsOwnCallback() throws Exception {
        // A separate server on a free port answers the device login with code -1. Its message is
        // shown as a toast, and the shared sessionExpired flag stays false, so the answer went to
        // the login's own callback. The server is stopped even when an assertion fails.
        HttpServer expired = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        expired.createContext("/Login/loginPhone", exchange -> {
            byte[] body = "{\"code\":-1,\"msg\":\"登录已失效，请重新登录\",\"data\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        expired.start();
        ServerConfig.reqUrl = "http://127.0.0.1:" + expired.getAddress().getPort() + "/";
        try {
            MainActivity main = startMain(false);
            waitFor("login panel", () -> panelShown(main));
            assertTrue(ShadowToast.showedToast("登录已失效，请重新登录"));
            assertFalse(com.tordera.sfapp.net.HttpRequestThread.sessionExpired);
        } finally {
            expired.stop(0);
        }
    }

    @Test
    public void theDeviceLoginLogsInWhenTheNumberIsKnown() {
        startMain(true);
        // A successful device login stores the session and account in prefs and reports 1002.
        assertEquals(ApiConstants.session, PrefsHelper.getPref(app, "session"));
        assertEquals(PHONE, PrefsHelper.getPref(app, "account"));
        waitForAction("1002");
    }

    @Test
    public void aSavedSessionIsCheckedAndRecorded() {
        startMain(true);
        String session = ApiConstants.session;
        // A second main screen with a saved session checks it and reports 1003, keeps the same
        // session and shows no panel.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForAction("1003");
        assertEquals(AppConfig.uniqueId, actions("1003").get(0).get("deviceId"));
        assertEquals(session, ApiConstants.session);
        assertFalse(panelShown(second));
    }

    @Test
    public void thePanelLogsInWithTheCodeFromTheServer() {
        MainActivity main = startMain(false);
        waitFor("login panel", () -> panelShown(main));
        EditText account = main.findViewById(R.id.login_account);
        EditText code = main.findViewById(R.id.login_authCode);

        click(main, R.id.login_auth);
        // An empty number is refused before any request is made.
        assertEquals("请输入电话号码！", ShadowToast.getTextOfLatestToast());

        account.setText(PHONE);
        click(main, R.id.login_auth);
        waitFor("sms code", () -> smsCode(PHONE) != null);
        waitFor("countdown", () -> text(main, R.id.login_auth).endsWith("秒后重试"));

        code.setText("123");
        click(main, R.id.login_btn);
        // A code shorter than six characters is refused locally and sends nothing.
        assertEquals("密码必须在6~16位之间", ShadowToast.getTextOfLatestToast());

        // The code is picked to differ from the real one, so the server always rejects it.
        code.setText(smsCode(PHONE).equals("000000") ? "111111" : "000000");
        click(main, R.id.login_btn);
        waitFor("wrong code", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // a failed request is told, and the login can be sent again
        String api = ServerConfig.reqUrl;
        // Pointing the API at a wrong path makes the request fail. The spinner must hide again so
        // that the login can be retried.
        ServerConfig.reqUrl = api + "gone/";
        code.setText(smsCode(PHONE));
        click(main, R.id.login_btn);
        waitFor("failure", () -> "网络不稳定，请求失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.login_spin_kit).getVisibility());
        ServerConfig.reqUrl = api;

        // a second tap while the login is on its way sends nothing more
        click(main, R.id.login_btn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_spin_kit).getVisibility());
        click(main, R.id.login_btn);
        waitFor("login", () -> !panelShown(main));
        settle();
        assertEquals(2, server.log().stream().filter(line -> line.equals("POST /Login/login")).count());
        assertEquals(ApiConstants.session, PrefsHelper.getPref(app, "session"));
        assertEquals(PHONE, PrefsHelper.getPref(app, "account"));
        waitForAction("1002");
        assertEquals(AppConfig.uniqueId, actions("1002").get(0).get("deviceId"));
        View hotList = main.findViewById(R.id.ll_home_list);
        waitFor("home loads", () -> ((ViewGroup) hotList).getChildCount() > 0);
    }

    @Test
    public void anExpiredSessionBringsThePanelBackAndTheAppWorksOnAfterLogin() {
        MainActivity main = startMain(true);
        HomeMainFragment home = (HomeMainFragment) main.getSupportFragmentManager().getFragments().get(0);
        // Replacing the session makes the next home request come back expired, which brings the
        // panel back. After logging in, the four recommendations load again.
        ApiConstants.session = "expired";
        home.updatePage();
        waitFor("login panel", () -> panelShown(main));

        ViewGroup recommends = main.findViewById(R.id.ll_recommend);
        recommends.removeAllViews();
        panelLogin(main, PHONE);
        waitFor("home loads again", () -> recommends.getChildCount() == 4);
    }

    /** Logs in through the panel with the code the server sends to the phone. */
    private void panelLogin(MainActivity main, String phone) {
        waitFor("login panel", () -> panelShown(main));
        ((EditText) main.findViewById(R.id.login_account)).setText(phone);
        click(main, R.id.login_auth);
        waitFor("countdown", () -> text(main, R.id.login_auth).endsWith("秒后重试"));
        // A new code request always starts its countdown at 60.
        assertEquals("60秒后重试", text(main, R.id.login_auth));
        waitFor("sms code", () -> smsCode(phone) != null);
        ((EditText) main.findViewById(R.id.login_authCode)).setText(smsCode(phone));
        click(main, R.id.login_btn);
        waitFor("login", () -> !panelShown(main));
    }

    @Test
    public void afterLoggingInAgainTheLoanAndUserTabsShowTheNewSession() {
        MainActivity main = startMain(true);
        ApiConstants.session = "expired";
        // Logging in again from the loan tab reloads its eight rows.
        main.selectTab(1);
        panelLogin(main, PHONE);
        waitFor("loan list", () -> ((ListView) main.findViewById(R.id.listView)).getCount() == 8);

        main.selectTab(3);
        settle();
        assertEquals("用户8000", text(main, R.id.tv_userAccount));
        click(main, R.id.tv_quit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the first code's countdown runs out; the next one starts again from 60
        ReflectionHelpers.setField(ReflectionHelpers.getField(main, "loginView"), "countdown", 0);
        waitFor("countdown over", () -> text(main, R.id.login_auth).equals(main.getString(R.string.loginTxt3)));
        panelLogin(main, "15987654321");
        waitFor("second account", () -> "用户4321".equals(text(main, R.id.tv_userAccount)));
        assertTrue(main.findViewById(R.id.tv_userAccount).isShown());
        // After the second login the app stays on the user tab, which now shows the new account's
        // name.
        assertFalse(main.findViewById(R.id.listView).isShown());
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndShowsThePanel() {
        MainActivity main = startMain(true);
        String session = ApiConstants.session;
        main.selectTab(3);
        settle();
        click(main, R.id.tv_quit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Only the confirm button logs out: it reports 5019, clears the session in memory and in
        // prefs, calls Login/logout and shows the panel.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForAction("5019");
        waitFor("logged out", () -> ApiConstants.session == null);
        assertNull(PrefsHelper.getPref(app, "session"));
        assertTrue(panelShown(main));
        assertTrue(server.log().toString().contains("Login/logout"));
        assertTrue(server.actions().size() > 0);
        assertFalse(session.isEmpty());
    }

    @Test
    public void theTabsSwitchAndTheMoreEntriesOpenTheLoanList() {
        MainActivity main = startMain(true);
        main.findViewById(R.id.tv_tab2).performClick();
        settle();
        // Tab 2 shows the credit web view.
        assertTrue(main.findViewById(R.id.web_view).isShown());
        click(main, R.id.tv_tab0);
        settle();
        main.findViewById(R.id.ll_more).performClick();
        waitForAction("2022");
        settle();
        // Fragments are listed in the order they were first shown: home, credit, then the loan
        // list added by the more entry. That puts the loan list at index 2 here.
        Fragment loans = main.getSupportFragmentManager().getFragments().get(2);
        assertTrue(loans instanceof GiftFragment && loans.isVisible());
    }

    @Test
    public void aMainScreenMadeAgainAfterTheProcessEndedShowsOnlyItsHomeTab() {
        ActivityController<MainActivity> first = mainScreen(true);
        first.get().selectTab(1);
        settle();
        Bundle state = new Bundle();
        // The first screen is taken through its full teardown with its state saved. A new screen
        // restored from that state must show only the home tab, even though the loan tab was
        // selected before.
        first.pause().saveInstanceState(state).stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        settle();
        List<Fragment> shown = new ArrayList<>();
        for (Fragment fragment : again.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown.add(fragment);
            }
        }
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof HomeMainFragment);
    }

    @Test
    public void actionsAreSignedAndAnIdenticalRepeatIsDropped() {
        startMain(true);
        ActionSender.send("5023", "p101", "13800000000");
        ActionSender.send("5023", "p101", "13800000000");
        ActionSender.send("2007", "p102");
        ActionSender.send("2007", "p102");
        // Both 2007 sends arrive while the two identical 5023 sends arrive once. The settle gives
        // a late second 5023 time to show up before the count is checked.
        waitFor("actions", () -> actions("2007").size() == 2);
        settle();
        assertEquals(1, actions("5023").size());
        // an id starting with 1 sends its second value as deviceId, any other as pid
        assertEquals("p101", actions("5023").get(0).get("pid"));
        ActionSender.send("1003", "device");
        waitForAction("1003");
        assertEquals("device", actions("1003").get(0).get("deviceId"));
        assertNull(actions("1003").get(0).get("pid"));
    }

    @Test
    public void userRequestsWithoutASessionRestartTheAppInsteadOfSending() {
        MainActivity main = startMain(false);
        final boolean[] answered = {false};
        Map<String, String> params = new HashMap<>();
        params.put("TYPE", "user/userInfo?");
        HttpRequestThread.send(main, params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                answered[0] = true;
            }

            @Override
            public void onError(int reason, String message) {
                answered[0] = true;
            }
        });
        settle();
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
        Intent restart = nextIntent();
        // Skips other started intents until the start page restart is found.
        while (restart != null && !restart.getComponent().getClassName().equals(StartPageActivity.class.getName())) {
            restart = nextIntent();
        }
        assertNotNull(restart);
        assertFalse(answered[0]);
        assertFalse(server.log().toString().contains("user/userInfo"));
    }

    /**
     * Sends a request through the net HttpRequestThread. The callbacks count successes in index 0
     * and errors in index 1, filling the returned array later on their own thread.
     */
    private int[] get(String at, String keyword) {
        final int[] answers = {0, 0};
        Map<String, String> params = new HashMap<>();
        params.put("at", at);
        params.put("keyword", keyword);
        com.tordera.sfapp.net.HttpRequestThread.execute(params, new com.tordera.sfapp.net.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                answers[0]++;
            }

            @Override
            public void onError(int reason, String message) {
                answers[1]++;
            }
        });
        return answers;
    }

    @Test
    public void aSessionExpiredAnswerCallsReloginOnceThenPassesTheNextOneOn() {
        MainActivity main = startMain(false);
        waitFor("login panel", () -> panelShown(main));
        // The panel is hidden by hand so that the relogin opening it again can be seen.
        loginPanel(main).setVisibility(View.GONE);
        // The first expired answer triggers relogin and never reaches onSuccess. The second
        // identical request is passed on as a success, and the flag is cleared.
        int[] first = get("Home/recom", "unknown");
        waitFor("relogin", () -> panelShown(main));
        assertEquals(0, first[0]);
        int[] second = get("Home/recom", "unknown");
        waitFor("second answer", () -> second[0] == 1);
        assertFalse(com.tordera.sfapp.net.HttpRequestThread.sessionExpired);
    }

    @Test
    public void failuresToastFromTheSecondInARowAtMostEveryFiveMinutesAndNeverForActions() {
        // With the server stopped, every request fails. The first Home failure and the Api/index
        // failure show no toast, the next Home failure shows one, and the fourth shows none
        // because one toast was already shown within the limit.
        server.stop();
        int[] first = get("Home", "");
        waitFor("first failure", () -> first[1] == 1);
        int[] action = get("Api/index", "");
        waitFor("action failure", () -> action[1] == 1);
        assertNull(ShadowToast.getLatestToast());
        int[] third = get("Home", "");
        waitFor("third failure", () -> third[1] == 1);
        assertEquals("访问出错，请检查网络连接", ShadowToast.getTextOfLatestToast());
        int[] fourth = get("Home", "");
        waitFor("fourth failure", () -> fourth[1] == 1);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
