/*
 * Robolectric tests of the personal info screen, plus two helpers the package's other tests reuse.
 * open() stores the TOKEN login and builds the screen with a fresh MEMBERINFO answer as its extra.
 * memberInfo() asks the backend again, so after an edit it shows what was actually saved. Each
 * test performs one edit the way a user would: copying the id, choosing a gender, setting the
 * birthday on a wheel picker, or picking and cropping an avatar. It then waits for the screen to
 * update and checks that MEMBERINFO reports the change.
 */
package com.ralravik.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.constant.Constant;
import com.ralravik.datepicker.WheelView;
import com.ralravik.host.Backend;
import com.ralravik.model.MemberInfo;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {

    /**
     * Other tests in this package log in with this token as well.
     */
    static final String TOKEN = "b7e1c04a9d3f4e52a6c8d0f1e2a3b4c5"; // 王五's, in the seed

    private Backend backend;
    private ActivityController<PersonalInfoActivity> controller;
    private PersonalInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        controller = open();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        backend.stop();
    }

    /** Logs in as the app stores it and opens the screen with MEMBERINFO's answer, as UserFragment does. */
    static ActivityController<PersonalInfoActivity> open() throws Exception {
        // Stored first, so the login is in place before the screen is created.
        SpUtils.put("token", TOKEN);
        Intent info = new Intent(Intent.ACTION_MAIN);
        info.setClassName("com.ralravik", PersonalInfoActivity.class.getName());
        // Fetched live, so the screen starts from whatever the backend holds now, including edits
        // made earlier in the same test.
        info.putExtra("memberinfo", memberInfo());
        return Robolectric.buildActivity(PersonalInfoActivity.class, info).setup();
    }

    static MemberInfo memberInfo() throws Exception {
        // Screens.post sends the form fields to the MEMBERINFO endpoint and returns the response
        // body, parsed here with Gson.
        return new Gson().fromJson(Screens.post(Constant.MEMBERINFO, "user_token", TOKEN), MemberInfo.class);
    }

    @Test
    public void copiesTheUserIdAndChoosesTheGender() throws Exception {
        assertEquals("10003", text(R.id.info_number));
        // Copying puts the shown id on the system clipboard and toasts.
        activity.findViewById(R.id.info_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("10003", clipboard.getText().toString());
        assertEquals("复制成功", Screens.toast());

        activity.findViewById(R.id.rl_gender).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup items = (ViewGroup) sheet.findViewById(R.id.lLayout_content);
        assertEquals("男", ((TextView) items.getChildAt(0)).getText().toString());
        // The sheet closes on the tap. The label updates only after the change is sent, so the
        // test waits for it.
        items.getChildAt(1).performClick(); // 女
        assertFalse(sheet.isShowing());
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "女".equals(text(R.id.tv_gender));
            }
        });
        assertEquals("女", memberInfo().data.sex);
    }

    @Test
    public void setsTheBirthdayOnceWithTheDatePicker() throws Exception {
        activity.findViewById(R.id.rl_birthday).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the dialog out
        WheelView year = (WheelView) picker.findViewById(R.id.wheel_first);
        // The wheel's item index counts years from 1900, so item 124 would be 2024.
        int thisYear = 1900 + year.getCurrentItem();
        // The 5 px past three item heights keeps the offset just beyond the third item.
        drag(year, 3 * year.getItemHeight() + 5); // three years back
        assertEquals(thisYear - 3, 1900 + year.getCurrentItem());
        picker.findViewById(R.id.picker_confirm).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(R.id.tv_birthday).isEmpty();
            }
        });
        String birthday = text(R.id.tv_birthday);
        // The birthday is saved as year-month-day with two-digit month and day.
        assertTrue(birthday, birthday.matches((thisYear - 3) + "-\\d{2}-\\d{2}"));
        assertEquals(birthday, memberInfo().data.birthday);

        activity.findViewById(R.id.rl_birthday).performClick(); // set once: no picker any more
        // No new dialog was created, so the latest one is still the first picker.
        assertSame(picker, ShadowDialog.getLatestDialog());
    }

    @Test
    public void uploadsTheCroppedAvatarAndMemberInfoServesIt() throws Exception {
        ShadowActivity screen = shadowOf(activity);
        activity.findViewById(R.id.rl_head).performClick();
        // The avatar row asks for a result from a gallery pick of any image type.
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // the gallery hands back a content Uri of the chosen photo
        Uri photo = Uri.parse("content://media/external/images/media/42");
        // An 800×600 solid PNG is registered under the content Uri, so the screen and the crop
        // step below can both open it through the content resolver.
        Bitmap original = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        original.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        // the crop app reads that photo and writes the square JPEG the intent asks for
        Intent crop = screen.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());
        // The crop intent asks for a 600×600 output.
        int size = crop.getIntExtra("outputX", 0);
        assertEquals(600, size);
        assertEquals(size, crop.getIntExtra("outputY", 0));
        Bitmap source = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(crop.getData()));
        // Acting as the crop app: an 800×600 source gives side 600, offset (100, 0). The square is
        // scaled to 600 and written as JPEG to the Uri the intent names.
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        File out = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        FileOutputStream jpeg = new FileOutputStream(out);
        Bitmap.createScaledBitmap(square, size, size, true).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        jpeg.close();
        // An empty result intent is enough: the screen reads the cropped image from the output
        // file it named.
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent());

        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "头像上传成功".equals(Screens.toast());
            }
        });
        String headImg = memberInfo().data.head_img;
        // The new avatar URL points at the backend's own host.
        assertTrue(headImg, headImg.startsWith("http://" + Backend.API_HOST + "/"));
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(headImg).build()).execute().body().bytes();
        // The served image must match byte for byte the JPEG written during the crop, so the
        // upload is not re-encoded on the way.
        assertArrayEquals(Files.readAllBytes(out.toPath()), served);
    }

    /** Drags the wheel down by dy pixels, holds still, lets go, and lets it settle. */
    private static void drag(WheelView wheel, int dy) {
        // Event times are built from one base so the wheel sees a steady 20 ms cadence.
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each a tenth of dy. With dy = 3×itemHeight + 5, each step is about 0.3
            // items.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // The same position again, 400 ms later, so the release follows a pause in movement.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y + dy, 0));
        // A second of main-looper time lets the wheel finish settling before the caller reads its
        // current item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
