// Stand-in for the camera device behind Google Play services vision's CameraSource: on start() it takes its one
// frame from the picture file named by the system property "camera.picture" and hands it to the detector on a
// background thread, as a camera delivers frames. A missing or unreadable file is an IOException.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource
{
    private final Detector<?> detector;

    private CameraSource(Detector<?> detector)
    {
        this.detector = detector;
    }

    public static class Builder
    {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector)
        {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height)
        {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled)
        {
            return this;
        }

        public CameraSource build()
        {
            return new CameraSource(detector);
        }
    }

    public CameraSource start(SurfaceHolder holder) throws IOException
    {
        String picture = System.getProperty("camera.picture");
        final Bitmap frame = picture == null ? null : BitmapFactory.decodeFile(picture);
        if(frame == null) throw new IOException("camera sees nothing: no picture at camera.picture=" + picture);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                detector.receiveFrame(frame);
            }
        }).start();
        return this;
    }

    public void stop()
    {
    }
}
