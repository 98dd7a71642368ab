/*
 * Shows one friend's profile and lets the user follow them, cancel a follow, or accept or reject a
 * follow request, depending on friendType from the intent. selectShowType picks the visible
 * buttons and whether the name and avatar come from friendInfo or friendInfo2. Each action posts a
 * signed form request and closes the screen on a success code. A remark typed into remarkname is
 * kept locally as a JSON list under the pillownickname key. saveNickName and removeNickName
 * rewrite that list when the user follows, accepts, cancels or leaves the screen.
 */
package com.ralravik.pillow.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.imageload.ImageManager;
import com.ralravik.main.BaseActivity;
import com.ralravik.pillow.model.FriendConcern;
import com.ralravik.pillow.model.FriendInfo;
import com.ralravik.pillow.model.FriendsList;
import com.ralravik.pillow.model.Nickname;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class FriendsInfoActivity extends BaseActivity {

    private ImageView user_head_iv;
    private TextView nickname;
    private FriendInfo friendInfo;
    private FriendsList.DataEntity.FriendsListEntity friendInfo2;
    private EditText remarkname;
    private Button concern;
    private TextView waitagree, tvinfo;
    private Button cancelconcern, agree, noagree;
    private int friendType;
    private String phonenumber;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_friendsinfo);
        Bundle bundle = getIntent().getExtras();
        // friendType sets the screen mode. Types 2, 3 and 4 read friendInfo2, and any other value
        // (0 by default) reads friendInfo, so the caller must pass the extra that matches the
        // type.
        friendType = bundle.getInt("friendType", 0);
        friendInfo = (FriendInfo) bundle.getSerializable("friendInfo");
        friendInfo2 = (FriendsList.DataEntity.FriendsListEntity)bundle.getSerializable("friendInfo2");
        // phonenumber is used only by concern(), where it is sent as s_user_name.
        phonenumber = bundle.getString("phonenumber");
        // Back gets its listener here and the action buttons get theirs in setListenr. Every click
        // is handled in processClick.
        findViewById(R.id.back).setOnClickListener(this);
        user_head_iv = (ImageView) findViewById(R.id.user_head_iv);
        nickname = (TextView) findViewById(R.id.nickname);
        remarkname = (EditText) findViewById(R.id.remarkname);

        concern = (Button) findViewById(R.id.concern);
        waitagree = (TextView) findViewById(R.id.waitagree);
        cancelconcern = (Button) findViewById(R.id.cancelconcern);
        tvinfo = (TextView) findViewById(R.id.tvinfo);
        agree = (Button) findViewById(R.id.agree);
        noagree = (Button) findViewById(R.id.noagree);

        selectShowType();

    }

    @Override
    protected void initData() {
    }

    @Override
    protected void setListenr() {
        concern.setOnClickListener(this);
        cancelconcern.setOnClickListener(this);
        agree.setOnClickListener(this);
        noagree.setOnClickListener(this);
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                nickName();
                break;
            case R.id.concern:
                concern();
                break;
            case R.id.cancelconcern:
                // The toast text passed here also decides how cancelconcern updates the local
                // remarks. 取消关注成功 removes the saved remark and 已同意 saves one. 拒绝成功 leaves them
                // untouched, although it uses the same URL as cancel.
                cancelconcern(Constant.CANCELCONCERN, "取消关注成功");
                break;
            case R.id.agree:
                cancelconcern(Constant.AGREECONCERN, "已同意");
                break;
            case R.id.noagree:
                cancelconcern(Constant.CANCELCONCERN, "拒绝成功");
                break;
        }
    }

    /**
     * 根据friendType选择显示的按钮
     */
    private void selectShowType() {
        // Type 2 shows the waiting label and a cancel button, and type 3 shows the info text with
        // agree and reject buttons. Type 4 matches type 2, except the waiting label is INVISIBLE,
        // so it keeps its space without being drawn. Any other value shows only the follow button
        // and reads friendInfo.
        if (friendType == 2) {
            concern.setVisibility(View.GONE);
            waitagree.setVisibility(View.VISIBLE);
            cancelconcern.setVisibility(View.VISIBLE);
            tvinfo.setVisibility(View.GONE);
            agree.setVisibility(View.GONE);
            noagree.setVisibility(View.GONE);
            nickname.setText(friendInfo2.nick_name);
            ImageManager.getImageManager().loadCircleImage(friendInfo2.head_img_url,user_head_iv);
        } else if (friendType == 3) {
            concern.setVisibility(View.GONE);
            waitagree.setVisibility(View.GONE);
            cancelconcern.setVisibility(View.GONE);
            tvinfo.setVisibility(View.VISIBLE);
            agree.setVisibility(View.VISIBLE);
            noagree.setVisibility(View.VISIBLE);
            nickname.setText(friendInfo2.nick_name);
            ImageManager.getImageManager().loadCircleImage(friendInfo2.head_img_url,user_head_iv);
        } else if (friendType == 4) {
            concern.setVisibility(View.GONE);
            waitagree.setVisibility(View.INVISIBLE);
            cancelconcern.setVisibility(View.VISIBLE);
            tvinfo.setVisibility(View.GONE);
            agree.setVisibility(View.GONE);
            noagree.setVisibility(View.GONE);
            nickname.setText(friendInfo2.nick_name);
            ImageManager.getImageManager().loadCircleImage(friendInfo2.head_img_url,user_head_iv);
        } else {
            concern.setVisibility(View.VISIBLE);
            waitagree.setVisibility(View.GONE);
            cancelconcern.setVisibility(View.GONE);
            tvinfo.setVisibility(View.GONE);
            agree.setVisibility(View.GONE);
            noagree.setVisibility(View.GONE);
            nickname.setText(friendInfo.data.nick_name);
            ImageManager.getImageManager().loadCircleImage(friendInfo.data.head_img_url,user_head_iv);
        }
    }

    /**
     * 关注亲友
     */
    private void concern() {
        // The remark is stored before the request is sent, so it is kept even when the follow
        // request fails.
        saveNickName(0);
        Map<String, String> map = new TreeMap<> ();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        // s_user_name comes from the phonenumber extra and s_user_id from friendInfo. The TreeMap
        // fixes the signed key order, and sign is added only after it is computed.
        map.put("s_user_name", phonenumber);
        map.put("s_user_id", friendInfo.data.s_user_id + "");
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        PostFormBuilder post = OkHttpUtils
                .post()
                .url(Constant.FRIENDSADD);
        post.params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        try {
                            Gson gson = new Gson();
                            FriendConcern friendConcern = gson.fromJson(s, FriendConcern.class);
                            // Only Constant.CODE200 counts as success and closes the screen; other
                            // codes show the server's msg. Exceptions during parsing or display
                            // are caught and ignored.
                            if (friendConcern != null && friendConcern.code.equals(Constant.CODE200)) {
                                AppUtils.showToast(FriendsInfoActivity.this, "关注亲友成功,等待对方同意");
                                finish();
                            } else {
                                AppUtils.showToast(FriendsInfoActivity.this, friendConcern.msg);
                            }
                        }catch (Exception e){

                        }
                    }
                });
    }

    /**
     * 将修改的昵称保存到sp中
     */
    private void saveNickName(int type) {
        // Nothing is removed or saved when the trimmed remark is blank, so an older remark for
        // this friend stays stored.
        if (!TextUtils.isEmpty(remarkname.getText().toString().trim())) {
            // Entries of the friend shown are removed and written back first. The
            // list is then re-read, so the new entry is appended to the already trimmed list.
            removeNickName();
            String string = SpUtils.getString(this, "pillownickname", "");
            Nickname nickname;
            if (!TextUtils.isEmpty(string)) {
                Gson gson = new Gson();
                nickname = gson.fromJson(string, Nickname.class);
            } else {
                nickname = new Nickname();
            }
            Nickname.DataEntity dataEntity = new Nickname.DataEntity();
            // type 0 keys the remark by friendInfo's id, which the follow flow uses, and type 1
            // keys it by friendInfo2's id. Any other type adds nothing but still rewrites the
            // stored JSON.
            if (type == 0) {
                dataEntity.userid = friendInfo.data.s_user_id;
                dataEntity.name = remarkname.getText().toString().trim();
                nickname.data.add(dataEntity);
            } else if (type == 1) {
                dataEntity.userid = friendInfo2.s_user_id;
                dataEntity.name = remarkname.getText().toString().trim();
                nickname.data.add(dataEntity);
            }
            Gson gson = new Gson();
            String str = gson.toJson(nickname);
            // The whole list is stored as one JSON string under pillownickname, the same key that
            // removeNickName reads.
            SpUtils.put("pillownickname", str);
        }
    }

    /**
     * 修改昵称时,将原来的数据删除
     */
    private void removeNickName() {
        String string = SpUtils.getString(this, "pillownickname", "");
        if (!TextUtils.isEmpty(string)) {
            Gson gson = new Gson();
            Nickname nickname = gson.fromJson(string, Nickname.class);
            for (int i = 0; i < nickname.data.size(); i++) {
                // The id to remove comes from friendInfo when friendType is 0 and from friendInfo2
                // otherwise. The choice follows the screen mode, not saveNickName's type argument.
                if ((friendType == 0 ? friendInfo.data.s_user_id : friendInfo2.s_user_id) == nickname.data.get(i).userid) {
                    nickname.data.remove(i);
                }
            }
            Gson gson2 = new Gson();
            String str2 = gson2.toJson(nickname);
            // The list is written back even when no entry matched.
            SpUtils.put("pillownickname", str2);
        }
    }

    /**
     * 取消关注、同意或拒绝关注请求
     */
    private void cancelconcern(String url, final String msg) {
        // Local remark changes happen before the request, so they remain even if the server call
        // fails.
        if (!TextUtils.isEmpty(msg) && msg.equals("已同意")) {
            saveNickName(1);
        }else  if(!TextUtils.isEmpty(msg) && msg.equals("取消关注成功")){
            removeNickName();
        }
        Map<String, String> map = new TreeMap<> ();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        // All three actions identify the friend by friendInfo2.s_user_name. Their buttons are
        // visible only in friendType 2, 3 and 4, the modes that read friendInfo2.
        map.put("s_user_name", friendInfo2.s_user_name);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        PostFormBuilder post = OkHttpUtils
                .post()
                .url(url);
        post.params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        try {
                            Gson gson = new Gson();
                            FriendConcern friendConcern = gson.fromJson(s, FriendConcern.class);
                            if (friendConcern != null && friendConcern.code.equals(Constant.CODE200)) {
                                // On success the toast shows the text chosen in processClick, and
                                // the screen closes.
                                AppUtils.showToast(FriendsInfoActivity.this, msg);
                                finish();
                            } else {
                                AppUtils.showToast(FriendsInfoActivity.this, friendConcern.msg);
                            }
                        }catch (Exception e){
                        }

                    }
                });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is not passed to super; nickName saves the remark and finishes the
        // activity, and false is returned. Other keys get the default handling.
        boolean a = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            nickName();
        } else {
            a = super.onKeyDown(keyCode, event);
        }
        return a;
    }
    private void nickName() {
        // With friendType 0, only concern() saves the remark, so leaving by the back button or
        // back key stores nothing in that mode. Other modes save under friendInfo2's id.
        if (friendType != 0) {
            saveNickName(1);
        }
        finish();
    }

}
