/*
 * Lists the goods handed in through the intent extra "goodslist", and opens GoodsDetailActivity
 * with the tapped item's goods_id.
 */
package com.ralravik.home;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralravik.R;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.home.adapter.NewGoodsAdapter;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.Shopping;

import java.util.ArrayList;

public class NewGoodsActivity extends BaseActivity {
    private ListView listview;
    private NewGoodsAdapter adapter;

    private ArrayList<Shopping.DataEntity> goodslist;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_new_goods);
        // Read in initView, so that initData can pass the same list to the adapter.
        goodslist = (ArrayList<Shopping.DataEntity>) getIntent().getSerializableExtra("goodslist");
        findViewById(R.id.back).setOnClickListener(this);
        listview = (ListView) findViewById(R.id.listview);
    }

    @Override
    protected void initData() {
        adapter = new NewGoodsAdapter(this);
        listview.setAdapter(adapter);
        adapter.setGoodsList(goodslist);
    }

    @Override
    protected void setListenr() {
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(NewGoodsActivity.this, GoodsDetailActivity.class);
                // The adapter holds this same list, so row index i picks the matching entry here.
                intent.putExtra("goodsid", goodslist.get(i).goods.goods_id);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
}
