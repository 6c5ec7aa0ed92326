/*
 * Drives the update check through MainActivity's update menu item against the web host that Hosts
 * starts. That host serves the apk bytes, and each test serves its own version code file. Each
 * test selects the item, then runs the main looper until a toast appears or an activity start is
 * recorded. The cases covered are a higher code (installer opened on the downloaded file), an
 * equal code (up-to-date toast, nothing started) and a missing file (failure toast).
 */
package com.elraria.panhui.productionorderinquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdatesTest
{
    private static final String DIR = "anapp/productionorderinquiry/";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        Hosts.start();
        Hosts.serve(DIR + "poinquiry.apk", "new apk".getBytes());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void checkUpdates() throws Exception
    {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_updateProgram));
        // Either condition ends the wait, because every path toasts except a finished download,
        // which starts the installer instead.
        Hosts.await(() -> ShadowToast.shownToastCount() > 0 || shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void higherVersionCodeDownloadsAndOpensInstaller() throws Exception
    {
        Hosts.serve(DIR + "versioncode", "15\n".getBytes());
        checkUpdates();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The intent's file URI must lead to the exact bytes served in setUp, so the installer is
        // only opened on a completely written download.
        assertEquals("new apk", new String(Files.readAllBytes(new File(intent.getData().getPath()).toPath())));
    }

    @Test
    public void sameVersionCodeIsUpToDate() throws Exception
    {
        Hosts.serve(DIR + "versioncode", "14".getBytes());
        checkUpdates();
        assertEquals("program is up to date", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingVersionCodeSaysCheckFailed() throws Exception
    {
        // Files under the web root stay between tests, so the version code written by an earlier
        // test must be removed; the test expects the failed request to surface as
        // FileNotFoundException.
        new File(Hosts.WWW, DIR + "versioncode").delete();
        checkUpdates();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("update check failed: java.io.FileNotFoundException"));
    }
}
