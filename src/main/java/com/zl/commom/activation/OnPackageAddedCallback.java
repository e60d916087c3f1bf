/*
 * Callback that receives the package name of a newly installed app.
 */
package com.zl.commom.activation;

/**
 * 应用安装回调
 */
public interface OnPackageAddedCallback {
    void onPackageAdded(String packageName);
}
