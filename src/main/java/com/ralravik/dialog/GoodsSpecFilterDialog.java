/*
 * Shows a bottom sheet for picking colour, size and quantity, and hands the choices back through
 * two callbacks. show() builds the dialog and wires the close, minus, plus and confirm buttons.
 * createData then fills price, stock, count and one radio button per colour and size from the
 * given GoodsDetail. Picking a spec records its id, and onSpecChanged reports to
 * OnSpecSelectedListener the goods_id whose colour and size match. Passing a new detail to
 * createData redraws everything in place. The quantity in selectCount survives these refreshes,
 * clamped to the new stock, and the confirm button sends the last loaded detail's goods_id with
 * that count.
 */
package com.ralravik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.GoodsDetail;
import com.ralravik.pillow.view.FlowRadioGroup;
import com.ralravik.utils.AppUtils;

import java.util.List;

/**
 * 加入购物车时选规格（颜色、尺码）和数量的底部对话框。
 * 选中的颜色和尺码对应 related_goods 里的哪件商品，就回报那件的 goods_id；
 * 点“加入购物车”回报当前商品的 goods_id 和数量。
 */
public class GoodsSpecFilterDialog {

    /**
     * Public so callers can reach the open dialog; every show() call replaces it with a new
     * Dialog.
     */
    public Dialog mDialog;
    private Activity activity;
    private GoodsDetail goodsDetail;
    private ImageView iv_goods;
    private TextView tv_price, tv_stock, tv_count;
    private FlowRadioGroup rg_color, rg_size;
    /**
     * Quantity to add. It starts at 1, the minus button never takes it below 1, and createData
     * keeps it across refreshes.
     */
    private int selectCount = 1;
    /**
     * createData resets both to the loaded goods' own ids; after that only the radio buttons
     * change them.
     */
    private String selectColorId, selectSizeId;// 当前选中的颜色、尺码
    private OnSpecSelectedListener mOnSpecSelectedListener;
    private addCart mAddCart;

    public GoodsSpecFilterDialog() {
    }

    public void show(Activity act, GoodsDetail goodsDetail) {
        activity = act;
        mDialog = new Dialog(act, R.style.AlertDialogStyle);
        mDialog.setContentView(R.layout.dialog_goods_spec);
        Window window = mDialog.getWindow();
        // Bottom gravity with full width and wrap-content height makes the dialog sit as a sheet
        // along the bottom edge.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iv_goods = (ImageView) mDialog.findViewById(R.id.iv_goods);
        tv_price = (TextView) mDialog.findViewById(R.id.tv_price);
        tv_stock = (TextView) mDialog.findViewById(R.id.tv_stock);
        tv_count = (TextView) mDialog.findViewById(R.id.tv_count);
        rg_color = (FlowRadioGroup) mDialog.findViewById(R.id.rg_color);
        rg_size = (FlowRadioGroup) mDialog.findViewById(R.id.rg_size);
        mDialog.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.findViewById(R.id.btn_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lower bound of one: a tap at 1 is ignored.
                if (selectCount > 1) {
                    selectCount--;
                    tv_count.setText(String.valueOf(selectCount));
                }
            }
        });
        mDialog.findViewById(R.id.btn_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不超过库存
                if (selectCount < getStock()) {
                    // Reached only while below stock. With stock 3 the count goes 1, 2, 3 and then
                    // stops. With stock 0 or unparsable stock, getStock returns 0 and the count
                    // stays at 1.
                    selectCount++;
                    tv_count.setText(String.valueOf(selectCount));
                }
            }
        });
        mDialog.findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the goods_id of the detail most recently given to createData, not an id
                // that was only reported by onSpecSelected. The dialog stays open after this tap.
                if (mAddCart != null) {
                    mAddCart.doAddCart(GoodsSpecFilterDialog.this.goodsDetail.data.goods_id, selectCount);
                }
            }
        });
        // createData needs the view fields found above, and it runs before show so the sheet
        // appears already filled.
        createData(goodsDetail);
        mDialog.show();
    }

    /**
     * 用（换了规格后重新取到的）商品详情刷新对话框
     */
    public void createData(GoodsDetail goodsDetail) {
        // Stored so onSpecChanged, getStock and the confirm button all work on the newest detail.
        this.goodsDetail = goodsDetail;
        GoodsDetail.DataEntity data = goodsDetail.data;
        // Only the first main image's thumbnail is shown. With no images, whatever the view
        // already showed stays.
        if (data.main_images != null && data.main_images.size() > 0) {
            ImageManager.getImageManager().loadUrlImage(data.main_images.get(0).pic_thumb, iv_goods);
        }
        // The activity price wins only when it is present and above zero; for example, act_price
        // "0" falls back to sale_price.
        if (!TextUtils.isEmpty(data.act_price) && Double.parseDouble(data.act_price) > 0) {
            tv_price.setText("¥" + AppUtils.numberFormat(data.act_price));
        } else {
            tv_price.setText("¥" + AppUtils.numberFormat(data.sale_price));
        }
        tv_stock.setText(activity.getString(R.string.spec_stock, getStock()));
        // Clamps a count carried over from the previous goods: count 5 with new stock 3 becomes 3,
        // and with stock 0 it becomes 1 rather than 0.
        if (selectCount > getStock()) {
            selectCount = Math.max(getStock(), 1);
        }
        tv_count.setText(String.valueOf(selectCount));

        // Resetting the selection to the loaded goods' own colour and size keeps it in step with
        // the radio buttons pre-checked below.
        selectColorId = data.color_id;
        selectSizeId = data.size_id;
        // Buttons from the previous refresh are removed so specs are not duplicated.
        rg_color.removeAllViews();
        if (data.colors != null) {
            for (final GoodsDetail.DataEntity.ColorsEntity color : data.colors) {
                // A button starts checked when its id equals the loaded goods' colour. The
                // Runnable captures this colour's id for when the user picks it.
                addSpec(rg_color, color.color_Name, TextUtils.equals(color.color_id, data.color_id), new Runnable() {
                    @Override
                    public void run() {
                        selectColorId = color.color_id;
                    }
                });
            }
        }
        rg_size.removeAllViews();
        if (data.sizes != null) {
            for (final GoodsDetail.DataEntity.SizesEntity size : data.sizes) {
                addSpec(rg_size, size.size_Name, TextUtils.equals(size.size_id, data.size_id), new Runnable() {
                    @Override
                    public void run() {
                        selectSizeId = size.size_id;
                    }
                });
            }
        }
    }

    /**
     * 加一个规格按钮；选中它时先记下它的规格（select），再找对应的商品
     */
    private void addSpec(FlowRadioGroup group, String name, boolean checked, final Runnable select) {
        // The transparent button drawable hides the round indicator, so the spec_selector
        // background alone shows the checked state. Padding and margins are in pixels.
        RadioButton rb = new RadioButton(activity);
        rb.setText(name);
        rb.setBackgroundResource(R.drawable.spec_selector);
        rb.setButtonDrawable(android.R.color.transparent);
        rb.setTextColor(activity.getResources().getColor(R.color.text_dark));
        rb.setPadding(25, 15, 25, 15);
        // Margins are set after addView because a newly created view has no layout params until it
        // is added to the group.
        group.addView(rb);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rb.getLayoutParams();
        params.setMargins(0, 0, 15, 15);
        rb.setLayoutParams(params);
        // 先勾上当前规格，再挂监听，免得刷新时又回报一次
        rb.setChecked(checked);
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Events with isChecked false are ignored. select runs before onSpecChanged so the
                // lookup sees the new id.
                if (isChecked) {
                    select.run();
                    onSpecChanged();
                }
            }
        });
    }

    /**
     * 按选中的颜色和尺码找到对应的商品，回报它的 goods_id；没有这种组合就不回报
     */
    private void onSpecChanged() {
        GoodsDetail.DataEntity data = goodsDetail.data;
        // Choosing the loaded goods' own colour and size again reports its goods_id without
        // searching related_goods. TextUtils.equals treats two nulls as equal.
        if (TextUtils.equals(selectColorId, data.color_id) && TextUtils.equals(selectSizeId, data.size_id)) {
            report(data.goods_id);
            return;
        }
        List<GoodsDetail.DataEntity.RelatedGoodsEntity> related = data.related_goods;
        if (related == null) {
            return;
        }
        // The first matching related goods wins. If none has this colour and size pair, nothing is
        // reported and the sheet keeps showing the old detail.
        for (GoodsDetail.DataEntity.RelatedGoodsEntity goods : related) {
            if (TextUtils.equals(selectColorId, goods.color_id) && TextUtils.equals(selectSizeId, goods.size_id)) {
                report(goods.goods_id);
                return;
            }
        }
    }

    private void report(String goodsId) {
        if (mOnSpecSelectedListener != null) {
            mOnSpecSelectedListener.onSpecSelected(goodsId);
        }
    }

    /**
     * Stock arrives as text and may be decimal: "12.0" gives 12 and "2.9" gives 2. A null or
     * non-numeric stock, or a missing detail, makes this throw and counts as 0.
     */
    private int getStock() {
        try {
            return (int) Double.parseDouble(goodsDetail.data.stock);
        } catch (Exception e) {
            return 0;
        }
    }

    public void setmOnSpecSelectedListener(OnSpecSelectedListener l) {
        mOnSpecSelectedListener = l;
    }

    /**
     * Only stores the callback the confirm button uses; nothing is added to the cart here.
     */
    public void addCart(addCart l) {
        mAddCart = l;
    }

    public interface OnSpecSelectedListener {
        void onSpecSelected(String goodsId);
    }

    public interface addCart {
        void doAddCart(String goodsId, int selectCount);
    }
}
