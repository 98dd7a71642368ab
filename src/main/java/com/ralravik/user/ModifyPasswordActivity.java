/*
 * Lets a signed-in user change their password. Each of the three fields shows its clear icon only
 * while it holds text. The submit button first runs local checks, which stop at the first failed
 * rule and show one toast. Only when every check passes does doModify send a signed POST with the
 * old, new and confirmed password. A success code shows the server's message and closes the
 * screen, and any other code only shows the message. setListenr uses the views found in initView,
 * so initView must run first.
 */
package com.ralravik.user;

import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.Modifypw;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SimpleTextWatcher;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 改密码
 */
public class ModifyPasswordActivity extends BaseActivity {
	private EditText oldpassword, newpassword, okpassword;
	private ImageView oldpassword_clear, newpassword_clear, okpassword_clear;
	private Button modify;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_modifypw);
		findViewById(R.id.back).setOnClickListener(this);
		oldpassword = (EditText) findViewById(R.id.oldpassword);
		oldpassword_clear = (ImageView) findViewById(R.id.oldpassword_clear);
		newpassword = (EditText) findViewById(R.id.newpassword);
		newpassword_clear = (ImageView) findViewById(R.id.newpassword_clear);
		okpassword = (EditText) findViewById(R.id.okpassword);
		okpassword_clear = (ImageView) findViewById(R.id.okpassword_clear);
		modify = (Button) findViewById(R.id.modify);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void setListenr() {
		oldpassword_clear.setOnClickListener(this);
		newpassword_clear.setOnClickListener(this);
		okpassword_clear.setOnClickListener(this);
		modify.setOnClickListener(this);
		// Each watcher ties its icon to its own field: one or more characters show the icon, and
		// an empty field hides it.
		oldpassword.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				if (arg0 != null && arg0.length() > 0) {
					oldpassword_clear.setVisibility(View.VISIBLE);
				} else {
					oldpassword_clear.setVisibility(View.GONE);
				}
			}
		});
		newpassword.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				if (arg0 != null && arg0.length() > 0) {
					newpassword_clear.setVisibility(View.VISIBLE);
				} else {
					newpassword_clear.setVisibility(View.GONE);
				}
			}
		});
		okpassword.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				if (arg0 != null && arg0.length() > 0) {
					okpassword_clear.setVisibility(View.VISIBLE);
				} else {
					okpassword_clear.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Setting the text to empty fires the field's watcher, which then hides this clear icon
		// again.
		case R.id.oldpassword_clear:
			oldpassword.setText("");
			break;
		case R.id.newpassword_clear:
			newpassword.setText("");

			break;
		case R.id.okpassword_clear:
			okpassword.setText("");
			break;
		case R.id.modify:
			if (check()) {
				doModify();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 验证输入的内容
	 * 
	 * @return boolean true 通过验证,false 没通过
	 */
	private boolean check() {
		// The rules form one else-if chain, so only the first failed rule shows a toast. Every
		// rule reads trimmed text, so a new password typed as " abc123 " counts as six characters.
		boolean flag = true;
		if (oldpassword.getText().toString().trim().length() <= 0) {
			AppUtils.showToast(this, R.string.hint1);
			if (flag) {
				flag = false;
			}
		} else if (newpassword.getText().toString().trim().length() < 6
				|| newpassword.getText().toString().trim().length() > 16) {

			// Lengths from 6 to 16 pass, so "abc12" fails here with hint2.
			AppUtils.showToast(this, R.string.hint2);
			if (flag) {
				flag = false;
			}
		} else {
			// The new password may hold only ASCII letters and digits. For example, "abc12!"
			// passes the length rule but fails here with the same hint2.
			Pattern pattern1 = Pattern.compile("^[0-9a-zA-Z]+$");
			Matcher matcher1=pattern1.matcher(newpassword.getText().toString().trim());
			if (!matcher1.matches()) {
				AppUtils.showToast(this, R.string.hint2);
				if (flag) {
					flag = false;
				}
			} else if (okpassword.getText().toString().trim().length() <= 0) {
				// The confirmation is checked only after the new password is valid, first for
				// being empty, then for matching.
				AppUtils.showToast(this, R.string.hint3);
				if (flag) {
					flag = false;
				}
			} else if (!okpassword.getText().toString().trim()
					.equals(newpassword.getText().toString().trim())) {
				AppUtils.showToast(this, R.string.hint4);
				if (flag) {
					flag = false;
				}
			}
		}

		return flag;
	}

	private void doModify() {
		// A TreeMap iterates its keys in alphabetical order, so the signing step sees the
		// parameters in a fixed order.
		Map<String, String> map = new TreeMap<>();
		map.put("app_key", Constant.APPKEY);
		// If nothing is stored under "token", an empty token is sent.
		map.put("user_token", SpUtils.getString(this, "token", ""));
		map.put("cv", AppUtils.getVersionName());
		map.put("timestamp", DateUtils.getDateStr());
		map.put("old_password", oldpassword.getText().toString().trim());
		map.put("new_password", newpassword.getText().toString().trim());
		map.put("confirm_password", okpassword.getText().toString().trim());
		// The signature covers every parameter put so far. It is added afterwards, so "sign" is
		// not part of what is signed.
		String sign = ParamsUtils.stringToMD5(map);
		map.put("sign", sign);
		OkHttpUtils.post().url(Constant.MODIFYPASSWORD).params(map).tag(this).build()
				.execute(new StringCallback() {
					@Override
					public void onBefore(Request request, int id) {
						super.onBefore(request, id);
						// The loading dialog opens before the request goes out, and onAfter closes
						// it once the call ends.
						dialogShow(false, null);
					}
					@Override
					public void onAfter(int id) {
						super.onAfter(id);
						dialogDismiss();
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						AppUtils.showToast(ModifyPasswordActivity.this, R.string.error);
						dialogDismiss();
					}

					@Override
					public void onResponse(String response, int id) {
						try {
							// Malformed JSON, or a body that parses to null, ends in the catch
							// below, which shows modifyerror.
							Modifypw modifypw = new Gson().fromJson(response, Modifypw.class);
							// Only a parsed body whose code equals CODE200 counts as success and
							// closes the screen. Other codes keep the user here with the server's
							// msg.
							if (modifypw != null && modifypw.code.equals(Constant.CODE200)) {
								AppUtils.showToast(ModifyPasswordActivity.this, modifypw.msg);
								finish();
							} else {
								AppUtils.showToast(ModifyPasswordActivity.this, modifypw.msg);
							}

						} catch (Exception e) {
							AppUtils.showToast(ModifyPasswordActivity.this,
									R.string.modifyerror);
						}
					}
				});
	}
}
