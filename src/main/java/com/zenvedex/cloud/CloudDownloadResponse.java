package com.zenvedex.cloud;

import java.io.File;

/**
 * 下载文件响应回调接口
 * 下载进度，响应结果
 */
public interface CloudDownloadResponse {

    /**
     * 请求开始
     */
    void onstart();

    /**
     * 请求完成
     */
    void onFinish();

    /**
     * 请求成功
     * @param statusCode 请求响应码
     * @param file 文件实例
     */
    void onSuccess(int statusCode, File file);

    /**
     * 请求失败
     * @param statusCode 请求响应码
     * @param throwable 请求响应异常实例
     */
    void onFailure(int statusCode, Throwable throwable);

    /**
     * 请求响应进度更新回调
     */
    void onProgress(long totalSize, long bytesWritten);
}
