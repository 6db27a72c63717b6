package uk.co.senab.photoview.c;

/**
 * 笔记位置: id 与页面上的坐标
 */
public class a {
    public long a;
    public float b;
    public float c;

    public a(long id, float x, float y) {
        this.a = id;
        this.b = x;
        this.c = y;
    }
}
