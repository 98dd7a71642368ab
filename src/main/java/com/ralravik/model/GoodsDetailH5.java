/*
 * Envelope whose data carries just two strings, desc_image_h5code and goods_param_h5code.
 */
package com.ralravik.model;

/**
 * 从详情h5页面获取所需信息获取这个数据
 */
public class GoodsDetailH5 {

    public String code;
    public String response_time;
    public String msg;
    public String error;
    public DataEntity data;

    public static class DataEntity {
        public String desc_image_h5code;
        public String goods_param_h5code;
    }
}
