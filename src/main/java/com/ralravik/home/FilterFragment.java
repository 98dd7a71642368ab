/*
 * Shows the current search's filter conditions as an expandable list, and lets the user narrow the
 * host SearchActivity's search by one condition. The panel first draws the host's searchResult.
 * Each tapped condition is sent to the server, and the returned SearchResult redraws the panel.
 * selectKey carries the last tapped condition string from those taps to the confirm button, which
 * writes it into the host's key and condition and runs its search. initData rebuilds the whole
 * group list from searchResult on every redraw.
 */
package com.ralravik.home;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.home.adapter.AllIpExpandAdapter;
import com.ralravik.main.BaseFragment;
import com.ralravik.model.SearchChildren;
import com.ralravik.model.SearchParent;
import com.ralravik.model.SearchResult;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.DeviceUuidFactory;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class FilterFragment extends BaseFragment implements View.OnClickListener ,AllIpExpandAdapter.FlagshipClickListener{
    private Button confirm, clearing;
    private Context mContext;
    private SearchChildren searchChildren;
    private SearchParent searchParent;
    private SearchActivity activity;
    private List<SearchChildren> childrenList;
    private List<SearchParent> parentList;
    /**
     * The result currently drawn. Each successful filter request replaces it, and it is reset from
     * the host whenever the panel is shown again.
     */
    private SearchResult searchResult;
    /**
     * Condition string of the most recent tap in this panel. Empty means nothing has been picked
     * since the panel was last shown; confirm copies it into activity.condition.
     */
    private String selectKey="";
    private ExpandableListView ipCategoryElv;
    private AllIpExpandAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        // The host must be SearchActivity. The searchResult that showFilter hands it is what the
        // panel draws, each time it is shown, before this fragment makes any request of its own.
        activity = (SearchActivity) getActivity();
        searchResult = activity.searchResult;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again for another search: draw its result, with no condition picked yet.
        if (!hidden) {
            searchResult = activity.searchResult;
            selectKey = "";
            initData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, null, false);
        initView(view);
        // initData needs the adapter from initView and searchResult from onCreate, so it must run
        // after both. A panel restored with a recreated activity has no result yet: it is drawn
        // when showFilter shows it again.
        if (searchResult != null) {
            initData();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void initView(View contentView) {
        this.confirm = (Button) contentView.findViewById(R.id.confirm);
        this.confirm.setOnClickListener(this);
        this.clearing = (Button) contentView.findViewById(R.id.clearing);
        this.clearing.setOnClickListener(this);

        this.ipCategoryElv = (ExpandableListView)contentView.findViewById(R.id.elv_ip);
        // Starts with no groups; initData supplies them through setIpGroups.
        this.adapter=new AllIpExpandAdapter(getContext(),null);
        this.adapter.setFlagshipClickListener(this);
        this.ipCategoryElv.setAdapter(adapter);
    }

    @Override
    public void onFlagshipClick(int groupPosition, int childPosition, SearchChildren searchChildren) {
        // The tapped child's selected flag decides which string is stored and sent: its conditions
        // when selected, its cancel_condtion otherwise. The keyword is always empty here, so the
        // refresh request is filtered by the condition alone.
        if(searchChildren.selected)
        {
            selectKey=searchChildren.conditions;
            getData("",searchChildren.conditions);
        }else{
            selectKey=searchChildren.cancel_condtion;
            getData("",searchChildren.cancel_condtion);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                // A non-empty pick clears the host's keyword, so the search runs on the condition
                // alone. With nothing picked, the old keyword is kept and the condition becomes
                // empty.
                if(!TextUtils.isEmpty(selectKey)){
                    activity.key="";
                }
                activity.condition=selectKey;
                activity.search(activity.key,activity.condition);
                break;
            case R.id.clearing:
                // Reloads with an empty condition so the panel redraws from the unfiltered result,
                // and keeps the first category's conditions as the pick; this reads
                // categorys.get(0), so at least one category is expected.
                selectKey=searchResult.data.categorys.get(0).conditions;
                getData("","");
                break;
        }
    }

    private void getData(String key_word, String condition) {
        // Builds the request in a TreeMap, so the map handed to ParamsUtils.stringToMD5 is in
        // sorted key order.
        String uuid= DeviceUuidFactory.getDeviceUuid(mContext).toString();

        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(getActivity(), "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("device_id", uuid);
        map.put("key_word", key_word);
        map.put("condition", condition);
        String sign= ParamsUtils.stringToMD5(map);
        // The sign is added only after it is computed, so it is not part of its own input.
        map.put("sign", sign);

        OkHttpUtils.post().url(Constant.SEARCHRESULT).params(map).tag(this).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                AppUtils.showToast(mContext,R.string.error);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.info(SearchResultFragment.class, response);
                    SearchResult result = new Gson().fromJson(response, SearchResult.class);
                    // Only a parsed result whose code equals Constant.CODE200 replaces
                    // searchResult and redraws. Another code shows the server's msg, and any
                    // exception is swallowed, leaving the old result on screen.
                    if (result != null && result.code.equals(Constant.CODE200)) {
                        searchResult = result;
                        initData();
                    } else {
                        AppUtils.showToast(mContext,result.msg);
                    }
                } catch (Exception e) {

                }
            }
        });
    }




    /**
     * Turns searchResult into adapter groups in this order: for each category, a group titled
     * categorys_name holding just that category, then a "子分类" group of its son_conditions if any;
     * after all categories, one group per entry of groups, titled spec_name and holding its
     * fields. Example: two categories, the first with 3 son_conditions, plus 2 groups, gives 5
     * groups with 1, 3, 1 and then each spec's field count as children.
     */
    private void initData() {

        // Collapses using the adapter's old group count, before setIpGroups swaps in the new
        // groups, so no expanded state carries over to them.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            ipCategoryElv.collapseGroup(i);
        }
        parentList = new ArrayList<SearchParent>();
        childrenList = new ArrayList<SearchChildren>();

        for (int i = 0; i < searchResult.data.categorys.size(); i++) {
            childrenList = new ArrayList<SearchChildren>();
            // Each category gets its own group, and all of them share the categorys_name title.
            searchParent = new SearchParent();
            searchParent.name = searchResult.data.categorys_name;

            SearchChildren searchf = new SearchChildren();
            searchf.conditions = searchResult.data.categorys.get(i).conditions;
            searchf.cancel_condtion = searchResult.data.categorys.get(i).cancel_condtion;
            searchf.selected = searchResult.data.categorys.get(i).selected;
            searchf.field_text = searchResult.data.categorys.get(i).field_text;
            childrenList.add(searchf);

            searchParent.childrenList = childrenList;
            parentList.add(searchParent);
            // A null son_conditions adds no sub-group, while an empty list adds a "子分类" group with
            // no children.
            if (searchResult.data.categorys.get(i).son_conditions != null) {
                childrenList = new ArrayList<SearchChildren>();
                searchParent = new SearchParent();
                searchParent.name = "子分类";
                for (int j = 0; j < searchResult.data.categorys.get(i).son_conditions.size(); j++) {
                    searchChildren = new SearchChildren();
                    searchChildren.conditions = searchResult.data.categorys.get(i).son_conditions.get(j).conditions;
                    searchChildren.cancel_condtion = searchResult.data.categorys.get(i).son_conditions.get(j).cancel_condtion;
                    searchChildren.selected = searchResult.data.categorys.get(i).son_conditions.get(j).selected;
                    searchChildren.field_text = searchResult.data.categorys.get(i).son_conditions.get(j).field_text;

                    childrenList.add(searchChildren);
                }
                searchParent.childrenList = childrenList;
                parentList.add(searchParent);
            }

        }

            // groups and each entry's fields are read without null checks, so the response must
            // include them.
            for(int i=0;i<searchResult.data.groups.size();i++){
                childrenList = new ArrayList<SearchChildren>();
                searchParent = new SearchParent();
                searchParent.name=searchResult.data.groups.get(i).spec_name;
                for(int j=0;j<searchResult.data.groups.get(i).fields.size();j++){
                    searchChildren=new SearchChildren();
                    searchChildren.conditions=searchResult.data.groups.get(i).fields.get(j).conditions;
                    searchChildren.cancel_condtion=searchResult.data.groups.get(i).fields.get(j).cancel_condtion;
                    searchChildren.selected=searchResult.data.groups.get(i).fields.get(j).selected;
                    searchChildren.field_text=searchResult.data.groups.get(i).fields.get(j).field_text;
                    childrenList.add(searchChildren);
                }
                searchParent.childrenList = childrenList;
                parentList.add(searchParent);
            }


        adapter.setIpGroups(parentList);

        // Every new group is opened after the data is set, so all conditions show without a tap.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            ipCategoryElv.expandGroup(i);
        }
    }
}
