/*
 * Checks how ColumnGridLayoutManager sets its column count for a RecyclerView 1600 px wide inside
 * a FrameLayout. With the default configuration the given count of 3 stands. On a large landscape
 * mdpi screen the count becomes 4. That holds whether the view was laid out before it was attached
 * or its width was still zero at attach, and again after the view is detached and attached anew.
 */
package com.garvalio.rayvan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Shows a RecyclerView 1600 px wide with a ColumnGridLayoutManager of 3 columns. */
    private static ColumnGridLayoutManager show(boolean laidOutBeforeAttach) {
        // setup takes the activity through its lifecycle so it can take a content view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        if (laidOutBeforeAttach) {
            // Lays the view out before it has a parent, so it already has a width when attached;
            // otherwise the width stays zero until the frame's first layout.
            recyclerView.layout(0, 0, 1600, 400);
        }
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        activity.setContentView(frame);
        // Attaching and layout requests are posted to the main looper; idling it runs them before
        // the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void smallScreenKeepsGivenColumnCount() {
        assertEquals(3, show(true).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-land-mdpi")
    public void largeScreenPicksCountNearestIdealColumnWidth() {
        ColumnGridLayoutManager manager = show(true);
        assertEquals(4, manager.getSpanCount());
        // attached again, it starts over from the given count, not from the last result
        RecyclerView recyclerView = manager.recyclerViewRef.get();
        ViewGroup frame = (ViewGroup) recyclerView.getParent();
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-land-mdpi")
    public void largeScreenRecomputesAfterFirstLayoutWhenWidthWasZero() {
        assertEquals(4, show(false).getSpanCount());
    }
}
