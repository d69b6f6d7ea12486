/*
 * Static helpers that read the app's display name from the manifest label, either through its
 * string resource or by loading the label itself.
 */
package com.ixlerel.dev14664.app746455;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the app's name (the manifest label), 0 when it has none. */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is a literal string or is absent.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the id getAppNameId gave, or the manifest label when the id is 0. */
    public static String getAppName(Context context, int appNameId) {
        if (appNameId != 0) {
            return context.getString(appNameId);
        }
        // loadLabel returns the literal label, or the package name when there is no label at all.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
