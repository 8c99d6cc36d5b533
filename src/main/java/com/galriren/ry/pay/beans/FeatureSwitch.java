/*
 * Exposes one static flag that is public and not final; any code may assign FEATURE_ENABLED, and
 * isFeatureEnabled returns its current value.
 */
package com.galriren.ry.pay.beans;

/**
 * The build's reduced-menu switch. When on, the menu hides the personal-info and account tabs
 * and the screens that read it skip their extra entries. Off in this build.
 */
public class FeatureSwitch {

    public static boolean FEATURE_ENABLED = false;

    public static boolean isFeatureEnabled() {
        return FEATURE_ENABLED;
    }
}
