/*
 * Shows the first-run guide only once. If the "is_guide" preference is already true, it goes
 * straight to SplashActivity. Otherwise it shows five guide pages and saves the flag at once.
 * Moving on happens when the last page is selected or a GoSplash event arrives, and
 * startMainActivity finishes this screen in both cases.
 */
package com.ralravik.main;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.ralravik.R;
import com.ralravik.pillow.view.WebComeItem;
import com.ralravik.utils.SpUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {

    @Override
    protected void initView() {
        setContentView(R.layout.activity_guide);
        // Registers for EventBus events here. The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initData() {
        Boolean is_welcome = SpUtils.getBoolean(this, "is_guide",false);
        if(is_welcome){
            startMainActivity();
        }else{
            showWelcome();
        }
    }

    @Override
    protected void setListenr() {

    }

    @Override
    protected void processClick(View view) {

    }

    /**
     * A GoSplash event posted from anywhere skips the rest of the guide. The onEventMainThread
     * name makes EventBus deliver it on the UI thread.
     */
    public void onEventMainThread(GoSplash goSplash) {
        startMainActivity();
    }

    private void startMainActivity(){
        Intent main = new Intent(this, SplashActivity.class);
        startActivity(main);
        finish();
    }

    private void showWelcome() {
        ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
        try {
            final ArrayList<LinearLayout> item = new ArrayList<>();
            // The pages are ordered 1, 2, 3, 4 and then 0, so the item built with 0 sits at index
            // 4, the last page.
            item.add(new WebComeItem(this, 1));
            item.add(new WebComeItem(this, 2));
            item.add(new WebComeItem(this, 3));
            item.add(new WebComeItem(this, 4));
            item.add(new WebComeItem(this, 0));

            viewpager.setAdapter(new welComeAdapter(item));
            viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // With five items, selecting index 4 leaves the guide. Swiping onto the final
                    // page is enough, and no tap is needed.
                    if (position == item.size() - 1) {
                        startMainActivity();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // The flag is saved as soon as the pager is set up, so leaving the app mid-guide still
            // skips it on the next launch. The catch saves the flag too, so a failure while
            // building pages does not show the guide again.
            SpUtils.put("is_guide", true);
        } catch (Exception e) {
            SpUtils.put("is_guide", true);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
