/*
 * Exercises the home tab, the new arrivals screen and the reservation against the backend server.
 * Most tests start a logged-in main screen, wait until the home content has arrived, then click
 * views and wait for the matching action id in the server's record. The countdown is read from the
 * home fragment's six digit fields by reflection and moved by advancing the looper clock. The last
 * three tests call static list helpers directly on hand-made products.
 */
package com.tordera.sfapp;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.customView.VTextView;
import com.tordera.sfapp.tool.AppUtil;
import com.tordera.sfapp.userCenter.AboutUsActivity;
import com.tordera.sfapp.userCenter.WebActivity;
import com.tordera.sfapp.view.MainActivity;
import com.tordera.sfapp.view.NewEnterActivity;
import com.tordera.sfapp.view.Pre2Activity;
import com.tordera.sfapp.view.ProductDetailActivity;
import com.tordera.sfapp.view.ProductListActivity;
import com.tordera.sfapp.view.fragment.HomeMainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home tab, new arrivals and the reservation.
 */
public class HomeTest extends AppTestBase {
    private MainActivity main;
    private HomeMainFragment home;

    /**
     * Sets main and home, which the helpers below read.
     */
    private void startHome() {
        main = startMain(true);
        // The home fragment is taken to be the first fragment of the main screen.
        home = (HomeMainFragment) main.getSupportFragmentManager().getFragments().get(0);
        // Waits until all four parts are filled: 4 top tiles, 6 hot rows, 4 recommendations, and
        // the online count text.
        waitFor("home content", () -> count(R.id.ll_top_enter) == 4 && count(R.id.ll_home_list) == 6
                && count(R.id.ll_recommend) == 4 && text(main, R.id.tv_new_num).endsWith("人在线"));
    }

    private int count(int id) {
        return ((ViewGroup) main.findViewById(id)).getChildCount();
    }

    private View child(int id, int index) {
        return ((ViewGroup) main.findViewById(id)).getChildAt(index);
    }

    /**
     * Joins the digit pairs into seconds, for example 01:02:03 gives 1*3600 + 2*60 + 3 = 3723.
     */
    private int seconds() {
        int h = (int) ReflectionHelpers.getField(home, "hourTensValue") * 10 + (int) ReflectionHelpers.getField(home, "hourOnesValue");
        int m = (int) ReflectionHelpers.getField(home, "minTensValue") * 10 + (int) ReflectionHelpers.getField(home, "minOnesValue");
        int s = (int) ReflectionHelpers.getField(home, "secTensValue") * 10 + (int) ReflectionHelpers.getField(home, "secOnesValue");
        return h * 3600 + m * 60 + s;
    }

    /**
     * Uses the first action recorded with that id, which fails if there is none.
     */
    private String pid(String actId) {
        return actions(actId).get(0).get("pid");
    }

    @Test
    public void theHomeTabShowsTheServersContent() {
        startHome();
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            tiles.add(text(child(R.id.ll_top_enter, i), R.id.tv_name));
        }
        assertEquals(Arrays.asList("新手攻略", "今日特推", "大额专区", "低息专区"), tiles);
        ImageView icon = child(R.id.ll_top_enter, 1).findViewById(R.id.im_icon);
        waitFor("tile icon", () -> {
            // Each attempt also advances the clock 300 ms, since the images load only after a
            // delay.
            advance(300); // images arrive in batches after a short delay
            return icon.getDrawable() != null;
        });
        CharSequence line = ((TextView) ((VTextView) main.findViewById(R.id.tv_broadcast)).getCurrentView()).getText();
        assertTrue(line.toString().matches(".+在.+成功下款\\d+元"));
        // The broadcast line is expected to carry exactly two coloured spans.
        assertEquals(2, ((Spanned) line).getSpans(0, line.length(), ForegroundColorSpan.class).length);
        List<Product> hot = ReflectionHelpers.getField(home, "homeItems");
        // The hot list must be ordered by registration time, newest first.
        for (int i = 1; i < hot.size(); i++) {
            assertTrue(hot.get(i - 1).getRegTime() >= hot.get(i).getRegTime());
        }
        assertEquals(hot.get(0).getName(), text(child(R.id.ll_home_list, 0), R.id.tv_name));
        // The countdown must lie within one day, more than zero and at most 86400 seconds.
        assertTrue(seconds() > 0 && seconds() <= 86400);
        waitFor("banner", () -> ((ViewGroup) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0)).getChildCount() > 0);

        // The About screen's contact texts are checked as fixed values.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("hezuo@jiekuan-example.cn", text(about, R.id.tv_mail));
        assertEquals("jk_hezuo2024", text(about, R.id.tv_wx));
    }

    @Test
    public void homeClicksOpenWhatTheyShow() {
        startHome();
        child(R.id.ll_top_enter, 0).findViewById(R.id.ll_item).performClick();
        // Each click below must record its own action id on the server before the next step.
        waitForAction("2023");
        assertEquals(server.webUrl() + "api/help", nextActivity(WebActivity.class).getIntent().getStringExtra("webUrl"));

        child(R.id.ll_top_enter, 1).findViewById(R.id.ll_item).performClick();
        waitForAction("2012");
        // The second tile both records and hands on the same product id.
        assertEquals("p101", pid("2012"));
        assertEquals("p101", nextActivity(Pre2Activity.class).getIntent().getStringExtra("download_id"));

        child(R.id.ll_top_enter, 2).findViewById(R.id.ll_item).performClick();
        waitForAction("2013");
        ProductListActivity list = nextActivity(ProductListActivity.class);
        // The list screen is expected to show three rows.
        assertEquals(3, ((ViewGroup) list.findViewById(R.id.listView)).getChildCount());

        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0)).getChildAt(0).performClick();
        waitForAction("2020");
        main.findViewById(R.id.tv_broadcast).performClick();
        waitForAction("2017");
        child(R.id.ll_home_list, 0).performClick();
        waitForAction("2021");
        child(R.id.ll_recommend, 0).findViewById(R.id.ll_item).performClick();
        waitForAction("2019");

        String first = text(child(R.id.ll_recommend, 0), R.id.tv_name);
        main.findViewById(R.id.tv_change).performClick();
        waitForAction("2018");
        // Changing must replace the first recommendation shown.
        assertNotEquals(first, text(child(R.id.ll_recommend, 0), R.id.tv_name));

        // Empties the queue of started intents so the assertions below see only the next clicks.
        while (nextIntent() != null) {
            // drop the screens opened above
        }
        // Two quick clicks must open the new arrivals screen only once, which the null check below
        // confirms.
        main.findViewById(R.id.v_click).performClick();
        main.findViewById(R.id.v_click).performClick();
        waitForAction("2003");
        assertEquals(NewEnterActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertNull(nextIntent());
    }

    @Test
    public void theCountdownTicksAndReloadsWhenItEndsOrTheTabIsStale() {
        startHome();
        int left = seconds();
        // One second of clock time must take exactly one second off.
        advance(1000);
        assertEquals(left - 1, seconds());

        int homeRequests = requests("GET /Home");
        // A one-second countdown that runs out must trigger another GET /Home.
        home.startCountDown(1);
        advance(2000);
        waitFor("reload at the end", () -> requests("GET /Home") > homeRequests);

        int before = requests("GET /Home");
        // An update 1801 seconds in the past counts as stale, so resuming must reload the home.
        ReflectionHelpers.setField(home, "lastUpdateTime", System.currentTimeMillis() / 1000 - 1801);
        home.onResume();
        waitFor("reload when stale", () -> requests("GET /Home") > before);
    }

    /**
     * Counts log lines equal to line0 exactly, so GET /Home with a query would not count.
     */
    private int requests(String line0) {
        int n = 0;
        for (String line : server.log()) {
            n += line.equals(line0) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void withoutLoginNoCountdownStartsToReloadTheHome() {
        startMain(false);
        advance(3000);
        settle();
        // Only the first load happens; without a login no countdown runs out and reloads.
        assertEquals(1, requests("GET /Home"));
    }

    @Test
    public void theCountdownBorrowsFromMinutesAndHours() {
        startHome();
        // 3600 is 01:00:00, and one tick must give 00:59:59 with minute tens 5.
        home.startCountDown(3600);
        advance(1000);
        assertEquals(3599, seconds());
        assertEquals(5, (int) ReflectionHelpers.getField(home, "minTensValue"));
        // 36000 is 10:00:00, and one tick must give 09:59:59 with hour tens 0.
        home.startCountDown(36000);
        advance(1000);
        assertEquals(35999, seconds());
        assertEquals(0, (int) ReflectionHelpers.getField(home, "hourTensValue"));
    }

    private NewEnterActivity openNewArrivals() {
        startHome();
        // A single click opens the new arrivals screen.
        main.findViewById(R.id.v_click).performClick();
        NewEnterActivity screen = nextActivity(NewEnterActivity.class);
        ViewPager pager = screen.findViewById(R.id.container);
        waitFor("pager", () -> pager.getAdapter() != null);
        settle();
        return screen;
    }

    @Test
    public void newArrivalsShowTheThreeListsAndOpenTheirProducts() {
        NewEnterActivity screen = openNewArrivals();
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals("最近上线", tabs.getTabAt(0).getText());
        assertEquals("今日上新", tabs.getTabAt(1).getText());
        assertEquals("明日预告", tabs.getTabAt(2).getText());
        ViewPager pager = screen.findViewById(R.id.container);
        // The screen opens on the middle tab, today's list.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(text(screen, R.id.tv_num).matches("今日已上新\\d+家，剩余名额"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_left).getVisibility());
        waitForAction("2005");
        waitForAction("2006");

        RecyclerView today = page(screen, 1).findViewById(R.id.recycler_view);
        // Today's page holds groups, each with its own inner list, and the first item of the first
        // group is clicked.
        RecyclerView group = today.getChildAt(0).findViewById(R.id.recycler_view);
        group.getChildAt(0).performClick();
        waitForAction("2008");
        RecyclerView recent = page(screen, 0).findViewById(R.id.recycler_view);
        recent.getChildAt(0).performClick();
        waitForAction("2007");
    }

    @Test
    public void newArrivalsMadeAgainAfterTheProcessEndedShowTheirListsAgain() {
        startMain(true);
        ActivityController<NewEnterActivity> first = Robolectric.buildActivity(NewEnterActivity.class).setup();
        waitFor("pager", () -> ((ViewPager) first.get().findViewById(R.id.container)).getAdapter() != null);
        settle();
        Bundle state = new Bundle();
        // Saves state and destroys the screen, then clears the static lists as a new process would
        // find them.
        first.pause().saveInstanceState(state).stop().destroy();
        for (String list : new String[]{"todayList", "historyList", "futureList"}) {
            ReflectionHelpers.setStaticField(NewEnterActivity.class, list, null);
        }
        NewEnterActivity again = Robolectric.buildActivity(NewEnterActivity.class).setup(state).get();
        // Pages are found by the tag FragmentPagerAdapter gives them, and both must show rows
        // again after the reload.
        waitFor("lists", () -> again.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1") != null
                && ((RecyclerView) page(again, 1).findViewById(R.id.recycler_view)).getChildCount() > 0
                && ((RecyclerView) page(again, 0).findViewById(R.id.recycler_view)).getChildCount() > 0);
    }

    private View page(NewEnterActivity screen, int position) {
        // Same tag form as above: "android:switcher:", the pager id, then the position.
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    @Test
    public void theReservationSetsTheTenOClockReminderForTheDay() {
        NewEnterActivity screen = openNewArrivals();
        screen.findViewById(R.id.ll_notice).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_reservation).getVisibility());
        waitForAction("2004");
        screen.findViewById(R.id.tv_reservation_now).performClick();
        // After confirming, the success view shows and the notice text changes.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_res_ok).getVisibility());
        assertEquals("已预约", text(screen, R.id.tv_notice));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The alarm is set for 10:00 and must lie in the future.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // A new screen must read the reservation already made.
        NewEnterActivity again = Robolectric.buildActivity(NewEnterActivity.class).setup().get();
        assertEquals("已预约", text(again, R.id.tv_notice));
        screen.findViewById(R.id.ll_notice).performClick();

        // The alarm's saved intent is broadcast by hand to act as the alarm firing.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        app.sendBroadcast(fired);
        settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Firing must post one notification and record today's date as the reservation date.
        assertEquals(AppUtil.getCurrentDate(), com.tordera.sfapp.tool.PrefsHelper.getReservationDate(app));
    }

    @Test
    public void sortingByRegisterTimeKeepsTheListItWasGiven() {
        List<Product> list = new ArrayList<>();
        for (long time : new long[]{10, 30, 20}) {
            Product product = new Product();
            product.setId("p" + time);
            product.setRegTime(time);
            list.add(product);
        }
        // Times 10, 30, 20 must come back newest first as p30, p20, p10, while the input keeps its
        // order.
        List<Product> sorted = ProductDetailActivity.sortByRegisterTime(list);
        assertEquals(Arrays.asList("p30", "p20", "p10"), ids(sorted));
        assertEquals(Arrays.asList("p10", "p30", "p20"), ids(list));
    }

    @Test
    public void mergingPutsRecommendationsFirstOnceAndChangingShowsTheNextFour() {
        List<Product> all = products("a", "b", "c", "d", "e", "f");
        // Recommendations c and e go first, and the rest follow in their order without repeating
        // them.
        List<Product> merged = ProductDetailActivity.mergeDisplayList(all, products("c", "e"), true);
        assertEquals(Arrays.asList("c", "e", "a", "b", "d", "f"), ids(merged));
        // Changing moves the first four (c, e, a, b) behind the remaining two, giving d, f, c, e,
        // a, b.
        assertEquals(Arrays.asList("d", "f", "c", "e", "a", "b"), ids(ProductDetailActivity.mergeDisplayList(merged, null, false)));
        // A null list gives null rather than an empty list.
        assertNull(ProductDetailActivity.mergeDisplayList(null, null, false));
    }

    /**
     * Products with only an id set, enough for the list helpers.
     */
    private List<Product> products(String... ids) {
        List<Product> list = new ArrayList<>();
        for (String id : ids) {
            Product product = new Product();
            product.setId(id);
            list.add(product);
        }
        return list;
    }

    private List<String> ids(List<Product> products) {
        List<String> ids = new ArrayList<>();
        for (Product product : products) {
            ids.add(product.getId());
        }
        return ids;
    }
}
