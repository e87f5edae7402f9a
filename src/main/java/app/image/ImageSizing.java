package app.image;

import android.graphics.BitmapFactory;

public abstract class ImageSizing extends ImageHelper {
    /**
     * reqWidth and reqHeight must be positive. Returns 1 when the image already fits both
     * requested dimensions.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight;
            final int halfWidth;

            // Calculate ratios of height and width to requested height
            // and width
            halfHeight = Math.round((float) height / (float) reqHeight);
            halfWidth = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this
            // will guarantee a final image with both dimensions larger
            // than or equal to the requested height and width.
            inSampleSize = Math.min(halfHeight, halfWidth);

            // This offers some additional logic in case the image has a
            // strange aspect
            // ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might
            // still end up being too large to fit into memory. So we
            // should be more aggressive with sample down the image (=
            // larger inSampleSize).
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample
            // down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Example: 8000x1000 requested at 800x600 gives rounded ratios 2 and 10, so 2.
            // 8,000,000 / 4 is still above the 960,000 cap, and the loop stops at 3 (888,889).
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }

        }
        return inSampleSize;
    }
}
