/*
 * Every instance shares one static matrix, so a matrix set through any instance is the one all of
 * them display on their next applyDisplayMatrix.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * 同屏接收端的图片矩阵控制: 显示主讲人发来的矩阵
 */
public class SyncPhotoViewAttacher {
    private static Matrix matrix = new Matrix();
    private ImageView imageView;

    public SyncPhotoViewAttacher(ImageView imageView, Context context, boolean zoomable, boolean fromRemote, float initialScale, String fileType) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        if (initialScale > 0) {
            // setScale replaces the whole shared matrix, dropping any translation it held.
            matrix.setScale(initialScale, initialScale);
        }
    }

    public static Matrix getDisplayMatrix() {
        return matrix;
    }

    public void applyDisplayMatrix() {
        imageView.setImageMatrix(matrix);
    }

    public void setDisplayMatrix(Matrix m) {
        matrix.set(m);
        applyDisplayMatrix();
    }
}
