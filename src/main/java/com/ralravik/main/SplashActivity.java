/*
 * Shows a splash screen for a fixed time, then opens MainActivity and finishes itself. initData
 * reads the stored token, starts a signed POST for an ad image and posts a delayed message. The
 * handler's only action is to navigate, so the timer alone decides when the splash ends, whether
 * or not the ad arrives. Notification bundles from the launching Intent are passed on to
 * MainActivity, and onDestroy drops the pending message and the tagged request.
 */
package com.ralravik.main;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.Splash;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class SplashActivity extends BaseActivity{


	private ImageView iv_splash;

	private String token;
	
	/**
	 * Delay in milliseconds before goWhere runs; 2000 gives two seconds.
	 */
	private int splashtime=2000;//停留时间
	
	/**
	 * Any message, whatever its what value, leads to goWhere.
	 */
	private Handler mhandler=new Handler(){
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			goWhere();
		};
	};

	@Override
	protected void initView() {
		
		setContentView(R.layout.activity_splash);
		
		iv_splash=(ImageView) findViewById(R.id.iv_splash);
	}

	@Override
	protected void initData() {

		
		// An absent token gives an empty string, so the request still carries a user_token entry.
		token=SpUtils.getString(this, "token", "");
		
		getAd();//获取广告页图片
		
		// The timer starts right after the request is sent and does not wait for it.
		mhandler.sendEmptyMessageDelayed(0, splashtime);
	}

	@Override
	protected void setListenr() {
		
	}

	@Override
	protected void processClick(View v) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the user cannot leave before the timer fires; other keys get the
		// default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){//禁止手机返回键
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//获取广告页图片
	private void getAd() {
		
		// A TreeMap keeps its keys sorted, so the signature always sees them in the same order.
		Map<String, String>  map = new TreeMap<String, String>();
		
		map.put("app_key",Constant.APPKEY);
		map.put("user_token", token);
		map.put("cv", AppUtils.getVersionName());
		map.put("timestamp", DateUtils.getDateStr());	
		
		String sign = ParamsUtils.stringToMD5(map);
		
		// sign is added only after signing, so it is not part of its own input.
		map.put("sign", sign);
		
		// Tagged with this activity so onDestroy can cancel it by the same tag.
		OkHttpUtils.post().url(Constant.GETSPLASHIMG).params(map).tag(this).build().execute(new StringCallback() {
			
			@Override
			public void onResponse(String content, int id) {
				
				try {
					
					Gson gson=new Gson();
					
					Splash info=gson.fromJson(content, Splash.class);
							
					// A null code throws inside the try and is swallowed like any parse error,
					// leaving iv_splash as it was.
					if(info!=null&&info.code.equals(Constant.CODE200)){
					
						ImageManager.getImageManager().loadUrlImage(info.data.load_image, iv_splash);
					}
					
				} catch (Exception e) {
					
				}
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {

			
			
			}
		});
	}
	
	private void goWhere(){

		startActivity(MainActivity.class);
		// finish removes the splash, so Back from MainActivity does not return to it.
		finish();
	}
	
	private void startActivity(Class mClass){
		
		Intent intent=new Intent(this, mClass);
		
		// Each notification bundle is forwarded only when the launching Intent has it.
		if(getIntent().getBundleExtra(Constant.NOTIFICATIONGOODS)!=null){
		
			intent.putExtra(Constant.NOTIFICATIONGOODS, getIntent().getBundleExtra(Constant.NOTIFICATIONGOODS));
		}
		
		if(getIntent().getBundleExtra(Constant.NOTIFICATIONURL)!=null){
			
			intent.putExtra(Constant.NOTIFICATIONURL, getIntent().getBundleExtra(Constant.NOTIFICATIONURL));
		}
		
		startActivity(intent);
		
	}




	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops the delayed message so goWhere cannot start MainActivity after the splash is gone.
		mhandler.removeCallbacksAndMessages(null);
		
		// Cancels the ad request if it is still running, so its response no longer loads into
		// iv_splash.
		OkHttpUtils.getInstance().cancelTag(this);
	}
}
