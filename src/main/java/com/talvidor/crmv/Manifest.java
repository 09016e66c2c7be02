/*
 * Declares the JPush message permission name as a string constant for code lookup.
 */
package com.talvidor.crmv;

@SuppressWarnings("all")
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE=
                "com.yunligroup.crm.permission.JPUSH_MESSAGE";
    }
}
