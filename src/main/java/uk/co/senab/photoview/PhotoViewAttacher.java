/*
 * Handles zoom, pan, fling and taps for an ImageView drawn through its image matrix. Each gesture
 * copies the current image matrix, changes it and hands it to apply. apply keeps the image inside
 * the view, centers any axis where it is smaller, shows it and, when asked, copies it into a
 * static matrix shared by all instances. Flings are stepped once per animation frame from an
 * OverScroller, and a view size change refits the image. A "sendSyncMatrix" broadcast follows a
 * pan or pinch when the finger lifts, and again when a fling runs to its end. An accepted single
 * tap broadcasts "showCanvas".
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * 图片的缩放、拖动、惯性滑动与点击. 图片通过 ImageView 的矩阵显示, 当前页面的矩阵由 getDisplayMatrix() 共享;
 * 点击图片发送 "showCanvas" 广播, 手势结束后发送 "sendSyncMatrix" 广播
 */
public class PhotoViewAttacher implements PhotoViewController, View.OnTouchListener,
        GestureDetector.OnDoubleTapListener, View.OnLayoutChangeListener {

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        //点击在图片之外
        void onOutsidePhotoTap();
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    public interface OnMatrixChangeListener {
        void onMatrixChanged(RectF rect);
    }

    public interface OnScaleChangeListener {
        void onScaleChange(float scaleFactor, float focusX, float focusY);
    }

    public interface OnSingleFlingListener {
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    //当前页面的显示矩阵
    private static final Matrix current = new Matrix();

    private final ImageView imageView;
    private final Context context;
    /**
     * Only decides whether the fitted matrix from update is copied into the shared matrix;
     * gestures always share.
     */
    private final boolean firstLoad;
    /**
     * Holds the scale of the fitted matrix; getScale divides by it, so the fitted image reads as
     * 1. It stays 0 until update has run, and getScale then returns 1.
     */
    private float baseScale = 0;
    /**
     * These limits are relative to the fitted scale, not absolute matrix values.
     */
    private float minScale = 1f, midScale = 2f, maxScale = 3f;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final OverScroller scroller;
    /**
     * The last scroller position already applied to the matrix. In scroll coordinates, a positive
     * value means the image has moved left or up.
     */
    private int flingX, flingY;
    /**
     * Set by any pan or pinch in the current touch sequence, so that lifting the finger sends a
     * sync while plain taps do not.
     */
    private boolean moved;

    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private OnPhotoTapListener photoTapListener;
    private OnViewTapListener viewTapListener;
    private OnMatrixChangeListener matrixChangeListener;
    private OnScaleChangeListener scaleChangeListener;
    private OnSingleFlingListener singleFlingListener;
    private View.OnLongClickListener longClickListener;

    /**
     * firstLoad: the first page of the viewer, whose fitted matrix becomes the shared one.
     * imageKey (the config.cfg value for the file type) and the flag/mode arguments are not used here.
     */
    public PhotoViewAttacher(ImageView imageView, Context context, boolean firstLoad, boolean flag, int mode, String imageKey) {
        this.imageView = imageView;
        this.context = context;
        this.firstLoad = firstLoad;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor is clamped so the result stays within minScale..maxScale. At
                // scale 2.5, a factor of 1.5 is cut to 3/2.5 = 1.2, ending at 3.
                float factor = Math.max(minScale / getScale(), Math.min(maxScale / getScale(), detector.getScaleFactor()));
                Matrix m = new Matrix(imageView.getImageMatrix());
                m.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply(m, true);
                moved = true;
                if (scaleChangeListener != null) {
                    scaleChangeListener.onScaleChange(factor, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                Matrix m = new Matrix(imageView.getImageMatrix());
                // distanceX is the old position minus the new one, so it is negated to move the
                // image with the finger.
                m.postTranslate(-distanceX, -distanceY);
                apply(m, true);
                moved = true;
                //图片已到左右边缘时交给 ViewPager 翻页
                RectF rect = getDisplayRect();
                ViewParent parent = imageView.getParent();
                // When the image edge already meets the view edge in the drag direction, with 1 px
                // of slack, the parent may intercept again, so an enclosing pager can take the
                // swipe that ACTION_DOWN had blocked.
                if (parent != null && e2.getPointerCount() == 1 && rect != null
                        && ((distanceX < 0 && rect.left >= -1) || (distanceX > 0 && rect.right <= viewWidth() + 1))) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling listener that returns true takes over the fling completely.
                if (singleFlingListener != null && singleFlingListener.onFling(e1, e2, velocityX, velocityY)) {
                    return true;
                }
                RectF rect = getDisplayRect();
                if (rect == null) {
                    return false;
                }
                // Scroll coordinates are the negated image offset. For example, rect.left -200,
                // image width 1500 and view width 1000 give flingX 200 and rangeX 500, so the
                // offset can run from 0 to -500.
                flingX = Math.round(-rect.left);
                flingY = Math.round(-rect.top);
                int rangeX = Math.max(0, Math.round(rect.width() - viewWidth()));
                int rangeY = Math.max(0, Math.round(rect.height() - viewHeight()));
                // Velocity is negated to match those coordinates, and each bound is widened to
                // include the start in case the image begins outside the normal range.
                scroller.fling(flingX, flingY, Math.round(-velocityX), Math.round(-velocityY),
                        Math.min(flingX, 0), Math.max(flingX, rangeX), Math.min(flingY, 0), Math.max(flingY, rangeY));
                imageView.postOnAnimation(flingRunnable);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longClickListener != null) {
                    longClickListener.onLongClick(imageView);
                }
            }
        });
        // A TapListener built with this attacher becomes the delegate for tap callbacks, and the
        // next line routes the detector's double-tap callbacks through this attacher to it.
        setOnDoubleTapListener(new TapListener(this));
        gestureDetector.setOnDoubleTapListener(this);
    }

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            // A touch down force-finishes the scroller, so an interrupted fling stops here without
            // a sync broadcast.
            if (scroller.isFinished()) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                Matrix m = new Matrix(imageView.getImageMatrix());
                // Moves the image by the change since the last frame: a scroller going from 200 to
                // 230 shifts the image 30 px left.
                m.postTranslate(flingX - scroller.getCurrX(), flingY - scroller.getCurrY());
                apply(m, true);
                flingX = scroller.getCurrX();
                flingY = scroller.getCurrY();
                imageView.postOnAnimation(this);
            } else {
                // Reached once, on the frame after the scroller stops, so a completed fling sends
                // one sync.
                sendSyncMatrix();
            }
        }
    };

    /**
     * 当前页面的显示矩阵
     */
    public static Matrix getDisplayMatrix() {
        return current;
    }

    /**
     * 按视图大小重新计算居中适配的矩阵
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        // There is nothing to fit until a drawable exists and the view has been laid out with a
        // positive content size.
        if (drawable == null || viewWidth() <= 0 || viewHeight() <= 0) {
            return;
        }
        Matrix m = new Matrix();
        // CENTER keeps the aspect ratio: a 2000x1000 image in a 1000x800 view scales by 0.5 to
        // 1000x500 and sits 150 px down.
        m.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, viewWidth(), viewHeight()), Matrix.ScaleToFit.CENTER);
        float[] values = new float[9];
        m.getValues(values);
        baseScale = values[Matrix.MSCALE_X];
        // Only the first page publishes its fitted matrix; other pages leave the shared one
        // untouched when they load.
        apply(m, firstLoad);
    }

    /**
     * 图片在视图中的显示区域
     */
    public RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageView.getImageMatrix().mapRect(rect);
        return rect;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public OnPhotoTapListener getOnPhotoTapListener() {
        return photoTapListener;
    }

    public OnViewTapListener getOnViewTapListener() {
        return viewTapListener;
    }

    public float getScale() {
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        return baseScale > 0 ? values[Matrix.MSCALE_X] / baseScale : 1f;
    }

    public float getMinimumScale() {
        return minScale;
    }

    public float getMediumScale() {
        return midScale;
    }

    public float getMaximumScale() {
        return maxScale;
    }

    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        // Scales by the target divided by the current scale around the focal point; target 2 at
        // current 1.25 gives a factor of 1.6.
        float factor = scale / getScale();
        Matrix m = new Matrix(imageView.getImageMatrix());
        m.postScale(factor, factor, focalX, focalY);
        apply(m, true);
    }

    /**
     * 限制图片不离开视图(小于视图时居中), 显示矩阵并在 share 时更新共享矩阵
     */
    private void apply(Matrix m, boolean share) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            m.mapRect(rect);
            // Because clamping follows the caller's change, every matrix shown or shared here has
            // already been kept inside the view.
            m.postTranslate(bound(rect.left, rect.right, viewWidth()), bound(rect.top, rect.bottom, viewHeight()));
        }
        imageView.setImageMatrix(m);
        if (share) {
            current.set(m);
        }
        if (matrixChangeListener != null) {
            matrixChangeListener.onMatrixChanged(getDisplayRect());
        }
    }

    /**
     * Returns the shift that keeps one axis in bounds. An image at 100..600 in a 1000 view is
     * smaller, so it gets (1000-500)/2-100 = 150 and is centered at 250..750. A larger image at
     * 50..1550 gets -50, and one at -700..800 gets 200.
     */
    private float bound(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    /**
     * Content width inside the padding; fitting and clamping use this, not the full view width.
     */
    private int viewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    private void sendSyncMatrix() {
        context.sendBroadcast(new Intent("sendSyncMatrix"));
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (imageView.getDrawable() == null) {
            // Without a drawable the touch is not consumed, so it reaches other handlers.
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (imageView.getParent() != null) {
                    // Blocks the parent from taking the gesture until onScroll finds the image at
                    // an edge.
                    imageView.getParent().requestDisallowInterceptTouchEvent(true);
                }
                scroller.forceFinished(true);
                moved = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moved) {
                    sendSyncMatrix();
                }
                break;
        }
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // Every event is consumed once a drawable exists, so both detectors see the whole
        // sequence.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a real size change refits the image; a move without resizing keeps the current zoom
        // and pan.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The tap delegate decides whether the tap counts; only then is "showCanvas" broadcast.
        boolean onPhoto = doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e);
        if (onPhoto) {
            context.sendBroadcast(new Intent("showCanvas"));
        }
        return onPhoto;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return doubleTapListener != null && doubleTapListener.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
    }

    @Override
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener newOnDoubleTapListener) {
        doubleTapListener = newOnDoubleTapListener;
    }

    @Override
    public void setOnMatrixChangeListener(OnMatrixChangeListener listener) {
        matrixChangeListener = listener;
    }

    @Override
    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public void setOnScaleChangeListener(OnScaleChangeListener onScaleChangeListener) {
        scaleChangeListener = onScaleChangeListener;
    }

    @Override
    public void setOnSingleFlingListener(OnSingleFlingListener onSingleFlingListener) {
        singleFlingListener = onSingleFlingListener;
    }

    @Override
    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        longClickListener = l;
    }
}
