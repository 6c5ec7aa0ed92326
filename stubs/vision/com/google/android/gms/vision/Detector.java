// Stand-in for Google Play services vision's Detector (not served by any registry here): only the members
// MainActivity calls, plus receiveFrame, through which the CameraSource stand-in hands it what the camera sees.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T>
{
    private Processor<T> processor;

    public interface Processor<T>
    {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T>
    {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items)
        {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems()
        {
            return items;
        }
    }

    public abstract SparseArray<T> detect(Bitmap frame);

    public void setProcessor(Processor<T> processor)
    {
        this.processor = processor;
    }

    void receiveFrame(Bitmap frame)
    {
        SparseArray<T> items = detect(frame);
        if(processor != null) processor.receiveDetections(new Detections<T>(items));
    }
}
