/*
 * Provides formatting helpers. These turn milliseconds into an HH:MM:SS string, report free
 * external storage as a readable size from StatFs block size times available blocks, and parse
 * such size strings back into megabytes. The parser accepts English unit suffixes and Chinese
 * ones.
 */
package com.brilemex.paperless.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;

public class FormatUtil {
    /**
     * 格式时间
     *
     * @param duration 时间
     * @return 00:00:00
     */
    public static String formatDuration(int duration) {
        StringBuilder sb = new StringBuilder();
        //小时
        int hours = duration / (60 * 60 * 1000);
        // For example, 3725000 ms gives 1 h, 2 min and 5 s, which is "01:02:05". Hours are not
        // capped, so 100 hours or more prints three digits.
        int minutes = (duration - hours * 60 * 60 * 1000) / (60 * 1000);
        int seconds = (duration - hours * 60 * 60 * 1000 - minutes * 60 * 1000) / 1000;
        String strHours = hours < 10 ? ("0" + String.valueOf(hours)) : String.valueOf(hours);
        sb.append(strHours);
        sb.append(":");
        //分钟
        String strMinutes = minutes < 10 ? ("0" + String.valueOf(minutes)) : String.valueOf(minutes);
        sb.append(strMinutes);
        sb.append(":");
        //秒
        String strSeconds = seconds < 10 ? ("0" + String.valueOf(seconds)) : String.valueOf(seconds);
        sb.append(strSeconds);
        return sb.toString();
    }

    /**
     * 获取可用存储
     *
     * @return 可用存储
     */
    public static String getAvailableStorage(Context context) {
        // 取得sdcard文件路径
        File path = Environment.getExternalStorageDirectory();
        // 得到可用存储
        StatFs sf = new StatFs(path.getPath());
        // 获取单个数据块的大小(Byte)
        long blockSize = sf.getBlockSize();
        // 空闲的数据块的数量
        long size = sf.getAvailableBlocks();
        // 获取可用可用容量（Byte）
        return Formatter.formatFileSize(context, blockSize * size);
    }

    /**
     * 将表示大小的字符串转为数字的mb单位
     *
     * @return 以MB为单位的大小
     */
    public static float parseSizeToMb(String size) {
        float mb = 0;
        if (size.contains("MB")) {
            // Float.parseFloat ignores surrounding spaces, so "1.5 MB" splits to "1.5 " and parses
            // as 1.5.
            mb = Float.parseFloat(size.split("M")[0]);
        } else if (size.contains("吉")) {
            mb = Float.parseFloat(size.split("吉")[0]) * 1024;
        } else if (size.contains("GB")) {
            String[] arrays = size.split("G");
            System.out.println("--------GB--" + arrays[0]);
            mb = Float.parseFloat(arrays[0]) * 1024;
        } else if (size.contains("兆")) {
            mb = Float.parseFloat(size.split("兆")[0]);
        } else if (size.contains("KB")) {
            mb = Float.parseFloat(size.split("K")[0]) / 1024;
        } else if (size.contains("千")) {
            // 千 is tested before 字, so "千字节" is read as kilobytes; 兆 and 吉 come first for the same
            // reason.
            mb = Float.parseFloat(size.split("千")[0]) / 1024;
        }  else if (size.contains("太")) {
            mb = Float.parseFloat(size.split("太")[0]) * 1024 * 1024;
        } else if (size.contains("TB")) {
            mb = Float.parseFloat(size.split("T")[0]) * 1024 * 1024;
        }else if (size.contains("PB"))
            mb = Float.parseFloat(size.split("P")[0]) * 1024 * 1024 * 1024;
        else if (size.contains("拍"))
            mb = Float.parseFloat(size.split("拍")[0]) * 1024 * 1024 * 1024;
        else if (size.contains("B")) {
            // Reached only after every multi-letter unit ending in B has failed to match. Bytes
            // are divided by 1024 twice, so "2097152 B" → 2.0.
            mb = Float.parseFloat(size.split("B")[0]) / 1024 / 1024;
        }else if (size.contains("字")){
            mb = Float.parseFloat(size.split("字")[0]) / 1024 / 1024;
        }

        // Returns 0 when no known unit is found.
        return mb;
    }
}
