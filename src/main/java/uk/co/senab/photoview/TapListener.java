/*
 * Handles single taps for a PhotoViewAttacher and turns taps on the displayed image into image
 * coordinates. onSingleTapConfirmed checks the attacher's display rect. A tap inside goes to the
 * photo tap listener with coordinates mapped through the static display matrix. A tap outside goes
 * to onOutsidePhotoTap and then to the view tap listener. The tap position is kept in downX/downY,
 * which mapTouchToImage reads. The double-tap callbacks do nothing and return false.
 */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 双击监听器，坐标系转换
 */
public class TapListener implements GestureDetector.OnDoubleTapListener{
    private PhotoViewAttacher attacher;
    private float downX,downY;

    public TapListener(PhotoViewAttacher attacher) {
        setAttacher(attacher);
    }

    /**
     * Until setAttacher is called, attacher is null and every single tap is ignored and reported
     * as not consumed.
     */
    public TapListener() {

    }

    public void setAttacher(PhotoViewAttacher attacher) {
        this.attacher = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean handled = false;
        if (null != attacher) {
            final ImageView imageView = attacher.getImageView();
            if (null != attacher.getOnPhotoTapListener()) {

                final RectF displayRect = attacher.getDisplayRect();
                // Without a display rect, the tap is neither a photo tap nor an outside tap and
                // falls through to the view tap listener.
                if (null != displayRect) { //先获取图像边界
                    final float x = e.getX(), y = e.getY();

                    // Check to see if the user tapped on the photo
                    // 检查用户是否点击了图片
                    if (displayRect.contains(x, y)) {

                        float xResult = (x - displayRect.left)
                                / displayRect.width();
                        float yResult = (y - displayRect.top)
                                / displayRect.height();
                        downX = e.getX();
                        downY = e.getY();
                        // Turns the tap from view coordinates into image coordinates using the
                        // static matrix from PhotoViewAttacher.getDisplayMatrix().
                        float[] data=mapTouchToImage();
                        attacher.getOnPhotoTapListener().onPhotoTap(imageView, data[0], data[1]);
                        // A tap on the image returns here, so onViewTap is only called for taps outside
                        // the display rect or when there is no display rect.
                        return true;
                    } else {
                        attacher.getOnPhotoTapListener().onOutsidePhotoTap();
                    }
                }
            }

            if (null != attacher.getOnViewTapListener()) {
                attacher.getOnViewTapListener().onViewTap(imageView, e.getX(), e.getY());
            }
        }

        // Still false here: only a tap inside the image reports the event as consumed.
        return handled;
    }

    public float[] getMatrixValues() {
        float[] MatrixData = new float[9];
        PhotoViewAttacher.getDisplayMatrix().getValues(MatrixData);
        // Returns translation X, translation Y and scale X, in that order. mapTouchToImage uses
        // scale X for both axes.
        return new float[]{MatrixData[Matrix.MTRANS_X], MatrixData[Matrix.MTRANS_Y], MatrixData[Matrix.MSCALE_X]};
    }

    private float[] mapTouchToImage() {
        float[] MatrixData= getMatrixValues();
        float translateX=-MatrixData[0];
        float translateY=-MatrixData[1];
        float scale=MatrixData[2];
        // Undoes the translation, then the scale. With translation (100, 50), scale 2 and a tap at
        // (300, 250), the result is ((300-100)/2, (250-50)/2) = (100, 100).
        float resultX=(downX+translateX)/scale;
        float resultY=(downY+translateY)/scale;
        Log.e("ttt",-MatrixData[0]+","+-MatrixData[1]+","+scale+","+resultX+","+resultY);

        return new float[]{resultX,resultY};
    }
}
