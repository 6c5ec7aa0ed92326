/*
 * Checks MainActivity right after Robolectric has run it through its setup lifecycle. It covers
 * which views are visible on the search screen, the titles of the two options menu items, the
 * about dialog's version text, and that the sketch image sits inside a zooming photoView. Each
 * test builds a fresh activity, so no state carries over between them.
 */
package com.elraria.panhui.productionorderinquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startShowsSearchScreenWithMenu()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editTextSearch).getVisibility());
        assertEquals(View.VISIBLE, activity.buttonSearch.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCamera).getVisibility());
        assertEquals(View.INVISIBLE, activity.imgSketch.getVisibility());
        assertEquals(View.INVISIBLE, activity.imgStamp1.getVisibility());
        assertEquals(View.INVISIBLE, activity.cameraView.getVisibility());
        // A PopupMenu supplies an empty Menu to inflate into, so onCreateOptionsMenu can be called
        // directly and its items looked up by id.
        Menu menu = new PopupMenu(activity, activity.buttonSearch).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("update program", menu.findItem(R.id.action_updateProgram).getTitle());
        assertEquals("about", menu.findItem(R.id.action_about).getTitle());
    }

    @Test
    public void aboutShowsVersion()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        // getLatestDialog returns the last dialog shown; the cast fails if the about item shows
        // anything other than a support AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String msg = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Only the start of the message is fixed, so whatever follows the version string may
        // change without breaking the test.
        assertTrue(msg, msg.startsWith("Version 1.7.0.14"));
    }

    @Test
    public void sketchZooms()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.photoView);
        // The zoom view must wrap the same ImageView that sketches are loaded into, otherwise
        // zooming would act on a different view.
        assertEquals(activity.imgSketch, activity.photoView.getImageView());
        assertTrue(activity.photoView.canZoom());
    }
}
