/*
 * Declares the setters a photo view offers for its tap, double-tap, fling, scale-change,
 * matrix-change and long-click listeners. Each setter takes one listener, and the interface holds
 * no state and needs no order of calls.
 */
package uk.co.senab.photoview;

import android.view.GestureDetector;
import android.view.View;

/**
 * 图片视图的各类监听器设置接口
 */
public interface PhotoViewController {
    void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener newOnDoubleTapListener);
    void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangeListener listener);
    void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener);
    void setOnScaleChangeListener(PhotoViewAttacher.OnScaleChangeListener onScaleChangeListener);
    void setOnSingleFlingListener(PhotoViewAttacher.OnSingleFlingListener onSingleFlingListener);
    void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener);
    void setOnLongClickListener(View.OnLongClickListener l);
}
