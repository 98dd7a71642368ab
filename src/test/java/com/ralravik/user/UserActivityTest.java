/*
 * Checks the standalone user screen against the test backend. The first test makes the backend
 * offer a newer version and waits for the member's nickname and an update dialog. It then takes
 * the backend offline and confirms that a failed download shows the network-error message and
 * leaves the confirm button enabled. The second test recreates the activity and counts
 * UserFragment instances.
 */
package com.ralravik.user;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.dialog.UpdateDialog;
import com.ralravik.host.Backend;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", PersonalInfoActivityTest.TOKEN); // as registering leaves it
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void showsTheUserTabAndOffersANewVersionWhoseFailedDownloadCanBeTriedAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's storage, for the download
        // This makes the backend offer version "2.0.0", which is newer than the "1.0.0" the
        // settings screen shows, so the screen should propose an update.
        backend.offerVersion("2.0.0", 0);
        final UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        // The nickname and the dialog may appear in either order, so both are awaited in one
        // condition.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return "王五".equals(((TextView) activity.findViewById(R.id.user_nickname)).getText().toString())
                        && dialog instanceof UpdateDialog && dialog.isShowing();
            }
        });
        // backend.calls() lists the requests it served, which proves the dialog came from a
        // version check.
        assertTrue(backend.calls().contains("version"));

        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        View sure = dialog.findViewById(R.id.btn_sure);
        // The backend goes offline before the click, so the download triggered by the confirm
        // button must fail.
        Screens.offline(backend);
        sure.performClick();
        final TextView message = (TextView) dialog.findViewById(R.id.tv_message);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The dialog reports the failure in its own message view, so that view is polled
                // rather than a toast.
                return "网络异常，请稍后重试".equals(message.getText().toString());
            }
        });
        assertTrue(sure.isEnabled()); // to be tried again
    }

    @Test
    public void aRecreatedScreenShowsOneUserTab() {
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class).setup();
        // recreate() rebuilds the activity and the fragments the fragment manager restores with
        // it.
        controller.recreate();
        // Idling the main looper runs pending fragment transactions, so the count covers every
        // added fragment.
        shadowOf(Looper.getMainLooper()).idle();
        int tabs = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            tabs += f instanceof UserFragment ? 1 : 0;
        }
        // Exactly one UserFragment is expected, so a restored fragment must not be joined by a
        // freshly added duplicate.
        assertEquals(1, tabs);
    }
}
