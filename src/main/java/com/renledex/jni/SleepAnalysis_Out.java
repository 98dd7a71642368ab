/*
 * Plain output holder for the night sleep analysis, with public fields and no methods. Instances
 * reach callers as the return value of SleepHelperJni.analysis, which comes straight from its
 * native method, and no Java code shown writes these fields. Most scalar results are shorts, and a
 * few totals are ints.
 */
package com.renledex.jni;

/**
 * 晚睡眠分析输出数据结构 
 */
public class SleepAnalysis_Out {
   
    /**
     * These three arrays are the only reference fields in the class, and this class does not fix
     * their lengths.
     */
    public float[] SleepCycle_plot;
    public byte[] SleepStages;          
    public short[] SleepFlag_array;
    public short MdRemSleepPerc;
    public short MdLightSleepPerc;
    public short MdDeepSleepPerc;
    public short MdWakeSleepPerc;
    public short MdFallasleepTime;
    public short MdTurnOverCnt;
    public short MdBodyMoveCnt;
    public short MdBreathRateMin;
    public short MdBreathRateMax;
    public short MdAverBreathRate;
    public short MdHeartRateMin;
    public short MdHeartRateMax;
    public short MdAverHeartRate;
    public short MdLightAllTime;
    public short MdDeepAllTime;
    public short MdRemAllTime;
    
    public short MdWakeAllTime;
    public short MdWakeAllTimes;
    /**
     * Declared as int, unlike the other totals, so it can hold values above the short maximum of
     * 32767.
     */
    public int MdLeaveBedAllTime;
    public short MdLeaveBedCnt;
    public short MdHeartRateHigthAllTime;
    public short MdHeartRateLowAllTime;
    public short MdBreathRateHigthAllTime;
    public short MdBreathRateLowAllTime;
    
    public short  MdWakeUpTime;    
    public short  mdSleepAllTime;       
    public short   sleepScore;    
    /**
     * Each field in this group of decrease_scale fields is a short, like the score above it.
     */
    public short  md_start_time_decrease_scale;   
    public short  md_sleep_time_decrease_scale;    
    public short  md_fall_asleep_time_decrease_scale;  
    public short  md_wake_cnt_decrease_scale;     
    public short  md_leave_bed_decrease_scale;    
    public short  md_perc_deep_decrease_scale;    
    public short  md_heart_low_decrease_scale;    
    public short  md_heart_high_decrease_scale;   
    public short  md_breath_low_decrease_scale;   
    public short  md_breath_high_decrease_scale;  
    public short  md_body_move_decrease_scale;     
    public short  md_breath_stop_decrease_scale;  
    public short  md_heart_stop_decrease_scale;    
    public short  md_is_sleep_time_long;  
    public short  MdBreathStopCnt;                 
    
    /**
     * Like MdHeartStopAllTime below, this is an int total placed after its short count.
     */
    public int   MdBreathStopAllTime;                

    public short  MdHeartStopCnt;                   

    public int   MdHeartStopAllTime;                 

    
    /**
     * These three fields are shorts and are set only outside the Java code shown.
     */
    public short   minor;   
    public short   major;

    public short   minor_2; 
  
}
