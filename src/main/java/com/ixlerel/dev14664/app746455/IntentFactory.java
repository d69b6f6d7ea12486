/*
 * Two static URI hooks: transformUri passes a link's URI through unchanged, and resolveExternalUri
 * only lowers the case of the scheme.
 */
package com.ixlerel.dev14664.app746455;

import android.net.Uri;

public final class IntentFactory {

    private IntentFactory() {
    }

    /** The URI to start for a link. The code names the kind of link; it is not decoded here, so the URI is handed on. */
    public static Uri transformUri(Uri uri, int code) {
        return uri;
    }

    /** The URI to open outside the app, with its scheme in lower case as intent filters match it. */
    public static Uri resolveExternalUri(Uri uri) {
        // A scheme of HTTPS becomes https, while the host and the path keep their case.
        return uri.normalizeScheme();
    }
}
