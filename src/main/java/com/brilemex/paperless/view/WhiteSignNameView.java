/*
 * Captures finger handwriting as smoothed strokes. Touch events drive a down, move, up cycle:
 * ACTION_DOWN creates a fresh Path and Stroke, each move adds a quadratic segment, and ACTION_UP
 * draws the path onto an off-screen bitmap and stores the Stroke. The bitmap is sized in
 * onSizeChanged. onDraw paints that bitmap and then the in-progress path, so finished strokes cost
 * only one bitmap draw.
 */
package com.brilemex.paperless.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WhiteSignNameView extends View {

	private Paint paint;
	private Path path;
	private Paint bitmapPaint;
	private Bitmap cacheBitmap;
	private Canvas cacheCanvas;

	private float lastX, lastY;

	// 当前笔画 & 笔画列表
	private Stroke currentStroke;
	private List<Stroke> strokes;

	public WhiteSignNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setAntiAlias(true);
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		strokes = new ArrayList<Stroke>();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The cache takes the view's size, so it exists before the first draw.
		cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas(cacheBitmap);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// 1-画出缓存bitmap里的内容
		canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
		// 2-若实时手写的path不为空，那么在画布上画出该path
		if (path != null) {
			canvas.drawPath(path, paint);
		}

	}

	/**
	 * 写字下笔
	 */
	private void startStroke(float x, float y) {
		// 从(x,y)开始画线
		path.moveTo(x, y);
		// 设置开始点位置
		lastX = x;
		lastY = y;
	}

	/**
	 * 写字滑动
	 */
	private void continueStroke(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(lastY - y);
		// Moves under 4 pixels on both axes are ignored and lastX/lastY stay put, so jitter adds
		// no segments and the next move is measured from the last accepted point.
		if (dx >= 4 || dy >= 4) {
			// 终点为上一个点和当前点的中点
			float cX = (lastX + x) / 2;
			// Example: a last point of (10,10) and a touch at (20,30) end the curve at (15,20),
			// with (10,10) as the control point.
			float cY = (lastY + y) / 2;
			// 二次贝塞尔，实现平滑曲线；lastX, lastY为操作点，cX, cY为终点
			path.quadTo(lastX, lastY, cX, cY);
			// 第二次执行时，第一次结束调用的坐标值将作为第二次调用的初始坐标值
			lastX = x;
			lastY = y;
		}

	}

	/**
	 * 写字抬笔
	 */
	private void endStroke() {
		// 连线到最后一个点
		path.lineTo(lastX, lastY);
		// 画到缓存里面
		cacheCanvas.drawPath(path, paint);
		strokes.add(currentStroke);
		// Clearing the path makes onDraw show only the cached bitmap, which already holds the
		// committed stroke.
		path = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture gets its own Path, and it must exist before startStroke calls moveTo on
			// it.
			path = new Path();
			currentStroke = new Stroke();
			currentStroke.path = path;
			currentStroke.paint = paint;
			startStroke(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			continueStroke(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			endStroke();
			invalidate();
			break;
		}

		return true;
	}

	private class Stroke {

		public Path path;
		public Paint paint;

	}
}
