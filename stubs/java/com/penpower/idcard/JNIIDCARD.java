package com.penpower.idcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the penpower ID-card OCR (a native engine, not served). It reads no text: it
 * decodes the JPEG it is given and reports one field, the image's size ("寬x高"), in the engine's
 * result form (field id, character count, characters). A buffer that is no JPEG image gives -1.
 */
public class JNIIDCARD {

    /** the field id the stand-in reports the image size under */
    public static final short FIELD_IMAGE_SIZE = 6011;

    private static String dataDir;

    public static int Init(byte[] path) {
        dataDir = new String(path);
        return 0;
    }

    public static int IDCard_Understanding_Jpeg_Buffer(byte[] jpeg, int length, short[] result, int resultLength, byte[] key) {
        boolean isJpeg = length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8;
        Bitmap bitmap = isJpeg ? BitmapFactory.decodeByteArray(jpeg, 0, length) : null;
        if (bitmap == null) {
            return -1;
        }
        String text = bitmap.getWidth() + "x" + bitmap.getHeight();
        int i = 0;
        result[i++] = FIELD_IMAGE_SIZE;
        result[i++] = (short) text.length();
        for (char c : text.toCharArray()) {
            result[i++] = (short) c;
        }
        result[i] = 0;
        return 1;
    }
}
