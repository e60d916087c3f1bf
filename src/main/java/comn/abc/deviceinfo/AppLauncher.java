/*
 * Opens another app after a delay and reports package installs to one callback. launch registers
 * the lifecycle callbacks and posts a LaunchTask on the main-thread handler. If a watched activity
 * resumes before the delay ends, onActivityResumed drops everything queued on that handler, so the
 * launch is cancelled. When the task runs, it calls isPackageMissing, buildIntent, canResolve and
 * then startChooser, or launchApp as the fallback. The singleton's public fields extras and
 * options are read only when the task runs, so they must be set before the delay expires.
 */
package comn.abc.deviceinfo;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.text.TextUtils;

import com.zl.commom.activation.AppInfo;
import com.zl.commom.activation.OnPackageAddedCallback;
import com.zl.commom.utils.MyLog;

import java.util.Map;

/**
 * 应用启动工具：按 deepLink、指定 Activity 或包名拉起目标应用，并监听应用安装变化。
 */
public class AppLauncher {

    public OnPackageAddedCallback packageAddedCallback;

    /**
     * Bound to the main looper, so LaunchTask runs on the UI thread. Clearing this handler removes
     * every pending post on it, not only launch tasks.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * LaunchTask copies these into the Intent when it runs, not when launch is called. Null means
     * no extras.
     */
    public Map<String, Object> extras;

    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // 回到前台时清除待执行的任务并注销回调
            if (handler != null) {
                // A null token matches every callback and message on this handler, so any
                // LaunchTask still waiting out its delay is discarded.
                handler.removeCallbacksAndMessages(null);
            }
            // Activity.unregisterActivityLifecycleCallbacks exists only from API 29 (Q), which
            // matches the per-activity registration that launch uses on those releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.unregisterActivityLifecycleCallbacks(AppLauncher.this.lifecycleCallbacks);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Static, so the last registerPackageCallback call sets it for every AppLauncher instance.
     */
    public static LauncherApps launcherApps;

    /**
     * LauncherApps 回调
     * 监听：安装 / 更新 / 卸载
     */
    public final LauncherApps.Callback launcherCallback = new LauncherApps.Callback() {

        /** 应用已安装 */
        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            // Each registerPackageCallback call replaces this listener. Only installs are
            // forwarded; removals and updates are just logged.
            if (packageAddedCallback != null) {
                packageAddedCallback.onPackageAdded(packageName);
            }
            MyLog.d("AftereffectActivationUtils", "应用已安装: " + packageName);
        }

        /** 应用已卸载 */
        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            MyLog.d("AftereffectActivationUtils", "应用已卸载: " + packageName);
        }

        /** 应用已更新 */
        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            MyLog.d("AftereffectActivationUtils", "应用已更新: " + packageName);
        }

        @Override
        public void onPackagesAvailable(String[] packageNames,
                                        UserHandle user,
                                        boolean replacing) {
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames,
                                          UserHandle user,
                                          boolean replacing) {
        }
    };

    public boolean launching = false;

    public int pendingState = 0;
    /** 启动选择器时使用的 options */
    public Bundle options;

    /**
     * Volatile so that a thread passing the unlocked check sees a fully constructed instance.
     */
    public static volatile AppLauncher instance;

    public static AppLauncher getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (AppLauncher.class) {
                if (instance == null) {
                    instance = new AppLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * 延迟启动：在 handler 上排队一个 LaunchTask；延迟内有 Activity 回到前台则取消。
     */
    public void launch(Activity activity, AppInfo info, boolean openChooser, long delayMillis) {
        // From Q the callbacks watch only this activity. Before Q they are registered on the
        // Application, so a resume of any activity in the process cancels the pending launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } else {
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // Each call queues a separate task. Two calls within the delay queue two launches, and a
        // single resume cancels both of them.
        handler.postDelayed(new LaunchTask(this, activity, info, openChooser), delayMillis);
    }

    /**
     * 注册 LauncherApps 回调，应用安装时通知 callback。
     */
    public void registerPackageCallback(Context context, OnPackageAddedCallback callback) {
        packageAddedCallback = callback;
        // Every call registers the same launcherCallback object again, and overwrites the static
        // field.
        launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        launcherApps.registerCallback(launcherCallback);
    }

    /**
     * 通过包的启动 Intent 直接拉起指定应用
     */
    public boolean launchApp(Activity activity, AppInfo info) {
        // Returns true only if startActivity did not throw. Any exception, including a null info,
        // is logged and yields false.
        try {

            // Null when the package has no launcher entry point or is not visible to this app.
            // That is logged, and the method returns false.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(info.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                activity.startActivity(intent);
                MyLog.d("AftereffectActivationUtils", " successful ");
                return true;
            } else {
                MyLog.e("AftereffectActivationUtils", "launchIntent == null");
            }

        } catch (Exception e) {
            MyLog.e("AftereffectActivationUtils", "Exception: " + e);
        }

        return false;
    }

    /**
     * 校验启动参数与目标包。
     * 返回 true 表示参数异常或包未安装，应拦截；
     * 未指定包名（仅 deepLink）时返回 false。
     */
    public final boolean isPackageMissing(Activity activity,
                                          AppInfo info) {

        // Checked first because the task runs after a delay, and the activity may have finished in
        // the meantime. Returning true makes LaunchTask stop.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            MyLog.e("AftereffectActivationUtils", "activity 异常");
            return true;
        }
        // && binds tighter than ||, so this rejects a null info, or an info where both the package
        // name and the deep link are empty.
        if (info == null || TextUtils.isEmpty(info.getPackageName()) && TextUtils.isEmpty(info.getDeepLink())) {
            MyLog.e("AftereffectActivationUtils", "包名异常 | DeepLink 异常");
            return true;
        }
        if (TextUtils.isEmpty(info.getPackageName())) {
            return false;
        }
        String packageName = info.getPackageName();
        if (packageName == null || packageName.isEmpty()) {
            return true;
        }
        try {
            // getPackageInfo throws when the package is not installed. The empty catch then falls
            // through to return true.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }


    /**
     * The launcher argument is not used. MATCH_DEFAULT_ONLY keeps only activities that accept
     * CATEGORY_DEFAULT, which are the ones startActivity can pick for an implicit Intent. A null
     * intent gives false without touching the PackageManager.
     */
    public static boolean canResolve(AppLauncher launcher, Context context, Intent intent) {
        return intent != null
                && context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * 构建跳转 Intent：优先使用 deepLink（ACTION_VIEW），
     * 否则按包名与类名指定组件。
     */
    public static Intent buildIntent(AppLauncher launcher, AppInfo info) {
        Intent intent = null;
        try {
            // A non-empty deep link wins over cls. The resulting ACTION_VIEW Intent names no
            // package, so any app that handles the URI can match it.
            if (!TextUtils.isEmpty(info.getDeepLink())) {
                try {
                    Uri uri = Uri.parse(info.getDeepLink());
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                } catch (Exception e) {
                    MyLog.e("AftereffectActivationUtils", "Invalid deepLink URI: " + e);
                    intent = null;
                }
            }
            // Used when there is no deep link or parsing threw. With no cls either, the Intent
            // carries only flags; the package name alone is not applied here.
            if (intent == null) {
                intent = new Intent();
                if (!TextUtils.isEmpty(info.getCls())) {
                    intent.setComponent(
                            new ComponentName(
                                    info.getPackageName(),
                                    info.getCls()
                            )
                    );
                }
            }
            // NEW_TASK places the target in its own task. SINGLE_TOP reuses an existing instance
            // that is already on top instead of stacking a new one.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

        } catch (Exception e) {
            MyLog.e("AftereffectActivationUtils", "e: " + e);
            intent = null;
        }
        return intent;
    }

    /**
     * 通过系统选择器打开 Intent；找不到可处理的 Activity 时改为直接启动应用。
     */
    public static void startChooser(AppLauncher launcher, Activity activity, Intent intent, boolean openChooser, AppInfo info) {
        try {
            // The openChooser parameter is not read, so a chooser is always shown. The title
            // string is the label displayed on the chooser.
            Intent chooser = Intent.createChooser(intent, "打开");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // options is a public field that callers must set beforehand. It is passed as the
            // activity-options bundle for the start.
            if (launcher.options != null) {
                activity.startActivity(chooser, launcher.options);
            } else {
                activity.startActivity(chooser);
            }
        } catch (ActivityNotFoundException anfe) {
            MyLog.d("AftereffectActivationUtils", "ActivityNotFoundException: " + anfe);
            // Only this failure falls back to launching by package name. A SecurityException or
            // any other exception is just logged, and nothing is started.
            launcher.launchApp(activity, info);
        } catch (SecurityException se) {
            MyLog.e("AftereffectActivationUtils", "SecurityException: " + se);
        } catch (Exception e) {
            MyLog.e("AftereffectActivationUtils", "Exception: " + e);
        }
    }

}
