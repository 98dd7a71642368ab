package com.ralravik;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.TextView;

import com.ralravik.constant.Constant;
import com.ralravik.host.Backend;
import com.ralravik.host.Pillow;
import com.ralravik.main.MyApplication;
import com.ralravik.pillow.activity.PillowActivity;
import com.ralravik.utils.SpUtils;
import com.renledex.pillowsdk.bluetooth.PillowHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: waiting for the backend replacement's answer with the main looper idled,
 * reading the app's toast (ToastTool shows its text in a TextView), and touching a view as a finger does.
 */
public final class Screens {

    private Screens() {
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the screen");
            }
            Thread.sleep(20);
        }
    }

    /** The text of the last toast shown, or null. */
    public static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** POSTs the form ("key", "value", ...) to the URL through the backend replacement and returns the body. */
    public static String post(String url, String... form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        return new OkHttpClient().newCall(new Request.Builder().url(url).post(body.build()).build())
                .execute().body().string();
    }

    /** Stops the backend replacement but leaves the proxy set to its closed port: every request fails, as offline. */
    public static void offline(Backend backend) {
        int port = backend.port();
        backend.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Idles the main looper until the loading dialog of the last request is dismissed: its answer or failure is in. */
    public static void awaitLoaded() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /** Hands the view one touch event at (x, y) in its own coordinates, then idles the main looper. */
    public static void touch(View view, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Robolectric's VelocityTracker.clear() leaves the samples of earlier gestures, also of
            // earlier tests, in the two pooled trackers: taking both out of the pool gives the
            // view's gesture a new one.
            VelocityTracker.obtain();
            VelocityTracker.obtain();
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the list to its end with a finger on the refresh layout, then drags up once more: load more. */
    public static void loadMore(View refresh, android.widget.AbsListView list) {
        int x = refresh.getWidth() / 2;
        boolean atEnd;
        do {
            atEnd = !list.canScrollVertically(1);
            touch(refresh, MotionEvent.ACTION_DOWN, x, refresh.getHeight() - 10);
            for (int y = refresh.getHeight() - 30; y >= 30; y -= 20) {
                touch(refresh, MotionEvent.ACTION_MOVE, x, y);
            }
            touch(refresh, MotionEvent.ACTION_UP, x, 10);
        } while (!atEnd);
    }

    /**
     * Switches the stand-in pillow on. Robolectric gives each test a new Bluetooth adapter, so
     * PillowHelper's singleton is made anew on it and MyApplication.pillowHelper points at it.
     */
    public static Pillow pillow() throws Exception {
        Field instance = PillowHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Pillow pillow = Pillow.start();
        MyApplication.pillowHelper = PillowHelper.getInstance(RuntimeEnvironment.getApplication());
        return pillow;
    }

    /**
     * Opens the pillow section as the user tab does for this logged-in user: the token and the
     * member info the tab caches (MEMBERINFO's answer) are stored, then PillowActivity starts and
     * draws its first frame, as a phone does before the history arrives.
     */
    public static ActivityController<PillowActivity> openPillow(String token) throws IOException {
        SpUtils.put("token", token);
        SpUtils.put("memberInfo", post(Constant.MEMBERINFO, "user_token", token));
        ActivityController<PillowActivity> screen = Robolectric.buildActivity(PillowActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), PillowActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); // the first frame lays out today's page
        return screen;
    }
}
