/*
 * Turns a string key into a store object. A key registered in storeMap is created by reflection
 * through its no-argument constructor. A key ending in "Detail" or "Photo" (any letter case) is
 * stripped of that suffix and used to build a detail-list BaseStore or a PhotoStore. Any other key
 * gives a plain BaseStore.
 */
package com.talvidor.crmv.util;

import com.talvidor.crmv.store.BaseStore;
import com.talvidor.crmv.store.KnowledgeKindStore;
import com.talvidor.crmv.store.PhotoStore;

import java.util.HashMap;
import java.util.Map;

public class StoreUtil {

    private static Map<String, Class<? extends BaseStore>> storeMap = new HashMap<>();

    static {
        storeMap.put("knowledgeKind", KnowledgeKindStore.class);
    }

    public static BaseStore getStore(String key) {
        // A null or empty key returns null rather than a store.
        if (ValueUtil.isEmpty(key)) {
            return null;
        }
        if (storeMap.containsKey(key)) {
            // If reflective construction fails, the stack trace is printed and the caller gets
            // null.
            try {
                return storeMap.get(key).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (key.toLowerCase().endsWith("Detail".toLowerCase())) {
            // Removing six characters strips the suffix whatever its case, so "installOrderDetail"
            // yields "installOrder" as the module for the detail-list URL.
            return new BaseStore(key, UrlUtil.getDetailListUrl(key.substring(0, key.length() - 6)));
        } else if (key.toLowerCase().endsWith("Photo".toLowerCase())) {
            // Five characters are removed for "Photo", so "orderPhoto" gives module "order".
            String module = key.substring(0, key.length() - 5);
            return new PhotoStore(module);
        } else if (ModuleUtil.hasModule(key)) {
            return new BaseStore(key);
        } else {
            return new BaseStore(key);
        }
    }
}
