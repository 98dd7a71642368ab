/*
 * Builds a ListView header that shows up to six goods in a horizontally scrolling
 * ScrollViewCustom, each slot holding an image, a name and a price. The constructor inflates the
 * layout, wires the scroll callbacks and adds the header. setData then fills the slots and keeps
 * the list, which the right-edge callback passes to NewGoodsActivity. Taps on a slot image go by
 * index to the GoodsClick given through setGoodsClick. The scroll callbacks share flag to decide
 * when an edge scroll opens the full list.
 */
package com.ralravik.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.home.NewGoodsActivity;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.Shopping;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.LogUtils;

import java.util.ArrayList;

public class HeaderNewGoodsView {
  /**
   * Image views for slots 1 to 6. setData shows or hides each image's parent view, so a hidden
   * slot is the image's container, not only the image.
   */
  private ImageView ivgoods1;
  private ImageView ivgoods2;
  private ImageView ivgoods3;
  private ImageView ivgoods4;
  private ImageView ivgoods5;
  private ImageView ivgoods6;
  
  /**
   * Name labels, matched by number to the image slots.
   */
  private TextView tv_goodsname1;
  private TextView tv_goodsname2;
  private TextView tv_goodsname3;
  private TextView tv_goodsname4;
  private TextView tv_goodsname5;
  private TextView tv_goodsname6;
  
  /**
   * Price labels. setData shows the activity price when it is positive, otherwise the sale price.
   */
  private TextView tv_goodsprice1;
  private TextView tv_goodsprice2;
  private TextView tv_goodsprice3;
  private TextView tv_goodsprice4;
  private TextView tv_goodsprice5;
  private TextView tv_goodsprice6;
  
  private ScrollViewCustom scrollView;
  
  private ImageManager imageManager;
  
  /**
   * Starts empty, so a right-edge launch before setData sends an empty list. setData replaces it
   * with the caller's list object itself, not a copy, so later changes to that list show up in
   * what is sent.
   */
  private ArrayList<Shopping.DataEntity> goodslist = new ArrayList<Shopping.DataEntity>();
  
  /**
   * Receives the zero-based index of the tapped slot, which is also the item's index in the list
   * given to setData.
   */
  public interface  GoodsClick{
    void goodsonClick(int position);
  }
  
  private GoodsClick goodsClick;
  
  /**
   * A right-edge callback sets this, and the middle and left-edge callbacks clear it. A launch
   * needs it to be true already, so two right-edge callbacks are needed with neither of the others
   * between them.
   */
  private boolean flag = false;
  
  public HeaderNewGoodsView(final Activity context,ListView listview){
    
    // Passing the ListView as parent with attachToRoot false gives the root layout params suited
    // to the list without adding it. addHeaderView does the adding at the end.
    View view = LayoutInflater.from(context).inflate(R.layout.header_newgoods_layout, listview, false);
    
    ivgoods1 = (ImageView) view.findViewById(R.id.ivgoods1);
    ivgoods2 = (ImageView) view.findViewById(R.id.ivgoods2);
    ivgoods3 = (ImageView) view.findViewById(R.id.ivgoods3);
    ivgoods4 = (ImageView) view.findViewById(R.id.ivgoods4);
    ivgoods5 = (ImageView) view.findViewById(R.id.ivgoods5);
    ivgoods6 = (ImageView) view.findViewById(R.id.ivgoods6);
    
    tv_goodsname1 = (TextView) view.findViewById(R.id.tv_goodsname1);
    tv_goodsname2 = (TextView) view.findViewById(R.id.tv_goodsname2);
    tv_goodsname3 = (TextView) view.findViewById(R.id.tv_goodsname3);
    tv_goodsname4 = (TextView) view.findViewById(R.id.tv_goodsname4);
    tv_goodsname5 = (TextView) view.findViewById(R.id.tv_goodsname5);
    tv_goodsname6 = (TextView) view.findViewById(R.id.tv_goodsname6);
    
    tv_goodsprice1 = (TextView) view.findViewById(R.id.tv_goodsprice1);
    tv_goodsprice2 = (TextView) view.findViewById(R.id.tv_goodsprice2);
    tv_goodsprice3 = (TextView) view.findViewById(R.id.tv_goodsprice3);
    tv_goodsprice4 = (TextView) view.findViewById(R.id.tv_goodsprice4);
    tv_goodsprice5 = (TextView) view.findViewById(R.id.tv_goodsprice5);
    tv_goodsprice6 = (TextView) view.findViewById(R.id.tv_goodsprice6);
    
    scrollView = (ScrollViewCustom) view.findViewById(R.id.scrollView);

    // On finger lift this starts the scroll view's scroller task. Returning false leaves the event
    // unconsumed, so ScrollViewCustom still handles the touch itself.
    scrollView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          scrollView.startScrollerTask();
        }
        return false;
      }
    });
    
    scrollView.setOnScrollStopListner(new ScrollViewCustom.OnScrollStopListner() {
      @Override
      public void onScrollToRightEdge() {
        LogUtils.info(HeaderNewGoodsView.class, "=====onScrollToRightEdge"); 
        // Example: the first right-edge report finds flag false and only sets it. A second report,
        // with no middle or left report between, starts NewGoodsActivity. Flag stays true
        // afterwards, so further right-edge reports launch again.
        if(flag){
          Intent intent = new Intent(context,NewGoodsActivity.class);
          // ArrayList is Serializable, so this call uses the Serializable putExtra overload.
          intent.putExtra("goodslist", goodslist);
          context.startActivity(intent);
        }
        flag = true;
      }
      
      @Override
      public void onScrollToMiddle() {
        LogUtils.info(HeaderNewGoodsView.class, "=====onScrollToMiddle"); 
        flag = false;
      }
      
      @Override
      public void onScrollToLeftEdge() {
        LogUtils.info(HeaderNewGoodsView.class, "=====onScrollToLeftEdge"); 
        flag = false;
      }

      @Override
      public void onScrollStoped() {
        LogUtils.info(HeaderNewGoodsView.class, "=====onScrollStoped");
      }
    });
    
    // The inflated root becomes a list header, so it scrolls with the list rows.
    listview.addHeaderView(view);
  }
  
  /**
   * Fills slots 0 to 5 from the list. Items beyond the sixth are not drawn but still go to
   * NewGoodsActivity. With fewer than six items, the unused slots are hidden.
   */
  public void setData(ArrayList<Shopping.DataEntity> goodsList){
    // Kept for the right-edge launch, which reads the field at the time of the scroll.
    this.goodslist = goodsList;
    imageManager = ImageManager.getImageManager();
    View[] slots = {ivgoods1, ivgoods2, ivgoods3, ivgoods4, ivgoods5, ivgoods6};
    // Example: with four items, the containers of slots 0 to 3 become VISIBLE and slots 4 and 5
    // GONE. An empty list hides all six.
    for (int i = 0; i < slots.length; i++) {
      ((View) slots[i].getParent()).setVisibility(i < goodsList.size() ? View.VISIBLE : View.GONE);
    }
    for (int i = 0; i < goodsList.size(); i++) {
      // Final copy of i for the click listener, since the anonymous class cannot capture the
      // changing loop variable.
      final int position = i;
      if(i == 0){
        imageManager.loadUrlImage(goodsList.get(i).goods.goods_image_url, ivgoods1);
        tv_goodsname1.setText(goodsList.get(i).goods.goods_name);
        // The activity price wins only when it is non-empty and parses above zero. "0" or "" falls
        // back to sale_price, while "12.5" shows ¥ plus numberFormat("12.5"). Text that is not a
        // number makes parseDouble throw NumberFormatException.
        if (!TextUtils.isEmpty(goodsList.get(i).goods.activity_price)
            && Double.parseDouble(goodsList.get(i).goods.activity_price) > 0) {
          tv_goodsprice1.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.activity_price));
        } else {
          tv_goodsprice1.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.sale_price));
        }
        ivgoods1.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            // goodsClick is read at tap time, so setGoodsClick may come after setData but must
            // have run before the first tap.
            goodsClick.goodsonClick(position);
          }
        });
      }else if(i==1){
        // Slots 2 to 6 repeat slot 1's steps with their own views. Indexes from 6 up match no
        // branch and are not drawn.
        imageManager.loadUrlImage(goodsList.get(i).goods.goods_image_url, ivgoods2);
        tv_goodsname2.setText(goodsList.get(i).goods.goods_name);
        if (!TextUtils.isEmpty(goodsList.get(i).goods.activity_price)
            && Double.parseDouble(goodsList.get(i).goods.activity_price) > 0) {
          tv_goodsprice2.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.activity_price));
        } else {
          tv_goodsprice2.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.sale_price));
        }
        ivgoods2.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            goodsClick.goodsonClick(position);
            
          }
        });
      }else if(i==2){
        imageManager.loadUrlImage(goodsList.get(i).goods.goods_image_url, ivgoods3);
        tv_goodsname3.setText(goodsList.get(i).goods.goods_name);
        if (!TextUtils.isEmpty(goodsList.get(i).goods.activity_price)
            && Double.parseDouble(goodsList.get(i).goods.activity_price) > 0) {
          tv_goodsprice3.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.activity_price));
        } else {
          tv_goodsprice3.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.sale_price));
        }
        ivgoods3.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            goodsClick.goodsonClick(position);
            
          }
        });
      }else if(i==3){
        imageManager.loadUrlImage(goodsList.get(i).goods.goods_image_url, ivgoods4);
        tv_goodsname4.setText(goodsList.get(i).goods.goods_name);
        if (!TextUtils.isEmpty(goodsList.get(i).goods.activity_price)
            && Double.parseDouble(goodsList.get(i).goods.activity_price) > 0) {
          tv_goodsprice4.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.activity_price));
        } else {
          tv_goodsprice4.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.sale_price));
        }
        ivgoods4.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            goodsClick.goodsonClick(position);
            
          }
        });
      }else if(i==4){
        imageManager.loadUrlImage(goodsList.get(i).goods.goods_image_url, ivgoods5);
        tv_goodsname5.setText(goodsList.get(i).goods.goods_name);
        if (!TextUtils.isEmpty(goodsList.get(i).goods.activity_price)
            && Double.parseDouble(goodsList.get(i).goods.activity_price) > 0) {
          tv_goodsprice5.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.activity_price));
        } else {
          tv_goodsprice5.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.sale_price));
        }
        ivgoods5.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            goodsClick.goodsonClick(position);
            
          }
        });
      }else if(i==5){
        imageManager.loadUrlImage(goodsList.get(i).goods.goods_image_url, ivgoods6);
        tv_goodsname6.setText(goodsList.get(i).goods.goods_name);
        if (!TextUtils.isEmpty(goodsList.get(i).goods.activity_price)
            && Double.parseDouble(goodsList.get(i).goods.activity_price) > 0) {
          tv_goodsprice6.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.activity_price));
        } else {
          tv_goodsprice6.setText("¥" + AppUtils.numberFormat(goodsList.get(i).goods.sale_price));
        }
        ivgoods6.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            goodsClick.goodsonClick(position);
            
          }
        });
      }
    }
    
    
  }
  
  /**
   * Replaces any earlier listener. The slot listeners read this field when tapped, so the new one
   * also applies to slots already filled.
   */
  public void  setGoodsClick(GoodsClick goodsClick){
    this.goodsClick = goodsClick;
  }

}
