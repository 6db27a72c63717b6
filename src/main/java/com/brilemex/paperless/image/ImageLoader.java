/*
 * Reads the "images" string extra from the intent that the viewer creates, then passes that path
 * back to the same viewer along with the page number. Call setPage first; otherwise the page sent
 * is 0.
 */
package com.brilemex.paperless.image;

import android.os.Bundle;

import com.brilemex.paperless.view.IntentCallback;

public class ImageLoader {

    private int page;
    private String imagePath;
    private IntentCallback viewer;
    private String[] suffixes = { ".jpg", ".png", ".jpeg", "webp"};

    public ImageLoader(IntentCallback viewer) {
        this.viewer = viewer;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * 获取bundle对象
     */
    public void loadImages() {
        // Assumes the created intent carries extras, because getExtras() is used without a check.
        Bundle bundle = viewer.createIntent().getExtras();
        imagePath = bundle.getString("images");
        viewer.sendResult(imagePath, page);
    }

}
