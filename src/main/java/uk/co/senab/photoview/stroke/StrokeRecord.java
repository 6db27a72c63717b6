package uk.co.senab.photoview.stroke;

/**
 * 笔迹记录: 点序列JSON [6,x,y,7,x,y,...,8,x,y], 颜色, 类型(1画笔 2橡皮), 宽度, 页码(从0开始), 行id
 */
public class StrokeRecord {
    public String points;
    public int color;
    public int type;
    public float width;
    public int page;
    public long rowId;
}
