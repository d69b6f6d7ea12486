/*
 * Launches one activity of the app under Robolectric with a launcher intent, lets its queued work
 * and page loads settle, then prints an indented text outline of what it shows and writes a
 * picture of it. start calls the helpers in a fixed order: settle must come before the outline and
 * the drawing, because views get their size and WebViews their URL only after the main looper has
 * idled. describe and describePage turn the view tree into text lines. decor.draw paints the
 * window, and drawPages then paints each WebView's bundled HTML over it. shippedPage is the one
 * reader of bundled assets, and both the outline and the picture use it.
 */
package com.ixlerel.dev14664.app746455;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen as a user opens it from the launcher, prints what it shows and saves a PNG of
 * it as target/&lt;screen&gt;.png. Not a test (surefire does not pick the name up); run it with
 * mvn -B -o -q test -Dtest=StartScreen -Dscreen=Website_1589818154_b431aaf4eb -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    private static final String PACKAGE = "com.ixlerel.dev14664.app746455";

    /** Length of every track the screens play, for the device's media player. */
    private static final int MEDIA_DURATION_MS = 180000;

    @Test
    public void start() throws Exception {
        // The screen comes from the system property, and the website screen is used when none is
        // set. Its simple name is joined to PACKAGE, so a name outside the package makes
        // Class.forName throw ClassNotFoundException, and a class that is not an Activity makes
        // asSubclass throw ClassCastException.
        String screen = System.getProperty("screen", "Website_1589818154_b431aaf4eb");
        Class<? extends Activity> type = Class.forName(PACKAGE + "." + screen).asSubclass(Activity.class);
        // The intent carries MAIN, LAUNCHER and the explicit class name, so the activity gets the
        // same intent as when it is started from the home screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PACKAGE, type.getName());
        // The audio screens bind and start the app's services: AudioDevice plays the system's part.
        AudioDevice device = screen.startsWith("Audioplayer_") ? new AudioDevice(MEDIA_DURATION_MS) : null;
        // setup takes the activity through create, start, resume and visible, so its layout exists
        // before the device runs and the looper idles.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // The device runs only after setup, so whatever the screen bound or started while it was
        // being created is already there for it.
        if (device != null) {
            device.run();
        }
        View decor = activity.getWindow().getDecorView();
        // Settling happens before the outline and the drawing, so both see the final layout and
        // the URL each WebView ended on.
        settle(decor);

        StringBuilder out = new StringBuilder("screen: " + screen + "\ntitle: " + title(activity) + "\n");
        describe(decor, out, "  ");
        System.out.println(out);

        // The bitmap takes the decor view's laid-out size, which the screen qualifiers on the
        // class fix; createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Pages are painted after decor.draw so they cover the blank box each WebView leaves.
        drawPages(decor, canvas);
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream fails.
        File png = new File("target", screen + ".png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /** Runs the main thread's pending work, and lets each WebView finish loading its page. */
    private static void settle(View view) {
        // The first idle runs what the activity posted during setup, which may include its first
        // loadUrl; the second runs what the forced page loads queued.
        shadowOf(Looper.getMainLooper()).idle();
        finishPageLoads(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the view tree depth first, and for each WebView already asked to load a URL it fires
     * the success callbacks and loads that URL again. A WebView with no URL yet falls through to
     * the ViewGroup branch, because WebView is a ViewGroup, and only its child views are visited.
     */
    private static void finishPageLoads(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            // From now on Robolectric's engine loads each page to its end: the screen's page loads again.
            shadowOf((WebView) view).performSuccessfulPageLoadClientCallbacks();
            ((WebView) view).loadUrl(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The support action bar's title is returned when the activity has that bar; otherwise the
     * activity's own title is returned.
     */
    private static CharSequence title(Activity activity) {
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            return ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        return activity.getTitle();
    }

    /** The visible texts, buttons, list rows and web pages under the view, in layout order. */
    private static void describe(View view, StringBuilder out, String indent) throws Exception {
        // INVISIBLE and GONE views are skipped together with their whole subtree, so hidden panels
        // and rows never reach the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // When getUrl gives null, the last URL handed to loadUrl is shown instead.
            String url = ((WebView) view).getUrl() != null ? ((WebView) view).getUrl() : shadowOf((WebView) view).getLastLoadedUrl();
            out.append(indent).append("page: ").append(url).append('\n');
            describePage(url, out, indent + "  ");
        } else if (view instanceof RecyclerView || view instanceof AbsListView) {
            // Only rows currently attached as children are counted, not the adapter's items: a
            // list of 50 items showing 7 prints "7 rows shown".
            ViewGroup list = (ViewGroup) view;
            out.append(indent).append("list: ").append(list.getChildCount()).append(" rows shown\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                // Each row is described into its own buffer with no indent, then its lines are
                // joined with " | ". For example, a row holding text Title and an image button
                // Play prints as "text: Title | button: Play".
                describe(list.getChildAt(i), row, "");
                out.append(indent).append("  row ").append(i + 1).append(": ")
                        .append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
        } else if (view instanceof CompoundButton) {
            // This check comes before the TextView checks because a CompoundButton is a TextView
            // and would otherwise print as text.
            out.append(indent).append("button: ").append(((TextView) view).getText())
                    .append(((CompoundButton) view).isChecked() ? " (on)" : " (off)").append('\n');
        } else if (view instanceof TextView && view.isClickable()) {
            // An action bar item shown as its icon has no text: its title is its content description.
            CharSequence label = ((TextView) view).getText();
            out.append(indent).append("button: ").append(label.length() > 0 ? label : view.getContentDescription()).append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(indent).append("text: ").append(text).append('\n');
            }
        } else if (view instanceof ImageButton || (view.isClickable() && view.getContentDescription() != null)) {
            // An image-only control is named by its content description, or else by the entry name
            // of its id.
            out.append(indent).append("button: ").append(view.getContentDescription() != null
                    ? view.getContentDescription() : view.getResources().getResourceEntryName(view.getId())).append('\n');
        } else if (view instanceof ViewGroup) {
            // Any other container is flattened: its children print at the same indent, so only
            // lists and pages add depth.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    /**
     * Robolectric has no web engine, so a WebView draws nothing: over each WebView that shows a page
     * the app ships, draw that page's HTML as Html.fromHtml lays it out (links in blue).
     */
    private static void drawPages(View view, Canvas canvas) throws Exception {
        // Hidden WebViews and hidden containers are skipped, as describe skips them.
        if (view instanceof WebView && view.getVisibility() == View.VISIBLE) {
            String html = shippedPage(shadowOf((WebView) view).getLastLoadedUrl());
            if (html != null) {
                float density = view.getResources().getDisplayMetrics().density;
                int[] at = new int[2];
                view.getLocationInWindow(at);
                // Its fake engine measures it as 0 by 0: take the room its parent gives it.
                View parent = (View) view.getParent();
                // A 0 width falls back to the parent's width minus the view's left offset, so a
                // 720 px parent with the view at left 0 gives 720; the height is worked out the
                // same way from the top.
                int width = view.getWidth() > 0 ? view.getWidth() : parent.getWidth() - view.getLeft();
                int height = view.getHeight() > 0 ? view.getHeight() : parent.getHeight() - view.getTop();
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextSize(16 * density);
                paint.linkColor = Color.rgb(0x1A, 0x0D, 0xAB);
                // With density 2 the text is 32 px and the padding 24 px, so in a 720 px wide view
                // the text is laid out in 672 px.
                int padding = (int) (12 * density);
                // The head is removed first so only the body's content is laid out.
                StaticLayout layout = new StaticLayout(Html.fromHtml(html.replaceAll("(?is)<head.*?</head>", "")),
                        paint, width - 2 * padding, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                // save and restore bracket the clip and the translation, so later WebViews are
                // drawn in window coordinates again.
                canvas.save();
                // The clip keeps a long page inside its view's box, and the white fill hides
                // whatever decor.draw left there.
                canvas.clipRect(at[0], at[1], at[0] + width, at[1] + height);
                canvas.drawColor(Color.WHITE);
                canvas.translate(at[0] + padding, at[1] + padding);
                layout.draw(canvas);
                canvas.restore();
            }
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawPages(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    /** The HTML of a page the app ships under file:///android_asset/, else null. */
    private static String shippedPage(String url) throws Exception {
        String prefix = "file:///android_asset/";
        if (url == null || !url.startsWith(prefix)) {
            return null;
        }
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(prefix.length()))) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // file as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** A page the app ships: its texts and links, as the WebView would show them on a device. */
    private static void describePage(String url, StringBuilder out, String indent) throws Exception {
        String html = shippedPage(url);
        if (html == null) {
            return;
        }
        // Links are turned into their own "link: text -> href" lines before all other tags become
        // line breaks. For example, <a href="about.html">About</a> gives "link: About ->
        // about.html". &amp; is the only entity decoded.
        html = html.replaceAll("(?is)<head.*?</head>", "")
                .replaceAll("(?is)<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", "\nlink: $2 -> $1\n")
                .replaceAll("(?s)<[^>]*>", "\n").replace("&amp;", "&");
        for (String line : html.split("\n")) {
            // Runs of whitespace collapse to one space and empty lines are dropped, so each text
            // block between tags prints once.
            line = line.trim().replaceAll("\\s+", " ");
            if (line.length() > 0) {
                out.append(indent).append(line.startsWith("link: ") ? line : "text: " + line).append('\n');
            }
        }
    }
}
