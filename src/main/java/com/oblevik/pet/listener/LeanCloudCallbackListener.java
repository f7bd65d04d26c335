/*
 * Reports a server request's typed result, or its error code and message.
 */
package com.oblevik.pet.listener;

/**
 * 请求服务器完成回调
 */
public interface LeanCloudCallbackListener<T> {
    void onSuccess(T result);

    void onFailure(String errorCode, String msg);
}
