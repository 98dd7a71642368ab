/*
 * A RelativeLayout that either hides itself or shows its noshopcart panel, depending on the state
 * passed to postHandle. The layout is inflated into the view itself. Clicks on its bt_load_car
 * button go to the listener stored through setOnClickListener.
 */
package com.ralravik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralravik.R;

public class NoDataView extends RelativeLayout implements View.OnClickListener{
    public static final int noshopcart = 1;
    public static final int defult = 0;
    private View v;
    private View.OnClickListener listener;
    private LinearLayout layout_noshopcart;
    private TextView tv_no_car;
    
    public NoDataView(Context context) {
        super(context);
        init(context);
    }
    
    public NoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // With this as root, the layout is attached and the root is returned. So v is this view,
        // and hiding v hides the whole NoDataView.
        v = View.inflate(context, R.layout.layout_nodata, this);
        layout_noshopcart = (LinearLayout) v.findViewById(R.id.layout_noshopcart);
        tv_no_car=(TextView) v.findViewById(R.id.tv_no_car);
        v.findViewById(R.id.bt_load_car).setOnClickListener(this);
    }

    /**
     * 根据状态显示相应的界面
     * @param state
     */
    public void postHandle(int state){
        reset();
        v.setVisibility(View.VISIBLE);
        // Example: postHandle(1) leaves the view visible with the panel shown. A state of 0 or any
        // other value hides the whole view.
        switch(state){
        case defult:
            v.setVisibility(View.GONE);
            break;
        case noshopcart:
            layout_noshopcart.setVisibility(View.VISIBLE);
            break;
        default:
            v.setVisibility(View.GONE);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(v);
        }
    }
    /**
     * 购物车提示
     * @param words
     */
    public void setcar(String words){
    	tv_no_car.setText(words);
    }
    
    /**
     * Overridden to store the listener only. The view itself gets no click handler, so only the
     * button's taps reach the listener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener){
        this.listener = listener;
    }
    
    /**
     * 恢复所有界面
     */
    public void reset(){
        layout_noshopcart.setVisibility(View.GONE);
    }
}
