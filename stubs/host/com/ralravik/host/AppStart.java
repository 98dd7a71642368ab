// The start (start scope): plays Android's part for the app under Robolectric. It starts the backend replacement and the stand-in pillow, launches the launcher activity, follows the activities the app starts, and shows each screen.
package com.ralravik.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Run with {@code mvn -B test -Dtest=AppStart}. For each screen it prints the visible text and
 * writes {@code target/start/NN-Screen.png}. Android's part: launching, delivering each started
 * activity, and letting time pass. Where the app waits for the user (the guide pages, the tabs),
 * it acts as a first-time user: swipes the guide to its end, then taps each tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final File out = new File("target/start");
    private int shown;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Backend backend = Backend.start();
        Pillow pillow = Pillow.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = launch(launch);
            for (int screens = 0; screens < 10; screens++) {
                show(activity);
                ViewPager guide = (ViewPager) find(activity.getWindow().getDecorView(), ViewPager.class);
                if (activity.getClass().getSimpleName().equals("GuideActivity") && guide != null) {
                    for (int page = 1; page < guide.getAdapter().getCount() && !activity.isFinishing(); page++) {
                        guide.setCurrentItem(page);
                        idle();
                        show(activity);
                    }
                }
                Intent next = next(activity);
                if (next == null) {
                    break;
                }
                activity = launch(next);
            }
            tapTabs(activity);
        } finally {
            pillow.stop();
            backend.stop();
        }
    }

    /** Android's part: builds the activity of the intent and runs it to the resumed state. */
    private Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The next activity the app starts, letting up to five seconds pass for it. */
    private Intent next(Activity activity) throws Exception {
        for (int i = 0; i < 50; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return null;
    }

    /** The main screen's tabs, tapped in turn as a user would. */
    private void tapTabs(Activity main) throws Exception {
        String[] tabs = {"radio_home", "nearby_shop", "radio_find", "radio_shopping", "radio_user"};
        for (String tab : tabs) {
            int id = main.getResources().getIdentifier(tab, "id", main.getPackageName());
            View button = id == 0 ? null : main.findViewById(id);
            if (button == null) {
                continue;
            }
            button.performClick();
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            show(next == null ? main : launch(next));
        }
    }

    /** Lets the backend's answers and the app's images arrive, and the main looper's clock run on (a pager's scroll). */
    private void idle() throws Exception {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s", ++shown, activity.getClass().getSimpleName());
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + name + "\n" + text.toString().trim() + "\n");
        int width = root.getWidth() > 0 ? root.getWidth() : 320;
        int height = root.getHeight() > 0 ? root.getHeight() : 470;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream png = new FileOutputStream(new File(out, name + ".png"));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        } finally {
            png.close();
        }
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
