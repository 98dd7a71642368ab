/*
 * Holds a reply carrying one tip, reached as data.tips_info.tips_info. Unlike the Serializable
 * replies, it cannot go through Java serialization.
 */
package com.ralravik.pillow.model;

public class PillowTips {
    public String    response_time;
    public DataEntity  data;
    public String    msg;
    public Object    error;
    public String    code;

    public static class DataEntity {
        public  TipsInfoEntity tips_info;

        public static class TipsInfoEntity {
            public  String create_date;
            public  int id;
            public  String tips_info;
        }
    }
}
