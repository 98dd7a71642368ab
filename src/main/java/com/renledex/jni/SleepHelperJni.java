/*
 * Loads the native SleepAnalys library when the class is initialized and exposes one static entry
 * point. analysis converts the breath rates to bytes and calls the private native method on the
 * single shared instance.
 */
package com.renledex.jni;

/**
 * 睡眠相关参数获取 
 */
public class SleepHelperJni {
    static {
        System.loadLibrary("SleepAnalys");
    }
    private final static SleepHelperJni instance = new SleepHelperJni();


    private native SleepAnalysis_Out sleepAnalysis(
            int year,int month,int day,int hour,int mimute,byte[] hr,byte[] breathRat, byte[] bodyMove,byte[] delay, byte RegionLevel);
            
             

    /**
     * Each short is narrowed by keeping its low 8 bits. For example, 20 stays 20, but 200 becomes
     * -56 as a signed byte. A null breathRat gives an empty array, and the other arrays are passed
     * on unchanged.
     */
    public static SleepAnalysis_Out analysis( int year,int month,int day,int hour,int mimute,byte[] hr,short[] breathRat,byte[] bodyMove,byte[] delay) {
    
    	      // 呼吸率逐个截断为byte后交给本地方法
    	      int length = breathRat == null ? 0:breathRat.length;
            
            byte[] rat = new byte[length] ;
            
            for(int i =0;i<length;i++){
            	rat[i] = (byte) breathRat[i]  ;
            }
          
        // RegionLevel is always passed as 3.
        return instance.sleepAnalysis(year,month,day,hour,mimute,hr,rat,bodyMove,delay,(byte)3 );
    }
    
    
   

}
