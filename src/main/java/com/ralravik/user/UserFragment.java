/*
 * Shows the signed-in member's page: avatar, nickname, grade icon, coupon count, points, an
 * unread-message dot, and entries that each open another screen. Each time the fragment resumes or
 * is shown again with a non-empty token, getMemberInfo posts a signed request. Its parsed reply is
 * stored in memberInfo, which the cart and avatar clicks read later and which initView(boolean)
 * uses to choose between havaData and noData. A 401 reply clears the token and opens login.
 * Requests are tagged with the fragment, and onDestroy cancels the pending ones.
 */
package com.ralravik.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.goods.activity.CartActivity;
import com.ralravik.goods.activity.ManageAddActivity;
import com.ralravik.home.MessageActivity;
import com.ralravik.home.SearchActivity;
import com.ralravik.imageload.ImageManager;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.BaseFragment;
import com.ralravik.main.MyApplication;
import com.ralravik.main.MyWebActivity;
import com.ralravik.model.MemberInfo;
import com.ralravik.pillow.activity.PillowActivity;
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
 * 我的fragment
 */
public class UserFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Red dot on the message entry. It follows the persisted "havemessage" flag, and noMessage
     * turns it off when the message list is opened.
     */
    private ImageView message_dian;
    private ImageView user_head_iv;
    private ImageView user_grade_iv;
    private TextView user_nickname;
    private TextView user_coupon_rl;
    private TextView user_lebi_rl;
    /**
     * Null until the first reply is parsed. Every later parsed reply replaces it, including
     * non-200 ones, so data can be null while msg holds the server's text.
     */
    private MemberInfo memberInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null root, the inflated layout is not attached here; the fragment machinery adds
        // the returned view to the container.
        View view = inflater.inflate(R.layout.fragment_user, null, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a token no request is sent, so the views keep whatever the last initView call
        // set.
        if(!TextUtils.isEmpty(MyApplication.getInstance().getToken()))
            getMemberInfo();
    }

    /**
     * Runs when the fragment is hidden or shown within the same activity, where onResume is not
     * called, so the refresh and the dot check are repeated here.
     */
    @Override
    public void onHiddenChanged( boolean hidden ) {
        super.onHiddenChanged( hidden );
        if( !hidden ){
            if(!TextUtils.isEmpty(MyApplication.getInstance().getToken()))
                getMemberInfo();
            // The flag may have been set while this fragment was hidden, so the dot is both shown
            // and hidden here, not only shown as in initView.
            if(SpUtils.getBoolean(getContext(),"havemessage",false)){
                message_dian.setVisibility(View.VISIBLE);
            }else{
                message_dian.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the views and routes their clicks to onClick. It is a separate overload from
     * initView(boolean), which fills the views with member data.
     */
    private void initView(View view){
        user_head_iv = (ImageView) view.findViewById(R.id.user_head_iv);
        user_grade_iv = (ImageView) view.findViewById(R.id.user_grade_iv);
        user_nickname = (TextView) view.findViewById(R.id.user_nickname);
        view.findViewById(R.id.my_order).setOnClickListener(this);
        view.findViewById(R.id.user_setting_rl).setOnClickListener(this);
        view.findViewById(R.id.user_services_rl).setOnClickListener(this);
        view.findViewById(R.id.user_pillow_rl).setOnClickListener(this);
        view.findViewById(R.id.user_lebi_rl).setOnClickListener(this);
        view.findViewById(R.id.search).setOnClickListener(this);
        view.findViewById(R.id.fl_message).setOnClickListener(this);
        user_coupon_rl = (TextView) view.findViewById(R.id.user_coupon_rl);
        user_coupon_rl.setOnClickListener(this);
        user_lebi_rl = (TextView) view.findViewById(R.id.user_lebi_rl);
        user_lebi_rl.setOnClickListener(this);
        view.findViewById(R.id.user_gift).setOnClickListener(this);
        view.findViewById(R.id.user_address_rl).setOnClickListener(this);
        view.findViewById(R.id.user_concern_rl).setOnClickListener(this);
        user_head_iv.setOnClickListener(this);
        user_grade_iv.setOnClickListener(this);
        view.findViewById(R.id.cart).setOnClickListener(this);
        message_dian = (ImageView) view.findViewById(R.id.message_dian);
        // The dot is only made visible here; otherwise it keeps the visibility set in the layout.
        if(SpUtils.getBoolean(getContext(),"havemessage",false)){
            message_dian.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search:
                getActivity().startActivity(new Intent(getActivity(),SearchActivity.class));
                break;
            case R.id.fl_message:
                // Clears the dot and the persisted flag before opening the list, so the dot stays
                // off on return.
                noMessage();
                getActivity().startActivity(new Intent(getActivity(),MessageActivity.class));
                break;
            case R.id.cart:
                // data is set only by a successful member load; otherwise the server's msg is
                // shown instead of opening the cart. Before any answer there is nothing to show.
                if(memberInfo == null) break;
                if(memberInfo.data != null){
                    Intent intent = new Intent(getActivity(), CartActivity.class);
                    getActivity().startActivity(intent);
                }else{
                    AppUtils.showToast(getActivity(),memberInfo.msg);
                }
                break;
            case R.id.user_pillow_rl:
                // PillowActivity opens only on API 18 (JELLY_BEAN_MR2) or newer; older devices get
                // a toast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Intent intent = new Intent(getActivity(),PillowActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    AppUtils.showToast(getContext(), R.string.apigrade);
                }
                break;
            case R.id.user_setting_rl:
                Intent intent = new Intent(getActivity(),SettingActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.my_order:
                Intent order = new Intent(getActivity(),MyOrderActivity.class);
                getActivity().startActivity(order);
                break;
            case R.id.user_coupon_rl:
                Intent coupon = new Intent(getActivity(),MyCouponActivity.class);
                getActivity().startActivity(coupon);
                break;
            case R.id.user_lebi_rl:
                Intent lebi = new Intent(getActivity(),LebiActivity.class);
                getActivity().startActivity(lebi);
                break;
            case R.id.user_address_rl:
                Intent manageAdd = new Intent(getActivity(), ManageAddActivity.class);
                getActivity().startActivity(manageAdd);
                break;

            case R.id.user_concern_rl:
                Intent concern = new Intent(getActivity(), ConcernActivity.class);
                getActivity().startActivity(concern);
                break;
            case R.id.user_head_iv:
                // Same guard as the cart: no reply yet means no action, and a reply without data
                // shows its msg.
                if(memberInfo == null) break;
                if(memberInfo.data != null){
                    Intent info = new Intent(getActivity(),PersonalInfoActivity.class);
                    // The whole parsed object is passed as an extra, so MemberInfo must be
                    // Serializable or Parcelable for this putExtra call to compile.
                    info.putExtra("memberinfo",memberInfo);
                    getActivity().startActivity(info);
                }else{
                    AppUtils.showToast(getActivity(),memberInfo.msg);
                }
                break;
            case R.id.user_grade_iv:
                // noData disables this icon, so a disabled icon gets no clicks and this page opens
                // only after data was shown.
                Intent web = new Intent(getActivity(), MyWebActivity.class);
                web.putExtra("title", getString(R.string.privilege));
                web.putExtra("url","https://m.store.example/activity/1356.htm?a=d");
                getActivity().startActivity(web);
                break;
            case R.id.user_services_rl:
                Intent services = new Intent(getActivity(), MyWebActivity.class);
                services.putExtra("title", getString(R.string.customerservices));
                services.putExtra("url","https://m.store.example/activity/1229.htm");
                getActivity().startActivity(services);
                break;
            case R.id.user_gift:
                Intent gift = new Intent(getActivity(),GiftListActivity.class);
                getActivity().startActivity(gift);
                break;
            default:
                break;

        }
    }
    //获取会员信息
    private void getMemberInfo(){
        // A TreeMap iterates keys in sorted order, so the signing call sees the parameters in a
        // fixed order. The sign is computed from the four entries before it is added, so it does
        // not cover itself.
        Map<String , String> map = new TreeMap<>();

        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(getActivity(),"token",""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());

        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);


        // tag(this) links the request to the fragment, so onDestroy's cancelTag can drop it.
        OkHttpUtils
                .post()
                .url(Constant.MEMBERINFO)
                .params(map)
                .tag(this)
                .build()
        .execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // On a network failure, initView(false) keeps showing data held from an earlier
                // successful reply, if there is any.
                initView(false);
                AppUtils.showToast(getActivity(),R.string.error);
            }
            @Override
            public void onResponse(String response, int id) {
                try {
                    // Any exception thrown here or below falls into the empty catch, and the views
                    // keep their previous state.
                    memberInfo = new Gson().fromJson(response,MemberInfo.class);
                    if(memberInfo != null && memberInfo.code.equals(Constant.CODE200)){
                        // The raw JSON string is persisted, not the parsed object.
                        SpUtils.put("memberInfo",response);
                        initView(true);
                    }else if(memberInfo != null && memberInfo.code.equals(Constant.CODE401)){
                        // Only code 401 leads to login. Any other non-200 code falls to
                        // initView(false).
                        tokenFailure();
                    }else{
                        initView(false);

                    }
                }catch (Exception e){
                }
            }
        });

    }
    /**
     * true shows the fresh data; false shows memberInfo if one with data is held, from this or an
     * earlier response, else blank placeholders.
     */
    private void initView(boolean isOk){
        if(isOk){
            havaData();
        }else{
            if(memberInfo!=null && memberInfo.data!=null){
                havaData();
            }else{
                noData();
            }
        }
    }
    /**
     * Requires memberInfo.data to be non-null. The false path of initView checks this; the true
     * path follows a 200 reply. Level ids 203, 204 and 207 each pick their own icon, and any other
     * id, e.g. 205, gets ic_user_grade_pk.
     */
    private void havaData(){
        ImageManager.getImageManager().loadCircleImage(memberInfo.data.head_img,user_head_iv);
        user_head_iv.setEnabled(true);
        user_grade_iv.setEnabled(true);
        user_nickname.setText(memberInfo.data.user_nick);
        // 会员等级对应的图标
        if(203 == memberInfo.data.level_id)
            user_grade_iv.setImageResource(R.mipmap.ic_user_grade_yk);
        else if(204 == memberInfo.data.level_id)
            user_grade_iv.setImageResource(R.mipmap.ic_user_grade_jk);
        else if(207 == memberInfo.data.level_id)
            user_grade_iv.setImageResource(R.mipmap.ic_user_grade_hg);
        else
            user_grade_iv.setImageResource(R.mipmap.ic_user_grade_pk);
        // Values are concatenated as they are; e.g. couponAmount 3 and integral 120 give "3张优惠卷"
        // and "120乐币".
        user_coupon_rl.setText(memberInfo.data.couponAmount+"张优惠卷");
        user_lebi_rl.setText(memberInfo.data.integral +"乐币");
    }
    /**
     * Resets to the default avatar and zero counts, and disables the avatar and grade icon so
     * clicks on them are ignored until data arrives.
     */
    private void noData(){
        user_head_iv.setImageResource(R.mipmap.ic_pople_whole_default);
        user_nickname.setText("");
        user_head_iv.setEnabled(false);
        user_grade_iv.setEnabled(false);
        user_coupon_rl.setText("0张优惠卷");
        user_lebi_rl.setText("0乐币");
    }
    /**
     * token失效
     */
    private void tokenFailure(){
        // The stored token is cleared before opening login, and this fragment stays underneath.
        SpUtils.put("token", "");
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Cancels the requests still in flight, so their callbacks do not touch the views of a
        // destroyed fragment.
        OkHttpUtils.getInstance().cancelTag(this);
        super.onDestroy();
    }

    /**
     * Hides the dot and persists false, so onHiddenChanged and initView keep it hidden.
     */
    private void noMessage(){
        message_dian.setVisibility(View.GONE);
        SpUtils.put("havemessage",false);
    }
}
