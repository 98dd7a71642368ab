/*
 * Drives MainActivity under Robolectric against the local backend replacement. The tests cover tab
 * switching, the login gate on the user tab, the "where" extra choosing the tab, and the double
 * back press that exits. They also cover the version check that offers an update, downloads the
 * APK and hands it to the installer. Each test starts a new backend in setUp and stops it in
 * tearDown. assertShown requires exactly one visible fragment, of the expected class.
 */
package com.ralravik;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralravik.dialog.UpdateDialog;
import com.ralravik.find.FindFragment;
import com.ralravik.home.NewHomeFragment;
import com.ralravik.host.Backend;
import com.ralravik.login.LoginActivity;
import com.ralravik.nearbyshop.NearbyShopFragment;
import com.ralravik.shopping.ShoppingFragment;
import com.ralravik.user.UserFragment;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        // The update download writes its file to external storage, so storage is reported as
        // mounted before any activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void eachTabShowsItsFragmentAndTheUserTabAsksForLoginFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertShown(main, NewHomeFragment.class);
        click(main, R.id.nearby_shop);
        assertShown(main, NearbyShopFragment.class);
        click(main, R.id.radio_find);
        assertShown(main, FindFragment.class);
        click(main, R.id.radio_shopping);
        assertShown(main, ShoppingFragment.class);

        // Without a stored token, the user tab starts login and leaves the shopping fragment
        // shown.
        click(main, R.id.radio_user);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertShown(main, ShoppingFragment.class);

        // A stored token counts as logged in, so the same tap starts nothing and shows the user
        // fragment.
        SpUtils.put("token", "seed-token-zhangsan");
        click(main, R.id.radio_user);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertShown(main, UserFragment.class);
    }

    @Test
    public void theWhereExtraPicksTheTabOnResume() {
        // MainActivity reads "where" when it resumes, and "btnshopping" both shows the shopping
        // fragment and checks its radio button.
        Intent intent = new Intent().putExtra("where", "btnshopping");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertShown(main, ShoppingFragment.class);
        assertTrue(((RadioButton) main.findViewById(R.id.radio_shopping)).isChecked());
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press only shows the quit toast and keeps the activity open.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.quit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // The second press exits the process. This manager turns the exit into a SecurityException
        // that carries the status, so the JVM running the tests survives. It allows every other
        // permission check.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Reached only if the second press did not try to exit.
            throw new AssertionError("the second back did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The earlier manager is restored whether or not the exit happened, so later tests run
            // without this one.
            System.setSecurityManager(before);
        }
        // Besides calling exit, the second press also finished the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // The backend answers the version check with 1.1.0. With 0 as the second argument, the
        // update is optional and cancel stays visible; the later test passes 1 for a forced
        // update.
        backend.offerVersion("1.1.0", 0);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The version check answers asynchronously, so the dialog is awaited while the looper is
        // idled.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof UpdateDialog;
            }
        });
        final UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals("1. 修复已知问题\n2. 优化睡眠报告", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());

        // Confirming downloads the APK. The activity finishes once it hands the file to the
        // installer, which is the condition awaited.
        dialog.findViewById(R.id.btn_sure).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.isFinishing();
            }
        });
        // The install intent must be a VIEW of the downloaded file with the package-archive MIME
        // type. A length equal to Backend.APK shows that the whole body was written.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/ralravik.apk"), apk);
        assertEquals(Backend.APK.length, apk.length());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_progress)).getText().toString());
    }

    @Test
    public void aForcedUpdateHidesCancelAndItsFailedDownloadCanBeTriedAgainAndTheSameVersionShowsNothing() throws Exception {
        // With the backend's default version, the check is still made but no dialog appears. The
        // sleep gives the request time to answer before the looper is idled and the checks run.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.calls().contains("version"));
        assertNull(ShadowDialog.getLatestDialog());

        // A forced update: 1 hides cancel, and the sure button reads confirm_update.
        backend.offerVersion("1.1.0", 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof UpdateDialog;
            }
        });
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(dialog.getContext().getString(R.string.confirm_update), ((Button) dialog.findViewById(R.id.btn_sure)).getText().toString());

        final View sure = dialog.findViewById(R.id.btn_sure);
        // offline stops the backend and leaves the proxy on its closed port, so the download
        // request fails.
        Screens.offline(backend);
        sure.performClick();
        // The sure button is enabled again once the download has failed, so its enabled state
        // marks the failure.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sure.isEnabled();
            }
        });
        assertEquals("网络异常，请稍后重试", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // A new backend lets the retry succeed. The retry is then made by touch events, as the
        // next line notes.
        backend = Backend.start();
        Screens.touch(sure, MotionEvent.ACTION_DOWN, 5, 5); // a finger, as a disabled button ignores it
        Screens.touch(sure, MotionEvent.ACTION_UP, 5, 5);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.isFinishing();
            }
        });
        // The retried download reaches the installer just as the optional update does.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling runs the posted work, so the tab's fragment is shown before assertShown reads the
        // fragments.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertShown(MainActivity main, Class<?> fragment) {
        int visible = 0;
        // Only visible fragments are counted, because earlier tabs' fragments stay in the manager.
        // Exactly one must be visible.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                visible++;
                assertEquals(fragment, f.getClass());
            }
        }
        assertEquals(1, visible);
    }
}
