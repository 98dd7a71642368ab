/*
 * Checks that ParamsUtils.stringToMD5 signs a parameter map the same way whether its keys come
 * sorted or in a HashMap's order. It also checks that the result has 32 characters and that
 * changing one value changes it.
 */
package com.ralravik.utils;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ParamsUtilsTest {

    /** Some callers build their parameters in a HashMap: the sign must not depend on that order. */
    @Test
    public void signsInKeyOrderWhateverTheMap() {
        Map<String, String> sorted = new TreeMap<String, String>();
        Map<String, String> unsorted = new HashMap<String, String>();
        for (String key : new String[] {"zip", "app_key", "phone", "cv", "timestamp", "user_token"}) {
            sorted.put(key, key + "-value");
            unsorted.put(key, key + "-value");
        }
        assertEquals(ParamsUtils.stringToMD5(sorted), ParamsUtils.stringToMD5(unsorted));
        // An MD5 digest is 128 bits, which is 32 hexadecimal characters.
        assertEquals(32, ParamsUtils.stringToMD5(sorted).length());
        // Only the phone value differs now, so the sign must depend on values as well as keys.
        unsorted.put("phone", "13800138000");
        assertNotEquals(ParamsUtils.stringToMD5(sorted), ParamsUtils.stringToMD5(unsorted));
    }
}
