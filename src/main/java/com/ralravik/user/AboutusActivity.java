/*
 * Shows a static about screen with a back button and two image buttons; tapping either image
 * button copies a matching string resource to the system clipboard and confirms with a toast.
 * initView finds the views and setListenr attaches listeners to fields that initView assigned, so
 * initView has to run first. Every click is routed through processClick.
 */
package com.ralravik.user;

import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageButton;

import com.ralravik.R;
import com.ralravik.main.BaseActivity;
import com.ralravik.utils.AppUtils;

public class AboutusActivity extends BaseActivity {

    private ImageButton lovoshop;
    private ImageButton lovojf;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_aboutus);
        findViewById(R.id.back).setOnClickListener(this);
        lovoshop = (ImageButton) findViewById(R.id.lovoshop);
        lovojf = (ImageButton) findViewById(R.id.lovojf);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        lovoshop.setOnClickListener(this);
        lovojf.setOnClickListener(this);
    }

    @Override
    protected void processClick(View v) {
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.lovoshop:
                copy(getResources().getString(R.string.lovoshop));
                break;
            case R.id.lovojf:
                copy(getResources().getString(R.string.lovojf));
                break;
        }
    }

    /**
     * Uses the older android.text.ClipboardManager, whose setText replaces the current clipboard
     * text; the toast repeats the copied string inside its message.
     */
    private void copy(String str) {
        ClipboardManager copy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        copy.setText(str);
        AppUtils.showToast(this,"复制"+str+"成功");
    }
}
