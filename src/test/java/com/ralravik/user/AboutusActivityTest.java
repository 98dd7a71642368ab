/*
 * Opens AboutusActivity and checks that tapping each of two views copies the matching string
 * resource to the system clipboard, and that the first copy raises a toast built around that
 * string.
 */
package com.ralravik.user;

import android.content.ClipboardManager;
import android.content.Context;

import com.ralravik.R;
import com.ralravik.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AboutusActivityTest {

    @Test
    public void copiesEachTextToTheClipboard() {
        AboutusActivity activity = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        activity.findViewById(R.id.lovoshop).performClick();
        assertEquals(activity.getString(R.string.lovoshop), clipboard.getText().toString());
        assertEquals("复制" + activity.getString(R.string.lovoshop) + "成功", Screens.toast());
        // The second tap overwrites the clipboard, so reading it again checks the second view
        // apart from the first.
        activity.findViewById(R.id.lovojf).performClick();
        assertEquals(activity.getString(R.string.lovojf), clipboard.getText().toString());
    }
}
