/*
 * Holds one reply carrying a list of per-night sleep records, nested as reply, then data, then
 * sleepInfos. Every field is public with no accessors or checks, so an unset value keeps its Java
 * default: null for strings and lists, 0 for ints.
 */
package com.ralravik.pillow.model;

import java.io.Serializable;
import java.util.List;

public class FriendData implements Serializable
{
    /**
     * Each nested class declares its own serialVersionUID. Keeping it while adding or removing
     * fields lets older serialized forms still load, but changing a field's type breaks them.
     */
    private static final long serialVersionUID = 1L;
    public String                                   response_time;
    public String                                   msg;
    public String                                   code;
    public DataEntity                               data;

    public static class DataEntity implements Serializable
    {
        private static final long serialVersionUID = 2L;
        /**
         * Null until set, so callers must check it before iterating.
         */
        public List<SleepInfosEntity> sleepInfos;

        public static class SleepInfosEntity implements Serializable
        {
            private static final long serialVersionUID = 3L;
            /**
             * Times and counts are split between int and String fields, for example wakeup_time is
             * an int but leave_bed_time is a String. Callers must parse the String ones before
             * doing arithmetic.
             */
            public  int wakeup_time;
            public String device_id;
            public String begin_sleep_time;
            public String wake_cnt_decrease_scale;            //醒来次数增减百分比
            public String breath_stop_decrease_scale;         //呼吸停止增减百分比
            public String create_date;
            public String heart_high_decrease_scale;          //心跳过高增减百分比
            public String leave_bed_decrease_scale;           //离床时间增减百分比
            public int fall_asleep_time; // 入睡时间
            public int record_count;                    //记录个数
            public int sleep_score;                    //睡眠质量（梦岛分数）
            public int wake_sleep_percent;          //清醒期
            public String leave_bed_time;
            public String breath_stop_time;                   //呼吸暂停
            public String heart_low_decrease_scale;           //心跳过低增减百分比
            public String user_name;
            public int avg_heart_ratio;                  //心率
            public int avg_breath_ratio;                    //呼吸率
            public String perc_deep_decrease_scale;           //深度睡眠增减百分比
            public int all_sleep_time;                      //总共睡眠时间

            /**
             * These stage percentages are Strings, while wake_sleep_percent above is an int, so
             * combining stages needs parsing first.
             */
            public String medium_sleep_percent;             //中期睡眠
            public String deep_sleep_percent;               //深期睡眠
            public String light_sleep_percent;              //浅期睡眠
            public String sleepace_efficient_low;
            public String id;
            public String turn_over_time;                   //翻身次数
            public String site_code;
            public String start_time_decrease_scale;            //开始时间增减百分比
            /**
             * The long and short variants are separate fields holding separate values under the
             * same description.
             */
            public String sleep_time_decrease_scale_long;       //睡眠时长增减百分比
            public String breath_high_decrease_scale;         //呼吸过高增减百分比
            public String sleep_time_decrease_scale_short;      //睡眠时长增减百分比
            public String body_move_time;                     //体动时间
            public String body_move_decrease_scale;           //体动增减百分比
            public String fall_asleep_time_decrease_scale;      //入睡时间增减百分比
            public String body_move_low;
            public String heart_stop_time;
            public String breath_low_decrease_scale;          //呼吸过低增减百分比
            public String benign_sleep_low;
            public String  sleep_score_desc;
            public String heart_stop_decrease_scale;          //心跳暂停增减百分比
            public int user_id;
        }
    }
}
