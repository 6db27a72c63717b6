package uk.co.senab.photoview.c;

/**
 * 笔记项 a:id b:x c:y d:缩放(上传状态) e:内容 f:文件id g:用户id h:页码(从0开始)
 */
public class b {
    public long a;
    public float b;
    public float c;
    public int d;
    public String e;
    public String f;
    public String g;
    public int h;
}
