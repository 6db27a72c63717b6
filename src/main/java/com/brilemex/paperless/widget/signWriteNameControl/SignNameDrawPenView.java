package com.brilemex.paperless.widget.signWriteNameControl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.brilemex.paperless.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.simple.eventbus.EventBus;

/**
 * Signature pad: freehand strokes on a transparent bitmap of the given size. pushSign saves the
 * bitmap as a PNG in App.WRITE_SIGN_DIR and posts its path on "pushWriteSignNameImage", which
 * ControlService uploads (api 320).
 */
public class SignNameDrawPenView extends View {

	private int[] colorPalette = new int[] { 0xff000000, // 黑
			0xffff0000, // 红
			0xff0000ff // 蓝
	};
	private int strokeColor = 0xff000000;
	private int strokeWidth = 20;
	private int penMode = 0; // 0: 画笔 1: 橡皮

	private Paint strokePaint;
	private Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
	private Bitmap canvasBitmap;
	private Canvas drawCanvas;
	private Path currentPath;
	private float lastX, lastY;
	private int strokeCount = 0;

	public SignNameDrawPenView(Context context, int width, int height) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawCanvas = new Canvas(canvasBitmap);
		configurePaint();
	}

	/**
	 * The eraser clears the stroke area back to transparent, with the same fixed width 50 as the
	 * whiteboard's eraser.
	 */
	private void configurePaint() {
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		if (penMode == 0) {
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setColor(strokeColor);
		} else {
			strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			strokePaint.setStrokeWidth(50);
		}
	}

	/**
	 * colorIndex 0 black, 1 red, 2 blue.
	 */
	public void setPenColor(int colorIndex) {
		strokeColor = colorPalette[colorIndex];
		configurePaint();
	}

	/**
	 * 0 selects the pen and 1 the eraser.
	 */
	public void setPenMode(int mode) {
		penMode = mode;
		configurePaint();
	}

	public void setPenWidth(int width) {
		strokeWidth = width;
		configurePaint();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
		if (currentPath != null && penMode == 0) {
			canvas.drawPath(currentPath, strokePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				currentPath = new Path();
				currentPath.moveTo(x, y);
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (currentPath != null && (Math.abs(x - lastX) >= 4 || Math.abs(y - lastY) >= 4)) {
					currentPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
					lastX = x;
					lastY = y;
					// The eraser works on the bitmap at once, so the cleared area shows while moving.
					if (penMode == 1) {
						drawCanvas.drawPath(currentPath, strokePaint);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (currentPath != null) {
					currentPath.lineTo(lastX, lastY);
					drawCanvas.drawPath(currentPath, strokePaint);
					if (penMode == 0) {
						strokeCount++;
					}
					currentPath = null;
				}
				break;
			default:
				break;
		}
		invalidate();
		return true;
	}

	/**
	 * Returns false when nothing has been drawn. Otherwise saves the signature as
	 * WRITE_SIGN_DIR/yyyyMMddHHmmsssign.png and posts its path for upload.
	 */
	public boolean pushSign() {
		if (strokeCount == 0) {
			return false;
		}
		File dir = new File(App.WRITE_SIGN_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String imgName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "sign.png";
		File desFile = new File(App.WRITE_SIGN_DIR + imgName);
		try {
			FileOutputStream fos = new FileOutputStream(desFile);
			canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		EventBus.getDefault().post(desFile.getAbsolutePath(), "pushWriteSignNameImage");
		return true;
	}
}
