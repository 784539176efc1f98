package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;

/**
 * Stand-in for the simple-crop-image library's crop screen (not served by any registry here):
 * crops the image at "image-path" to the largest centred aspectX:aspectY box, saves it as JPEG to
 * "image-path-save" (else over "image-path") and returns RESULT_OK with "image-path" set to the
 * saved file. An image that cannot be read or saved returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

	/**
	 * The crop box is fixed and the screen closes at once here, while the real activity lets the
	 * user move and resize the box first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String path = in.getStringExtra("image-path");
		String savePath = in.getStringExtra("image-path-save");
		if (savePath == null)
			savePath = path;
		int aspectX = in.getIntExtra("aspectX", 1), aspectY = in.getIntExtra("aspectY", 1);

		setResult(RESULT_CANCELED);
		Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
		if (image != null) {
			int w = image.getWidth(), h = image.getHeight();
			if (w * aspectY > h * aspectX)
				w = h * aspectX / aspectY;
			else
				h = w * aspectY / aspectX;
			Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
			try (FileOutputStream out = new FileOutputStream(savePath)) {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				setResult(RESULT_OK, new Intent().putExtra("image-path", savePath));
			} catch (Exception e) {
			}
		}
		finish();
	}
}
