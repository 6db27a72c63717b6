package com.brilemex.paperless.view;

import android.content.Intent;

/**
 * 在组件之间传递数据的回调接口
 */
public interface IntentCallback {

    /**
     * @return 传递数据的意图
     */
    public Intent createIntent();

    /**
     * 返回结果
     */
    public void sendResult(String picPath, int resultCode);
}
