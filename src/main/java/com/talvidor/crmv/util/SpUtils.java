/*
 * Lazily creates one SharedPreferences.Editor for the private "WBWY" preferences file and caches
 * it, using double-checked locking. Every caller shares that same editor, so pending edits from
 * different callers mix until one of them commits or applies.
 */
package com.talvidor.crmv.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.xutils.x;

public class SpUtils {

    private static SharedPreferences.Editor instance;

    public static SharedPreferences.Editor getInstance() {
        // The preferences object is fetched on every call, even after the editor is cached.
        SharedPreferences mSharedPreferences = x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE);
        if (instance == null) {
            synchronized (SpUtils.class) {
                if (instance == null) {
                    instance = mSharedPreferences.edit();
                }
            }
        }
        return instance;
    }

}
