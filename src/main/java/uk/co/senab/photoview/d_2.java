package uk.co.senab.photoview;

import android.graphics.Matrix;

/**
 * 当前页面的显示矩阵, 与 PhotoViewAttacher.l() 为同一个
 */
public class d_2 {
    public static Matrix l() {
        return PhotoViewAttacher.l();
    }
}
