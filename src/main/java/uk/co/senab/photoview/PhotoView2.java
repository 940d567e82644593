package uk.co.senab.photoview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * The interface that any implementation of PhotoView should provide.
 */
public interface PhotoView2 {
    /**
     * Interface fields are implicitly public static final. This is the default for
     * setZoomTransitionDuration, which takes milliseconds.
     */
    static final int DEFAULT_ZOOM_DURATION = 200;
    /**
     * These defaults keep minimum < medium < maximum, so double taps in PhotoGestureListener cycle
     * 1 to 1.75 to 3 and back to 1.
     */
    static final float DEFAULT_MIN_SCALE = 1f;
    static final float DEFAULT_MID_SCALE = 1.75f;
    static final float DEFAULT_MAX_SCALE = 3f;


    void setScaleType(ImageView.ScaleType scaleType);

    ImageView.ScaleType getScaleType();

    /**
     * The three scale getters are the double-tap stops that PhotoGestureListener compares getScale
     * against.
     */
    float getMinimumScale();

    float getMaximumScale();

    float getMediumScale();

    /**
     * A scale at or above getMaximumScale sends the next double tap back to the minimum.
     */
    float getScale();

    void setPhotoViewRotation(float rotationDegree);

    void setRotationTo(float rotationDegree);

    void setRotationBy(float rotationDegree);

    /**
     * Keep minimum < medium < maximum when changing any of the three; other orders make
     * PhotoGestureListener's double-tap branches skip stops. For example, a medium above the
     * maximum jumps from medium straight to minimum.
     */
    void setMinimumScale(float minimumScale);

    void setMediumScale(float mediumScale);

    void setMaximumScale(float maximumScale);

    void setScale(float scale);

    void setScale(float scale, boolean animate);

    /**
     * PhotoGestureListener passes the raw MotionEvent x and y as focalX and focalY, so the focus
     * point is in view coordinates.
     */
    void zoomTo(float scale, float focalX, float focalY, boolean isAnimation);

    /**
     * Allows you to enable/disable the zoom functionality on the ImageView.
     * When disable the ImageView reverts to using the FIT_CENTER matrix.
     *
     * @param zoomable Whether the zoom functionality is enabled.
     */
    void setZoomable(boolean zoomable);

    /**
     * Get the Display Rectangle of the currently displayed Drawable. The
     * Rectangle is relative to this View and includes all scaling and
     * translations.
     *
     * @return - RectF of Displayed Drawable
     */
    RectF getDisplayRect();

    /**
     * Sets the Display Matrix of the currently displayed Drawable. The
     * Rectangle is relative to this View and includes all scaling and
     * translations.
     */
    boolean applyDisplayMatrix(Matrix finalMatrix);

    /**
     * @return The current Matrix which is used for Scaling and Translating
     * images.
     */
    Matrix getDisplayMatrix();

    /**
     * This method is for debugging only. You probably shouldn't need to call
     * it.
     *
     * @return The implementation which is handling View events.
     */
    PhotoView2 getIPhotoViewImplementation();

    /**
     * Allows you to register a listener to be called whenever the
     * PhotoView's internal Matrix has been changed.
     *
     * @param listener - Listener to be registered.
     */
    void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener);

    /**
     * Register a callback to be invoked when the Photo is tapped with a single
     * tap
     *
     * @param listener - Listener to be registered.
     */
    void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener);

    /**
     * @return The current set {@link PhotoViewAttacher.OnPhotoTapListener} if any
     */
    PhotoViewAttacher.OnPhotoTapListener getOnPhotoTapListener();

    /**
     * Register a callback to be invoked when the View is tapped with a single
     * tap
     *
     * @param listener - Listener to be registered.
     */
    void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener);

    /**
     * @return The current set {@link PhotoViewAttacher.OnViewTapListener} if any
     */
    PhotoViewAttacher.OnViewTapListener getOnViewTapListener();

    /**
     * Returns true if the PhotoViewAttacher is set to allow zooming of Photos.
     *
     * @return true if the PhotoViewAttacher is set to allow zooming of Photos.
     */
    public boolean isZoomEnabled();

    /**
     * Return the Bitmap of the visible region of image
     *
     * @return The Bitmap representing the visible region of image
     */
    Bitmap getVisibleRectangleBitmap();

    /**
     * Whether to allow the ImageView's parent to intercept the touch event when the photo is scroll to it's horizontal edge.
     */
    void setAllowParentInterceptOnEdge(boolean allowParentInterceptOnEdge);

    /**
     * Changes the zoom duration
     *
     * @param milliseconds
     */
    void setZoomTransitionDuration(int milliseconds);

    /**
     * Sets a custom OnDoubleTapListener on the view
     */

    void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener);

    /**
     * Sets a custom OnLongClickListener on the view
     */

    void setOnLongClickListener(View.OnLongClickListener onLongClickListener);


    /**
     * Deprecated, use #setMinimumScale
     *
     * @param minScale - Sets the Minimum Scale that may be achieved
     *                 (via zooming out etc) for the currently
     *                 set Drawable
     * @see #setMinimumScale(float)
     */
    @Deprecated
    void setMinScale(float minScale);

    /**
     * Returns the Minimum Scale that may be achieved (via zooming out etc)
     * for the currently set Drawable.
     * <p>
     * Deprecated, use {@link #getMinimumScale()}
     *
     * @return the minimum scale available for the currently set Drawable.
     */
    @Deprecated
    float getMinScale();

    /**
     * Deprecated, use #setMediumScale
     *
     * @param midScale - Sets the Mid Scale that may be achieved
     *                 (via zooming out etc) for the currently
     *                 set Drawable
     * @see #setMediumScale(float)
     */
    @Deprecated
    void setMidScale(float midScale);

    /**
     * Deprecated, use {@link #getMediumScale()}
     *
     * @return the mid scale available for the currently set Drawable.
     */
    @Deprecated
    float getMidScale();

    /**
     * Deprecated, use {@link #setMaximumScale(float)}
     *
     * @param maxScale - Sets the Maximum Scale that may be achieved (via
     *                 zooming in etc) for the currently set Drawable
     * @see #setMaximumScale(float)
     */
    @Deprecated
    void setMaxScale(float maxScale);

    /**
     * Returns the Maximum Scale that may be achieved (via zooming in etc)
     * for the currently set Drawable.
     * <p>
     * Deprecated, use {@link #getMaximumScale()}
     *
     * @return the Maximum Scale available for the currently set Drawable
     */
    @Deprecated
    float getMaxScale();
}
