/*
 * Maps package names to fixed one-line descriptions through a static table that is filled once
 * when the class loads; getPckgDesc is a plain lookup into that table.
 */
package com.belsaria.disabler;

import java.util.HashMap;
import java.util.Map;

/**
 * Built-in short descriptions of the bloatware and carrier packages; other packages have none.
 */
public class PackageDescriptions {
    /**
     * Written only by the static block below and private to this class, so after class loading its
     * entries never change and reads see the same data.
     */
    private static final Map<String, String> descriptions = new HashMap<>();

    static {
        descriptions.put("com.vzw.hss.myverizon", "Verizon account and bill manager.");
        descriptions.put("com.verizon.messaging.vzmsgs", "Verizon messaging app.");
        descriptions.put("com.att.myWireless", "AT&T account manager.");
        descriptions.put("com.att.callprotect", "AT&T call screening service.");
        descriptions.put("com.tmobile.pr.mytmobile", "T-Mobile account manager.");
        descriptions.put("com.sprint.zone", "Sprint news and offers.");
        descriptions.put("com.facebook.katana", "Facebook social network app.");
        descriptions.put("com.facebook.appmanager", "Installs and updates Facebook apps.");
        descriptions.put("com.facebook.system", "Facebook app installer service.");
        descriptions.put("com.amazon.mShop.android.shopping", "Amazon shopping app.");
        descriptions.put("com.netflix.mediaclient", "Netflix video streaming app.");
        descriptions.put("com.microsoft.skydrive", "Microsoft OneDrive cloud storage.");
        descriptions.put("com.linkedin.android", "LinkedIn professional network app.");
    }

    /**
     * Returns null for any package not in the table, and for a null name too, since HashMap
     * accepts a null key but none is stored; callers must handle the missing case.
     */
    public static String getPckgDesc(String packageName) {
        return descriptions.get(packageName);
    }
}
