/*
 * Models a cart response three levels deep: the user's totals, a list of shops in cart_list, and
 * in each shop its item lines in cart_item_list. Money, counts and times are all kept as strings,
 * so any sum or comparison must parse them first.
 */
package com.ralravik.model;

import java.util.List;

public class CartData {

    public String code;
    public String response_time;
    public String msg;
    public String error;
    public DataEntity data;
    public static class DataEntity {
        public String user_name;
        public String checkout_discount_money;
        public String checkout_pay_money;
        public List<CartListEntity> cart_list;
        public static class CartListEntity {
            public String shop_code;
            public String shop_name;
            public String user_name;
            /**
             * Same names as the top-level totals, but held on each shop entry.
             */
            public String checkout_discount_money;
            public String checkout_pay_money;
            public List<CartItemListEntity> cart_item_list;

            public static class CartItemListEntity {
                public String pk_key;
                public String user_name;
                public String shop_code;
                public String item_code;
                public String item_name;
                public String sku_code;
                public String amount;
                public String modify_time;
                public String create_time;
                public String market_price;
                public String now_price;
                public String original_price;
                public String item_pay_total;
                public String item_discount_total;
                public String item_pic_url;
                /**
                 * One string per property of the chosen SKU; if Gson fills this class, a response
                 * without this key leaves the list null.
                 */
                public List<String> sku_props_nv;
                public String promotionNote;
                public String dingzhi_pic_url;
                public boolean gift;
                public boolean userGift;
                public String userGiftId;
                /**
                 * Starts false and serves as local selection state; because Gson runs the field
                 * initializer, a response that omits ischeck leaves it false.
                 */
                public boolean ischeck = false;
            }
        }
    }

}
