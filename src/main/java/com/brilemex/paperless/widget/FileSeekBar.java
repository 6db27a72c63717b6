package com.brilemex.paperless.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.brilemex.paperless.R;

/**
 * 会议材料进度条
 */
@SuppressLint("DrawAllocation")
public class FileSeekBar extends SeekBar{
	private int color;
	private int layoutMode;		// 显示位置，1显示在进度条上方，2显示在进度条下方
	private String text;		// 要写的文本
	private float textSize;
	private float textY;
	private float textWidth;
	private float bitmapWidth, bitmapHeight;
	private Bitmap bitmap;
	private Paint paint;
	
	public FileSeekBar(Context context) {
		this(context, null);
	}

	public FileSeekBar(Context context, AttributeSet attrs) {
		// The theme's seek bar style gives the bar the progress drawable that onDraw measures.
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public FileSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// 获取自定义属性
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.FileSeekBar, defStyle, 0);
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attribute = a.getIndex(i);
			switch (attribute) {
			// These cases are indices into R.styleable.FileSeekBar, so they must follow the
			// attribute order declared there. Attributes left unset keep Java defaults: color 0,
			// textSize 0, layoutMode 0; an unset bitmap takes the same default image as case 2.
			case 1:
				color = a.getColor(attribute, Color.WHITE);
				break;
			case 0:
				// getDimension returns pixels, so the fallback is 15 px, not 15 sp.
				textSize = a.getDimension(attribute, 15);
				break;
			case 2:
				int resourceId = a.getResourceId(attribute, R.mipmap.bg_seekbar_display1);
				bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				break;
			case 3:
				layoutMode = a.getInt(attribute, 1);
				break;
			}
			
		}
		a.recycle();
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.bg_seekbar_display1);
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		}
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTextSize(textSize);
		// Only layoutMode 2 goes below the bar, as in onDraw; any other value, including an unset
		// 0, goes above. With a 40x30 bitmap the padding is 20 on each side and 35 above.
		if (layoutMode != 2) {
			// 进度条上方留出图片的高度，左右各留出半个图片宽度
			this.setPadding((int) Math.ceil(bitmapWidth) / 2, (int) Math.ceil(bitmapHeight) + 5,
					(int) Math.ceil(bitmapWidth) / 2, 0);
		} else {
			// 进度条下方留出图片的高度，左右各留出半个图片宽度
			this.setPadding((int) Math.ceil(bitmapWidth) / 2, 0,
					(int) Math.ceil(bitmapWidth) / 2, (int) Math.ceil(bitmapHeight) + 5);

		}
	}
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		getTextLocation();

		// 这里有点乱。。。一个是文本的x、y、图片的x、y
		// 文本的x需要计算文本的起始位置，居中，所以是偏移了(bitmapWidth - textWidth) / 2
		float x = getProgressDrawable().getBounds().width() * getProgress() / getMax();
		float yOffset = 0;
		if (layoutMode == 2) {
			// 显示在进度条下方
			yOffset = bitmapHeight + 10;
		}
		// textY是文字相对于中心下移的偏移量，所以+textY，top=0表示居中
		float drawTextY = (float) (textY + yOffset + 0.16 * bitmapHeight / 2 - 10) ;
		// Centres the text horizontally within the bitmap: bitmap 40, text 16 gives an offset of
		// 12.
		float drawTextX = (bitmapWidth - textWidth) / 2 + x;
		canvas.drawBitmap(bitmap, x, yOffset, paint);
		canvas.drawText(text, drawTextX, drawTextY, paint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Schedules a redraw on every touch so the bitmap and number follow the thumb.
		invalidate();
		return super.onTouchEvent(event);
	}
	
	/**
	 * 计算要显示的进度值(第几个item)的文本、宽度及相对于图片中心的偏移量
	 */
	private void getTextLocation() {
		// 通过Paint获取textY相对于中心的偏移量
		FontMetrics fm = paint.getFontMetrics();
		// Progress is zero-based but shown one-based, so progress 0 reads "1".
		text = getProgress() + 1 + "";
		textWidth = paint.measureText(text);
		// Baseline that vertically centres the text in the bitmap: half the bitmap height, plus
		// half the text height, minus the descent.
		textY = bitmapHeight / 2 - fm.descent
				+ (fm.descent - fm.ascent) / 2;
	}
}
