/*
 * Overlays handwritten notes on a zoomable page image. Touches are drawn into an off-screen bitmap
 * the size of the page, transformed by the PhotoView display matrix. Each finished stroke is
 * serialised as a JSON array of type,x,y triplets in page coordinates and saved to the local
 * notation table; in online sync mode it is also posted for sending. resetCanvas rebuilds the
 * bitmap and replays this page's rows from ImageBrowseActivity.paintRows, which undo relies on
 * after deleting a row. Screen and page coordinates are related by the static scale read from the
 * display matrix.
 */
package com.brilemex.paperless.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brilemex.paperless.activity.ImageBrowseActivity;
import com.brilemex.paperless.model.DrawPath;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.simple.eventbus.EventBus;

import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.db.NotationTableDaoImpl;
import uk.co.senab.photoview.stroke.StrokeRecord;

public class CanvasView extends ImageView {

	public Canvas canvas;

	private Paint bitmapPaint;
	private Paint penPaint; //笔
	private Paint strokePaint = new Paint(); //笔划

	/**
	 * Strokes drawn in this view since the last clear. finishStroke appends to it and undo empties
	 * it.
	 */
	public List<DrawPath> drawPaths;
	private List<DrawPath> undoPaths;
	private DrawPath currentDrawPath;
	private Path currentPath;

	public Bitmap bitmap;

	private float prevX;
	private float prevY;
	private float scaleY;
	private float offsetX;
	private float offsetY;
	private float touchX;
	private float touchY;
	/**
	 * Static, so every CanvasView shares the value last read from the display matrix: the inverse
	 * of the horizontal zoom. At zoom 2 it is 0.5, so a touch at view x 200 is stored as 100 and
	 * replayed at 100 / 0.5 = 200.
	 */
	public static float scale;

	private int penColor = 0xFFFF0000;
	/**
	 * Static as well. setPenWidth changes it, but the pen paint only picks it up at the next
	 * setupPenPaint call.
	 */
	public static int penWidth = 5;
	/**
	 * 1 draws with penColor and 2 erases; setMode maps its arguments 0 and 1 to these.
	 */
	private int penMode = 1; //画笔模式
	private Matrix matrix = new Matrix();

	/**
	 * Holds the stroke being drawn as ",6,x,y,7,x,y..." until recordPoint turns it into a JSON
	 * array on stop.
	 */
	private StringBuffer pointsBuffer; //记录坐标串
	private NotationTableDaoImpl notationDao;
	private int moveCount = 0;

	private int userId;
	private int orgId;
	private int bitmapWidth;
	private int bitmapHeight;

	private int pageId = 0;
	private String accessToken;
	private String deviceId; //设备号
	private String meetingId;
	private String fileId;

	private Context context;

	private boolean drawEnabled = false;

	/**
	 * Set on each accepted move and cleared after the length warning, so the toast appears once
	 * per overlong stroke.
	 */
	private boolean pathTooLong = false;

	private int[] presetColors;

	public CanvasView(Context c, String accessToken, int userId, int orgId,
			int bitmapWidth, int bitmapHeight, NotationTableDaoImpl notationDao, String meetingId,
			String fid, int pageId,String deviceId) {
		super(c);
		this.userId = userId;
		this.orgId = orgId;
		this.context = c;
		this.notationDao = notationDao;
		this.meetingId = meetingId;
		this.fileId = fid;
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;
		this.pageId = pageId;
		this.accessToken = accessToken;
		this.deviceId = deviceId;

		presetColors = new int[] { Color.RED, Color.GREEN, Color.YELLOW,
				Color.TRANSPARENT, Color.GRAY, Color.CYAN };

		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Scale and offsets must be read before resetCanvas, which divides by scale when replaying
		// strokes.
		updateMatrixValues(PhotoViewAttacher.getDisplayMatrix());
		resetCanvas();

		drawPaths = new ArrayList<DrawPath>();
		undoPaths = new ArrayList<DrawPath>();
	}
	
	/**
	 * Reads the 3x3 matrix as scaleX at index 0, translateX at 2, scaleY at 4 and translateY at 5.
	 * The array only needs at least nine slots.
	 */
	private void updateMatrixValues(Matrix matrix) {
		float[] values = new float[10];
        matrix.getValues(values);
        float scaleWidth = values[0];
        float scaleHeight = values[4];
        scale = 1 / scaleWidth;
        scaleY = 1 / scaleHeight;	//scaleY暂时没有用到
        offsetX = values[2];
        offsetY = values[5];
        Log.e("TAG", (1/scaleWidth)+"缩放系数"+(1/scaleHeight)+","+values[2]+"位移"+values[5]);
	}

	/**
	 * 清空复位画布
	 */
	public void resetCanvas() {
		matrix.set(PhotoViewAttacher.getDisplayMatrix());

		setupPenPaint();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		try {
			bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Config.ARGB_8888);
			bitmap.eraseColor(Color.argb(0, 0, 0, 0));
			// The blank bitmap is copied through the display matrix so its size follows the
			// current zoom. Replayed strokes then land on this scaled copy.
			bitmap =Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			canvas = new Canvas(bitmap);

			redrawNotations();

		} catch (OutOfMemoryError e) {
			// When the bitmap cannot be allocated, listeners of "finishActivity" are asked to
			// close the screen instead of drawing.
			EventBus.getDefault().post("1" , "finishActivity");
		}
	}

	/**
	 * 获取画布
	 * @return canvasBitmap 画笔白板
	 */
	public Bitmap getBitmap() {
		if (bitmap != null) {
			return bitmap;
		} else {
			return null;
		}
	}

	/**
	 * 画笔重绘
	 */
	private void redrawNotations() {
		// There is nothing to replay onto until resetCanvas or onDraw has built the bitmap.
		if (bitmap == null || canvas == null) {
			return;
		}

		try {

			// Replays only rows whose page equals pageId. Field points holds a flat JSON array of type,x,y
			// triplets.
			for (StrokeRecord stroke :
					ImageBrowseActivity.paintRows) {
				if (stroke == null) {
					continue;
				}
				if (pageId != stroke.page) {
					continue;
				}

				final Path path = new Path();
				// A zero width keeps the previous strokePaint. With type == 2 the eraser paint ignores
				// the width passed and uses 50/scale.
				if (stroke.width != 0) {
					Log.e("tag","canvas画笔类型"+stroke.type);
					if(stroke.type==2){
						setupStrokePaint(stroke.width / scale,stroke.color,2);
					}else {
						setupStrokePaint(stroke.width,stroke.color,1);
					}

				}

				PathPoint pathPoint;
				Log.e("tag",stroke.rowId+"画笔批注"+stroke.points.toString());
				JSONArray jsonArray = new JSONArray(stroke.points.toString());
				int length = jsonArray.length();
				PathPoint[] points = new PathPoint[length / 3];
				// Consumes three values per step. Stored coordinates are divided by scale to
				// return to view pixels.
				for (int i = 0; i < length;) {
					pathPoint = new PathPoint();
					pathPoint.type = jsonArray.getInt(i++);
					pathPoint.x = ((float) jsonArray.getDouble(i++)) / scale;
					pathPoint.y = ((float) jsonArray.getDouble(i++)) / scale;
					if (pathPoint.type == 6) {
						path.moveTo(pathPoint.x, pathPoint.y); //移动绘制起始点(start)
						prevX = pathPoint.x;
						prevY = pathPoint.y;
					} else if (pathPoint.type == 7) {	//绘制路径
						float dx = Math.abs(pathPoint.x - prevX);
						float dy = Math.abs(prevY - pathPoint.y);
						// Moves under 4 pixels on both axes are dropped. Each kept point ends a
						// quadratic curve at the midpoint, with the previous point as control,
						// which smooths the line. For example, previous (10,10) and point (20,14)
						// give quadTo(10,10,15,12).
						if (dx >= 4 || dy >= 4) {
							path.quadTo(prevX, prevY,
									(pathPoint.x + prevX) / 2, (pathPoint.y + prevY) / 2);
							Log.e("tag","7点坐标"+prevX+","+prevY);
							prevX = pathPoint.x;
							prevY = pathPoint.y;
						}
					} else{//点(stop)
						// Type 8 closes the stroke with a straight segment to the stop point.
						path.lineTo(pathPoint.x, pathPoint.y); //连接绘制起始点与立止点
						Log.e("tag","suo"+this.getWidth());
					}
				}
				//根据路线绘制画笔
				canvas.drawPath(path, strokePaint);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Type 1 draws with the given width and color. Any other type makes an eraser: DST_IN with a
	 * fully transparent source keeps none of the destination under the stroke. Earlier strokes are
	 * therefore cut away over a width of 50/scale.
	 */
	private void setupStrokePaint(float strokeWidth,int paintColor,int paintType) {
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE); //样式
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setAntiAlias(true); //消除锯齿
		strokePaint.setDither(true); //防抖动增强
		if (paintType == 1) {
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setColor(paintColor);
		} else {
			strokePaint.setAlpha(0);
			strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			strokePaint.setColor(Color.TRANSPARENT);
			strokePaint.setStrokeWidth(50 / scale);
		}
	}

	private void setupPenPaint() {
		penPaint = new Paint();
		penPaint.setStyle(Paint.Style.STROKE); //样式
		penPaint.setStrokeJoin(Paint.Join.ROUND);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		penPaint.setAntiAlias(true); //消除锯齿
		penPaint.setDither(true); //防抖动增强
		// Mirrors setupStrokePaint for live drawing. The eraser uses CLEAR, which wipes the pixels
		// under the stroke.
		if (penMode == 1) {
			penPaint.setStrokeWidth(penWidth / scale);
			penPaint.setColor(penColor);
		} else {
			penPaint.setAlpha(0);
			penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			penPaint.setColor(Color.TRANSPARENT);
			penPaint.setStrokeWidth(50 / scale);
		}
	}

	//记录批注坐标串
	private void recordPoint(int type, float x, float y) {
		// Only type 6 allocates the buffer, so a 7 or 8 relies on an earlier start.
		if (type == 6)
		{	//start
			pointsBuffer = new StringBuffer();
			pointsBuffer.append("," + type + "," + x + "," + y);
		}
		else if (type == 7)
		{	//路径
			pointsBuffer.append("," + type + "," + x + "," + y);
		} else if (new PathMeasure(currentPath, false).getLength() != 0){ //点
			pointsBuffer.replace(0, 1, "[");
			pointsBuffer.append("," + 8 + "," + x + "," + y);
			pointsBuffer.append("]");

			int recordedWidth;
			if (penMode == 1) { //线型
				recordedWidth = CanvasView.penWidth;
			} else { //擦除型
				// Erase strokes are stored with width 50, matching the eraser paint, which ignores
				// penWidth.
				recordedWidth = 50;
			}

			//向服务端同步数据与本地批注数据库
			//页面处于在线同步模式
			if(ImageBrowseActivity.syncingValue){
				// In sync mode the stroke goes both to listeners of "sendServerData", with action
				// flag 0, and to the local table. The two inserts differ only in their last
				// argument.
				EventBus.getDefault().post(ProtocolUtil.format1009(
						accessToken, 
						fileId, 
						userId, 
						orgId, 
						pageId, 
						deviceId.toString(), 
						pointsBuffer.toString(), 
						meetingId, 
						penColor, 
						recordedWidth, 
						penMode, 
						0
						), "sendServerData");
				notationDao.insertNotation(meetingId, pageId, pointsBuffer.toString(), penColor,
						recordedWidth, penMode, penMode, "0",fileId,fileId,"0","1");
			}else{ //页面不处于在线同步模式
				notationDao.insertNotation(meetingId, pageId, pointsBuffer.toString(), penColor,
						recordedWidth, penMode, penMode, "0",fileId,fileId,"0","0");
			}


		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The offset moves drawing to where the image sits inside the view. Touches subtract the
		// same offset, so the two stay aligned.
		canvas.translate(offsetX, offsetY);
		Log.e("Tag",this.getWidth()+"photoViewWidth1"+this.getHeight());
		// Rebuilds the layer lazily when it is missing, the same way resetCanvas does.
		if (bitmap == null) {
			try {
				Log.e("tag","Canvas Bitmap重置");
				bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
						Config.ARGB_8888);
				bitmap.eraseColor(Color.argb(0, 0, 0, 0));
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
				this.canvas = new Canvas(bitmap);

				redrawNotations();

			} catch (OutOfMemoryError e) {
				EventBus.getDefault().post("1" , "finishActivity");
			}
		}

		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint); 	//canvas上绘制画笔图层(在画布上绘制位图)
		Log.e("Tag",canvas.getWidth()+"画布的宽高"+canvas.getHeight());
		// The stroke in progress is drawn on top each frame and is burned into the bitmap only in
		// finishStroke.
		if (currentPath != null) {
			canvas.drawPath(currentPath, penPaint); 	//当前画笔来在canvas上(在画布上绘制路径)
		}
	}

	//描述开始批注点
	private void startStroke(float x, float y) {
		// The path keeps view coordinates while the record keeps page coordinates, which are x
		// times scale.
		currentPath.moveTo(x, y);
		Log.e("tag","开始画~~");
		this.touchX = x;
		this.touchY = y;

		recordPoint(6, x * scale, y * scale); //标记绘制起始点
	}

	//正在画图
	private void continueStroke(float x, float y) {
		float dx = Math.abs(x - touchX);
		float dy = Math.abs(touchY - y);
		Log.e("tag","正在画~~");
		// Only a move of at least 4 pixels extends the path and updates touchX/touchY, yet every
		// move is recorded. Recorded type 7 points can therefore lie closer together than the
		// drawn ones.
		if (dx >= 4 || dy >= 4) {
			currentPath.quadTo(
					touchX,
					touchY,
					(touchX + x) / 2,
					(touchY + y)/ 2);
			this.touchX = x;
			this.touchY = y;

			Log.e("tag",((touchX+x)/2)+"移动点的终止坐标"+((touchY+y)/2));
		}

		recordPoint(7, x * scale, y * scale);
	}

	private void finishStroke() {
		Log.e("tag","已画完~~");
		// Ends at the last accepted point, not the raw last touch, and expects ACTION_DOWN to have
		// created currentPath.
		currentPath.lineTo(touchX, touchY);
		canvas.drawPath(currentPath, penPaint);

		drawPaths.add(currentDrawPath);
		moveCount = 0;

		// Must run before currentPath is set to null, because recordPoint measures the path's
		// length.
		recordPoint(8, touchX * scale, touchY * scale);
		currentPath = null;
	}

	/**
	 * 撤销上一条批注
	 * @param id
	 * @return
	 */
	public boolean undo(int id) {
		// With no local strokes, the row is still deleted, the removal is still sent, and false is
		// returned. Otherwise the last local stroke moves to undoPaths, the row with the given id
		// is deleted, and the canvas is rebuilt.
		if (drawPaths == null || drawPaths.size() <= 0) {
			notationDao.delete(meetingId, id,fileId);
			if(ImageBrowseActivity.syncingValue){
				EventBus.getDefault().post(ProtocolUtil.format1009(
						accessToken, 
						fileId, 
						userId, 
						orgId, 
						pageId, 
						deviceId.toString(), 
						"", 
						meetingId, 
						penColor, 
						penWidth, 
						penMode, 
						1
						), "sendServerData");
			}
			drawPaths.clear();
			return false;
		}

		DrawPath path = drawPaths.get(drawPaths.size() - 1); //去除撤销点
		undoPaths.add(path);
		drawPaths.remove(drawPaths.size() - 1);

		notationDao.delete(meetingId, id,fileId);

		// Clearing the list means redrawAll paints only what resetCanvas replays from paintRows.
		drawPaths.clear();

		redrawAll();

		if(ImageBrowseActivity.syncingValue){
			// Sent with action flag 1 and no points, unlike the flag 0 used when a stroke is
			// added.
			EventBus.getDefault().post(ProtocolUtil.format1009(
					accessToken, 
					fileId, 
					userId, 
					orgId, 
					pageId, 
					deviceId.toString(), 
					"", 
					meetingId, 
					penColor, 
					penWidth, 
					penMode, 
					1
					), "sendServerData");
		}
		return true;
	}

	/**
	 * Replays the stored rows through resetCanvas, then draws the local paths onto the fresh
	 * bitmap and requests a redraw.
	 */
	private void redrawAll() {
		resetCanvas();
		for (DrawPath path : drawPaths) {
			canvas.drawPath(path.path, path.paint);
		}
		invalidate(); //重绘
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Returning true for every event keeps the MOVE and UP events of a gesture coming to this
		// view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			currentPath = new Path();
			currentDrawPath = new DrawPath();
			currentDrawPath.path = currentPath;
			currentDrawPath.paint = penPaint;
			startStroke(x - offsetX, y-offsetY);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves stop being drawn or recorded once the serialised stroke reaches 8000 bytes.
			// The stroke still ends normally on ACTION_UP.
			if(pointsBuffer!=null&&pointsBuffer.toString().getBytes().length<8000){
				pathTooLong = true;
				continueStroke(x - offsetX, y-offsetY);
				Log.e("tag",x+"移动点坐标"+y);
				moveCount++;
				invalidate();
			}else{
				if(pathTooLong){
					ToastUtil.showToast(context, "画笔轨迹操作过长,已停止");
					pathTooLong = false;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			finishStroke();
			invalidate();
			break;
		}

		return true;
	}

	/**
	 * Any value other than 0 or 1 leaves the mode unchanged.
	 */
	public void setMode(int mode) {
		if(mode==0){
			penMode = 1;//画笔
			setupPenPaint();
		}
		if(mode==1){
			penMode = 2;//橡皮擦
			setupPenPaint();
		}
	}

	public void setPenWidth(int width) {
		penWidth = width;
	}

	public void setPenColor(int color) {
		this.penColor = color;
		setupPenPaint();
	}

	/**
	 * One decoded type,x,y triplet from a stored stroke.
	 */
	class PathPoint {
		int type;
		float x;
		float y;
	}

}
