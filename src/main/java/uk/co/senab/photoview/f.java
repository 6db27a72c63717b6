package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * 同屏接收端的图片矩阵控制: 显示主讲人发来的矩阵
 */
public class f {
    private static Matrix matrix = new Matrix();
    private ImageView imageView;

    public f(ImageView imageView, Context context, boolean zoomable, boolean fromRemote, float initialScale, String fileType) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        if (initialScale > 0) {
            matrix.setScale(initialScale, initialScale);
        }
    }

    public static Matrix l() {
        return matrix;
    }

    public void i() {
        imageView.setImageMatrix(matrix);
    }

    public void a(Matrix m) {
        matrix.set(m);
        i();
    }
}
