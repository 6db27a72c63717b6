/*
 * Pairs a note's id with its x and y position on the page; the constructor fills all three fields.
 */
package uk.co.senab.photoview.notation;

/**
 * 笔记位置: id 与页面上的坐标
 */
public class NotationLocation {
    public long id;
    public float x;
    public float y;

    public NotationLocation(long id, float x, float y) {
        this.id = id;
        this.x = x;
        this.y = y;
    }
}
