/*
 * Defines two permission name strings as constants: a platform permission and an app-specific push
 * permission.
 */
package com.alderen.sms;

public final class Manifest {
    public static final class permission {
        public static final String INSTALL_PACKAGES="android.permission.INSTALL_PACKAGES";
        public static final String JPUSH_MESSAGE = "com.alderen.sms.permission.JPUSH_MESSAGE";
    }
}
