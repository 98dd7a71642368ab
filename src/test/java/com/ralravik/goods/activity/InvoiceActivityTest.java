/*
 * Tests the invoice screen by registering the test itself on the default EventBus for
 * InvoiceSelect, as the checkout does, and recording each event posted. Saving without choosing a
 * title posts type 0 with an empty name and ignores any typed text; choosing checkbox2 posts type
 * 1 with the trimmed title. Each save finishes its screen.
 */
package com.ralravik.goods.activity;

import android.widget.EditText;

import com.ralravik.R;
import com.ralravik.model.InvoiceSelect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InvoiceActivityTest {

    /**
     * Filled in posting order: the untitled save first, then the titled one.
     */
    private final List<InvoiceSelect> posted = new ArrayList<InvoiceSelect>();

    @Before
    public void setUp() {
        EventBus.getDefault().register(this); // as the checkout listens
    }

    @After
    public void tearDown() {
        // Unregistering keeps later tests from delivering events to this instance.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The default bus finds this handler by its onEvent name prefix, and MainThread selects
     * delivery on the main thread.
     */
    public void onEventMainThread(InvoiceSelect invoiceSelect) {
        posted.add(invoiceSelect);
    }

    @Test
    public void postsNoInvoiceOrTheTypedTitleAndCloses() {
        InvoiceActivity none = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
        ((EditText) none.findViewById(R.id.inputinv)).setText("不该带上的抬头");
        none.findViewById(R.id.inv_save).performClick();
        assertTrue(none.isFinishing());

        InvoiceActivity titled = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
        titled.findViewById(R.id.checkbox2).performClick();
        ((EditText) titled.findViewById(R.id.inputinv)).setText(" 某某科技有限公司 ");
        titled.findViewById(R.id.inv_save).performClick();
        assertTrue(titled.isFinishing());

        // No wait is used, so both events must already have been delivered when the saves return.
        assertEquals(2, posted.size());
        assertEquals(0, posted.get(0).type);
        assertEquals("", posted.get(0).name);
        assertEquals(1, posted.get(1).type);
        assertEquals("某某科技有限公司", posted.get(1).name);
    }
}
