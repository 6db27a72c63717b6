/*
 * Draws saved pen strokes over the image as an overlay that follows the image's zoom and pan.
 * Callers pass a list of StrokeRecord objects to setStrokes. onDraw then draws the image, opens an
 * offscreen layer, applies the image matrix, and replays as a Path each record whose page equals
 * pageIndex. A record may replace the shared strokePaint through configurePen, and the paint it
 * leaves behind carries into the next record. The ready flag is cleared while a draw runs, so
 * setStrokes drops any list passed in during that time.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.senab.photoview.stroke.StrokeRecord;

/**
 * @describe 同步的ViewImage视图
 */
public class SyncPhotoView extends ImageView {
    //用于绘制笔画
    private Paint strokePaint;
    //填充画笔
    private Paint fillPaint;
    //当前页面序号
    public int pageIndex = 0;

    //上一个位置
    private float lastX, lastY;
    /**
     * Written by updateMatrixValues on each draw. They hold the reciprocal of the image matrix
     * scale and its translation, and the offsets bound the layer saved by the next draw.
     */
    private float inverseScaleX = 0, inverseScaleY = 0;
    private float offsetX = 0, offsetY = 0;
    //可读可写
    private boolean ready = true;
    private Path path;
    /**
     * 笔画记录
     */
    public List<StrokeRecord> strokes = new CopyOnWriteArrayList<>();

    public SyncPhotoView(Context context) {
        this(context, null);
    }

    public SyncPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyncPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Goes through the superclass setter to force MATRIX, so the image is placed only by the
        // image matrix, the same matrix onDraw concatenates before it draws strokes.
        super.setScaleType(ScaleType.MATRIX);
        //初始化Paint
        fillPaint = new Paint();
        strokePaint = new Paint();
        initPaints();
    }

    /**
     * Sets the default pen, which stays in use until a record with a nonzero width makes
     * configurePen replace strokePaint.
     */
    protected void initPaints() {
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStrokeWidth(5);
        fillPaint.setColor(Color.RED);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        //可读
        ready = false;
        super.onDraw(canvas);
        // The offscreen layer lets an eraser stroke clear earlier strokes without touching the
        // image drawn just before. Its bounds use the offsets stored by the previous draw, because
        // updateMatrixValues runs after this line. On the first draw those offsets are 0, so the
        // layer covers the whole view.
        canvas.saveLayerAlpha(offsetX, offsetY, getWidth() - (offsetX), getHeight() - (offsetY), 0xff, Canvas.ALL_SAVE_FLAG);
        // After this concat, path coordinates are in image pixels, so the strokes scale and move
        // with the picture.
        canvas.concat(getImageMatrix());
        //更新Matrix中的参数
        updateMatrixValues(getImageMatrix());
        // Only the width is reset here. A record with width 0 keeps the color and mode of the paint
        // left by the record before it.
        strokePaint.setStrokeWidth(5);
        try {
            for (StrokeRecord record : strokes) {
                Log.e("TAG",record.page+"页数"+pageIndex);
                // Records for other pages are skipped, not removed from the list.
                if (record.page == pageIndex) {
                    path = new Path();
                    if (record.width != 0) {

                        // Pen type 2 builds an eraser paint; every other type builds a normal
                        // colored pen.
                        if (record.type == 2) {
                            configurePen(record.width, record.color, 2);
                        } else {
                            configurePen(record.width, record.color, 1);
                        }

                    }
                    // The point list is read as a flat array of triples: command, x, y. A trailing
                    // incomplete triple makes getInt or getDouble throw JSONException, which
                    // leaves the loop, so the remaining records are not drawn this frame.
                    JSONArray points = new JSONArray(record.points.toString());
                    int passLength = points.length();
                    PathPoint[] pathPoints = new PathPoint[points.length() / 3];
                    int j = 0;
                    for (int i = 0; i < passLength; ) {
                        PathPoint pathPoint = new PathPoint();
                        pathPoint.command = points.getInt(i++);
                        pathPoint.pointX = (float) points.getDouble(i++);
                        pathPoint.pointY = (float) points.getDouble(i++);
                        // Command 6 starts a new subpath and resets the reference point that later
                        // curves are smoothed from.
                        if (pathPoint.command == 6) {
                            //路径起点，绘出路径上的第一个点
                            path.moveTo(pathPoint.pointX, pathPoint.pointY);
                            lastX = pathPoint.pointX;
                            lastY = pathPoint.pointY;
                        } else if (pathPoint.command == 7) {
                            //路径上的中间点，绘制贝塞尔曲线
                            float dx = Math.abs(pathPoint.pointX - lastX);
                            float dy = Math.abs(lastY - pathPoint.pointY);
                            // Curves to the midpoint of the last and new points, with the last
                            // point as control. For example, last (0,0) and new (10,2) give a
                            // curve ending at (5,1), and last becomes (10,2). A following (11,3)
                            // moves less than 4 on both axes, so it is skipped and last stays
                            // (10,2).
                            if (dx >= 4 || dy >= 4) {
                                path.quadTo(lastX, lastY, (pathPoint.pointX + lastX) / 2, (pathPoint.pointY + lastY) / 2);
                                //记录终止点为控制点，ep+cp=2*sp
                                lastX = pathPoint.pointX;
                                lastY = pathPoint.pointY;
                            }

                        } else {
                            // Any command other than 6 or 7 draws a straight segment and leaves
                            // lastX/lastY unchanged, so a following command 7 curves from the
                            // older point.
                            path.lineTo(pathPoint.pointX, pathPoint.pointY);
                        }
                        j++;
                    }

                    canvas.drawPath(path, strokePaint);

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {

            // Runs even after a JSONException, so setStrokes is never locked out for good.
            canvas.restore();
            ready = true;
        }

    }


    /**
     * 更新画笔不同宽度，类型
     *
     * @param width
     * @param color
     * @param penType
     */
    private void configurePen(float width, int color, int penType) {
        // A fresh Paint is built instead of editing the old one, so no xfermode from an earlier
        // eraser record carries into a pen record.
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);


        if (penType == 1) {
            strokePaint.setStrokeWidth(width);
            strokePaint.setColor(color);
        } else {
            Log.e("tag", "画笔类型" + penType);
            strokePaint.setAlpha(0);
            // CLEAR wipes the pixels under the stroke inside the saved layer, removing earlier
            // strokes there while the image beneath stays visible.
            strokePaint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.CLEAR));
            strokePaint.setColor(Color.TRANSPARENT);
            strokePaint.setStrokeWidth(width);
        }
    }

    /**
     * 更新matrix参数，及各种缩放
     *
     * @param m
     */
    private void updateMatrixValues(Matrix m) {
        float[] mValues = new float[10];
        m.getValues(mValues);
        float scaleX = mValues[Matrix.MSCALE_X];
        float scaleY = mValues[Matrix.MSCALE_Y];
        // A scale of 2 gives an inverse of 0.5. A scale of 0 gives infinity rather than an
        // exception, because this is float division.
        inverseScaleX = 1 / scaleX;
        inverseScaleY = 1 / scaleY;
        offsetX = mValues[Matrix.MTRANS_X];
        offsetY = mValues[Matrix.MTRANS_Y];
        Log.e("TAG", (1 / scaleX) + "缩放系数" + (1 / scaleY) + "," + (mValues[Matrix.MTRANS_X]) + "位移" + (mValues[Matrix.MTRANS_Y]));
    }

    /**
     * 给当前对象传入笔画记录
     *
     * @param strokes
     */
    public void setStrokes(List<StrokeRecord> strokes) {
        // While a draw is running, ready is false and the list is dropped rather than queued.
        // Otherwise the list is copied, so later changes to the caller's list do not reach the
        // view.
        if (ready) {
            this.strokes = new CopyOnWriteArrayList<>(strokes);
        }
    }

    /**
     * 笔画点
     */
    class PathPoint {
        /**
         * One parsed triple: command 6 starts a path, 7 adds a smoothed curve, and any other value
         * adds a line.
         */
        float pointX, pointY;
        int command;

        public PathPoint() {
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
