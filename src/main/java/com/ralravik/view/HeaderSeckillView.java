/*
 * Adds a ListView header with three images that show seckill entries, loading each image from the
 * entry's ele_content URL. The constructor inflates the layout and adds it as a header. setData
 * then loads the images, hides unused slots and wires taps, which pass the slot index to the
 * SeckillClick given through setSeckillClick.
 */
package com.ralravik.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralravik.R;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.Shopping;

import java.util.ArrayList;

public class HeaderSeckillView {
  
  private ImageView iv1;
  private ImageView iv2;
  private ImageView iv3;
  private ImageManager imageManager;
  
  /**
   * Gets the zero-based index of the tapped image in the list passed to setData.
   */
  public interface  SeckillClick{
    void SeckillClick(int position);
  }
  
  private SeckillClick seckillClick;
  
  public HeaderSeckillView(Activity context, ListView listview) {
    // Inflated against the ListView without attaching, so the root gets list layout params.
    // addHeaderView then adds it.
    View viewheader = LayoutInflater.from(context).inflate(R.layout.header_seckill_layout, listview,false);
    iv1 = (ImageView) viewheader.findViewById(R.id.iv1);
    iv2 = (ImageView) viewheader.findViewById(R.id.iv2);
    iv3 = (ImageView) viewheader.findViewById(R.id.iv3);
    listview.addHeaderView(viewheader);
  }

  /**
   * Slots follow list order; items past the third are not shown. With fewer than three items, the
   * remaining slots are hidden.
   */
  public void setData(ArrayList<Shopping.DataEntity> seckillList) {
    imageManager = ImageManager.getImageManager();
    // Here the images themselves are hidden, not their parents. Example: two items leave iv1 and
    // iv2 visible and set iv3 to GONE.
    iv1.setVisibility(seckillList.size() > 0 ? View.VISIBLE : View.GONE);
    iv2.setVisibility(seckillList.size() > 1 ? View.VISIBLE : View.GONE);
    iv3.setVisibility(seckillList.size() > 2 ? View.VISIBLE : View.GONE);
    for (int i = 0; i < seckillList.size(); i++) {
      // Final copy of i for the listener. The tap handler reads seckillClick at tap time, so
      // setSeckillClick must have run before the first tap.
      final int position = i;
      if (i == 0) {
        imageManager.loadUrlImage(seckillList.get(i).ele_content, iv1);
        iv1.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            seckillClick.SeckillClick(position);

          }
        });
      } else if (i == 1) {
        imageManager.loadUrlImage(seckillList.get(i).ele_content, iv2);
        iv2.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            seckillClick.SeckillClick(position);

          }
        });
      } else if (i == 2) {
        imageManager.loadUrlImage(seckillList.get(i).ele_content, iv3);
        iv3.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            seckillClick.SeckillClick(position);

          }
        });
      }
    }
  }
  
  public void setSeckillClick(SeckillClick seckillClick){
    this.seckillClick = seckillClick;
  }

}
