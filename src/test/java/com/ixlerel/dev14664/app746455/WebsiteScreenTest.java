/*
 * Checks how the website screen behaves under Robolectric through its WebView and the client and
 * download listener the screen installs. open builds and idles the activity, webView finds its
 * WebView, and click calls the installed client's shouldOverrideUrlLoading the way a tapped link
 * would. The tests check which URL was last loaded, which intents were started and which dialog or
 * toast appeared, because Robolectric's WebView renders nothing.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreenTest {

    /**
     * Base of the screen's bundled pages; tests append a page path such as /index.html.
     */
    private static final String PAGES = "file:///android_asset/Website_1589818154_b431aaf4eb";

    private static Website_1589818154_b431aaf4eb open(Intent intent) {
        Website_1589818154_b431aaf4eb screen =
                Robolectric.buildActivity(Website_1589818154_b431aaf4eb.class, intent).setup().get();
        // Idling runs the work the screen posted during setup, such as its first load, before a
        // test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static WebView webView(Website_1589818154_b431aaf4eb screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    private static boolean click(Website_1589818154_b431aaf4eb screen, String url) {
        WebViewClient client = shadowOf(webView(screen)).getWebViewClient();
        // true means the screen sent the link elsewhere; false leaves it for the WebView to load.
        return client.shouldOverrideUrlLoading(webView(screen), url);
    }

    @Test
    public void opensItsDefaultPageUnderItsTitle() {
        Website_1589818154_b431aaf4eb screen = open(null);

        assertEquals("Website", screen.getSupportActionBar().getTitle().toString());
        assertEquals(PAGES + "/index.html", shadowOf(webView(screen)).getLastLoadedUrl());
    }

    @Test
    public void opensTheNavigationPage() {
        // The extra names a page relative to PAGES, so /about.html loads PAGES + "/about.html" in
        // place of index.html.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website_1589818154_b431aaf4eb.class)
                .putExtra("com.ixlerel.dev14664.app746455.NAVIGATION_PAGE", "/about.html");

        assertEquals(PAGES + "/about.html", shadowOf(webView(open(intent))).getLastLoadedUrl());
    }

    @Test
    public void recreatedScreenShowsItsSavedPage() {
        ActivityController<Website_1589818154_b431aaf4eb> controller =
                Robolectric.buildActivity(Website_1589818154_b431aaf4eb.class).setup();
        // The pushed entry makes about.html the current page, so after recreate the new instance
        // must show it again from its saved state.
        shadowOf(webView(controller.get())).pushEntryToHistory(PAGES + "/about.html");

        controller.recreate();
        assertEquals(PAGES + "/about.html", webView(controller.get()).getUrl());
    }

    @Test
    public void backWalksThePageHistory() {
        Website_1589818154_b431aaf4eb screen = open(null);
        // Robolectric's WebView keeps no history of its own: the pages a user went through.
        shadowOf(webView(screen)).pushEntryToHistory(PAGES + "/index.html");
        shadowOf(webView(screen)).pushEntryToHistory(PAGES + "/about.html");

        // With two entries in history, Back steps back to index.html instead of leaving the
        // screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(PAGES + "/index.html", webView(screen).getUrl());

        // Once the page's renderer has died, Back is the screen's own.
        shadowOf(webView(screen)).getWebViewClient().onRenderProcessGone(webView(screen), null);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void linksGoToTheirApps() {
        Website_1589818154_b431aaf4eb screen = open(null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // Dashes are dropped from the number, so tel:+1-555-010-0199 arrives as tel:+15550100199
        // in a dial intent.
        assertTrue(click(screen, "tel:+1-555-010-0199"));
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15550100199"), dial.getData());

        assertTrue(click(screen, "mailto:hello@example.com"));
        Intent mail = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:hello@example.com"), mail.getData());

        assertTrue(click(screen, "sms:+15550100199"));
        Intent sms = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("sms:+15550100199"), sms.getData());

        assertTrue(click(screen, "andromo://Website_1589818154_b431aaf4eb/about.html"));
        Intent internal = app.getNextStartedActivity();
        assertEquals(Website_1589818154_b431aaf4eb.class.getName(), internal.getComponent().getClassName());
        assertEquals("/about.html", internal.getStringExtra("com.ixlerel.dev14664.app746455.NAVIGATION_PAGE"));

        // A web link loads in the WebView itself.
        assertFalse(click(screen, "https://www.example.com/"));
        assertEquals(null, app.getNextStartedActivity());
    }

    @Test
    public void downloadGoesToAViewerOfItsType() {
        Website_1589818154_b431aaf4eb screen = open(null);
        // The arguments are URL, user agent, content disposition, MIME type and length, in
        // DownloadListener order; only the URL and the type reach the intent.
        shadowOf(webView(screen)).getDownloadListener()
                .onDownloadStart("https://www.example.com/song.mp3", "", "", "audio/mpeg", 1000);

        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.example.com/song.mp3"), view.getData());
        assertEquals("audio/mpeg", view.getType());
    }

    @Test
    public void linkWithNoAppToOpenItShowsTheToast() {
        Website_1589818154_b431aaf4eb screen = open(null);
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, which leads the screen to show the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The link still counts as handled even though no app opened it.
        assertTrue(click(screen, "geo:48.8584,2.2945"));
        assertEquals(screen.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPageShowsTheDialogAndRetryOrRefreshReloadsIt() {
        Website_1589818154_b431aaf4eb screen = open(null);
        WebView webView = webView(screen);
        String page = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page is started first, so the error arrives for a page that is loading, as it would
        // on a device.
        client.onPageStarted(webView, page, null);

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page);
        shadowOf(Looper.getMainLooper()).idle();
        // After the error the WebView holds about:blank while the dialog offers a retry.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The positive button retries, and clicking it loads the failed page again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // Refresh, too, loads the failed page, not the blank one shown in its place.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void upGoesToTheParentScreen() {
        Website_1589818154_b431aaf4eb screen = open(null);
        // The expected parent is the first class name in activity_000_classes.
        String parent = screen.getResources().getStringArray(R.array.activity_000_classes)[0];
        // Up shows only when DISPLAY_HOME_AS_UP is among the action bar's display options.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(parent, shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Going up also finishes this screen, so it does not stay on the back stack.
        assertTrue(screen.isFinishing());
    }
}
