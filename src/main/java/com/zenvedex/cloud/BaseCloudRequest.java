/*
 * Shared HTTP layer for the cloud requests. One static AsyncHttpClient sends form POSTs and file
 * GETs, and anonymous handlers pass each library callback on to the caller's CloudResponse or
 * CloudDownloadResponse. Each forward is skipped when the response is null, so a caller may pass
 * null and ignore the result. The returned RequestHandle lets the caller cancel, and the callbacks
 * arrive in the library's order: start, then success or failure, then finish.
 */
package com.zenvedex.cloud;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class BaseCloudRequest {
    //异步请求客户端
    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    /**
     * 异步网络post请求
     * @param url 请求url
     * @param requestparams 请求参数
     * @param response 请求返回回调接口
     * @return 返回请求handle
     */
    protected static RequestHandle asyncHttpPostRequest(String url, RequestParams requestparams, final CloudResponse response) {
        // TextHttpResponseHandler decodes the body to a String, and on failure the error body is
        // passed on with the throwable while the headers are dropped.
        return asyncHttpClient.post(url, requestparams, new TextHttpResponseHandler() {

            @Override
            public void onStart() {
                if (response != null) response.onstart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (response != null) response.onSuccess(statusCode, responseString);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (response != null)
                    response.onFailure(statusCode, responseString, throwable);
            }

            @Override
            public void onFinish() {
                if (response != null) response.onFinish();
            }
        });
    }
    /**
     * 异步网络下载请求
     * @param url 请求url
     * @param file 存放的文件实例
     * @param response 请求返回回调接口
     * @return 返回请求handle
     */
    protected static RequestHandle asyncHttpDownLoadRequest(String url, File file, final CloudDownloadResponse response) {
        // FileAsyncHttpResponseHandler writes the response body into the given file, and that file
        // is handed back on success.
        return asyncHttpClient.get(url, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onStart() {
                if (response != null) response.onstart();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // The library reports bytes written first and total size second;
                // CloudDownloadResponse takes total size first, so the arguments are swapped here.
                if (response != null) response.onProgress(totalSize, bytesWritten);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // Only the status code and throwable are forwarded; the headers and partial file
                // are not passed on.
                if (response != null) response.onFailure(statusCode, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (response != null) response.onSuccess(statusCode, file);
            }
            @Override
            public void onFinish() {
                if (response != null) response.onFinish();
            }


        });
    }
}
