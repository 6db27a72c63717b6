package uk.co.senab.photoview.db;

import uk.co.senab.photoview.stroke.StrokeRecord;

/**
 * 笔迹查询回调: 每行调用 findRow, 查询结束后以行数调用 rowsFound
 */
public interface IFindPurpose {
    void rowsFound(int size);

    boolean findRow(StrokeRecord row);
}
