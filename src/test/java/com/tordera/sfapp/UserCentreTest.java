/*
 * Tests the user tab and the screens it leads to, logged in as PHONE against the test server.
 * Helpers find the user fragment's view, create whichever activity an intent asked for, wait for
 * Picasso to finish drawing, and answer camera, crop, gallery and permission requests as the
 * system would. Together these let whole flows be followed from a tap to what the server recorded.
 * Server state is read through its request log, its recorded actions and its stored feedback.
 * Tests that build a screen directly often call `userTab` first only for its logged-in main
 * screen.
 */
package com.tordera.sfapp;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.tordera.sfapp.userCenter.AboutUsActivity;
import com.tordera.sfapp.userCenter.ActivitysActivity;
import com.tordera.sfapp.userCenter.EditNameActivity;
import com.tordera.sfapp.userCenter.FeedbackActivity;
import com.tordera.sfapp.userCenter.MyInfoActivity;
import com.tordera.sfapp.userCenter.MyMsgActivity;
import com.tordera.sfapp.userCenter.NotificationActivity;
import com.tordera.sfapp.userCenter.WebActivity;
import com.tordera.sfapp.userCenter.bean.ListItem;
import com.tordera.sfapp.userCenter.http.ApiConstants;
import com.tordera.sfapp.userCenter.http.HttpRequestThread;
import com.tordera.sfapp.userCenter.imageupload.PrefsHelper;
import com.tordera.sfapp.view.MainActivity;
import com.tordera.sfapp.view.fragment.HomeUserFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user tab and the user-centre screens.
 */
public class UserCentreTest extends AppTestBase {

    /** The main screen, logged in as PHONE, on the user tab. */
    private ActivityController<MainActivity> userTab() {
        ActivityController<MainActivity> main = mainScreen(true);
        // Index 3 is the user tab. The settle lets pending work for the tab run before callers
        // read its views.
        main.get().selectTab(3);
        settle();
        return main;
    }

    private View tab(MainActivity main) {
        // Finds the user fragment by type, not by tag or position, and fails the test when none is
        // attached.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeUserFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no user tab");
    }

    /** Creates the activity the app started last, as the system would, keeping its controller. */
    private <T extends Activity> ActivityController<T> next(Class<T> type) {
        // Intents for other screens are taken off the queue and dropped during the search, so
        // later `next` or `nextIntent` calls never see them.
        Intent intent = nextIntent();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = nextIntent();
        }
        assertTrue("no " + type.getSimpleName() + " started", intent != null);
        // `setup` takes the activity through create, start and resume, as the system does when it
        // shows a screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** My info, opened from the user tab's avatar. */
    private ActivityController<MyInfoActivity> myInfo() {
        tab(userTab().get()).findViewById(R.id.im_icon).performClick();
        ActivityController<MyInfoActivity> info = next(MyInfoActivity.class);
        // The account field equal to PHONE shows that the server's user info has reached the
        // screen.
        waitFor("user info", () -> PHONE.equals(text(info.get(), R.id.myInfo_account)));
        return info;
    }

    /** The view showing the text. */
    private View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // `findViewsWithText` with this flag matches any view whose text contains the string,
        // ignoring case. `get(0)` throws when nothing matches, which fails the test.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Taps the row (its layout names the onClick) that holds the view. */
    private void clickRow(View inRow) {
        ((View) inRow.getParent()).performClick();
    }

    private Bitmap picture(int color) {
        // A 120-pixel square of one colour, so the centre pixel at 60,60 that the tests read keeps
        // that colour whatever part of it is shown.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The picture Picasso has put in the view. */
    private Bitmap shown(ImageView view) {
        waitFor("image", () -> {
            // Each round moves the clock 300 ms so Picasso's posted work can run. A placeholder
            // does not end the wait; only Picasso's own drawable, which is a `BitmapDrawable`,
            // does.
            advance(300);
            return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The "new" mark (drawn 20 pixels square) rather than the arrow (drawn at its own size). */
    private boolean marked(ImageView icon) {
        // Works only while the arrow image is not itself 20 pixels wide.
        return shown(icon).getWidth() == 20;
    }

    /** The actions of the activities started for a result since the last call. */
    private List<String> startedForResult(Activity activity) {
        List<String> started = new ArrayList<>();
        // Drains the queue, so every entry it returns is consumed. Tests also call it just to
        // discard older requests.
        for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            started.add(next.intent.getAction());
        }
        return started;
    }

    /** The user centre's action codes the server recorded. */
    private Set<String> userActions() {
        Set<String> ids = new HashSet<>();
        for (Map<String, String> action : server.actions()) {
            // Only codes starting with 50 are kept. The set drops repeats and order, so tests
            // compare which codes arrived, not how often.
            if (action.get("actId").startsWith("50")) {
                ids.add(action.get("actId"));
            }
        }
        return ids;
    }

    /** Chooses the camera in the screen's popup; the camera, then the crop with the picture, answer. */
    private void takePicture(Activity activity, Bitmap picture) {
        // Fails unless the screen's popup is already open when the helper is called.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_pop_camera).performClick();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera answers OK with no data intent. The screen must react by starting the crop,
        // which the next lines check.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("true", crop.intent.getStringExtra("crop"));
        // The cropped bitmap comes back in the `data` extra. This answer can only be delivered
        // after the crop intent was started above.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    }

    /** A gallery whose picture content://gallery/1 stands for the file at path (null: no file). */
    public static class Gallery extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider itself. The test sets `path` before a
         * pick and reads `cursor` afterwards to see whether the screen closed it.
         */
        static String path;
        static Cursor cursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns but gets a one-value row, so
            // `addRow` throws unless the screen asks for exactly one column. A null path yields a
            // row whose value is null.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{path});
            return cursor = rows;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the same image type, whatever it names.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: inserts yield no uri, and deletes and updates touch no
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The gallery answers the screen's album pick with its picture of the file at path. */
    private void pickFromGallery(Activity activity, String path) {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Gallery.path = path;
        // `receiveResult` looks up the request code of an earlier started intent equal to this
        // pick, so the screen must already have started one.
        shadowOf(activity).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
    }

    @Test
    public void theUserTabShowsTheAccountAndTheDotAndOpensEachEntry() {
        ActivityController<MainActivity> main = userTab();
        View tab = tab(main.get());
        assertEquals("用户8000", text(tab, R.id.tv_userAccount));
        // The dot is visible at once, with no seen counts stored.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.im_dot).getVisibility());

        int[] entries = {R.id.rl_new, R.id.rl_way, R.id.rl_package, R.id.rl_flash, R.id.rl_inspect, R.id.rl_help,
                R.id.rl_advise, R.id.rl_record, R.id.rl_about, R.id.iv_msg, R.id.im_icon};
        List<String> opened = new ArrayList<>();
        for (int entry : entries) {
            tab.findViewById(entry).performClick();
            Intent intent = nextIntent();
            String url = intent.getStringExtra("webUrl");
            // Each tap's intent is reduced to its short class name, its `type` extra (0 when
            // absent) and its web url without the server's base. The list below then reads as
            // screen, type and path.
            opened.add(intent.getComponent().getShortClassName() + " " + intent.getIntExtra("type", 0)
                    + (url == null ? "" : " " + url.replace(server.webUrl(), "")));
            // Pausing and resuming returns the main screen to the front, as happens when each
            // opened screen is closed.
            main.pause().resume();
        }
        // The advise entry's url carries the current session as its keyword, so the expected value
        // is built from `ApiConstants.session`.
        assertEquals(List.of(".view.ProductListActivity 1", ".view.ProductListActivity 2",
                ".view.ProductListActivity 3", ".view.ProductListActivity 4",
                ".userCenter.WebActivity 0 Inspect/index", ".userCenter.WebActivity 0 api/help",
                ".userCenter.WebActivity 0 Api/enquiry?keyword=" + ApiConstants.session, ".view.Pre1Activity 0",
                ".userCenter.AboutUsActivity 0", ".userCenter.MyMsgActivity 0", ".userCenter.MyInfoActivity 0"), opened);
        // The eleven taps leave eleven distinct codes, compared once all have reached the server.
        waitFor("actions", () -> userActions().equals(Set.of("5008", "5010", "5012", "5014", "5024", "5016", "5018",
                "5022", "5007", "5001", "5004")));

        // The tab's version row runs the same update check. With no offer set, it ends in the
        // up-to-date toast.
        tab.findViewById(R.id.rl_version).performClick();
        waitFor("update check", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myInfoShowsTheServersInfoAndOpensEditNameAboutAndExit() {
        ActivityController<MyInfoActivity> info = myInfo();
        MyInfoActivity my = info.get();
        assertEquals("用户8000", text(my, R.id.myInfo_nickName));
        assertEquals("1.0", text(my, R.id.myInfo_version));

        // The nickname row passes the current name on to the edit screen and records its action
        // code.
        clickRow(my.findViewById(R.id.myInfo_nickName));
        Intent edit = nextIntent();
        assertEquals(EditNameActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("用户8000", edit.getStringExtra("nickName"));
        waitForAction("5006");

        // Brings my info back to the front before the next tap, as the edit screen closing would.
        info.pause().resume();
        clickRow(withText(my, "关于我们"));
        assertEquals(AboutUsActivity.class.getName(), nextIntent().getComponent().getClassName());

        // Logging out clears both the in-memory session and the stored preference.
        withText(my, "退出登录").performClick();
        waitFor("logged out", () -> ApiConstants.session == null);
        assertNull(PrefsHelper.getPref(app, "session"));
    }

    @Test
    public void aPictureFromTheCameraIsCroppedUploadedAndShown() {
        ActivityController<MainActivity> main = userTab();
        tab(main.get()).findViewById(R.id.im_icon).performClick();
        // The main screen is paused by hand, as opening my info would do. Its later resume is what
        // lets the tab show the new avatar.
        main.pause();
        MyInfoActivity my = nextActivity(MyInfoActivity.class);
        settle();
        // Granted beforehand, so tapping the head row opens the picture popup with no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        clickRow(my.findViewById(R.id.myInfo_head));
        waitForAction("5005");

        takePicture(my, picture(0xff3366cc));
        // The server's log names the upload after PHONE. The head view then shows the picture's
        // colour at its centre.
        waitFor("upload", () -> server.log().toString().contains("avatar of " + PHONE));
        assertEquals(0xff3366cc, shown((ImageView) my.findViewById(R.id.myInfo_head)).getPixel(60, 60));

        my.finish();
        main.resume();
        // Back on the main screen, the tab's avatar shows the uploaded picture as well.
        assertEquals(0xff3366cc, shown((ImageView) tab(main.get()).findViewById(R.id.im_icon)).getPixel(60, 60));
    }

    /** Answers the screen's last permission request as the system's dialog does. */
    private void answerPermissions(Activity activity, int result) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every permission in the request gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Granting in the shadow app as well keeps later permission checks consistent with the
        // answer. A denial grants nothing.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Goes through Activity's hidden dispatch method with the extras the system dialog
        // returns. This reaches the screen's `onRequestPermissionsResult` under the request's own
        // code.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    @Test
    public void theAvatarPopupAsksForPermissionsAndRefusalsChangeNothing() throws Exception {
        // Opened through `myInfo`, which grants nothing, so the popup's buttons must ask for
        // permissions first.
        MyInfoActivity my = myInfo().get();
        clickRow(my.findViewById(R.id.myInfo_head));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_pop_cancel).performClick();
        assertFalse(popup.isShowing());
        // Clears whatever was started before the loop.
        startedForResult(my);

        int[] buttons = {R.id.btn_pop_album, R.id.btn_pop_camera};
        String[] pickers = {Intent.ACTION_PICK, MediaStore.ACTION_IMAGE_CAPTURE};
        // For each button the denial comes first, because a grant stays in the shadow app and
        // would leave no request to deny afterwards.
        for (int i = 0; i < buttons.length; i++) {
            for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
                clickRow(my.findViewById(R.id.myInfo_head));
                shadowOf(app).getLatestPopupWindow().getContentView().findViewById(buttons[i]).performClick();
                assertEquals(List.of(PackageManager.ACTION_REQUEST_PERMISSIONS), startedForResult(my));
                answerPermissions(my, result);
                // A grant starts the matching picker; a denial starts nothing at all.
                assertEquals(result == PackageManager.PERMISSION_GRANTED ? List.of(pickers[i]) : List.of(),
                        startedForResult(my));
            }
        }
        // the album's picture is copied and cropped; one the gallery has no file for changes nothing
        File file = new File(app.getFilesDir(), "picked.png");
        // A three-byte file is enough to reach the crop.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        pickFromGallery(my, file.getPath());
        assertEquals(List.of("com.android.camera.action.CROP"), startedForResult(my));
        // With no file behind the picture, nothing is started. The screen still closes the
        // gallery's cursor and sends no photo upload.
        pickFromGallery(my, null);
        assertEquals(List.of(), startedForResult(my));
        assertTrue(Gallery.cursor.isClosed());
        assertFalse(server.log().toString().contains("userPhoto"));
    }

    @Test
    public void editNameSavesTheNewNameOnTheServerAndMyInfoShowsIt() {
        ActivityController<MyInfoActivity> info = myInfo();
        clickRow(info.get().findViewById(R.id.myInfo_nickName));
        info.pause();
        EditNameActivity edit = nextActivity(EditNameActivity.class);
        EditText name = edit.findViewById(R.id.editName_edit);
        assertEquals("用户8000", name.getText().toString());

        // A name of only spaces is not sent to the server at all.
        name.setText("  ");
        click(edit, R.id.theme_save);
        settle();
        assertFalse(server.log().toString().contains("userName"));

        // The server rejects a stale session with the expired-login toast, and the screen stays
        // open so the user can retry.
        ApiConstants.session = "expired";
        name.setText("小明");
        click(edit, R.id.theme_save);
        waitFor("error", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        // Restoring the stored session lets the same name save, which closes the screen.
        ApiConstants.session = PrefsHelper.getPref(app, "session");
        click(edit, R.id.theme_save);
        waitFor("saved", edit::isFinishing);
        // My info shows the new name once it is resumed.
        info.resume();
        waitFor("new name", () -> "小明".equals(text(info.get(), R.id.myInfo_nickName)));
    }

    @Test
    public void messagesMarkWhatIsNewAndOpenTheirLists() {
        tab(userTab().get()).findViewById(R.id.iv_msg).performClick();
        ActivityController<MyMsgActivity> messages = next(MyMsgActivity.class);
        MyMsgActivity msg = messages.get();
        // Both marks show at first, with no seen counts stored.
        assertTrue(marked((ImageView) msg.findViewById(R.id.myMsg_notification)));
        assertTrue(marked((ImageView) msg.findViewById(R.id.myMsg_action)));

        clickRow(msg.findViewById(R.id.myMsg_notification));
        messages.pause();
        nextActivity(NotificationActivity.class);
        messages.resume();
        // Opening the notices and coming back clears only their mark; the activities mark stays.
        waitFor("notices seen", () -> !marked((ImageView) msg.findViewById(R.id.myMsg_notification)));
        assertTrue(marked((ImageView) msg.findViewById(R.id.myMsg_action)));

        clickRow(msg.findViewById(R.id.myMsg_action));
        messages.pause();
        nextActivity(ActivitysActivity.class);
        messages.resume();
        waitFor("activities seen", () -> !marked((ImageView) msg.findViewById(R.id.myMsg_action)));

        // The row holding this text opens a product list of type 5 with that title.
        clickRow(withText(msg, "放水新口子"));
        Intent list = nextIntent();
        assertEquals(5, list.getIntExtra("type", 0));
        assertEquals("放水新口子", list.getStringExtra("title"));
        waitFor("actions", () -> userActions().equals(Set.of("5001", "5002", "5003", "5020")));
    }

    /**
     * Waits until the list's scrolls have ended and every page the screen asked for is answered and
     * added: a scroll that stops at the top asks for another page, which moves every row down.
     */
    private void pagesSettled(RecyclerView list) {
        waitFor("the screen's pages", () -> {
            advance(200);
            // The thread check is read before the looper is idled, so an answer posted by a
            // request thread that has just ended is still added in the same round.
            boolean answered = Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HttpRequestThread);
            shadowOf(Looper.getMainLooper()).idle();
            // A finished smooth scroll and an idle scroll state mean no stop at the top can still
            // ask for another page.
            return answered && !list.getLayoutManager().isSmoothScrolling()
                    && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
        });
    }

    /** The row of the item with the id: a page that lands while the screen opens may already sit above it. */
    private int rowOf(List<?> items, String id) {
        // Searches by id rather than position, because pages added while the screen opens shift
        // every row down.
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(((ListItem) items.get(i)).id)) {
                return i;
            }
        }
        throw new AssertionError("no item " + id);
    }

    private String openRow(RecyclerView list, int position) {
        // Scrolling and settling first matter because `findViewHolderForAdapterPosition` returns
        // null for a row that is not laid out.
        list.scrollToPosition(position);
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        WebActivity web = nextActivity(WebActivity.class);
        // The loaded url is returned without the server's base, so tests compare paths.
        return shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl().replace(server.webUrl(), "");
    }

    @Test
    public void notificationsShowTheServersNoticesAndOpenThem() {
        // Called only to log in; the notices screen is built directly.
        userTab();
        ActivityController<NotificationActivity> notices = Robolectric.buildActivity(NotificationActivity.class).setup();
        RecyclerView list = notices.get().findViewById(R.id.notification_recycler);
        waitFor("first page", () -> !notices.get().notifications.isEmpty());
        pagesSettled(list);
        List<?> items = notices.get().notifications;
        // Newest is found by id, since its row depends on how many pages had landed.
        int newest = rowOf(items, "112");
        list.scrollToPosition(newest);
        settle();
        View row = list.findViewHolderForAdapterPosition(newest).itemView;
        assertEquals("安全提示", text(row, R.id.item_msg_title));
        assertEquals("请勿向他人透露验证码", text(row, R.id.item_msg_content));
        assertEquals("api/articleDetail?id=112", openRow(list, newest));
        // Brings the list back to the front before the second tap, as closing the web screen
        // would.
        notices.pause().resume();
        assertEquals("api/articleDetail?id=110", openRow(list, rowOf(items, "110")));
    }

    @Test
    public void activitiesShowTheServersActivitiesWithTheirPicturesAndOpenThem() {
        userTab();
        ActivityController<ActivitysActivity> acts = Robolectric.buildActivity(ActivitysActivity.class).setup();
        RecyclerView list = acts.get().findViewById(R.id.ac_recycler);
        waitFor("first page", () -> !acts.get().items.isEmpty());
        pagesSettled(list);
        int wheel = rowOf(acts.get().items, "206");
        list.scrollToPosition(wheel);
        settle();
        // The item image is looked up only after the row is scrolled into view and bound.
        ImageView picture = list.findViewHolderForAdapterPosition(wheel).itemView.findViewById(R.id.item_msg_img);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertTrue(shown(picture).getWidth() > 0);
        // The server's log confirms the picture was fetched from it.
        assertTrue(server.log().toString().contains("GET /img/act_wheel.png"));
        assertEquals("api/articleDetail?id=206", openRow(list, wheel));
        acts.pause().resume();
        assertEquals("api/articleDetail?id=207", openRow(list, rowOf(acts.get().items, "207")));
    }

    @Test
    public void listPagesArePrependedUntilAnEmptyPage() {
        userTab();
        NotificationActivity notices = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = notices.findViewById(R.id.notification_recycler);
        // Counts the notice requests the server received, one per page asked for.
        LongSupplier pages = () -> server.log().stream().filter(line -> line.contains("user/notice")).count();
        waitFor("first page", () -> !notices.notifications.isEmpty());
        // each stop at the top asks for the next page (the second may come while the screen opens); the fourth is empty
        pagesSettled(list);
        for (long asked = pages.getAsLong(); asked < 4; asked = pages.getAsLong()) {
            // Pages hold five items and there are 12 in all. After one page there are 5 rows,
            // after two 10, and after three min(15, 12) = 12; the fourth answer is empty.
            assertEquals(Math.min(5 * asked, 12), notices.notifications.size());
            // Jumps to the bottom first, then scrolls smoothly back, so the scroll comes to a stop
            // at the top.
            list.scrollToPosition(notices.notifications.size() - 1);
            settle();
            list.smoothScrollToPosition(0);
            long before = asked;
            // `before` copies the loop variable because the lambda can only use an effectively
            // final value.
            waitFor("next page", () -> {
                advance(200);
                return pages.getAsLong() > before;
            });
            pagesSettled(list);
        }
        List<String> ids = new ArrayList<>();
        for (Object item : notices.notifications) {
            ids.add(((ListItem) item).id);
        }
        // Ids run from 101 to 112 top to bottom, so each page placed above the others held lower
        // ids than the rows below it.
        assertEquals(List.of("101", "102", "103", "104", "105", "106", "107", "108", "109", "110", "111", "112"), ids);
    }

    @Test
    public void theMarksShowOnlyWhileACountExceedsItsSeenCount() {
        // Seen counts stored before the main screen starts, so its first check compares against
        // them.
        PrefsHelper.savePref(app, "msgNotification", "12");
        PrefsHelper.savePref(app, "msgAction", "6");
        ActivityController<MainActivity> main = userTab();
        View dot = tab(main.get()).findViewById(R.id.im_dot);
        assertEquals(View.VISIBLE, dot.getVisibility());
        MyMsgActivity msg = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
        assertFalse(marked((ImageView) msg.findViewById(R.id.myMsg_notification)));
        // At these counts the notices are unmarked and the activities marked, so the activities
        // count is above 6.
        assertTrue(marked((ImageView) msg.findViewById(R.id.myMsg_action)));

        PrefsHelper.savePref(app, "msgNotification", "13");
        PrefsHelper.savePref(app, "msgAction", "7");
        // The tab rereads the stored counts on resume. With both counts seen, the dot is hidden.
        main.pause().resume();
        assertEquals(View.GONE, dot.getVisibility());
        MyMsgActivity seen = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
        // At 7 the activities mark is gone as well.
        assertFalse(marked((ImageView) seen.findViewById(R.id.myMsg_action)));
    }

    @Test
    public void theNameAndTheFeedbackAreUrlDecodedBeforeSending() {
        userTab();
        EditNameActivity edit = Robolectric.buildActivity(EditNameActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.editName_edit)).setText("%E5%A5%BD+A");
        // `+` becomes a space and the percent escapes become the UTF-8 character, so the saved
        // name is the decoded text.
        click(edit, R.id.theme_save);
        waitFor("saved", edit::isFinishing);
        MyInfoActivity my = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        waitFor("new name", () -> "好 A".equals(text(my, R.id.myInfo_nickName)));

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_edit)).setText("100%25+%E5%A5%BD");
        ((EditText) feedback.findViewById(R.id.feedback_edit1)).setText("a%40b.cn");
        click(feedback, R.id.feedback_commit);
        // The same decoding applies to both feedback fields: `%25` becomes a percent sign and
        // `%40` an at sign.
        waitFor("stored", () -> server.feedback().size() == 1);
        assertEquals("100% 好", server.feedback().get(0).get("content"));
        assertEquals("a@b.cn", server.feedback().get(0).get("contact"));
    }

    @Test
    public void feedbackNeedsBothFieldsAndIsStoredOnTheServer() {
        userTab();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = feedback.findViewById(R.id.feedback_edit);
        EditText contact = feedback.findViewById(R.id.feedback_edit1);
        content.setText("希望增加更多产品");
        click(feedback, R.id.feedback_commit);
        // With the contact empty, only the completion toast appears and nothing is sent.
        assertEquals("请完善输入信息!", ShadowToast.getTextOfLatestToast());

        contact.setText("13900000000");
        click(feedback, R.id.feedback_commit);
        waitFor("closed", feedback::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The stored feedback carries the logged-in phone as its user, alongside both fields.
        assertEquals(Map.of("user", PHONE, "content", "希望增加更多产品", "contact", "13900000000"),
                server.feedback().get(0));
    }

    @Test
    public void aboutUsShowsTheCoopContactsCopiesThemAndHidesItsInfo() {
        // Built before `userTab` logs in, so the screen shows its default contacts.
        AboutUsActivity defaults = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("coop@mail.example", text(defaults, R.id.tv_mail));
        assertEquals("demo_wechat", text(defaults, R.id.tv_wx));

        tab(userTab().get()).findViewById(R.id.rl_about).performClick();
        AboutUsActivity about = nextActivity(AboutUsActivity.class);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        click(about, R.id.tv_mail);
        // Reached through the tab after login, a tap copies a value other than the default shown
        // above, then confirms with a toast.
        assertEquals("hezuo@jiekuan-example.cn", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("邮箱已复制到粘贴板", ShadowToast.getTextOfLatestToast());
        click(about, R.id.tv_wx_t);
        assertEquals("jk_hezuo2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("微信号已复制到粘贴板", ShadowToast.getTextOfLatestToast());

        // Five taps on the icon leave the last toast unchanged; only the sixth shows
        // `AppConfig.hiddenInfo`.
        for (int i = 0; i < 5; i++) {
            click(about, R.id.im_icon);
        }
        assertEquals("微信号已复制到粘贴板", ShadowToast.getTextOfLatestToast());
        click(about, R.id.im_icon);
        assertEquals(AppConfig.hiddenInfo, ShadowToast.getTextOfLatestToast());
    }

    private WebActivity web(String title, String url) {
        // Title and address travel as the `webTitle` and `webUrl` extras.
        Intent intent = new Intent(app, WebActivity.class).putExtra("webTitle", title).putExtra("webUrl", url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private Object bridge(WebActivity web) {
        // The object the screen registered with its web view under the JavaScript name
        // `AndroidWebView`.
        return shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("AndroidWebView");
    }

    @Test
    public void theWebPageLoadsGoesBackAndAnswersItsBridge() {
        String help = server.webUrl() + "api/help";
        WebActivity web = web("帮助中心", help);
        WebView page = web.findViewById(R.id.web_view);
        assertEquals(help, shadowOf(page).getLastLoadedUrl());
        assertEquals("帮助中心", text(web, R.id.theme_txt));
        // With two history entries, the first back steps the page back and the second, with
        // nothing left, closes the screen.
        shadowOf(page).pushEntryToHistory(help);
        shadowOf(page).pushEntryToHistory(server.webUrl() + "Inspect/index");
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());

        WebActivity second = web("", help);
        // The bridge methods are called by name through reflection, as the page's script would
        // call them.
        ReflectionHelpers.callInstanceMethod(bridge(second), "showChannel");
        assertEquals("official", ShadowToast.getTextOfLatestToast());
        ReflectionHelpers.callInstanceMethod(bridge(second), "changePage");
        // The first change-page call asks the server and, while the channel is allowed, keeps the
        // page open.
        waitFor("allowed", () -> server.log().toString().contains("Home/showSwitch"));
        settle();
        assertFalse(second.isFinishing());
        server.settings().setProperty("showSwitchChannels", "other");
        // Once the server lists another channel, the same call closes the page and opens the main
        // screen.
        ReflectionHelpers.callInstanceMethod(bridge(second), "changePage");
        waitFor("not allowed", second::isFinishing);
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());

        WebActivity third = web("", help);
        // `closeWindow` finishes the screen at once, without waiting on the server.
        ReflectionHelpers.callInstanceMethod(bridge(third), "closeWindow");
        assertTrue(third.isFinishing());
    }

    @Test
    public void thePagesCameraReturnsThePictureAsBase64() {
        WebActivity web = web("", server.webUrl() + "api/help");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The int passed to `startCamera` comes back as the second argument of the page's
        // callback. The clock advance lets the picture popup appear.
        ReflectionHelpers.callInstanceMethod(bridge(web), "startCamera", ClassParameter.from(int.class, 7));
        advance(300);
        takePicture(web, picture(0xff22aa44));
        String js = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        String prefix = "javascript:getAppImg('data:image/png;base64,";
        assertTrue(js.startsWith(prefix) && js.endsWith("',7)"));
        // The substring drops the prefix and the four trailing characters `',7)`, leaving the
        // Base64 PNG of the cropped picture.
        byte[] png = Base64.decode(js.substring(prefix.length(), js.length() - 4), Base64.DEFAULT);
        assertEquals(0xff22aa44, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(60, 60));

        // an album picture the gallery has no file for sends the page nothing
        ReflectionHelpers.callInstanceMethod(bridge(web), "startCamera", ClassParameter.from(int.class, 8));
        // The clock is advanced again so the popup for the second call appears.
        advance(300);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_album).performClick();
        assertEquals(List.of(Intent.ACTION_PICK), startedForResult(web));
        pickFromGallery(web, null);
        assertEquals(List.of(), startedForResult(web));
        // The page's last loaded url is still the earlier callback, so nothing was sent.
        assertEquals(js, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void aCheckUpdatePageChecksTheLoginFirst() {
        WebActivity web = web("check_update", server.webUrl() + "api/help");
        // A page titled `check_update` hides the screen's title bar.
        assertEquals(View.GONE, web.findViewById(R.id.web_theme).getVisibility());
        waitFor("login panel", () -> web.findViewById(R.id.rl_login) != null
                && web.findViewById(R.id.rl_login).getVisibility() == View.VISIBLE);
        // Shows the login panel and asks the server's phone-login endpoint.
        assertTrue(server.log().toString().contains("Login/loginPhone"));
    }
}
