/*
 * Holds the app's custom JPush message permission name as a string constant.
 */
package com.zalteno.shijuenx.com;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE = "com.zalteno.shijuenx.com.permission.JPUSH_MESSAGE";
    }
}
