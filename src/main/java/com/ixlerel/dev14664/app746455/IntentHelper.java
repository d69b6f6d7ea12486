package com.ixlerel.dev14664.app746455;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class IntentHelper {

    /** The page a website screen opens, appended to its asset folder; it begins with "/". */
    public static final String EXTRA_NAVIGATION_PAGE = "com.ixlerel.dev14664.app746455.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** Opens the URL in another app; throws ActivityNotFoundException when none can. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent for a messaging link: sms and smsto links send a message, others are viewed. */
    public static Intent buildIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app's own screen that an internal link names: andromo://ScreenClass/page.html starts
     * ScreenClass with "/page.html" as its navigation page. False when the app has no such screen.
     */
    public static boolean openInternalUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + screen);
        try {
            activity.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent intent = new Intent().setComponent(component);
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }
}
