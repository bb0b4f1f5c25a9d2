/*
 * Looks up string and image resources by name in the calling app's package, returning null when no
 * resource has that name or when loading it throws NotFoundException.
 */
package com.zenvedex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * 资源文件获取工具类
 */
public class ResourceUtil {
    /**
     * 获取字符串资源文件
     * @param context   {@link Context}
     * @param resName   资源文件名称
     * @return strings.xml资源文件对应文本
     */
    public static String getStringResourceByname(Context context, String resName) {
        String pkgname = context.getPackageName();
        // 获取Resources
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no string resource with this name exists, which the check
        // below turns into null.
        int resid = resources.getIdentifier(resName,"string", pkgname);
        if(resid == 0) {
            return null;
        } else {
            // 返回id指向的字符串
            try {
                return resources.getString(resid);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 获取图片资源文件
     * @param context   {@link Context}
     * @param resName   资源文件名称
     * @return drawable资源文件对应的drawable
     */
    public static Drawable getDrawableResourceByName(Context context, String resName) {
        String pkgName = context.getPackageName();
        // 获取Resources
        Resources resources = context.getResources();
        // Only the mipmap type is searched, so an image stored under drawable is not found and
        // yields null.
        int resId = resources.getIdentifier(resName, "mipmap", pkgName);
        if(resId == 0){
            return null;
        } else {
            // 返回id指向的drawable对象
            try {
                return resources.getDrawable(resId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
