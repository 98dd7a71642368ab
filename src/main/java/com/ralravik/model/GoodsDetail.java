/*
 * Models the goods detail response: one product's ids, names, prices, stock, brand, activity data
 * and flags, plus lists of images, related goods, colors and sizes. Nearly every value is a
 * string, so prices and stock must be parsed before any math; is_favorite is a real boolean while
 * is_hot and is_new stay strings. If Gson fills this class, each field name must equal its JSON
 * key, so renaming a field changes which key it reads.
 */
package com.ralravik.model;

import java.util.List;

public class GoodsDetail {
     
    public String code;
    public String response_time;
    public String msg;
    public String error;
    public DataEntity data;

    public static class DataEntity {
        public String goods_id;
        public String style_no;
        public String goods_name;
        public String barcode;
        public String market_price;
        public String sale_price;
        public String sell_total;
        public String goods_place;
        public boolean is_favorite;
        public String dingzhi_type;
        public String favorite_id;
        public String color_id;
        public String color_name;
        public String color_img_path;
        public String goods_remark2;
        /**
         * The remark fields jump from 2 to 4, 5 and 6; keep the names as they are, since each must
         * equal its key.
         */
        public String goods_remark4;
        public String goods_remark5;
        public String goods_remark6;
        public String size_id;
        public String size_name;
        public String category_id;
        public String brand_id;
        public String brand_name;
        public String goods_note;
        public String goods_integral;
        public String act_price;
        public String activity_id;
        public String activity_rule_id;
        public String activity_title;
        public String stock;
        public String unit;
        public String is_hot;
        public String is_new;
        public String seven_no;
        /**
         * Each image entry carries several path variants plus sort_index as a string; ordering by
         * it needs parsing first, because as text "10" sorts before "2".
         */
        public List<MainImagesEntity> main_images;
        public List<RelatedGoodsEntity> related_goods;
        public List<ColorsEntity> colors;
        public List<SizesEntity> sizes;

        public static class MainImagesEntity {
            public String image_type;
            public String image_path;
            public String small_image_path;
            public String style_no;
            public String goods_id;
            public String color_id;
            public String pic_thumb;
            public String pic_list_image;
            public String pic_image;
            public String pic_big_image;
            public String sort_index;
        }

        /**
         * Repeats the detail fields for each related product, but main_images, related_goods,
         * colors and sizes at its end are plain strings rather than lists, so no nested entity is
         * built for them.
         */
        public static class RelatedGoodsEntity {
            public String goods_id;
            public String style_no;
            public String goods_name;
            public String barcode;
            public String market_price;
            public String sale_price;
            public String sell_total;
            public String goods_place;
            public boolean is_favorite;
            public String dingzhi_type;
            public String favorite_id;
            public String color_id;
            public String color_name;
            public String color_img_path;
            public String goods_remark2;
            public String goods_remark4;
            public String goods_remark5;
            public String goods_remark6;
            public String size_id;
            public String size_name;
            public String category_id;
            public String brand_id;
            public String brand_name;
            public String goods_note;
            public String goods_integral;
            public String act_price;
            public String activity_id;
            public String activity_rule_id;
            public String activity_title;
            public String stock;
            public String unit;
            public String is_hot;
            public String is_new;
            public String seven_no;
            public String main_images;
            public String related_goods;
            public String colors;
            public String sizes;
        }

        public static class ColorsEntity {
            public String color_id;
            /**
             * Note the capital N in color_Name and in size_Name below; a mapper that matches by
             * field name needs the key spelled the same way, so changing it to color_name would
             * read a different key.
             */
            public String color_Name;
            public String color_img;
        }

        public static class SizesEntity {
            public String size_id;
            public String size_Name;
        }
    }
}
