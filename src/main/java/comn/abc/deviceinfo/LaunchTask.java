/*
 * A Runnable that AppLauncher.launch posts with a delay. When it runs, it checks the activity and
 * target, builds the Intent, and copies the launcher's current extras into it. It then opens the
 * Intent through the chooser if it resolves, or otherwise launches the package directly.
 */
package comn.abc.deviceinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.zl.commom.activation.AppInfo;
import com.zl.commom.utils.MyLog;

import java.io.Serializable;
import java.util.Map;

/**
 * 启动任务：校验参数后构建 Intent 并附加 extras，
 * 可解析时走系统选择器，否则直接启动应用。
 */
public class LaunchTask implements Runnable {
    public final AppLauncher launcher;
    public final Activity activity;
    public final AppInfo info;
    public final boolean openChooser;

    public LaunchTask(AppLauncher launcher, Activity activity,
                      AppInfo info, boolean openChooser) {
        this.launcher = launcher;
        this.activity = activity;
        this.info = info;
        this.openChooser = openChooser;
    }

    @Override
    public void run() {
        // The activity may have finished during the delay. A true result ends the task with
        // nothing started.
        if (launcher.isPackageMissing(activity, info)) {
            return;
        }
        try {
            Intent intent = AppLauncher.buildIntent(launcher, info);
            // Extras are read from the shared launcher at run time, so changes made after launch
            // but before the delay ends are included.
            if (launcher.extras != null && intent != null) {
                for (Map.Entry<String, Object> entry : launcher.extras.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // A null value cannot select a typed putExtra overload, so it is dropped.
                    if (value == null) continue; // 跳过无效 null 值

                    // The order matters. String and the boxed numbers are also Serializable, so
                    // they must be matched before the Serializable branch. An object that is both
                    // Parcelable and Serializable is stored as Parcelable.
                    if (value instanceof String) {
                        intent.putExtra(key, (String) value);
                    } else if (value instanceof Integer) {
                        intent.putExtra(key, (Integer) value);
                    } else if (value instanceof Boolean) {
                        intent.putExtra(key, (Boolean) value);
                    } else if (value instanceof Long) {
                        intent.putExtra(key, (Long) value);
                    } else if (value instanceof Float) {
                        intent.putExtra(key, (Float) value);
                    } else if (value instanceof Double) {
                        intent.putExtra(key, (Double) value);
                    } else if (value instanceof Parcelable) {
                        intent.putExtra(key, (Parcelable) value);
                    } else if (value instanceof Serializable) {
                        intent.putExtra(key, (Serializable) value);
                    }
                    // 其他类型静默跳过
                }
            }

            // A null Intent from buildIntent also fails canResolve and falls back to launchApp. A
            // resolvable Intent goes to the chooser whatever openChooser says.
            if (AppLauncher.canResolve(launcher, activity, intent)) {
                AppLauncher.startChooser(launcher, activity, intent, openChooser, info);
            } else {
                launcher.launchApp(activity, info);
            }
        } catch (Exception e) {
            MyLog.e("AftereffectActivationUtils", e.getMessage());
        }
    }
}
