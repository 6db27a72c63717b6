/*
 * Provides small file helpers: whole-file UTF-8 text reads and writes that swallow I/O errors,
 * view intents that share a file through FileProvider, and building the page-image prefix for an
 * unzipped document.
 */
package com.brilemex.paperless.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写、打开与安装
 */
public final class FileUtils {

    /**
     * 读取整个文本文件（UTF-8），文件不存在或读取失败时返回""
     */
    public static String readFile(String path) {
        File file = new File(path);
        // A missing path and a directory both return "" without opening anything.
        if (!file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            close(in);
        }
    }

    /**
     * 以UTF-8写入文本，覆盖原有内容
     */
    public static void writeFile(String path, String text) {
        OutputStream out = null;
        try {
            // Opening without append truncates an existing file. A failure is only printed, and
            // the method returns normally.
            out = new FileOutputStream(path);
            out.write(text.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * 按扩展名的MIME类型用外部应用打开文件
     */
    public static Intent getOpenFileIntent(Context context, String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return buildViewIntent(context, path, type == null ? "*/*" : type);
    }

    /**
     * 安装apk
     */
    public static void installApkFile(Context context, String path) {
        context.startActivity(buildViewIntent(context, path, "application/vnd.android.package-archive"));
    }

    /**
     * 转换后的文档（zip包）解压后页面图片的路径前缀，如 ".../(12)doc/doc_"，页码接在其后
     */
    public static String resolveFilePath(String dir, String name) {
        ProtocolUtil.unzipFile(dir); //尚未解压时解压
        // Drops the last four characters of dir: "/x/(12)doc.zip" with name "doc" becomes
        // "/x/(12)doc/doc_".
        return dir.substring(0, dir.length() - 4) + "/" + name + "_";
    }

    private static Intent buildViewIntent(Context context, String path, String type) {
        // The authority is the package name plus ".fileprovider", and it must match the provider
        // declared in the manifest.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the intent, and the read grant lets the
        // receiving app read the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, type);
        return intent;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
