/*
 * Loads recent and popular search words for a search screen and shows each word as a tappable
 * chip. getData builds a request from the app key, stored token, app version, timestamp and device
 * id, signs it, and posts it; the JSON reply is parsed into the shared hotSearch field. On a
 * success code, showData rebuilds two sections from that field's search_words and hot_words lists.
 * Tapping a chip passes its text to the hosting SearchActivity's search. initView must run before
 * getData, because the reply callback fills the containers it looks up.
 */
package com.ralravik.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseFragment;
import com.ralravik.model.HotSearch;
import com.ralravik.pillow.view.FlowRadioGroup;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.DeviceUuidFactory;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class SearchFragment extends BaseFragment {

    private Context mContext;
    private LinearLayout recent_search, hot_search;
    /**
     * Holds the last parsed reply; createRecent and createHot read its data lists, so they only
     * run after onResponse has set it with a success code.
     */
    private HotSearch hotSearch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the whole fragment: toasts, new RadioButtons and color lookups all use this
        // context, including inside the network callbacks.
        mContext = this.getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, null, false);
        initView(view);
        getData();
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Finds the two section containers that createRecent and createHot clear and refill on each
     * successful load.
     */
    private void initView(View v) {
        recent_search = (LinearLayout) v.findViewById(R.id.recent_search);
        hot_search = (LinearLayout) v.findViewById(R.id.hot_search);

    }


    private void getData() {
        String identity =DeviceUuidFactory.getDeviceUuid(mContext).toString();
        // A TreeMap keeps keys in alphabetical order (app_key, cv, device_id, timestamp,
        // user_token), so the parameters reach the signing helper in a fixed order.
        Map<String, String> map = new TreeMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(getActivity(), "token",""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("device_id",identity);
        // The signature is computed over the five entries first and only then added, so sign is
        // not part of its own input.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        // The request is tagged with this fragment, and the result arrives through the callback
        // below rather than being returned here.
        OkHttpUtils.post()
                .url(Constant.HOTSEARCH)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On a network failure only a generic error toast is shown, and both
                        // sections keep whatever chips they already had.
                        AppUtils.showToast(mContext, R.string.error);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtils.info(SearchFragment.class,response);
                            Gson gson = new Gson();
                            hotSearch = gson.fromJson(response, HotSearch.class);
                            // A reply whose code differs from the success code shows the server's
                            // msg and returns, so showData runs only for successful replies.
                            if (hotSearch == null || !hotSearch.code.equals(Constant.CODE200)) {
                                AppUtils.showToast(mContext, hotSearch.msg);
                                return;
                            }
                            showData();
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Rebuilds the recent section before the hot section; each one reads only its own list from
     * hotSearch.
     */
    private void showData() {
        createRecent();
        createHot();
    }

    private void createRecent() {
        // Clearing first means a repeat load replaces the recent chips instead of stacking a
        // second block under the first.
        recent_search.removeAllViews();
        // Reuses a layout that has a title TextView and a FlowRadioGroup; the words become the
        // radio buttons of that group.
        LinearLayout goodSpecListView = (LinearLayout) View.inflate(getActivity(), R.layout.goods_somespec_view, null);
        final TextView tvSpecName = (TextView) goodSpecListView.findViewById(R.id.tv_specName);
        final FlowRadioGroup rgSpecValues = (FlowRadioGroup) goodSpecListView.findViewById(R.id.rg_specValues);
        tvSpecName.setTextSize(13);
        tvSpecName.setTextColor(mContext.getResources().getColor(R.color.c_666666));
        tvSpecName.setText("最近搜索");
        // Adds one chip per recent word; an empty list leaves only the title.
        for (int i = 0; i < hotSearch.data.search_words.size(); i++) {
            final RadioButton rbSpecValue = new RadioButton(mContext);
            rbSpecValue.setText(hotSearch.data.search_words.get(i));
            rbSpecValue.setBackgroundResource(R.drawable.goods_search_selector);
            rbSpecValue.setTextColor(mContext.getResources().getColor(R.color.c_333333));
            // A transparent button drawable hides the radio circle, so the selector background
            // alone draws the chip.
            rbSpecValue.setButtonDrawable(mContext.getResources().getDrawable(
                    android.R.color.transparent));
            rbSpecValue.setTextSize(13);
            rbSpecValue.setPadding(25, 15, 25, 15);
            rbSpecValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking right away fires this listener again with isChecked false, which
                    // this guard ignores, so each tap triggers one search.
                    if (isChecked) {
                        // Uncheck right away so the word acts as a plain tap target
                        rbSpecValue.setChecked(!isChecked);
                        String key = (String) rbSpecValue.getText();
                        ((SearchActivity) getActivity()).search(key, "");
                    }
                }
            });
            rgSpecValues.addView(rbSpecValue);
            // Layout params are read after addView because the group assigns them when the child
            // is added; the 15 right and bottom margins space the chips apart.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rbSpecValue.getLayoutParams();
            params.setMargins(0, 0, 15, 15);
            rbSpecValue.setLayoutParams(params);
        }
        recent_search.addView(goodSpecListView);
        // Adds 10 of top padding above the recent block once it is inside its container.
        goodSpecListView.setPadding(0, 10, 0, 0);
    }


    /**
     * Same construction as createRecent, but it reads hot_words, uses the hot-search title and
     * fills the hot_search container.
     */
    private void createHot() {
        hot_search.removeAllViews();
        LinearLayout goodSpecListView = (LinearLayout) View.inflate(getActivity(), R.layout.goods_somespec_view, null);
        final TextView tvSpecName = (TextView) goodSpecListView.findViewById(R.id.tv_specName);
        final FlowRadioGroup rgSpecValues = (FlowRadioGroup) goodSpecListView.findViewById(R.id.rg_specValues);
        tvSpecName.setTextSize(13);
        tvSpecName.setTextColor(mContext.getResources().getColor(R.color.c_666666));
        tvSpecName.setText("热门搜索");
        for (int i = 0; i < hotSearch.data.hot_words.size(); i++) {
            final RadioButton rbSpecValue = new RadioButton(mContext);
            rbSpecValue.setText(hotSearch.data.hot_words.get(i));
            rbSpecValue.setBackgroundResource(R.drawable.goods_search_selector);
            rbSpecValue.setTextColor(mContext.getResources().getColor(R.color.c_333333));
            rbSpecValue.setButtonDrawable(mContext.getResources().getDrawable(
                    android.R.color.transparent));
            rbSpecValue.setTextSize(13);
            rbSpecValue.setPadding(25, 15, 25, 15);
            rbSpecValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same tap handling as the recent chips: the chip is unchecked at once and its
                    // text is sent to SearchActivity.search.
                    if (isChecked) {
                        // Uncheck right away so the word acts as a plain tap target
                        rbSpecValue.setChecked(!isChecked);
                        String key = (String) rbSpecValue.getText();
                        ((SearchActivity) getActivity()).search(key, "");
                    }
                }
            });
            rgSpecValues.addView(rbSpecValue);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rbSpecValue.getLayoutParams();
            params.setMargins(0, 0, 15, 15);
            rbSpecValue.setLayoutParams(params);
        }
        // Swaps in the newly built hot block; the earlier removeAllViews keeps only one block in
        // this container.
        hot_search.addView(goodSpecListView);
        goodSpecListView.setPadding(0, 10, 0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
