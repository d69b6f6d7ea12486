/*
 * Static helpers used when the app handles links: recognising its own scheme, deciding what stays
 * in the WebView, tidying tel links and shortening URIs for display.
 */
package com.ixlerel.dev14664.app746455;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public final class UriHelper {

    /** The scheme of links that open the app's own screens: scheme://ScreenClass/page.html */
    public static final String INTERNAL_SCHEME = "andromo";

    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriHelper() {
    }

    public static boolean isInternalUri(Uri uri) {
        // A URI without a scheme returns null here and is not internal.
        return INTERNAL_SCHEME.equals(uri.getScheme());
    }

    /** The URI as a user reads it, with escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long display string for a toast. */
    public static String formatForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // An 80-character text keeps its first 59 characters plus one ellipsis, so it is exactly
        // 60 characters long.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel URI with the number's spaces, dashes and brackets taken out, e.g. tel:+15551234567. */
    public static Uri normalizePhoneUri(Uri uri) {
        // Uri.encode leaves + * , ; as they are and escapes other reserved characters: "+1 (555)
        // 123-4567" becomes "tel:+15551234567".
        return Uri.parse("tel:" + Uri.encode(PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), "+*,;"));
    }

    /** Pages that stay in the WebView even when links go to other apps: local files and scripts. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme) || "about".equals(scheme);
    }
}
