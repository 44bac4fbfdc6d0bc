/*
 * Decodes an image from a content Uri at reduced size and turns it upright according to its EXIF
 * orientation. loadScaledBitmap first reads only the image bounds and picks a power-of-two sample
 * size with calculateSampleSize. It then decodes the pixels, reads EXIF from a fresh stream and
 * hands both to rotateByExif, which calls rotateBitmap for the 90, 180 and 270 degree cases. I/O
 * failures surface as RuntimeException.
 */
package app.image2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapLoader {
    /**
     * Doubles the sample size while halving the image still leaves both halves at least the
     * requested size, so the sampled image stays at least as large as requested. Example:
     * 4000x3000 with a 1000x1000 request gives halves of 2000 and 1500. At 1 both fit, so the size
     * becomes 2; at 2 the height half is 750, below 1000, so 2 is returned and the image decodes
     * to 2000x1500.
     */
    public static int calculateSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight) {
        int sampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if(height>reqHeight || width>reqWidth) {
            final int halfHeight = height/2;
            final int halfWidth = width/2;
            while((halfHeight/sampleSize)>=reqHeight &&(halfWidth/sampleSize)>=reqWidth) {
                sampleSize *=2;
            }
        }
        return sampleSize;
    }
    public static  Bitmap loadScaledBitmap(Context context,String uri,int reqWidth,int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and returns
        // no pixels.
        options.inJustDecodeBounds = true;
        InputStream inputStream = null;
        Uri bitmapUri = Uri.parse(uri);
        try {
            // Read only the image bounds first so the sample size can be computed
            inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(bitmapUri));
            BitmapFactory.decodeStream(inputStream,null,options);
            inputStream.close();
            options.inSampleSize = calculateSampleSize(options,reqWidth,reqHeight);
            // RGB_565 uses two bytes per pixel instead of four and drops alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(bitmapUri));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream,null,options);
            inputStream.close();
            // The earlier streams were consumed by decoding, so EXIF is read from a third stream,
            // which the finally block closes.
            inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(bitmapUri));
            ExifInterface exifInterface = new ExifInterface(inputStream);
            return rotateByExif(exifInterface,bitmap);
        }catch(FileNotFoundException fileNotFoundException) {
            throw new RuntimeException(fileNotFoundException);
        }catch(IOException ioException) {
            throw new RuntimeException(ioException);
        }finally {
            if(inputStream!=null) {
                try{
                    inputStream.close();
                }catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }
    public static Bitmap rotateByExif(ExifInterface exifInterface,Bitmap bitmap) {
        int orientation;
        try {
            orientation= exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface
                    .ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED :
                    return bitmap;
                case ExifInterface.ORIENTATION_NORMAL:
                    return bitmap;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateBitmap(bitmap,90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(bitmap,180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(bitmap,270);
                // Mirrored and transposed orientations land here and are returned unrotated.
                default:
                    return bitmap;
            }
        }catch(Exception exception) {
            // Any failure reading the tag is printed, and the bitmap is returned as decoded.
            exception.printStackTrace();
        }
        return bitmap;
    }
    public static Bitmap rotateBitmap(Bitmap bitmap,float rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap resultBitmap = null;
        try {
            // Passing true turns on filtering while the matrix resamples; if memory runs out, the
            // error is printed and null is returned instead of a bitmap.
            resultBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        }catch(OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
        }
        return resultBitmap;
    }
}
