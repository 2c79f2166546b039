/*
 * Robolectric tests that drive the loan tab, the credit web tab, product list screens, browse
 * records (Pre1Activity) and app records (Pre2Activity) against the server provided by
 * AppTestBase. They check which action codes reach the server and which screen each tap starts.
 * loanTab opens the main screen logged in and waits for the eight loan rows. row forces a layout
 * so the ListView has child views, and clickRow and ids build on it. Several tests share static
 * state: Pre1Activity.records, Pre2Activity.registerList and the records stored in prefs under
 * "recordList" plus the account.
 */
package com.tordera.sfapp;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.sfapp.bean.Product;
import com.tordera.sfapp.net.JsonParser;
import com.tordera.sfapp.presenter.BasePresenter;
import com.tordera.sfapp.tool.DensityUtil;
import com.tordera.sfapp.tool.download.Category;
import com.tordera.sfapp.tool.download.DownloadListener2;
import com.tordera.sfapp.userCenter.WebActivity;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.view.MainActivity;
import com.tordera.sfapp.view.Pre1Activity;
import com.tordera.sfapp.view.Pre2Activity;
import com.tordera.sfapp.view.ProductListActivity;
import com.tordera.sfapp.view.fragment.GiftFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loan list and credit tabs, product lists, opening products, browse and application records.
 */
public class LoanTest extends AppTestBase {
    /**
     * Assigned by loanTab or at the start of each test that uses it, so no test depends on
     * another's screen.
     */
    private MainActivity main;

    /**
     * The tab loads its list asynchronously, so the wait checks both that the ListView exists and
     * that it holds exactly eight rows; later assertions index into those eight rows.
     */
    private void loanTab() {
        main = startMain(true);
        main.selectTab(1);
        waitFor("loan list", () -> main.findViewById(R.id.listView) != null
                && ((ListView) main.findViewById(R.id.listView)).getCount() == 8);
    }

    /**
     * A ListView creates no child views until it is measured and laid out. A 720-pixel width and
     * up to 4000 pixels of height fit every row in these tests, and the list starts unscrolled, so
     * child index and adapter position coincide.
     */
    private View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, 4000);
        return list.getChildAt(position);
    }

    /**
     * The row id passed is 0; the click listeners read the position.
     */
    private void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
    }

    /**
     * Adapter items that are not Products, such as the header row of the browse records, are
     * skipped. Five items with a header at 0 therefore give three ids, and id index 1 is adapter
     * position 2.
     */
    private List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Product) {
                ids.add(((Product) item).getId());
            }
        }
        return ids;
    }

    @Test
    public void theLoanTabShowsItsBannerSlotsAndSortedListAndOpensThem() {
        loanTab();
        ListView list = main.findViewById(R.id.listView);
        assertEquals(Arrays.asList("p112", "p110", "p109", "p107", "p106", "p104", "p103", "p101"), ids(list));
        // The list is given a fixed height of eight 72dp rows, so it shows all rows at full height
        // instead of scrolling.
        assertEquals(8 * DensityUtil.dip2px(72), list.getLayoutParams().height);
        assertEquals("新口子", text(main, R.id.tv_item1));
        assertEquals("新口子 秒下款", text(main, R.id.tv_desc1));

        // The second slot opens product p106's apply page in a WebActivity and reports 4005.
        main.findViewById(R.id.rl_item2).performClick();
        waitForAction("4005");
        assertEquals(server.webUrl() + "apply/p106", nextActivity(WebActivity.class).getIntent().getStringExtra("webUrl"));
        main.findViewById(R.id.rl_item1).performClick();
        waitForAction("4002");
        // The first slot passes its three products to ProductListActivity as a parcelable list
        // rather than fetching them.
        assertEquals(3, nextActivity(ProductListActivity.class).getIntent().getParcelableArrayListExtra("list").size());
        // Fragment 1 is the loan fragment; its banner's first child holds the pages, which appear
        // only after loading, hence the wait before clicking.
        View loans = main.getSupportFragmentManager().getFragments().get(1).getView();
        ViewGroup banner = (ViewGroup) ((ViewGroup) loans.findViewById(R.id.banner)).getChildAt(0);
        waitFor("banner", () -> banner.getChildCount() > 0);
        banner.getChildAt(0).performClick();
        waitForAction("4001");
        assertEquals("p110", actions("4001").get(0).get("pid"));
        clickRow(list, 0);
        waitForAction("4010");
        assertEquals("p112", actions("4010").get(0).get("pid"));
        loans.findViewById(R.id.ll_more).performClick();
        waitForAction("4011");
    }

    /**
     * The credit tab loads Credit/index. A link returns true from shouldOverrideUrlLoading, so it
     * opens a new WebActivity and reports 9999 instead of loading in place. The page's
     * "AndroidWebView" bridge is then called directly.
     */
    @Test
    public void theCreditTabLoadsItsPageAndHandsOnLinksAndTheRegisterCall() throws Exception {
        main = startMain(true);
        main.selectTab(2);
        settle();
        WebView web = main.findViewById(R.id.web_view);
        assertEquals(server.webUrl() + "Credit/index", shadowOf(web).getLastLoadedUrl());
        String link = server.webUrl() + "Credit/detail?id=c1";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        waitForAction("9999");
        assertEquals(link, nextActivity(WebActivity.class).getIntent().getStringExtra("webUrl"));
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidWebView");
        // The bridge's type is not visible to the test, so changeReg is found by reflection.
        // setAccessible lets invoke work even when the bridge class itself is not public.
        Method changeReg = bridge.getClass().getMethod("changeReg");
        changeReg.setAccessible(true);
        changeReg.invoke(bridge);
        waitForAction("7005");
    }

    @Test
    public void aProductListOfATypeComesFromTheServerAndOpensWithTheTypesCode() {
        startMain(true);
        // With a "type" extra and no "list" extra, the screen fetches its products from the
        // server, and the title comes from the extra.
        Intent intent = new Intent(app, ProductListActivity.class).putExtra("title", "放水新口子").putExtra("type", 5);
        ProductListActivity screen = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        waitFor("list", () -> list.getCount() == 5);
        assertEquals(Arrays.asList("p101", "p106", "p108", "p115", "p112"), ids(list));
        assertEquals(View.GONE, screen.findViewById(R.id.loading_web).getVisibility());
        assertEquals("放水新口子", text(screen, R.id.tv_title));
        clickRow(list, 2);
        // Rows of this screen report 5021 rather than the loan tab's 4010. Adapter position 2 is
        // p108 in the server's order.
        waitForAction("5021");
        assertEquals("p108", actions("5021").get(0).get("pid"));
    }

    @Test
    public void openingAProductKeepsItInTheRecordsAndOpensItsAppRecordOrApplyPage() {
        loanTab();
        ListView list = main.findViewById(R.id.listView);
        // p109 has no app, so it opens its apply page; p110 has one, so it opens Pre2Activity with
        // its id as download_id.
        clickRow(list, 2); // p109, no app
        waitForAction("4010");
        assertEquals(server.webUrl() + "apply/p109", nextActivity(WebActivity.class).getIntent().getStringExtra("webUrl"));
        clickRow(list, 1); // p110, an app
        // Both taps report 4010, so waiting for the action alone would pass on the first report;
        // the count of two confirms the second.
        waitFor("second", () -> actions("4010").size() == 2);
        assertEquals("p110", actions("4010").get(1).get("pid"));
        assertEquals("p110", nextActivity(Pre2Activity.class).getIntent().getStringExtra("download_id"));

        Pre1Activity records = Robolectric.buildActivity(Pre1Activity.class).setup().get();
        // A fresh Pre1Activity lists both opened products, newest first.
        assertEquals(Arrays.asList("p110", "p109"), ids((ListView) records.findViewById(R.id.listView)));
    }

    /**
     * Products of a group slot travel to ProductListActivity inside the intent. The intent is
     * written to a Parcel and read back before the screen is built, so the test shows the app flag
     * survives marshalling.
     */
    @Test
    public void aGroupsProductKeepsItsAppWhenTheListCrossesAParcel() {
        loanTab();
        main.findViewById(R.id.rl_item4).performClick();
        waitForAction("4008");
        Intent given = nextIntent();
        assertEquals(ProductListActivity.class.getName(), given.getComponent().getClassName());
        // a phone copies the extras through a Parcel when it starts the screen
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(given, 0);
        parcel.setDataPosition(0);
        Intent copy = parcel.readParcelable(Intent.class.getClassLoader());
        parcel.recycle();
        // Without this loader, the copy's extras could not rebuild the Product parcelables when
        // the screen reads them.
        copy.setExtrasClassLoader(Product.class.getClassLoader());
        ListView list = Robolectric.buildActivity(ProductListActivity.class, copy).setup().get().findViewById(R.id.listView);
        // The position is looked up by id because the test does not depend on the group's order.
        clickRow(list, ids(list).indexOf("p101")); // 极速贷, an app
        waitFor("tap", () -> actions("4008").size() == 2);
        assertEquals("p101", actions("4008").get(1).get("pid"));
        Intent record = nextIntent();
        assertEquals(Pre2Activity.class.getName(), record.getComponent().getClassName());
        assertEquals("p101", record.getStringExtra("download_id"));
    }

    @Test
    public void browseRecordsListOpenAgainAndLeadToTheLoanList() {
        main = startMain(true);
        // With no records, the empty label shows. The static cache is then cleared so the next
        // Pre1Activity reads the records again.
        Pre1Activity empty = Robolectric.buildActivity(Pre1Activity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_no_record).getVisibility());
        empty.finish();
        Pre1Activity.records = null;

        main.selectTab(1);
        waitFor("loan list", () -> ((ListView) main.findViewById(R.id.listView)).getCount() == 8);
        for (int i = 0; i < 4; i++) {
            clickRow(main.findViewById(R.id.listView), i % 3);
        }
        main.selectTab(3);
        settle();
        // Drains the intents started by those taps, so the next intent is the one sent by the
        // records entry.
        while (nextIntent() != null) {
            // the products opened above
        }
        main.findViewById(R.id.rl_record).performClick();
        waitForAction("5022");
        Intent request = nextIntent();
        // The screen is built from that request intent so its result can later be delivered back
        // to main with receiveResult.
        Pre1Activity records = Robolectric.buildActivity(Pre1Activity.class, request).setup().get();
        ListView list = records.findViewById(R.id.listView);
        assertEquals(Arrays.asList("p112", "p109", "p110"), ids(list));
        CharSequence header = ((TextView) row(list, 0).findViewById(R.id.tv_record)).getText();
        assertEquals("最近3条浏览记录", header.toString());
        // The colour span covers only index 2 to 3 of the header, which is the single count digit.
        ForegroundColorSpan count = ((Spanned) header).getSpans(0, header.length(), ForegroundColorSpan.class)[0];
        assertEquals(2, ((Spanned) header).getSpanStart(count));
        assertEquals(3, ((Spanned) header).getSpanEnd(count));

        // Position 2 is p109 because the header occupies position 0 and p112 position 1.
        clickRow(list, 2);
        waitForAction("5023");
        assertEquals("p109", actions("5023").get(0).get("pid"));
        // Position 4 is the row after the three products. Tapping it finishes the screen with a
        // result, which main handles by showing the loan list fragment (GiftFragment).
        clickRow(list, 4);
        assertTrue(records.isFinishing());
        shadowOf(main).receiveResult(request, 101, shadowOf(records).getResultIntent());
        settle();
        assertTrue(main.getSupportFragmentManager().getFragments().get(1) instanceof GiftFragment);
        assertTrue(main.getSupportFragmentManager().getFragments().get(1).isVisible());
    }

    private Product product(String id) {
        Product product = new Product();
        product.setId(id);
        return product;
    }

    /**
     * Parses the JSON kept in prefs under "recordList" plus the account, so each account has its
     * own records.
     */
    private List<String> records(String account) {
        return ids(JsonParser.parseProductList(PrefsHelper.getPref(app, "recordList" + account)));
    }

    private List<String> ids(List<Product> products) {
        List<String> ids = new ArrayList<>();
        for (Product product : products) {
            ids.add(product.getId());
        }
        return ids;
    }

    @Test
    public void browseRecordsKeepTheNewestFirstOncePerProductAndPerAccount() {
        main = startMain(true);
        BasePresenter presenter = new BasePresenter();
        // p1, p2, p1 leaves p1 first and only once, so records hold the newest first with no
        // duplicates.
        presenter.openProduct("5009", main, product("p1"));
        presenter.openProduct("5009", main, product("p2"));
        presenter.openProduct("5009", main, product("p1"));
        assertEquals(Arrays.asList("p1", "p2"), records(PHONE));

        // relogin(false) drops the cached records. Switching the account pref then makes both the
        // screen and openProduct use the other account's key, and the first account's list stays
        // untouched.
        MainActivity.relogin(false);
        assertNull(Pre1Activity.records);
        PrefsHelper.savePref(app, "account", "13900139000");
        Pre1Activity other = Robolectric.buildActivity(Pre1Activity.class).setup().get();
        assertEquals(View.VISIBLE, other.findViewById(R.id.tv_no_record).getVisibility());
        presenter.openProduct("5009", main, product("p3"));
        assertEquals(Arrays.asList("p3"), records("13900139000"));
        assertEquals(Arrays.asList("p1", "p2"), records(PHONE));
    }

    @Test
    public void anAppRecordDownloadsInstallsOpensAndIsDeletedInEditMode() {
        // Covers one app record through its whole life: download, install, open, and delete in
        // edit mode.
        loanTab();
        clickRow(main.findViewById(R.id.listView), 1); // p110, an app
        waitForAction("4010");
        // The started intent is taken raw because the test needs the controller to pause and
        // resume the screen later.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<Pre2Activity> controller = Robolectric.buildActivity(Pre2Activity.class, intent).setup();
        Pre2Activity screen = controller.get();
        assertEquals("请开通存储权限，否则无法正常下载App！", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The downloaded state is 2 and the row label then reads the install text. Tapping it
        // starts an ACTION_VIEW intent with the package-archive type.
        assertEquals(1, Pre2Activity.registerList.size());
        ListView list = screen.findViewById(R.id.listView);
        Product product = Pre2Activity.registerList.get(0);
        waitFor("downloaded", () -> product.getDownloadState() == 2);
        assertEquals("安装", text(row(list, 0), R.id.tv_state));

        row(list, 0).findViewById(R.id.tv_state).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // The package is registered with a launcher activity so that opening it can resolve a
        // launch intent. The pause and resume make the screen re-check installed packages, which
        // moves the state to 3.
        PackageInfo installed = new PackageInfo();
        installed.packageName = product.getPackageName();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(installed);
        ComponentName launcher = new ComponentName(installed.packageName, installed.packageName + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        controller.pause().resume();
        assertEquals(3, product.getDownloadState());
        assertEquals("打开", text(row(list, 0), R.id.tv_state));
        row(list, 0).findViewById(R.id.tv_state).performClick();
        assertEquals(installed.packageName, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        screen.findViewById(R.id.tv_edit).performClick();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_delete).getVisibility());
        // In edit mode, back is consumed: it leaves edit mode and the screen keeps running.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(screen.isFinishing());
        assertEquals("编辑", text(screen, R.id.tv_edit));
        screen.findViewById(R.id.tv_edit).performClick();
        // Deleting removes the product from the static list and asks the server to delete it. Of
        // the two backs that follow, the first leaves edit mode again and the second finishes the
        // screen.
        row(list, 0).findViewById(R.id.tv_delete).performClick();
        assertEquals(0, Pre2Activity.registerList.size());
        waitFor("deleted on the server", () -> server.log().contains("GET /Loan/delApply"));
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(screen.isFinishing());
    }

    private Product app(String id, String packageName, int state) {
        Product product = new Product();
        product.setId(id);
        product.setPackageName(packageName);
        product.setDownloadState(state);
        return product;
    }

    @Test
    public void theInstallStateFollowsTheInstalledPackages() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.lender.a";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The four records cover each branch: installed, marked installed but absent, empty
        // package name, and downloaded but not installed.
        Pre2Activity.registerList.addAll(Arrays.asList(app("a", "com.lender.a", 2), app("b", "com.lender.b", 3),
                app("c", "", 3), app("d", "com.lender.d", 2)));
        Pre2Activity.refreshRegisterStatus(app);
        List<Integer> states = new ArrayList<>();
        for (Product product : Pre2Activity.registerList) {
            states.add(product.getDownloadState());
        }
        // installed -> 3, an app marked installed but gone -> 1, no package never matches, others keep theirs
        assertEquals(Arrays.asList(3, 1, 1, 2), states);
    }

    @Test
    public void theDownloadReportsProgressAndStopsWhenPaused() throws Exception {
        // Throttling the server to 800 kbps keeps the download slow enough for the second progress
        // report to arrive well before the end.
        server.settings().setProperty("throttleKbps", "800");
        File file = new File(app.getCacheDir(), "part.apk");
        final List<Integer> progress = new ArrayList<>();
        final String[] done = {null};
        // The array lets the listener reach the task, since an anonymous class cannot refer to a
        // local that is still being assigned.
        final Category[] task = new Category[1];
        task[0] = new Category(app, "part", server.webUrl() + "files/com.lender.jisudai.apk", file.getPath(), new DownloadListener2() {
            @Override
            public void onProgressUpdate(String size, String speed, int permille, int state, String extra) {
                progress.add(permille);
                if (progress.size() == 2) {
                    // stop is called from inside the listener on the second report.
                    task[0].stop();
                }
            }

            @Override
            public void onDownloadComplete(String size, String filePath) {
                done[0] = filePath;
            }
        }, true);
        task[0].execute();
        waitFor("paused", () -> progress.size() >= 2);
        // The sleep lets any write already in progress end before the file size is taken. The size
        // is then compared again to show nothing more was written and completion never fired.
        Thread.sleep(500);
        long kept = file.length();
        assertTrue(kept > 0 && kept < 262144);
        assertTrue(progress.get(1) > progress.get(0));
        assertEquals(null, done[0]);
        assertEquals(kept, file.length());
    }
}
