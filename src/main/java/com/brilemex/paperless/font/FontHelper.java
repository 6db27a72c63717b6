/*
 * Loads an asset font and writes it into a static Typeface field by reflection, so later reads of
 * that field get the asset font.
 */
package com.brilemex.paperless.font;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * 用assets中的字体替换系统字体
 */
public final class FontHelper {

    /**
     * @param systemFontName Typeface的静态字段名，如"MONOSPACE"
     * @param assetPath      assets下的字体文件，如"fonts/simhei.ttf"
     */
    public static void applyFont(Context context, String systemFontName, String assetPath) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            Field field = Typeface.class.getDeclaredField(systemFontName);
            field.setAccessible(true);
            // The null target works because the field is static. A missing asset or an unknown
            // field name only prints a stack trace.
            field.set(null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
