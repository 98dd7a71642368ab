/*
 * Shows a friend's recent sleep records as swipeable pages, one PillowFragmentFriendHis per
 * record. initView reads the friend's id, name and list entry from the intent and attaches an
 * empty pager. initData then loads the avatar and posts a signed form request for the records. The
 * reply is parsed into friendData, which setData turns into pages. The page listener also reads
 * friendData to title each page with its record's date, shown as 今天 when that date is today.
 * Tapping the avatar opens the friend's profile screen.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.imageload.ImageManager;
import com.ralravik.main.BaseActivity;
import com.ralravik.pillow.adapter.MyFragmentPagerAdapter;
import com.ralravik.pillow.fragment.PillowFragmentFriendHis;
import com.ralravik.pillow.model.FriendData;
import com.ralravik.pillow.model.FriendsList;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class FriendDataActivity extends BaseActivity {


    private FriendData friendData;
    private MyFragmentPagerAdapter adapter;

    private ImageView leftnext, iv_head;
    private TextView tv_title, tv_user_name;
    private int user_id;
    private String user_name;
    private ArrayList<Fragment> fragmentList;
    private FriendsList.DataEntity.FriendsListEntity friendInfo2;
    public ViewPager mViewPager;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_pillow_frienddata);
        Bundle bundle = getIntent().getExtras();
        user_id = bundle.getInt("user_id",0);
        user_name = bundle.getString("user_name");
        friendInfo2 = (FriendsList.DataEntity.FriendsListEntity)bundle.getSerializable("friendInfo2");
        leftnext = (ImageView) findViewById(R.id.leftnext);
        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_user_name = (TextView) findViewById(R.id.user_name);
        tv_user_name.setText(TextUtils.isEmpty(user_name)?"":user_name);
        mViewPager = (ViewPager) findViewById(R.id.id_page_vp);
        fragmentList = new ArrayList<Fragment>();
        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
        mViewPager.setAdapter(adapter);
        // The pager starts empty; fragments are added only when the server reply reaches setData.
        // With an offscreen limit of 1, one page on each side of the current one is kept created.
        mViewPager.setOffscreenPageLimit(1);
    }

    @Override
    protected void initData() {
        // friendInfo2 comes only from the intent extras, so the caller must pass it.
        ImageManager.getImageManager().loadCircleImage(friendInfo2.head_img_url,iv_head);
        getFriendData();
    }

    @Override
    protected void setListenr() {
        leftnext.setOnClickListener(this);
        iv_head.setOnClickListener(this);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // Page position maps to the sleep record with the same index, so page 3 is titled
                // from sleepInfos.get(3). Any position above 5 reads index 6.
                if (position == 0) {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(0).begin_sleep_time));
                } else if (position == 1) {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(1).begin_sleep_time));
                } else if (position == 2) {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(2).begin_sleep_time));
                } else if (position == 3) {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(3).begin_sleep_time));
                } else if (position == 4) {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(4).begin_sleep_time));
                } else if (position == 5) {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(5).begin_sleep_time));
                } else {
                    tv_title.setText(JudgeData(friendData.data.sleepInfos.get(6).begin_sleep_time));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.leftnext:
                finishac();
                break;
            case R.id.iv_head:
                Intent intent = new Intent(this, FriendsInfoActivity.class);
                Bundle bundle = new Bundle();
                // friendType 4 makes FriendsInfoActivity show the cancel button with the waiting
                // label invisible, filled from friendInfo2.
                bundle.putInt("friendType",4);
                bundle.putSerializable("friendInfo2",friendInfo2);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    private void finishac() {
        finish();
    }

    private void getFriendData() {
        // A TreeMap keeps the keys sorted (app_key, cv, timestamp, user_id, user_token), so the
        // signature is always computed over the same parameter order.
        Map<String, String> map = new TreeMap<> ();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token",SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp",DateUtils.getDateStr());
        map.put("user_id",user_id+"");
        // sign is derived before it is put into the map, so it covers only the five entries above.
        // A parameter added after this line would not be covered.
        String sign =  ParamsUtils.stringToMD5(map);
        map.put("sign",sign);
        PostFormBuilder builder = OkHttpUtils
                .post()
                .url(Constant.GETSEVEN);
        builder.params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {

                    // Network errors are ignored, and the pager then stays empty with no title.
                    @Override
                    public void onError(Call call, Exception e, int i) {
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        try {
                            LogUtils.info(FriendDataActivity.class,"bbbbbbbb==>>" + s);
                            Gson gson = new Gson();
                            friendData = gson.fromJson(s, FriendData.class);
                            // Pages are built only when the reply holds at least one sleep record;
                            // otherwise the server's msg is shown. Any exception during parsing or
                            // display is caught and dropped.
                            if(friendData!= null && friendData.data != null && friendData.data.sleepInfos.size()>0) {
                                setData();
                            }else{
                                AppUtils.showToast(FriendDataActivity.this,friendData.msg);
                            }
                        }catch (Exception e){

                        }
                    }
                });
    }

    /**
     * 填充数据
     */
    private void setData() {
        // Creates one fragment per record, each given its own index and the whole friendData, so
        // each page reads its record from the shared object.
        for (int i = 0; i < friendData.data.sleepInfos.size(); i++) {
            PillowFragmentFriendHis pillowFragmentHis = new PillowFragmentFriendHis();
            Bundle bundle = new Bundle();
            bundle.putInt("index",i);
            bundle.putSerializable("friendData",friendData);
            pillowFragmentHis.setArguments(bundle);
            fragmentList.add(pillowFragmentHis);
        }
        // Set here for page 0 because ViewPager does not call onPageSelected for the initial page.
        tv_title.setText(JudgeData(friendData.data.sleepInfos.get(0).begin_sleep_time));
        // The adapter already holds fragmentList from initView. Passing it again and notifying
        // makes the pager pick up the new pages.
        adapter.setListViews(fragmentList);
        adapter.notifyDataSetChanged();
    }

    /**
     * 判断日期是否为今天
     */
    private String JudgeData(String string) {
        // The text before the first space is taken as the date part, and a value without a space
        // is compared whole. If it equals today's yyyy-MM-dd string in the device time zone, 今天 is
        // returned; otherwise the date part is returned unchanged.
        String temp = string.split(" ")[0];
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String datestr = dateFormat.format(new Date());
        String date;
        if (temp.equals(datestr)) {
            date = "今天";
        } else {
            date = temp;
        }
        return date;
    }
}
