package uk.co.senab.photoview.notation;

/**
 * 笔记项: id, 坐标, 缩放(上传状态), 内容, 文件id, 用户id, 页码(从0开始)
 */
public class NotationItem {
    public long id;
    public float x;
    public float y;
    public int scale;
    public String text;
    public String fileId;
    public String userId;
    public int pageIndex;
}
