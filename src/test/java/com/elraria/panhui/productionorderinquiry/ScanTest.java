/*
 * Exercises MainActivity's camera scan path. A picture is written to target/camera.png and named
 * through the camera.picture system property, the camera button is pressed, and the surface
 * callbacks are run by hand. One test encodes a QR code for an order number, walks through the
 * first camera permission request, and waits for the search the scan starts. The other grants
 * permission up front and shows that a blank picture leaves both the typed text and the open
 * camera view alone.
 */
package com.elraria.panhui.productionorderinquiry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScanTest
{
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        Hosts.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Points the camera at a picture, presses Scan and lets the host create the camera's surface. */
    private void scan(Bitmap picture) throws Exception
    {
        File file = new File("target/camera.png");
        try(OutputStream out = new FileOutputStream(file))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The property carries the picture's path to the camera, and each scan overwrites it, so
        // one test's picture never leaks into another.
        System.setProperty("camera.picture", file.getPath());
        activity.findViewById(R.id.buttonCamera).performClick();
        assertEquals(View.VISIBLE, activity.cameraView.getVisibility());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.cameraView).getFakeSurfaceHolder();
        // The fake holder only records callbacks, so surfaceCreated is invoked on each of them
        // here; without it the camera side would never be told a surface exists.
        for(SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    @Test
    public void scannedCodeFillsFieldAndSearches() throws Exception
    {
        // The 200 by 200 matrix is copied pixel by pixel, set bits black and clear bits white,
        // giving a plain bitmap that holds a decodable code.
        BitMatrix code = new QRCodeWriter().encode("PO-0404", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for(int x = 0; x < 200; x++)
            for(int y = 0; y < 200; y++) picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        scan(picture);
        // first scan: the app asks for the camera, the user allows it
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // No row exists for PO-0404, so the no-record message proves both that the code was
        // decoded and that a search with it ran.
        Hosts.await(() -> activity.textLog.length() > 0);
        assertEquals("no record found for PO-0404", activity.textLog.getText().toString());
        // The scanned number becomes the hint, as with typed searches, and the camera view is
        // hidden again after a successful read.
        assertEquals("PO-0404", activity.editTextSearch.getHint());
        assertEquals(View.INVISIBLE, activity.cameraView.getVisibility());
    }

    @Test
    public void pictureWithoutCodeChangesNothing() throws Exception
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.editTextSearch.setText("typed");
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        scan(picture);
        // A picture without a code produces no event to wait for, so the test allows two seconds
        // of camera work and then drains the main looper before checking that nothing changed.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("typed", activity.editTextSearch.getText().toString());
        assertEquals(View.VISIBLE, activity.cameraView.getVisibility());
    }
}
