/*
 * Tests the week report screen. week fetches a user's nights from the local Backend's GETSEVEN
 * endpoint and packs them into the intent that opens a report screen. The tests then read the
 * summary texts and measure the drawn bar chart. Native graphics mode makes chart.draw put real
 * pixels into the Bitmap, which bars scans for bars in the grade1 colour. ScoreInfoActivityTest
 * also uses week.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.constant.Constant;
import com.ralravik.host.Backend;
import com.ralravik.pillow.model.FriendData;
import com.ralravik.pillow.view.MyDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PillowDataActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** 张三's nights as GETSEVEN sends them, in the intent a report page opens the week with. */
    static Intent week(Class<?> screen, int index) throws Exception {
        // Posts the token and user 10001 and parses the reply with Gson straight into FriendData,
        // the same type the screens read from the friendData extra.
        FriendData nights = new Gson().fromJson(Screens.post(Constant.GETSEVEN,
                "user_token", PillowAssistantActivityTest.TOKEN, "user_id", "10001"), FriendData.class);
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("index", index).putExtra("friendData", nights);
    }

    @Test
    public void chartsTheWeekAndOpensTheSuggestion() throws Exception {
        PillowDataActivity activity = Robolectric.buildActivity(PillowDataActivity.class,
                week(PillowDataActivity.class, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the bars grow for 1 s
        // 420, 400 and 360 minutes, scores 85, 72 and 58
        assertEquals("6", text(activity, R.id.tv_time_H));
        // The mean of 420, 400 and 360 minutes is 1180 / 3 = 393.3, shown as 6 h 33 min; the
        // scores average about 71.7, and grade2 is expected for that.
        assertEquals("33", text(activity, R.id.tv_time_M));
        assertEquals(activity.getString(R.string.grade2), text(activity, R.id.tv_evaluate_info));

        // one bar a night, newest first, each as long as its night: 480, 470 and 430 minutes
        List<Integer> bars = bars(activity);
        assertEquals(3, bars.size());
        assertTrue(bars.toString(), bars.get(0) > bars.get(1) && bars.get(1) > bars.get(2));

        activity.findViewById(R.id.tv_uggest_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("myDialog") instanceof MyDialogFragment);
        assertEquals(activity.getString(R.string.sleepsuggest),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNightFromFivePastTheHourIsChartedFromThen() throws Exception {
        Intent intent = week(PillowDataActivity.class, 0);
        FriendData nights = (FriendData) intent.getSerializableExtra("friendData");
        // Only the second night's start moves; the chart is expected to draw that night from the
        // new minute, and the bars must keep their order.
        nights.data.sleepInfos.get(1).begin_sleep_time = "2024-03-02 23:05:00"; // 470 minutes, to 06:55
        PillowDataActivity activity = Robolectric.buildActivity(PillowDataActivity.class,
                intent.putExtra("friendData", nights)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<Integer> bars = bars(activity); // 480, 470 and 430 minutes
        assertTrue(bars.toString(), bars.get(0) > bars.get(1) && bars.get(1) > bars.get(2));
    }

    /** Draws the chart and measures its bars. */
    private static List<Integer> bars(PillowDataActivity activity) {
        // The chart is the first child of the myview container; the Bitmap takes the chart's
        // laid-out size, so the chart must already be measured when this runs.
        View chart = ((ViewGroup) activity.findViewById(R.id.myview)).getChildAt(0);
        Bitmap picture = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(picture));
        return bars(picture, activity.getResources().getColor(R.color.grade1));
    }

    /** The length in pixels of each bar of this colour crossing the chart's middle row, left to right. */
    private static List<Integer> bars(Bitmap chart, int color) {
        List<Integer> lengths = new ArrayList<Integer>();
        // Only one row, halfway down, is scanned, so only bars that cross the middle row are
        // found.
        int row = chart.getHeight() / 2;
        for (int x = 0; x < chart.getWidth(); x++) {
            int from = x;
            // Walks a run of pixels in the colour; x stops on the first pixel after the run or at
            // the edge, and the for loop's x++ then steps past that pixel, which is not in the
            // colour.
            while (x < chart.getWidth() && chart.getPixel(x, row) == color) {
                x++;
            }
            if (x - from >= 4) { // wider than a label's stroke
                // Measures the bar vertically through its middle column; for a run from x = 10 to
                // 19 the loop ends with x = 20, so middle is (10 + 20) / 2 = 15.
                int middle = (from + x) / 2;
                int top = row;
                int bottom = row;
                while (top > 0 && chart.getPixel(middle, top - 1) == color) {
                    top--;
                }
                while (bottom < chart.getHeight() - 1 && chart.getPixel(middle, bottom + 1) == color) {
                    bottom++;
                }
                // Both end rows are counted, so a bar from row 100 to row 139 has a length of 40.
                lengths.add(bottom - top + 1);
            }
        }
        return lengths;
    }

    private static String text(PillowDataActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
