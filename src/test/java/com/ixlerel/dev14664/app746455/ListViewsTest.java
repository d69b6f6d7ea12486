/*
 * Runs the app's ColumnGridLayoutManager and DetachingRecyclerView inside a real activity window,
 * because layout and detaching only happen to attached views. content() gives a resumed activity
 * whose content is an empty FrameLayout. The grid tests add a RecyclerView of 1200 by 400 px, idle
 * the main looper so the layout pass runs, and then read the span count. The qualifiers choose a
 * large (tablet) or normal (phone) screen, both 600dp wide at mdpi, where one dp is one pixel.
 */
package com.ixlerel.dev14664.app746455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The audio screens' list view and its grid layout manager, attached to a real window. */
@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {

    private FrameLayout content() {
        // setup() drives the activity through create, start and resume, so views added to its
        // content later are attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        return root;
    }

    /** Attaches a grid of two columns in a view twice as wide as the 600 px screen. */
    private int spanCountAttachedAtDoubleWidth() {
        FrameLayout root = content();
        RecyclerView recyclerView = new RecyclerView(root.getContext());
        // The constructor's 2 is the starting span count that the manager may change once it is
        // laid out.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(root.getContext(), 2));
        root.addView(recyclerView, new FrameLayout.LayoutParams(1200, 400));
        // Attaching and layout run as posted main-looper work, so idling here makes them happen
        // before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp-large-mdpi")
    public void tabletPicksTheColumnCountWhoseWidthMatchesTheScreensColumns() {
        // 600 / 2 = 300 px a column across the screen; 1200 / 4 = 300 px in the view.
        assertEquals(4, spanCountAttachedAtDoubleWidth());
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp-normal-mdpi")
    public void phoneKeepsTheGivenColumnCount() {
        // The same 1200 px view on a normal-size screen must leave the span count at the
        // constructor's value.
        assertEquals(2, spanCountAttachedAtDoubleWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = content();
        // The adapter is a minimal one with a single empty item, enough for the list to hold a
        // non-null adapter while attached.
        DetachingRecyclerView list = new DetachingRecyclerView(root.getContext());
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding the list to the attached root attaches it; removing it detaches it, and that
        // detach is where the adapter must be cleared.
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
