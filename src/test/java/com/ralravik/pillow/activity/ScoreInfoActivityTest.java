/*
 * Opens the score details screen with the third night of the week fetched by
 * PillowDataActivityTest.week. It checks that the screen shows the night's score, its summary and
 * one row for each non-zero deduction.
 */
package com.ralravik.pillow.activity;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScoreInfoActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void listsTheNightsDeductions() throws Exception {
        // 张三's oldest night: too short (10), slow to fall asleep (8), too late (6); the rest "0"
        ScoreInfoActivity activity = Robolectric.buildActivity(ScoreInfoActivity.class,
                PillowDataActivityTest.week(ScoreInfoActivity.class, 2)).setup().get();
        assertEquals("58", ((TextView) activity.findViewById(R.id.tv_score)).getText().toString());
        // The expected summary names the same three deductions as the rows below, in the same
        // order.
        assertEquals("睡得太少，入睡慢，睡得晚", ((TextView) activity.findViewById(R.id.scoreevaluate)).getText().toString());
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.scoreinfo_root);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's item and score are joined with a space, and the score view is expected to
            // carry its own dash, so "太晚睡" and "- 6" become "太晚睡 - 6".
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_item)).getText() + " "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.tv_score)).getText());
        }
        // Deductions of "0" get no row, so only three rows are expected.
        assertEquals(Arrays.asList("睡眠时间过短 - 10", "难于入睡 - 8", "太晚睡 - 6"), shown);
    }
}
