/*
 * Before each draw, sets the inherited pageIndex to pagePosition and hands the parent class either
 * the shared stroke list or an empty one.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.brilemex.paperless.activity.ImageBrowseActivity;

import java.util.ArrayList;

import uk.co.senab.photoview.stroke.StrokeRecord;

/**
 * 文档页视图: 画布关闭时按图像矩阵绘出本页(pagePosition)已保存的笔迹
 */
public class PhotoView extends SyncPhotoView {
    //页面序号
    public int pagePosition;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        pageIndex = pagePosition;
        // Strokes come from ImageBrowseActivity.paintRows only while canvasHidden is true;
        // otherwise the empty list means no saved ink is drawn.
        strokes = ImageBrowseActivity.canvasHidden ? ImageBrowseActivity.paintRows : new ArrayList<StrokeRecord>();
        super.onDraw(canvas);
    }
}
