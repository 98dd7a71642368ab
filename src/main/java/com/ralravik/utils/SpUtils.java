/*
 * Stores and reads String, int and boolean values in one private SharedPreferences file named by
 * FILE_NAME. Writes go through the MyApplication instance, while reads use the Context passed in;
 * both open the same file, so a value put here can be read back by the getter of the matching
 * type.
 */
package com.ralravik.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralravik.main.MyApplication;

public class SpUtils
{

    public static final String FILE_NAME = "ralravik";

    /**
     * 存数据
     * @param key
     * @param object
     */
    public static void put(String key, Object object)
    {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // Null and values of any other type match no branch, so the commit below writes nothing
        // new and the key keeps its old value.
        if (object instanceof String)
        {
            edit.putString(key, (String) object);
        } else if (object instanceof Integer)
        {
            edit.putInt(key, (Integer) object);
        } else if (object instanceof Boolean)
        {
            edit.putBoolean(key, (Boolean) object);
        }

        // commit() writes synchronously on the calling thread and returns only after the file is
        // saved.
        edit.commit();
    }

    /**
     * 取数据
     * @param context
     * @param key
     * @param defaultObject
     * @return
     */
    public static String getString(Context context, String key, String defaultObject)
    {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Returns defaultObject when the key is absent; a key stored with a different type makes
        // the platform throw ClassCastException.
        return sp.getString(key, defaultObject);
    }

    /**
     * 取数据
     * @param context
     * @param key
     * @param defaultObject
     * @return
     */
    public static int getInt(Context context, String key, int defaultObject)
    {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getInt(key, defaultObject);
    }

    /**
     * 取数据
     * @param context
     * @param key
     * @param defaultObject
     * @return
     */
    public static boolean getBoolean(Context context, String key, boolean defaultObject)
    {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultObject);
    }
}
