/*
 * Shows the member profile passed in the "memberinfo" extra and lets the user change gender,
 * birthday and avatar, copy the member number, or open nickname editing. Gender and birthday
 * changes go through modifyMemberinfo as a signed POST, and on success the new value is written
 * into both the view and memberInfo. Nickname changes come back as a MemberInfo event that
 * onEventMainThread applies. The avatar path runs a gallery pick (request 13), then a 600x600 crop
 * into outPhotoPath (request 12), then a multipart upload, with outPhotoPath carried between those
 * steps. initData and setListenr use the views and memberInfo that initView sets, so they depend
 * on it running first.
 */
package com.ralravik.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.datepicker.DatePickerView;
import com.ralravik.dialog.ActionSheetDialog;
import com.ralravik.imageload.ImageManager;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.Captcha;
import com.ralravik.model.MemberInfo;
import com.ralravik.model.ModifyNickname;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * @ClassName: PersonalInfoActivity
 * @Description: 个人信息
 */
public class PersonalInfoActivity extends BaseActivity {

    /**
     * Profile shown and edited here. initData reads it without a null check, so the launching code
     * must supply the extra, and successful edits update its data fields in place.
     */
    private MemberInfo memberInfo;// 个人信息
    private RelativeLayout rl_nickname;// 昵称所在layout
    private TextView tv_nickname;// 昵称
    private RelativeLayout rl_gender;// 性别所在layout
    private TextView tv_gender;// 性别 
    private RelativeLayout rl_birthday;// 出生日期所在layout
    private TextView tv_birthday;// 出生日期
    private Button info_copy;// 复制按钮
    private TextView info_number;// 个人信息编号
    private RelativeLayout rl_head;//头像所在的layout
    private ImageView iv_head;//头像
    /**
     * Target file of the crop step. It is set when the gallery result arrives and read when the
     * crop result arrives, so an empty value at that point means no crop target was made.
     */
    private String outPhotoPath = "";//裁剪后头像的存储路径
    @Override
    protected void initView() {

        setContentView(R.layout.activity_personalinfo);
        // The profile arrives as a Serializable extra under "memberinfo", the same key used when
        // handing it on to NickNameActivity.
        memberInfo = (MemberInfo) getIntent().getSerializableExtra("memberinfo");
        // Paired with the unregister in onDestroy; while registered, posted MemberInfo events
        // reach onEventMainThread.
        EventBus.getDefault().register(this);
        findViewById(R.id.back).setOnClickListener(this);
        rl_nickname = (RelativeLayout) findViewById(R.id.rl_nickname);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        rl_gender = (RelativeLayout) findViewById(R.id.rl_gender);
        tv_gender = (TextView) findViewById(R.id.tv_gender);
        rl_birthday = (RelativeLayout) findViewById(R.id.rl_birthday);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        info_number = (TextView) findViewById(R.id.info_number);
        info_copy = (Button) findViewById(R.id.info_copy);
        rl_head = (RelativeLayout) findViewById(R.id.rl_head);
        iv_head = (ImageView) findViewById(R.id.iv_head);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    /**
     * EventBus calls this on the main thread for each posted MemberInfo, for example after a
     * nickname edit. It replaces the whole profile object but refreshes only the nickname text,
     * leaving the other views as they were.
     */
    public void onEventMainThread(MemberInfo info) {
        this.memberInfo = info;

        tv_nickname.setText(memberInfo.data.user_nick);
    }

    @Override
    protected void initData() {
        // Nickname and avatar are set only when present, so the layout's defaults stay for empty
        // values; the other fields fall back to an empty string.
        if (!TextUtils.isEmpty(memberInfo.data.user_nick)) {
            tv_nickname.setText(memberInfo.data.user_nick);
        }
        if (!TextUtils.isEmpty(memberInfo.data.head_img)) {
            ImageManager.getImageManager().loadCircleImage(memberInfo.data.head_img,iv_head);
        }
        tv_gender.setText(TextUtils.isEmpty(memberInfo.data.sex) ? "" : memberInfo.data.sex);
        tv_birthday.setText(TextUtils.isEmpty(memberInfo.data.birthday) ? "" : memberInfo.data.birthday);
        info_number.setText(TextUtils.isEmpty(memberInfo.data.user_id) ? "" : memberInfo.data.user_id);
    }

    @Override
    protected void setListenr() {

        rl_nickname.setOnClickListener(this);
        rl_gender.setOnClickListener(this);
        rl_birthday.setOnClickListener(this);
        info_copy.setOnClickListener(this);
        rl_head.setOnClickListener(this);
    }

    @Override
    protected void processClick(View view) {

        Intent intent = null;
        switch (view.getId()) {
            case R.id.back:// 返回
                finish();
                break;
            // The avatar row starts the gallery, crop and upload chain that onActivityResult
            // carries on.
            case R.id.rl_head:
                selectHead();
            	break;
            case R.id.rl_nickname:// 昵称
                // The whole profile goes along so the nickname screen can use it; the changed
                // profile comes back through EventBus, not onActivityResult.
                intent = new Intent(this, NickNameActivity.class);
                intent.putExtra("memberinfo", memberInfo);
                startActivity(intent);
                break;

            case R.id.rl_gender:// 性别

                gender();
                break;
            case R.id.rl_birthday:// 出生年月
                // The picker opens only when no birthday is stored; once one is set, tapping this
                // row does nothing. Passing -1 for each part makes birthday() start from today's
                // date.
                if (TextUtils.isEmpty(memberInfo.data.birthday)) {
                    birthday(-1, -1, -1);
                }
                break;
            case R.id.info_copy:// 复制
                // The number is read back from the view, trimmed, and copied only when it is
                // non-empty.
                if (!TextUtils.isEmpty(info_number.getText().toString().trim())) {
                    copy(info_number.getText().toString().trim());
                }
                break;
        }
    }

    /**
     * @return void
     * @throws
     * @Title: gender
     * @Description: 选择性别
     */
    private void gender() {

        // Each choice sends only the sex field, leaving head_img, user_nick and birthday empty,
        // and uses the label itself ("男" or "女") as the value.
        new ActionSheetDialog(PersonalInfoActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                .addSheetItem("男", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        modifyMemberinfo("", "", "男", "");
                    }
                }).addSheetItem("女", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                modifyMemberinfo("", "", "女", "");
            }
        }).show();
    }

    /**
     * @return void
     * @throws
     * @Title: birthday
     * @Description: 选择日期
     */
    private void birthday(int year, int month, int day) {

        // dateChange is left empty, so nothing happens while scrolling; only the confirmed string
        // passed to finish is acted on.
        DatePickerView pickerView = new DatePickerView(PersonalInfoActivity.this, new DatePickerView.DatePickerListener() {

            @Override
            public void dateChange(String string) {

            }

            @Override
            public void finish(String string) {
                try {
                    // The picker's string is parsed as yyyy-MM-dd. A date later than now, or a
                    // string that fails to parse, shows the same nbirthday toast and sends
                    // nothing.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = sdf.parse(string);
                    if (date.getTime() > System.currentTimeMillis()) {
                        AppUtils.showToast(PersonalInfoActivity.this, R.string.nbirthday);
                    } else {
                        // Only birthday is sent, and it is the picker's original string, not the
                        // parsed Date.
                        modifyMemberinfo("", "", "", string);
                    }

                } catch (ParseException e) {
                    AppUtils.showToast(PersonalInfoActivity.this, R.string.nbirthday);
                    e.printStackTrace();
                }
            }
        });

        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // 获取当前年份
        // Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 month the picker takes;
        // March is 2 and becomes 3.
        int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
        int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
        // Years from 1900 through the current year can be chosen. Later days of this year are
        // still selectable and are rejected in finish.
        pickerView.setFromYearAndToYear(1900, mYear);
        // Any argument of 0 or below is replaced by today's part, so birthday(-1, -1, -1) opens on
        // today.
        pickerView.initDate(year <= 0 ? mYear : year, month <= 0 ? mMonth : month, day <= 0 ? mDay : day);
        pickerView.show("请选择日期");
    }

    /**
     * @return void
     * @throws
     * @Title: copy
     * @Description: 复制到剪切板
     */
    private void copy(String content) {

        // Uses the older android.text.ClipboardManager, which takes plain text through setText.
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content);
        AppUtils.showToast(this, "复制成功");
    }

    /**
     * @return void
     * @throws
     * @Title: modifyMemberinfo
     * @Description: 修改个人信息
     */
    private void modifyMemberinfo(String head_img, String user_nick, final String sex, final String birthday) {

        // TreeMap iterates keys in ascending order, so the signer and the request see the entries
        // in that order whatever order the puts were made in.
        Map<String, String> map = new TreeMap<String, String>();
        // 公共参数
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        // 私有参数
        map.put("head_img", head_img);
        map.put("user_nick", user_nick);
        map.put("sex", sex);
        map.put("birthday", birthday);
        // The signature covers the common and private parameters before "sign" itself is added.
        // Empty private fields are still part of the signed set.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);

        // The request is tagged with this activity so it can be cancelled by tag.
        OkHttpUtils.post().url(Constant.MODIFYMEMBERINFO).params(map).
                tag(this).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, java.lang.Exception e, int id) {
                        AppUtils.showToast(PersonalInfoActivity.this, R.string.error);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            ModifyNickname modifyNickname = new Gson().fromJson(response, ModifyNickname.class);
                            // Success needs a non-null body whose code equals Constant.CODE200.
                            // Any exception thrown while parsing or reading the result is
                            // swallowed with no message.
                            if (modifyNickname != null && modifyNickname.code.equals(Constant.CODE200)) {
                                // Which field changed is inferred from the arguments: a non-empty
                                // sex means a gender edit, otherwise it is taken as a birthday
                                // edit. This matches the two callers, which each fill exactly one
                                // of the two.
                                if (!TextUtils.isEmpty(sex)) {
                                    tv_gender.setText(sex);
                                    memberInfo.data.sex = sex;
                                } else {
                                    tv_birthday.setText(birthday);
                                    memberInfo.data.birthday = birthday;
                                }
                            } else {
                                AppUtils.showToast(PersonalInfoActivity.this, modifyNickname.msg);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }
    /**
     * 头像处理
     */
    private void selectHead() {
        // 调用android的图库
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, 13);
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
        // A cancelled or failed pick or crop ends here, so outPhotoPath keeps whatever it held
        // before.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 13:
                // The URI of the picked image.
                final Uri originalUri = data.getData();// 图库中选中的原图
                // 切图
                outPhotoPath = generateAttImagePath();

                // The crop writes its output to a new file. If starting the crop throws, the
                // exception is ignored and the chain stops with outPhotoPath already set.
                try {//调用此方法时有些情况会出错
                    cropImageUri(originalUri, 600, 600, 12,
                            Uri.fromFile(new File(outPhotoPath)));
                } catch (Exception e) {

                }
                break;

            case 12:
                // Without a crop target there is nothing to upload, so the user is told the avatar
                // upload failed.
                if (TextUtils.isEmpty(outPhotoPath)) {
                    AppUtils.showToast(PersonalInfoActivity.this, "头像上传失败");
                    return;
                }
                // Uploads the file the crop activity wrote to outPhotoPath; whether that file
                // exists is not checked here.
                uploadingHead(outPhotoPath);
                break;
        }
    }
    /**
     * Builds a new JPEG path in the app's image folder. It creates the directory if needed, adds a
     * .nomedia marker so the media scanner skips the folder, then names the file from the current
     * time in milliseconds followed by "456". A time of 1000 ms gives
     * ".../ralravik/img/1000456.jpg". A failure to create the marker is only printed.
     */
    private String generateAttImagePath() {
        String path = getStoragePath();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Create .nomedia file to skip media scan
        File f = new File(path, ".nomedia");
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        path += System.currentTimeMillis() + "456" + ".jpg";
        return path;
    }
    /**
     * Returns the folder under the external storage root ending in "/ralravik/img/". The trailing
     * slash matters because generateAttImagePath appends the file name directly. mkdirs runs on
     * every call and its result is ignored.
     */
    public String getStoragePath() {
        String path = Environment.getExternalStorageDirectory().getPath()
                + "/ralravik/img/";
        File file = new File(path);
        file.mkdirs();
        return path;
    }
    /**
     * Asks an activity handling com.android.camera.action.CROP to crop uri to an equal-sided
     * region (aspect 2:2, so 1:1), scale it to outputX by outputY, and write a JPEG to photoUri
     * instead of returning bitmap data. The result comes back under requestCode.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY,
							  int requestCode, Uri photoUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }
    /**
     * @return void
     * @throws
     * @Description: 头像上传
     */
    private void uploadingHead(final String outPhotoPath) {
        // Uses the same common parameters and signing as modifyMemberinfo but has no private
        // fields. The image is added as a multipart part named "img" and is not covered by the
        // signature.
        Map<String, String> map = new TreeMap<String, String>();
        // 公共参数
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(PersonalInfoActivity.this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        // The part is always sent with the file name myhead.jpg, whatever the local file is
        // called, and this request carries no tag.
        OkHttpUtils.post().addFile("img", "myhead.jpg", new File(outPhotoPath))
                .url(Constant.UPLOADINGHEAD).params(map).
                build().execute(new StringCallback() {
            @Override
            public void onError(Call call, java.lang.Exception e, int id) {
                AppUtils.showToast(PersonalInfoActivity.this, "头像上传失败");
            }

            @Override
            public void onResponse(String response, int id) {
                // On success the local cropped file is shown at once, and memberInfo keeps its old
                // head_img.
                Captcha captcha = new Gson().fromJson(response, Captcha.class);
                if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                    AppUtils.showToast(PersonalInfoActivity.this, "头像上传成功");
                    ImageManager.getImageManager().loadCircleLocalImage(outPhotoPath,iv_head);//显示重新提交的图片
                } else {
                    // A null parse result falls back to a fixed failure text; otherwise the
                    // server's msg is shown.
                    AppUtils.showToast(PersonalInfoActivity.this, captcha == null ? "头像上传失败" : captcha.msg);
                }
            }
        });
    }
}
