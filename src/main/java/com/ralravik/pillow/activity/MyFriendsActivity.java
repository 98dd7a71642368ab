/*
 * Looks up another user by account name and opens their profile. initData loads the signed-in
 * member from saved JSON. Tapping the search icon with a non-blank account calls search, which
 * posts a signed request and parses the reply into friendInfo. getData then compares the found
 * user id with the member's own id. It either shows a notice that this is the user's own account
 * or starts FriendsInfoActivity with the result.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.dialog.AlertDialog;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.MemberInfo;
import com.ralravik.pillow.model.FriendInfo;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * 好友
 * 
 */
public class MyFriendsActivity extends BaseActivity
{
	
	private EditText friendaccount;
	private ImageView friendsearch;
	/**
	 * The signed-in member, parsed in initData; getData reads its data.user_id to spot a search
	 * for oneself.
	 */
	private MemberInfo memberInfo;
	/**
	 * The last search result, written in onResponse and read by getData, which also passes it on
	 * as a Serializable extra.
	 */
	private FriendInfo friendInfo;
	
	@Override
	protected void initView()
	{
		setContentView(R.layout.activity_myfriends);
		findViewById(R.id.back).setOnClickListener(this);
		friendaccount=(EditText) findViewById(R.id.friendaccount);
		friendsearch=(ImageView) findViewById(R.id.friendsearch);
		
	}
	
	@Override
	protected void initData()
	{
		String data = SpUtils.getString(this, "memberInfo", "");
		Gson gson = new Gson();
		memberInfo = gson.fromJson(data, MemberInfo.class);
	}
	
	@Override
	protected void setListenr()
	{
		friendsearch.setOnClickListener(this);
	}
	@Override
	protected void processClick(View v)
	{
		switch (v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.friendsearch:
			// Blank or whitespace-only input shows a toast and sends no request.
			if(TextUtils.isEmpty(friendaccount.getText().toString().trim())){
				AppUtils.showToast(MyFriendsActivity.this,R.string.username);
				return;
			}
			search();
			break;
		}
	}
	/*** 查找好友 */
	private void search()
	{
		// The TreeMap keeps the parameters sorted by key before stringToMD5 builds the signature.
		// sign is put in afterwards, so it is not part of its own input.
		Map<String, String> map = new TreeMap<String, String>();
		map.put("app_key", Constant.APPKEY);
		map.put("user_token", SpUtils.getString(this,"token",""));
		map.put("cv", AppUtils.getVersionName());
		map.put("timestamp",DateUtils.getDateStr());
		map.put("s_user_name", friendaccount.getText().toString().trim());
		String sign = ParamsUtils.stringToMD5(map);
		map.put("sign", sign);
		OkHttpUtils.post().url(Constant.SEARCHINFO).params(map).tag(this).build().execute(new StringCallback()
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
					Gson gson = new Gson();
					friendInfo = gson.fromJson(response, FriendInfo.class);
					// A reply without data shows the server's msg as a toast instead of opening a
					// profile.
					if(friendInfo!=null&&friendInfo.data!=null){
						getData();
					}else{
						AppUtils.showToast(MyFriendsActivity.this,friendInfo.msg);
					}
				} catch (Exception e)
				{

				}
			}
		});
	
	}
	/**
	 * s_user_id is turned into a string with + "" so it can be compared with the stored user_id
	 * string. A match only shows a dialog whose button listener does nothing further.
	 */
	private void getData()
	{
		// 如果搜索的是自己
		if (null != memberInfo && memberInfo.data.user_id.equals(friendInfo.data.s_user_id + ""))
		{
			new AlertDialog(this).builder().setMsg("这是您自己的账号,不需要关注").setNegativeButton("知道了", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
				}
			}).show();
		}
		else
		{
			// friendType 0 and the trimmed typed account go along with the search result, so
			// FriendsInfoActivity receives all three.
			Intent intent = new Intent(this, FriendsInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("friendType", 0);
			bundle.putString("phonenumber", friendaccount.getText().toString().trim());
			bundle.putSerializable("friendInfo", friendInfo);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
}
