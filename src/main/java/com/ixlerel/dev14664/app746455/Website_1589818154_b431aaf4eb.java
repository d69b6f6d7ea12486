/*
 * Hosts one WebView screen. onCreate configures the view with JavaScript, storage, zoom and cookie
 * settings, then loads an asset page named by an intent extra, a saved back list, or a default URL
 * from resources. ChromeClientImpl answers geolocation prompts and parks the WebView callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult or a dialog resolves it.
 * WebViewClientImpl tracks currentUrl and lastUrl, sends special URI schemes to other apps, and
 * replaces a failed main page with a blank page and a retry dialog. Load state flows through
 * pageLoading into the refresh menu item, and lifecycle callbacks pause, resume and destroy a
 * webView that may already be null.
 */
package com.ixlerel.dev14664.app746455;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1589818154_b431aaf4eb extends AndromoActivity {

    WebView webView;

    /**
     * -1 marks "not looked up yet"; onCreate fills it in only while the marker is still present.
     */
    int appNameId = -1;

    private int pendingValue = -1;

    /**
     * Stays null until onCreateOptionsMenu runs. Pages can start loading before the menu exists,
     * so every use checks for null.
     */
    MenuItem refreshMenuItem;
    /**
     * When true, sms and smsto links skip their dedicated branch in handleUrl and fall through to
     * the external-handling branch with all other non-special links.
     */
    private boolean useExternalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so a menu
     * built in the middle of a load still shows the loading state.
     */
    private boolean pageLoading = false;
    /**
     * Last URL that started loading other than about:blank. Refresh and the retry dialog reload
     * it, and showNoInternetDialog compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every page
     * prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives four zoom and viewport settings in onCreate, so they change together.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1, the same code onRequestPermissionsResult checks
     * for.
     */
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * True between onResume and onPause. showNoInternetDialog shows its dialog only while this
     * holds.
     */
    private boolean resumed;

    /**
     * Pending geolocation prompt kept across the asynchronous permission request. A second prompt
     * arriving before the result overwrites both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1589818154_b431aaf4eb_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only runs the lookup when the field still holds the -1 marker.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        setToolbarTitle(R.string.Website_1589818154_b431aaf4eb_activity_title);
        // The sync manager has to exist before getInstance() is called in onPageFinished, onPause
        // and onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClientImpl());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebViewClientImpl());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the runtime package name; for a package "a.b" this gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/"+ getPackageName() +"/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content and third-party cookie APIs exist only from Lollipop, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons are hidden even when zoom is on, leaving pinch zoom as the only
        // control.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to another app through ACTION_VIEW with the server's MIME type. If no app
        // accepts that pair, IntentHelper.openUrl retries with only the URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Fall-back to opening the URL through the helper
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String filePath = "";

        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("com.ixlerel.dev14664.app746455.NAVIGATION_PAGE");
        }

        if (filePath != null && !filePath.equals("")) {
            String localUrl = "file:///android_asset/Website_1589818154_b431aaf4eb" + filePath;
            webView.loadUrl(localUrl);
        } else if (savedInstanceState != null) {
            // Rebuilds the history that onSaveInstanceState stored with saveState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website_1589818154_b431aaf4eb_webview_content));
        }

        // The same ad slot is filled again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView can be null here after a renderer crash.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Handles page requests for more database storage and for location access.
     */
    final class ChromeClientImpl extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The request is granted at twice the page's estimate, so 5 MB estimated becomes a 10
            // MB quota; currentQuota and totalUsedQuota are not consulted.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Allows immediately only when both permissions are already granted. The third
                // argument, false, tells the WebView not to retain the decision, so the next
                // prompt asks again.
                if (ContextCompat.checkSelfPermission(
                        Website_1589818154_b431aaf4eb.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(
                        Website_1589818154_b431aaf4eb.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, because the answer arrives later through
                    // onRequestPermissionsResult or the dialog buttons.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If neither permission needs a rationale, the system dialog is requested
                    // directly; otherwise an explanation dialog runs first and its OK button makes
                    // the same request.
                    if (!(ActivityCompat.shouldShowRequestPermissionRationale(
                            Website_1589818154_b431aaf4eb.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Website_1589818154_b431aaf4eb.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        ActivityCompat.requestPermissions(Website_1589818154_b431aaf4eb.this,
                                LOCATION_PERMISSIONS,
                                1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1589818154_b431aaf4eb.this,
                                                LOCATION_PERMISSIONS,
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and dismissing the dialog both deny, so the page
                                        // is not left waiting for an answer.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1589818154_b431aaf4eb.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                }
            } else {
                // Geolocation is switched off, so the origin is refused outright.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only code 1 with a pending callback is handled here; every other result goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean grantResult = true;
            // Every entry must be PERMISSION_GRANTED for the origin to be allowed. An empty
            // array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0) {
                for (int result :
                        grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        grantResult = false;
                        break;
                    }
                }
            } else {
                grantResult = false;
            }
            // The answer is delivered once and the pending fields cleared, so a later stray result
            // falls through to super.
            geoCallback.invoke(geoOrigin, grantResult, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Tracks page state, turns main-page errors into a retry dialog, and decides which navigations
     * stay in the WebView.
     */
    final class WebViewClientImpl extends WebViewClient {

        /**
         * URL most recently routed by handleUrl or the intent helpers. The about:blank branch of
         * handleUrl uses it to repeat the previous navigation.
         */
        String lastUrl = "";

        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // webView is null after this and is not recreated. The null checks in
            // onSaveInstanceState, refresh, Back, onDestroy and invokeWebViewMethod depend on that.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Returning true reports the renderer crash as handled, so the system does not kill
            // the app process.
            return true;
        }

        private void showNoInternetDialog(final WebView view, String failingUrl) {

            // Only an error for the page in currentUrl reacts; failures of images or scripts on
            // that page are ignored. about:blank replaces the error page, and the dialog is
            // skipped when the activity is paused or finishing.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1589818154_b431aaf4eb.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed page because onPageStarted
                                // ignores about:blank.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so refresh and retry keep pointing at the real page behind
            // the placeholder.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Collapsing the action view ends the loading indicator that updateRefreshItem
            // started.
            if (Website_1589818154_b431aaf4eb.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website_1589818154_b431aaf4eb.this.refreshMenuItem);
            }
            // Writes cookies set by the finished page to storage.
            CookieSyncManager.getInstance().sync();
            // After the blank placeholder loads, the whole back list is cleared, so Back cannot
            // return to the failed page or the placeholder.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Pre-Nougat overload; same handling as the request-based overload below.
            showNoInternetDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload reports failures for every resource, and the currentUrl comparison in
            // showNoInternetDialog filters out all but the main page.
            showNoInternetDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl records it.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Nougat and later deliver the request object; routing is identical to the string
            // overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        /**
         * Records lastUrl before trying. A zero message id suppresses the toast. Callers in
         * handleUrl ignore the return value and always report the URL as handled.
         */
        private boolean startIntentOrToast(String action, Uri finalUri, int toastMessge) {
            lastUrl = finalUri.toString();
            try {
                Intent intent = new Intent(action, finalUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastMessge != 0) {
                    Toast.makeText(getApplicationContext(), toastMessge, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Unlike startIntentOrToast, failure always shows the same fixed toast.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        /**
         * Returns true when the WebView must not load the URI itself and false when it should.
         * Checks run in order: internal URIs, fixed schemes, the external-handling branch, the
         * asset webkit URL, about:blank, and finally ordinary loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriHelper.isInternalUri(uri)) {
                if (!IntentHelper.openInternalUri(Website_1589818154_b431aaf4eb.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Phone links are normalized first and then opened in the dialer rather than
                // called directly.
                Uri finalUri = IntentFactory.transformUri(UriHelper.normalizePhoneUri(uri), 5432);
                startIntentOrToast(Intent.ACTION_DIAL, finalUri, R.string.dialer_not_available);
                return true;
            }

            // Only reached when external handling is off; otherwise sms links go through the
            // external branch below.
            if (!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri finalUri = IntentFactory.transformUri(uri, 5432);
                startIntentForUri(finalUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri finalUri = IntentFactory.transformUri(uri, 5418);
                startIntentOrToast(Intent.ACTION_VIEW, finalUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri finalUri = IntentFactory.transformUri(uri, 5418);
                startIntentOrToast(Intent.ACTION_VIEW, finalUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri finalUri = IntentFactory.transformUri(uri, 5432);
                startIntentOrToast(Intent.ACTION_VIEW, finalUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri finalUri = IntentFactory.transformUri(uri, 5383);
                startIntentOrToast(Intent.ACTION_VIEW, finalUri, R.string.no_app_found_to_open_url);
                return true;
            }


            // Links the helper says belong in the WebView load there; anything else is resolved to
            // an external URI and opened outside the app, and the method then returns true even if
            // opening failed.
            if (useExternalHandling) {
                Uri resUri = null;
                String uriStr = null;
                try {
                    if (UriHelper.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    resUri = IntentFactory.resolveExternalUri(uri);
                    uriStr = resUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), uriStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriStr;
                } catch (Exception e) {
                    // The toast text depends on how far the attempt got: a non-null resUri means
                    // resolving worked and opening failed, so the resolved URI is shown.
                    if (UriHelper.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (resUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(resUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriStr;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
                return true;
            }
            // This exact asset URL is always left to the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // Navigation to about:blank repeats the previous navigation. If lastUrl was "tel:123",
            // its tel scheme is in the list, so handleUrl opens the dialer again; an http URL is
            // instead reloaded with loadUrl.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean retry = false;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    retry = "andromo".equals(scheme)
                            || "tel".equals(scheme)
                            || "mailto".equals(scheme)
                            || "geo".equals(scheme)
                            || "market".equals(scheme)
                            || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme)
                            || "smsto".equals(scheme);
                }
                if (retry) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary link: remembered, then loaded by the WebView itself.
            lastUrl = url;
            return false;
        }
    }

    /**
     * The expanded action view acts as the loading indicator; onPageFinished collapses it.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and reaches the activity only when there is no
        // history or the view is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page-load callbacks can expand and collapse it later.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl rather than reloading means a refresh after an error
                    // returns to the failed page instead of the blank placeholder; reload() is
                    // used only before any page has started.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing the WebView, stopping cookie sync and clearing resumed keep a backgrounded
        // screen from running page work or showing error dialogs.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // Skipped when the renderer crash handler has already destroyed and cleared the view.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: the WebView resumes and cookie syncing restarts before resumed allows
        // dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fills the same content ad slot that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String method_name) {
        // A null webView makes this a no-op. Lookup and call failures are swallowed, so onPause
        // and onResume continue even when the named method cannot be run.
        if (webView != null) {
            java.lang.reflect.Method method;
            try {
                method = WebView.class.getMethod(method_name);
                try {
                    method.invoke(webView);
                } catch (IllegalAccessException unused) {

                } catch (InvocationTargetException unused) {

                }
            } catch (NoSuchMethodException unused) {

            }
        }
    }

}
