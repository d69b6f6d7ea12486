// Stand-in for the ad service: this app has no ad network, so no ad is ever loaded. A content ad
// slot is emptied and hidden; reset() has no loaded ads to drop.
package com.ixlerel.dev14664.app746455;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Fills the screen's content ad slot (may be null); the stand-in leaves it empty and hidden. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** Drops the loaded ads so that the screens load fresh ones; the stand-in holds none. */
    public static void reset() {
    }
}
