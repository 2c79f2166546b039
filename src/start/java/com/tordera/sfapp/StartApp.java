/*
 * Drives the app through its startup screens under Robolectric. The backend server is started
 * first so the app's requests are answered. Then each started activity is built from the intent
 * the previous one issued. After every screen the main looper is run for a while, the shown texts
 * are gathered depth first, and the decor view is drawn into a PNG numbered by screen order.
 */
package com.tordera.sfapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordera.sfapp.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a phone would, under Robolectric, against the backend stand-in started
 * on the port of its settings. The manifest's application class starts, then its launcher activity,
 * then each activity the app starts, until the main screen shows. Each screen's visible texts are
 * printed and its picture is written to target/screens/. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    /**
     * Counts screens shown so far; it numbers both the printed headings and the picture files.
     */
    private int screens = 0;

    @Test
    public void start() throws Exception {
        BackendServer.main(new String[0]);
        Application app = RuntimeEnvironment.getApplication();
        // The app's launcher entry point, built from the manifest, is the first screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (!(activity instanceof MainActivity)) {
            // The class is taken from the intent's component and the intent itself is passed, so
            // extras reach the activity.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            settle(1);
            show(activity);
            // Each activity gets up to 30 seconds to start the next one.
            intent = waitForNextActivity(app, 30);
        }
        // Three more seconds let the main screen's requests answer before its picture is taken.
        settle(3);
        show(activity);
    }

    private Intent waitForNextActivity(Application app, int seconds) throws InterruptedException {
        // Polls ten times a second, so 30 seconds gives 300 checks of 100 ms each.
        for (int i = 0; i < seconds * 10; i++) {
            settle(0);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    // lets the requests answer and the main thread run its due work
    private void settle(int seconds) throws InterruptedException {
        // Runs seconds*10+1 idle steps and sleeps between them but not after the last. For
        // example, settle(0) idles once without sleeping and settle(1) idles 11 times with 10
        // sleeps.
        for (int i = 0; i <= seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (i < seconds * 10) {
                Thread.sleep(100);
            }
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("== screen " + (++screens) + ": " + name);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out view still gets a
        // 1×1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Names follow screen order, for example "2-MainActivity.png".
        File file = new File(dir, screens + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
    }

    private void collectTexts(View view, List<String> texts) {
        // isShown also checks ancestors, so hidden subtrees contribute no text.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
