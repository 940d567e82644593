/*
 * Turns taps into zoom changes and tap callbacks on a PhotoViewAttacher, which holds the scales,
 * the display rectangle and the listeners. Double taps step the zoom around the tap point; single
 * taps report a position within the photo or raw view coordinates. With no attacher set, both
 * handlers return false.
 */
package uk.co.senab.photoview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoGestureListener implements GestureDetector.OnDoubleTapListener {

    private PhotoViewAttacher attacher;

    public PhotoGestureListener(PhotoViewAttacher photoAttacher) {
        setAttacher(photoAttacher);
    }

    public void setAttacher(PhotoViewAttacher photoAttacher) {
        this.attacher = photoAttacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        if (attacher == null)
            return false;
        try {
            float scale = attacher.getScale();
            float x = ev.getX();
            float y = ev.getY();
            // Cycles the zoom: with scales 1, 1.75 and 3, repeated double taps go 1 → 1.75 → 3 →
            // 1, each animated around the tap point; any scale at or above the maximum returns to
            // the minimum.
            if (scale < attacher.getMediumScale()) {
                attacher.setScale(attacher.getMediumScale(), x, y, true);
            } else if (scale >= attacher.getMediumScale() && scale < attacher.getMaximumScale()) {
                attacher.setScale(attacher.getMaximumScale(), x, y, true);
            } else {
                attacher.setScale(attacher.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Ignored
        }

        // Returns true even when the exception was swallowed, so the double tap is consumed either
        // way.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (attacher == null)
            return false;

        ImageView imageView = attacher.getImageView();

        if (null != attacher.getOnPhotoTapListener()) {
            final RectF displayRect = attacher.getDisplayRect();

            if (null != displayRect) {
                final float x = e.getX(), y = e.getY();

                // Check to see if the user tapped on the photo
                if (displayRect.contains(x, y)) {

                    // These are fractions of the photo's displayed size, from 0 to 1: a tap at x
                    // 300 on a rect with left 100 and width 400 gives 0.5.
                    float xResult = (x - displayRect.left)
                            / displayRect.width();
                    float yResult = (y - displayRect.top)
                            / displayRect.height();

                    attacher.getOnPhotoTapListener().onPhotoTap(imageView, xResult,
                            yResult);
                    return true;
                }
            }
        }
        // Reached when there is no photo tap listener, no display rect, or the tap missed the
        // photo; the view listener gets raw view pixels.
        if (attacher.getOnViewTapListener() != null) {
            attacher.getOnViewTapListener().onViewTap(imageView, e.getX(), e.getY());
        }

        // Returns false even after notifying the view listener, so only a tap on the photo is
        // consumed.
        return false;
    }
}
