package com.brilemex.paperless.tcp;

public interface TcpListener {
    /**
     * SUCCESS carries one received line, ERROR the exception, and CONNECTION null.
     */
    public enum Event{
        SUCCESS,FINAL,ERROR,CLOSE,CONNECTION
    }

    /**
     * @param status 事件类型
     * @param obj 当时监听到的数据
     * @return 该监听器是否处理了此事件，若处理了，则后续监听器则不再收到此事件
     */
     boolean onEvent(Event status, Object obj);
}
