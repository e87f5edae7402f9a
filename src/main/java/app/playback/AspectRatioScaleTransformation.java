package app.playback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/** Scales the bitmap to Aspect Ratio and keeps original size. */
public class AspectRatioScaleTransformation implements Transformation {
	public float aspectRatio;//width / height
	/**
	 * Constructor to preset the aspect-ratio
	 * @param width the width part of the aspect ratio
	 * @param height the height part of the aspect ratio
	 */
	public AspectRatioScaleTransformation(int width, int height) {
		aspectRatio = (float) width / height;
	}

	@Override
	public String key() {
		return "ScaleUpToAspectRatioTransformation(apectRatio=" + aspectRatio + ")";
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		float bitmapAspectRatio = (float) width / height;
		if(bitmapAspectRatio == aspectRatio) {
			return source;
		} else {
			int snh = 0;
			int snw = 0;
			if(bitmapAspectRatio > aspectRatio) {
				//bitmap ist zu breit
				snh = (int)(width / aspectRatio);
				snw = width;
			} else {
				//bitmap ist zu hoch
				snw = (int)(height * aspectRatio);
				snh = height;
			}

		    final Bitmap newBitmap = Bitmap.createBitmap(snw, snh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);
		    Matrix m = new Matrix();
		    m.postTranslate((snw - width) / 2f, (snh - height) / 2f);
		    Paint mPaint = new Paint();
		    mPaint.setFilterBitmap(true);
		    canvas.drawBitmap(source, m, mPaint);
			source.recycle();
			return newBitmap;
		}
	}
	
}
