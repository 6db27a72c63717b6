package uk.co.senab.photoview.d;

/**
 * 笔迹记录 a:点序列JSON [6,x,y,7,x,y,...,8,x,y] b:颜色 c:类型(1画笔 2橡皮) d:宽度 f:页码(从0开始) i:行id
 */
public class a {
    public String a;
    public int b;
    public int c;
    public float d;
    public int f;
    public long i;
}
