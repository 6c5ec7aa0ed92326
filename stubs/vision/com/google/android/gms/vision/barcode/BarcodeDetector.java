// Stand-in for Google Play services vision's BarcodeDetector (not served here): decoding is handed to ZXing,
// limited to the formats asked for; a frame with no code gives no detection.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode>
{
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats)
    {
        List<BarcodeFormat> possible = new ArrayList<BarcodeFormat>();
        if((formats & Barcode.CODE_128) != 0) possible.add(BarcodeFormat.CODE_128);
        if((formats & Barcode.CODE_39) != 0) possible.add(BarcodeFormat.CODE_39);
        if((formats & Barcode.QR_CODE) != 0) possible.add(BarcodeFormat.QR_CODE);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public static class Builder
    {
        private int formats;

        public Builder(Context context)
        {
        }

        public Builder setBarcodeFormats(int formats)
        {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build()
        {
            return new BarcodeDetector(formats);
        }
    }

    @Override
    public SparseArray<Barcode> detect(Bitmap frame)
    {
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        try
        {
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels)))).getText();
            // This stub reports at most one code per frame, under key 0, unlike Google Play
            // services' BarcodeDetector, which returns every barcode it finds in the frame.
            found.append(0, new Barcode(text));
        } catch(ReaderException e)
        {
            // no code in this frame
        }
        return found;
    }
}
