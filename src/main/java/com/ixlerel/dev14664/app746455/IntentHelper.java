/*
 * Starts activities from links. openUrl hands a URL to any app that views it, and buildIntent
 * wraps a messaging URI in a SENDTO intent. openInternalUri maps a link's host to an activity
 * class of this package and starts it, with the link's path as its navigation page.
 */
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
        // Uri.parse does not check the URL, so a string no app handles fails only when
        // startActivity throws.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent for a messaging link (its scheme is sms or smsto): it sends a message. */
    public static Intent buildIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the app's own screen that an internal link names: scheme://ScreenClass/page.html starts
     * ScreenClass with "/page.html" as its navigation page. False when the app has no such screen.
     */
    public static boolean openInternalUri(Activity activity, Uri uri) {
        // The host is taken as a class name under the package name: a host of MainActivity names
        // packageName.MainActivity.
        ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + uri.getHost());
        try {
            // Looking the component up first turns a missing screen into a false answer instead of
            // an exception from startActivity.
            activity.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent intent = new Intent().setComponent(component);
        String page = uri.getPath();
        // A path of "/" alone, or no path, sends no page extra.
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }
}
