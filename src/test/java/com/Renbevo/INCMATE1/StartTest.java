/*
 * Checks MainActivity's start-up pages, the clear icon of the query field, and the Downloads list,
 * each on a freshly built activity. start and page are package-level helpers that JobsTest also
 * uses. start drives the activity through create, start and resume. page finds a pager fragment by
 * the tag form of the support FragmentPagerAdapter.
 */
package com.Renbevo.INCMATE1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, the clear icon and the Downloads page, each through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Fragment page(MainActivity activity, int position) {
        // Example: position 1 looks up "android:switcher:" followed by the pager id and ":1".
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Test
    public void startShowsSearchThenDownloads() {
        MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(activity, 0) instanceof Search);
        // Both pages exist at start, because the pager keeps the page next to the current one.
        assertTrue(page(activity, 1) instanceof Downloads);
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void clearIconEmptiesTheQuery() {
        EditText query = (EditText) start().findViewById(R.id.queryEditText);
        query.setText("cats");
        // A touch at the left edge is outside the icon and leaves the text alone.
        touch(query, 1);
        assertEquals("cats", query.getText().toString());
        // Two pixels inside the right padding, where the icon sits, clears the field.
        touch(query, query.getWidth() - query.getPaddingRight() - 2);
        assertEquals("", query.getText().toString());
    }

    private static void touch(EditText view, float x) {
        // Only ACTION_DOWN is sent, so the clear must happen on the press itself.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void downloadsPageListsAndOpensFiles() throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "INCMATE");
        // mkdirs must succeed, so the folder did not exist before this test.
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "First_360p.mp4").createNewFile());
        MainActivity activity = start();
        // The support library wraps the page's own view in a frame.
        ListView list = (ListView) ((ViewGroup) page(activity, 1).getView()).getChildAt(0);
        // Only the first file exists when the page is built.
        assertEquals(1, list.getCount());

        // Added after the list was built, so it appears only after a refresh.
        assertTrue(new File(folder, "Later_720p.mp4").createNewFile());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Turning to the page calls setUserVisibleHint(true), which lists the folder again.
        assertEquals(2, list.getCount());

        // File.list has no set order, so the row holding the new file is looked up.
        int later = list.getItemAtPosition(0).equals("Later_720p.mp4") ? 0 : 1;
        list.performItemClick(null, later, later);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        // The URI path equals the file path because the intent was built with Uri.fromFile.
        assertEquals(new File(folder, "Later_720p.mp4").getPath(), intent.getData().getPath());
    }
}
