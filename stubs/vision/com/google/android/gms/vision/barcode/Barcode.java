// Stand-in for Google Play services vision's Barcode (not served here): the format flags and the decoded text.
package com.google.android.gms.vision.barcode;

public class Barcode
{
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int QR_CODE = 256;

    public String displayValue;

    Barcode(String displayValue)
    {
        this.displayValue = displayValue;
    }
}
