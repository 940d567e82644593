package com.jalvenix.custom.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A full-screen picture that can be pinched and dragged. A tap anywhere on the view counts as a
 * click.
 */
public class ScanImageView extends PhotoView {

	public ScanImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows bm; with fit it starts unzoomed, fitted to the view.
	 */
	public void setBitmap(Bitmap bm, boolean fit) {
		setImageBitmap(bm);
		if (fit && bm != null)
			setScale(getMinimumScale(), false);
	}

	/** The zoom handling takes the touches, so a tap reaches the listener as a view tap. */
	@Override
	public void setOnClickListener(final View.OnClickListener listener) {
		super.setOnClickListener(listener);
		setOnViewTapListener(listener == null ? null : new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				listener.onClick(view);
			}
		});
	}
}
