package com.jalvenix.custom.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valmedor.www.R;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image given as the intent's data to the largest centred area of aspectX:aspectY,
 * scales it to outputX x outputY and writes it to the "output" Uri in "outputFormat" (JPEG or
 * PNG). RESULT_OK means the file is written; the result Intent's data is that Uri.
 */
public class CropImage extends Activity {

	private Bitmap source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		source = loadBitmap(getIntent().getData());
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.crop_image)).setImageBitmap(source);
		findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.crop_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (saveCrop()) {
					setResult(RESULT_OK, new Intent().setData((Uri) getIntent().getParcelableExtra("output")));
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});
	}

	/** Decodes at most about 2048 pixels on the longer side, so large photos fit in memory. */
	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) {
				options.inSampleSize *= 2;
			}
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	private boolean saveCrop() {
		Bundle extras = getIntent().getExtras();
		Uri output = extras == null ? null : (Uri) extras.getParcelable("output");
		if (output == null) {
			return false;
		}
		int aspectX = extras.getInt("aspectX", 0);
		int aspectY = extras.getInt("aspectY", 0);
		int width = source.getWidth();
		int height = source.getHeight();
		Rect area = new Rect(0, 0, width, height);
		if (aspectX > 0 && aspectY > 0) {
			// The widest area of the asked aspect that fits, centred.
			if ((long) width * aspectY > (long) height * aspectX) {
				int w = (int) ((long) height * aspectX / aspectY);
				area.set((width - w) / 2, 0, (width - w) / 2 + w, height);
			} else {
				int h = (int) ((long) width * aspectY / aspectX);
				area.set(0, (height - h) / 2, width, (height - h) / 2 + h);
			}
		}
		Bitmap cropped = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
		int outputX = extras.getInt("outputX", 0);
		int outputY = extras.getInt("outputY", 0);
		if (outputX > 0 && outputY > 0) {
			cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}
		Bitmap.CompressFormat format = "PNG".equalsIgnoreCase(extras.getString("outputFormat"))
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try {
			OutputStream out = getContentResolver().openOutputStream(output);
			boolean written = cropped.compress(format, 90, out);
			out.close();
			return written;
		} catch (Exception e) {
			return false;
		}
	}
}
