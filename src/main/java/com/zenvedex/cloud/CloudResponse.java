package com.zenvedex.cloud;

/**
 * 云平台请求回复处理接口
 */
public interface CloudResponse {
    /**
     * 开始
     */
    void onstart();

    /**
     * 结束
     */
    void onFinish();

    /**
     * 请求成功
     */
    void onSuccess(int statusCode, String result);

    /**
     * 请求失败
     */
    void onFailure(int statusCode, String result, Throwable throwable);
}
