/*
 * Builds the firmware server calls. Each query method puts its ids or keyword into RequestParams,
 * picks an endpoint from URLConstant and passes it to the inherited POST helper, returning that
 * request's handle. downloadFirmware instead appends the firmware id to the download URL and
 * streams the body into the given file. Results reach the caller only through the callback.
 */
package com.zenvedex.cloud;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;

/**
 * 固件云请求
 */
public class FirmwareCloudRequest extends BaseCloudRequest {
    /**
     * 根据设备类型获取固件包列表
     * @param equipmentTypeId 设备类型编号
     */
    public static RequestHandle loadFirmwarePackageList(int equipmentTypeId, CloudResponse response) {

        RequestParams requestparams = new RequestParams();
        // The int id is sent as an ordinary form field of the POST body.
        requestparams.put("equipmentTypeId", equipmentTypeId);

        String url = URLConstant.firmwarepackagelist_url;
        return asyncHttpPostRequest(url, requestparams, response);
    }

    /**
     * 根据固件包ID获取固件包下匹配的固件列表
     * @param firmwarePackageId 固件包编号
     */
    public static RequestHandle loadFirmwareList(int firmwarePackageId, CloudResponse response) {

        RequestParams requestparams = new RequestParams();
        requestparams.put("firmwarePackageId", firmwarePackageId);

        String url = URLConstant.firmwarelist_url;
        return asyncHttpPostRequest(url, requestparams, response);
    }

    /**
     * 根据设备类型加载最后固件包
     * @param equipmentTypeId 设备类型编号
     */
    public static RequestHandle loadLastFirmwareList(int equipmentTypeId, CloudResponse response) {

        RequestParams requestparams = new RequestParams();
        requestparams.put("equipmentTypeId", equipmentTypeId);

        String url = URLConstant.lastfirmwarelist_url;
        return asyncHttpPostRequest(url, requestparams, response);
    }

    /**
     * 根据设备类型编号和关键字加载固件包信息
     * @param equipmentTypeId 设备类型编号
     * @param keyWord 固件包关键字
     * @param response 请求返回回调接口
     */
    public static RequestHandle loadLastMatchFirmwareList(int equipmentTypeId, String keyWord, CloudResponse response) {

        RequestParams requestparams = new RequestParams();
        requestparams.put("equipmentTypeId", equipmentTypeId);
        // The keyword goes in as a second form field beside the equipment type id, on the endpoint
        // that matches by both.
        requestparams.put("keyWord", keyWord);

        String url = URLConstant.matchfirmwarelist_url;
        return asyncHttpPostRequest(url, requestparams, response);
    }

    /**
     * 下载固件
     */
    public static RequestHandle downloadFirmware(String firmwareId, File file, CloudDownloadResponse response) {

        // The id becomes a path segment: firmware id "42" gives the download URL followed by
        // "/42". The id is appended without URL encoding.
        String url = URLConstant.firmwaredownload_url + "/" + firmwareId;
        return asyncHttpDownLoadRequest(url, file, response);
    }

}
