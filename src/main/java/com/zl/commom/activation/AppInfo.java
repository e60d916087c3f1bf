/*
 * Immutable launch request that holds a target package name, a deep link and an activity class
 * name. Each is set once in the constructor and read back through getters.
 */
package com.zl.commom.activation;

/**
 * 启动请求：目标包名、deepLink 与 Activity 类名。
 */
public class AppInfo {
    private final String packageName;
    private final String deepLink;
    private final String cls;

    public AppInfo(String packageName, String deepLink, String cls) {
        this.packageName = packageName;
        this.deepLink = deepLink;
        this.cls = cls;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getCls() {
        return cls;
    }
}
