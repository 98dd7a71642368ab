/*
 * Shows a pager whose first page is today's pillow fragment and whose later pages show past sleep
 * records fetched from the server. initData and every GitUpTag event call getData, which posts a
 * signed request. On reply, setData rebuilds the pages after today's from friendData, or a single
 * NoDataFragment is put there when no records came back. Selecting a page sets the title from the
 * date of the matching record and toggles the help icon. Both the back key and the leftnext button
 * run exitPillow before finishing.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.event.GitUpTag;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyWebActivity;
import com.ralravik.model.MemberInfo;
import com.ralravik.pillow.adapter.MyFragmentPagerAdapter;
import com.ralravik.pillow.fragment.NoDataFragment;
import com.ralravik.pillow.fragment.PillowFragment;
import com.ralravik.pillow.fragment.PillowFragmentHis;
import com.ralravik.pillow.model.FriendData;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class PillowActivity extends BaseActivity
{

    public ViewPager mViewPager;
    private ImageView leftnext, iv_head, iv_help;
    private MyFragmentPagerAdapter adapter;
    /**
     * This list is shared with the adapter through setListViews. Index 0 stays today's
     * PillowFragment, and later indices hold history pages or one NoDataFragment.
     */
    private ArrayList<Fragment> fragmentList;
    private PillowFragment pillowFragment;
    private TextView tv_title;
    /**
     * The last parsed server reply. setData builds pages from it, and onPageSelected reads record
     * dates from its sleepInfos.
     */
    private FriendData friendData;
    /**
     * The latest GitUpTag event, null until one arrives. setData checks its type to decide whether
     * to jump to page 1 after rebuilding.
     */
    private GitUpTag gitUpTag;

    @Override
    protected void initView()
    {
        setContentView(R.layout.activity_pillow);
        EventBus.getDefault().register(this);
        leftnext = (ImageView) findViewById(R.id.leftnext);
        iv_head = (ImageView) findViewById(R.id.iv_head);
        iv_help = (ImageView) findViewById(R.id.iv_help);
        tv_title = (TextView) findViewById(R.id.tv_title);
        mViewPager = (ViewPager) findViewById(R.id.id_page_vp);
        fragmentList = new ArrayList<Fragment>();
        pillowFragment = new PillowFragment();
        fragmentList.add(pillowFragment);
        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
        mViewPager.setAdapter(adapter);
        // ViewPager raises a limit below 1 up to 1, so the neighbouring page still stays loaded.
        mViewPager.setOffscreenPageLimit(0);
    }

    @Override
    protected void initData()
    {
        getData();
    }

    /**
     * Posts a signed request for the member's sleep records and rebuilds the pages after today's
     * when the reply comes back. A saved "memberInfo" JSON is needed, because its user_id is read
     * while the parameters are built, before any callback runs.
     */
    public void getData()
    {
        Map<String, String> map = new TreeMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("user_id", new Gson().fromJson(SpUtils.getString(this, "memberInfo", ""), MemberInfo.class).data.user_id);
        // The TreeMap orders the keys before signing; sign is added after, so it is left out of
        // its own input.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.GETSEVEN).params(map).tag(this).build().execute(new StringCallback()
        {
            @Override
            public void onError(Call call, Exception e, int arg1)
            {

            }

            @Override
            public void onResponse(String response, int arg1)
            {
                try
                {
                    LogUtils.info(FriendDataActivity.class, "bbbbbbbb==>>" + response);
                    Gson gson = new Gson();
                    friendData = gson.fromJson(response, FriendData.class);
                    // Only a reply with data and at least one sleep record goes to setData. Any
                    // other reply leaves exactly one NoDataFragment at page 1.
                    if (friendData != null && friendData.data != null && friendData.data.sleepInfos.size() > 0)
                    {
                        setData();
                    }
                    else
                    {
                        //耳塞没数据，暂且定这样
                        // A fetch again replaces the history pages behind today's page.
                        fragmentList.subList(1, fragmentList.size()).clear();
                        NoDataFragment pillowFragmentHis = new NoDataFragment();
                        fragmentList.add(pillowFragmentHis);
                        // setListViews hands the changed list to the adapter, and
                        // notifyDataSetChanged makes the pager pick up the new page count.
                        adapter.setListViews(fragmentList);
                        adapter.notifyDataSetChanged();
                    }
                }
                catch (Exception e)
                {

                }
            }
        });

    }

    /**
     * With a GitUpTag of type 1, all history pages are rebuilt and the view jumps to page 1.
     * Otherwise the history pages are rebuilt and the view stays where it is. Each history page
     * gets its index and the full friendData, so page i+1 shows sleepInfos[i]; e.g. 3 entries give
     * pages 0 to 3.
     */
    private void setData()
    {
        if (gitUpTag != null && gitUpTag.type == 1)
        {
            //只移除历史的数据，保留今天的
            pillowFragment = (PillowFragment) fragmentList.get(0);
            fragmentList.clear();
            fragmentList.add(pillowFragment);
            for (int i = 0; i < friendData.data.sleepInfos.size(); i++)
            {
                PillowFragmentHis pillowFragmentHis = new PillowFragmentHis();
                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                bundle.putSerializable("friendData", friendData);
                pillowFragmentHis.setArguments(bundle);
                fragmentList.add(pillowFragmentHis);
            }
            tv_title.setText("今天");
            adapter.setListViews(fragmentList);
            adapter.notifyDataSetChanged();
            // Passing false switches pages without the scroll animation, landing on the newest
            // history page, which shows sleepInfos[0].
            mViewPager.setCurrentItem(1, false);
        }
        else
        {
            // A fetch again replaces the history pages behind today's page.
            fragmentList.subList(1, fragmentList.size()).clear();
            for (int i = 0; i < friendData.data.sleepInfos.size(); i++)
            {
                PillowFragmentHis pillowFragmentHis = new PillowFragmentHis();
                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                bundle.putSerializable("friendData", friendData);
                pillowFragmentHis.setArguments(bundle);
                fragmentList.add(pillowFragmentHis);
            }
            tv_title.setText("今天");
            adapter.setListViews(fragmentList);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Takes the part of begin_sleep_time before the first space and compares it with the current
     * date formatted as yyyy-MM-dd. A match returns the today label; otherwise the date part comes
     * back unchanged. A value with no space is compared whole.
     */
    private String JudgeData(String begin_sleep_time)
    {
        String str = begin_sleep_time.split(" ")[0];
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String datestr = dateFormat.format(new Date());
        if (str.equals(datestr))
        {
            str = "今天";
        }
        return str;
    }

    @Override
    protected void setListenr()
    {
        leftnext.setOnClickListener(this);
        iv_head.setOnClickListener(this);
        iv_help.setOnClickListener(this);
        // Titles follow the record index. Every page n of 2 or more shows the date of
        // sleepInfos[n-1], so page 3 shows sleepInfos[2], and every page from 7 on uses
        // sleepInfos[6].
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override
            public void onPageSelected(int arg0)
            {
                // Page 0 is today's page, the only one where the help icon is always shown.
                if (arg0 == 0)
                {
                    tv_title.setText("今天");
                    iv_help.setVisibility(View.VISIBLE);
                }
                else if (arg0 == 1)
                {
                    // Page 1 may hold the NoDataFragment, so the records are checked before
                    // sleepInfos[0] is read. Without records the title is blank and help stays
                    // visible.
                    if (friendData != null && friendData.data != null && friendData.data.sleepInfos.size() > 0)
                    {
                        iv_help.setVisibility(View.GONE);
                        tv_title.setText(JudgeData(friendData.data.sleepInfos.get(0).begin_sleep_time));
                    }
                    else
                    {
                        iv_help.setVisibility(View.VISIBLE);
                        tv_title.setText("");
                    }
                }
                else if (arg0 == 2)
                {
                    // Pages 2 and above exist only after setData has added at least two history
                    // pages, so these branches read friendData without a check.
                    iv_help.setVisibility(View.GONE);
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(1).begin_sleep_time));
                }
                else if (arg0 == 3)
                {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(2).begin_sleep_time));
                }
                else if (arg0 == 4)
                {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(3).begin_sleep_time));
                }
                else if (arg0 == 5)
                {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(4).begin_sleep_time));
                }
                else if (arg0 == 6)
                {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(5).begin_sleep_time));
                }
                else
                {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(6).begin_sleep_time));
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0)
            {

            }
        });
    }

    @Override
    protected void processClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_head:
                Intent intent = new Intent(this, PillowAssistantActivity.class);
                startActivity(intent);
                break;
            case R.id.leftnext:
                finishac();
                break;
            case R.id.iv_help:
                Intent intent1 = new Intent(this, MyWebActivity.class);
                intent1.putExtra("title", getString(R.string.pillowhelp));
                // Help opens MyWebActivity with the pillow help title and a fixed page address.
                intent1.putExtra("url", "https://m.sleephelp.example/notice/1315.htm");
                startActivity(intent1);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is routed through finishac, so exitPillow runs before the activity closes. Other
        // keys keep the default handling.
        boolean flag = false;
        // 点击返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finishac();
        }
        else
        {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;

    }

    private void finishac()
    {
        exitPillow();
        finish();
    }

    /**
     * Events arrive on the main thread and trigger a fresh fetch. The tag is stored right after
     * the request is sent, and the reply is handled in a later callback, where setData reads it.
     */
    public void onEventMainThread(GitUpTag gitUpTag)
    {
        getData();
        this.gitUpTag = gitUpTag;
    }

    @Override
    protected void onDestroy()
    {
        // This matches the register call in initView, so the bus stops delivering GitUpTag events
        // once the activity is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
