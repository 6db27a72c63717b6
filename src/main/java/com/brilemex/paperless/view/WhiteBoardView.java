/*
 * A whiteboard surface that draws freehand strokes into an off-screen bitmap, which can start from
 * an existing image file, and shows text notes as icons at their stored positions. In drawing
 * mode, touches build a Path through startStroke, continueStroke and endStroke, and the path is
 * committed to the bitmap on release. In editMode, a tap opens a dialog that adds, replaces or
 * deletes a note. saveBoard writes the bitmap as a PNG, posts "insertWhiteBoard" for new files,
 * and syncs the notes to MeetingDatabase by type. setMode, setStrokeWidth and setColorIndex each
 * rebuild strokePaint, which the next stroke uses.
 */
package com.brilemex.paperless.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.model.WhiteBoardText;
import com.brilemex.paperless.util.ProtocolUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simple.eventbus.EventBus;

public class WhiteBoardView extends View {

	/**
	 * Indexed by setColorIndex; valid indexes are 0 to 6.
	 */
	private int[] colorPalette;
	private int strokeColor = 0xFFFF0000;
	private int strokeWidth = 5;

	private Paint strokePaint;

	private int penMode = 1; // 当前的画笔模式 1: 画笔模式 2: 橡皮

	/**
	 * When true, taps open note dialogs instead of drawing.
	 */
	public boolean editMode = false;

	private Bitmap canvasBitmap;
	private Canvas drawCanvas;
	private int width;
	private int height;
	private Paint bitmapPaint;

	/**
	 * Drawn once for each note, scaled into a 65-by-60 box at the note's position.
	 */
	private Bitmap textIcon;

	private float lastX, lastY;

	private Path currentPath;
	private StrokeRecord currentStroke;

	/**
	 * Each stroke finished by endStroke is appended here.
	 */
	private List<StrokeRecord> strokes;

	private List<StrokeRecord> redoStrokes;

	RectF textRect = new RectF();
	Rect iconRect;
	public int actionState = 0;

	/**
	 * Set by hitTestText to the index of the note that was hit, or to textItems.size() when no
	 * note was hit.
	 */
	private int selectedTextIndex = 0;

	/**
	 * A copy-on-write list lets onDraw iterate over a snapshot while the dialog handlers add,
	 * replace or remove notes.
	 */
	public List<WhiteBoardText> textItems = new CopyOnWriteArrayList<WhiteBoardText>();

	private Context context;
	/**
	 * Filled by a hit, used to prefill the dialog, and reset to "" after the dialog is shown.
	 */
	private String currentText;
	private MeetingDatabase dbHelper;
	private String filePath;
	private String roomName;
	private String meetingId;
	private int currentTextId;

	/**
	 * The mid argument is stored as meetingId and sgId as roomName; both are later used to key the
	 * note rows. Notes are loaded only when a file path is given.
	 */
	public WhiteBoardView(Context context, int width, int height, String filePath, String mid, String sgId) {
		super(context);
		this.context = context;
		dbHelper = new MeetingDatabase(context);
		this.filePath = filePath;
		this.roomName = sgId;
		this.meetingId = mid;
		if (!ProtocolUtil.isEmptyString(filePath)) {
			dbHelper.queryWhiteBoardTexts(mid, sgId, filePath, textItems);
		}
		this.width = width;
		this.height = height;
		textIcon = BitmapFactory.decodeResource(getResources(), R.drawable.text_dilog);
		iconRect = new Rect(0, 0, textIcon.getWidth(), textIcon.getHeight());
		colorPalette = new int[] { 0xffff0000, // 红
				0xff000000, // 黑
				0xff0000ff, // 蓝
				0xff00ff00, // 绿
				0xffffff00, // 黄
				0xff888888, // 灰
				0xff00ffff // 青
		};

		// 确保禁用硬件加速
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		Log.e("Tag", "path" + filePath);
		// An existing image becomes the canvas. resetCanvas(0) below keeps it and only makes a
		// blank white bitmap when none was loaded.
		if (!ProtocolUtil.isEmptyString(filePath)) {
			this.canvasBitmap = loadBitmap(filePath);
		}
		resetCanvas(0);

		strokes = new ArrayList<StrokeRecord>();
		redoStrokes = new ArrayList<StrokeRecord>();
	}

	private class StrokeRecord {
		public Path path;
		public Paint paint;
	}

	/**
	 * Decodes twice. The first pass reads only the bounds; a width of 0 means the file could not
	 * be read, so null is returned and resetCanvas falls back to a blank bitmap. Otherwise the
	 * full image is decoded and copied as a mutable ARGB_8888 bitmap, because a Canvas can only
	 * draw into a mutable bitmap.
	 */
	private Bitmap loadBitmap(String imgpath) {
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgpath, opt);
		Log.e("tag", "Bitmap Size " + opt.outWidth);
		if (opt.outWidth == 0) {
			opt.inJustDecodeBounds = false;
		} else {
			// 获取到这个图片的原始宽度和高度
			opt.inJustDecodeBounds = false;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			FileInputStream is = null;
			try {
				is = new FileInputStream(imgpath);
			} catch (FileNotFoundException e) {
			}
			Bitmap pic = BitmapFactory.decodeStream(is, null, opt);
			bitmap = pic.copy(Bitmap.Config.ARGB_8888, true);
		}
		return bitmap;
	}

	/**
	 * A value of 1 for isNew replaces any bitmap with a blank white one of the view's size, while
	 * 0 keeps a loaded bitmap. drawCanvas is always rebound, so committed strokes go to the
	 * current bitmap.
	 */
	public void resetCanvas(int isNew) {
		configurePaint();
		this.bitmapPaint = new Paint(Paint.DITHER_FLAG);
		if (canvasBitmap == null) {
			this.canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvasBitmap.eraseColor(Color.WHITE);
		} else {
			if (isNew == 1) {
				this.canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				canvasBitmap.eraseColor(Color.WHITE);
			}
		}
		this.drawCanvas = new Canvas(canvasBitmap);
	}

	/**
	 * A new Paint is built on every call, so strokes already recorded keep the Paint they started
	 * with. In eraser mode, DST_IN with a transparent source makes the bitmap pixels under a
	 * 50-pixel stroke transparent.
	 */
	private void configurePaint() {
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		if (penMode == 1) {
			strokePaint.setStrokeWidth(this.strokeWidth);
			strokePaint.setColor(this.strokeColor);
		} else {// 橡皮擦
			strokePaint.setAlpha(0);
			strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			strokePaint.setColor(Color.TRANSPARENT);
			strokePaint.setStrokeWidth(50);
		}
	}

	/**
	 * Draws the committed bitmap first, then the stroke still in progress, then the note icons, so
	 * the icons stay on top.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
		Log.e("tag", this.getWidth() + "Log Canvas Size" + this.getHeight());
		if (currentPath != null) {
			canvas.drawPath(currentPath, strokePaint);
		}

		for (WhiteBoardText location : textItems) {
			if (location != null) {
				float right = location.x + 65;
				float bottom = location.y + 60;
				textRect.set(location.x, location.y, right, bottom);
				if (!textIcon.isRecycled()) {
					canvas.drawBitmap(textIcon, iconRect, textRect, this.strokePaint);
				}
			}
		}
	}

	// 返回 true 表示未点中任何文字
	private boolean hitTestText(float x, float y) {
		// The hit box is 65 wide and 59 tall from the note's position, and the first match wins.
		// For a note at (100, 200), taps with x from 100 to 165 and y from 200 to 259 select it.
		float[] pts = { x, y };
		selectedTextIndex = 0;
		boolean missed = true;
		if (textItems.size() > 0) {
			for (WhiteBoardText location : textItems) {
				if (location.x <= pts[0] && location.x + 65 >= pts[0] && location.y <= pts[1] && location.y + 59 >= pts[1]) {
					missed = false;
					currentText = location.txt;
					currentTextId = location.id;
					break;
				} else {
					selectedTextIndex++;
				}
			}
		}
		return missed;
	}

	private void startStroke(float x, float y) {
		currentPath.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	private void continueStroke(float x, float y) {
		// Moves under 4 pixels on both axes are ignored. Otherwise a quadratic curve is drawn with
		// the last point as the control point and the midpoint as the end. For example, from (0,0)
		// to (10,2) it adds quadTo(0, 0, 5, 1).
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(lastY - y);
		if (dx >= 4 || dy >= 4) {
			currentPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
			lastX = x;
			lastY = y;
		}
	}

	private void endStroke() {
		// Finishes the path at the last point and commits it to the bitmap. Clearing currentPath
		// stops onDraw from drawing it live.
		currentPath.lineTo(lastX, lastY);
		drawCanvas.drawPath(currentPath, strokePaint);
		strokes.add(currentStroke);
		currentPath = null;
	}

	public void deleteBoardFile() {
		if (!ProtocolUtil.isEmptyString(filePath)) {
			File file = new File(filePath);
			// The file name is posted before the file is deleted.
			EventBus.getDefault().post(file.getName(), "deleteWhiteBoard");
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (editMode) {
				// Mode 1 edits the note that was hit; mode 0 adds a new note at the tap point.
				boolean isHit = !hitTestText(touchX, touchY);
				if (isHit) {
					showTextDialog(1, touchX, touchY);
				} else {
					showTextDialog(0, touchX, touchY);
				}
			} else {
				// Each gesture gets a new Path, and the record keeps the Paint in effect when the
				// stroke starts.
				currentPath = new Path();
				currentStroke = new StrokeRecord();
				currentStroke.path = currentPath;
				currentStroke.paint = this.strokePaint;
				startStroke(touchX, touchY);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!editMode) {
				continueStroke(touchX, touchY);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!editMode) {
				endStroke();
				invalidate();
			}
			break;
		default:
			break;
		}
		// Returning true for every action is what lets this view receive the MOVE and UP events of
		// a gesture.
		return true;
	}

	private void showTextDialog(final int mode, final float touchX, final float touchY) {
		final Dialog dialog = new Dialog(context, R.style.Custom_Progress);
		// Uses integer math for two thirds of the width and four fifths of the height; a
		// 900-by-600 board gives a 600-by-480 dialog.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(this.width / 3 * 2, this.height / 5 * 4);
		View classNoticeView = LayoutInflater.from(context).inflate(R.layout.usr_write_notation, null);
		TextView btnSave = classNoticeView.findViewById(R.id.notation_save_btn);
		TextView btnClose = classNoticeView.findViewById(R.id.notation_close);
		TextView btnDel = classNoticeView.findViewById(R.id.notation_delete);
		final EditText editText = classNoticeView.findViewById(R.id.notation_edit_txt);
		editText.setText(currentText);
		editText.setSelection(editText.getText().length());
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WhiteBoardText noticeText = new WhiteBoardText();
				noticeText.txt = editText.getText().toString();
				noticeText.x = touchX;
				noticeText.y = touchY;
				Log.e("WhiteBoardView", "Save Board Text" + mode);
				// Mode 1 replaces the note at selectedTextIndex, as set by the hit test just
				// before, and moves it to the tap point, keeping its row id. A stored note (type 1
				// or 2) becomes type 2, which saveBoard updates; a new note stays 0, which saveBoard
				// inserts.
				if (mode == 1) {
					if (textItems.size() > selectedTextIndex) {
						noticeText.id = textItems.get(selectedTextIndex).id;
						if (textItems.get(selectedTextIndex).type != 0) {
							noticeText.type = 2;
						} else {
							noticeText.type = 0;
						}
						textItems.set(selectedTextIndex, noticeText);
					}
				} else {
					noticeText.type = 0;
					textItems.add(noticeText);
				}
				invalidate();
				dialog.dismiss();
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only an existing note, in mode 1, can be deleted. Its database row is removed by
				// currentTextId only when the board already has a file.
				if (mode == 1) {
					if (textItems.size() > selectedTextIndex)
						textItems.remove(selectedTextIndex);
					if (!ProtocolUtil.isEmptyString(filePath)) {
						dbHelper.deleteWhiteBoardText(String.valueOf(currentTextId));
					}
					invalidate();
				}
				dialog.dismiss();
			}
		});
		dialog.setContentView(classNoticeView, lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// The listeners read editText, not currentText, so clearing it here only makes the next
		// new note start empty.
		currentText = "";
	}

	public void saveBoard() {
		File f = new File(App.WHITE_BOARD_DIR);
		if (!f.exists()) {
			try {
				f.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		// The name is a yyyyMMddHHmmss timestamp followed by "paint.png"; it is used only when the
		// board has no existing file.
		String imgName = format.format(curDate) + "paint.png";

		if (!ProtocolUtil.isEmptyString(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				imgName = file.getName();
			} else {
				EventBus.getDefault().post(imgName, "insertWhiteBoard");
			}
		} else {
			EventBus.getDefault().post(imgName, "insertWhiteBoard");
		}

		// An existing board keeps its name but is always written under App.WHITE_BOARD_DIR, which
		// is joined to the name by plain concatenation.
		File desFile = new File(App.WHITE_BOARD_DIR + imgName);

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(desFile);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// For PNG output the quality value is ignored, because the format is lossless.
		this.canvasBitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
		// The board now has its file, so a later save overwrites it instead of adding another.
		filePath = desFile.getAbsolutePath();

		Log.e("WhiteBoardView", "whiteBoardTexts.size()=" + textItems.size());
		if (textItems.size() > 0) {
			for (WhiteBoardText location : textItems) {
				Log.e("WhiteBoardView", "location.type=" + location.type);
				// Every note is linked to the saved file. Type 0 is inserted, type 2 is updated,
				// and type 1 is left as it is.
				location.fileName = desFile.getAbsolutePath();
				if (location.type == 0) {
					dbHelper.insertWhiteBoardText(location, roomName, meetingId);
				} else if (location.type == 2) {
					dbHelper.updateWhiteBoardText(String.valueOf(location.id), location.txt);
				}
			}
			// Reloaded so that inserted notes carry their row ids and type 1, as on reopening.
			textItems.clear();
			dbHelper.queryWhiteBoardTexts(meetingId, roomName, filePath, textItems);
		}
	}

	public void setMode(int mode) {
		// 0 selects the pen and 1 the eraser; any other value leaves the mode unchanged.
		if (mode == 0) {
			this.penMode = 1;
			configurePaint();
		}
		if (mode == 1) {
			penMode = 2;
			configurePaint();
		}
	}

	public void setStrokeWidth(int width) {
		this.strokeWidth = width;
		configurePaint();
	}

	public void setColorIndex(int colorIndex) {
		// An index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
		strokeColor = colorPalette[colorIndex];
		configurePaint();
	}
}
