package com.ralravik.user;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GiftRecordActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", "seed-token-zhangsan");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void showsExpiredThenReceivedGiftsTagged() throws Exception {
        GiftRecordActivity activity = Robolectric.buildActivity(GiftRecordActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        assertEquals(Arrays.asList("午睡枕", "已过期"), row(list.getChildAt(0)));
        assertEquals(Arrays.asList("枕套", "已领取"), row(list.getChildAt(1)));
        assertEquals(Arrays.asList("giftlist"), backend.calls());
    }

    private static java.util.List<String> row(View row) {
        return Arrays.asList(((TextView) row.findViewById(R.id.goods_name)).getText().toString(),
                ((TextView) row.findViewById(R.id.gift_type)).getText().toString());
    }
}
