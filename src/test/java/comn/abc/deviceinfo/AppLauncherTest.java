/*
 * Robolectric tests for AppLauncher and LaunchTask. setUp builds a resumed Activity and registers
 * a fake target app in the shadow package manager. Each test runs a LaunchTask directly or queues
 * one through launch, then reads back what the shadow activity recorded as started. Delayed
 * launches are driven by advancing the main looper's clock.
 */
package comn.abc.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.zl.commom.activation.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    /**
     * PKG and CLS are registered in setUp, but ABSENT never is, so it acts as an uninstalled
     * package.
     */
    private static final String PKG = "com.example.target";
    private static final String CLS = PKG + ".MainActivity";
    private static final String ABSENT = "com.example.absent";

    private ActivityController<Activity> controller;
    private Activity activity;
    private AppLauncher launcher;

    /** Installs a target app whose one activity is its launcher and opens target:// links. */
    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume so it can start activities.
        // The controller is kept so a test can pause and resume the activity.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        launcher = new AppLauncher();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName target = new ComponentName(PKG, CLS);
        pm.addActivityIfNotPresent(target);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets the package manager build a launch intent for PKG that
        // resolves to CLS, which the fallback tests rely on.
        pm.addIntentFilterForActivity(target, main);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("target");
        pm.addIntentFilterForActivity(target, view);
    }

    /**
     * Each call consumes one recorded intent, so a later call returns the next start or null.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Asserts that the intent is a chooser wrapper and returns the intent it carries in
     * EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void deepLinkStartsChooserWithExtrasAndOptions() {
        launcher.extras = new HashMap<>();
        launcher.extras.put("id", 7);
        launcher.extras.put("name", "x");
        launcher.options = new Bundle();
        launcher.options.putString("opt", "1");

        new LaunchTask(launcher, activity, new AppInfo(null, "target://open", null), true).run();

        // The for-result record is read because it holds the options bundle alongside the intent.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("1", started.options.getString("opt"));
        Intent view = chosen(started.intent);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("target://open"), view.getData());
        assertEquals(7, view.getIntExtra("id", 0));
        assertEquals("x", view.getStringExtra("name"));
    }

    @Test
    public void componentRequestStartsChooserForThatActivity() {
        new LaunchTask(launcher, activity, new AppInfo(PKG, null, CLS), false).run();

        assertEquals(new ComponentName(PKG, CLS), chosen(started()).getComponent());
    }

    @Test
    public void unresolvableRequestFallsBackToLaunchIntent() {
        // With no resolvable link or class, the expected start is the plain MAIN launch intent for
        // PKG rather than a chooser.
        new LaunchTask(launcher, activity, new AppInfo(PKG, "nobody://open", null), true).run();

        Intent started = started();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals(new ComponentName(PKG, CLS), started.getComponent());
    }

    @Test
    public void emptyRequestUninstalledPackageOrFinishingActivityStartNothing() {
        // Three rejected requests share one null check: a blank package and link, an uninstalled
        // package, and a finishing activity. A start from any of them would be recorded first.
        new LaunchTask(launcher, activity, new AppInfo("", "", CLS), true).run();
        new LaunchTask(launcher, activity, new AppInfo(ABSENT, "target://open", null), true).run();
        activity.finish();
        new LaunchTask(launcher, activity, new AppInfo(PKG, null, CLS), true).run();

        assertNull(started());
    }

    @Test
    public void launchAppStartsLauncherActivity() {
        assertTrue(AppLauncher.getInstance().launchApp(activity, new AppInfo(PKG, null, null)));
        Intent started = started();
        assertEquals(new ComponentName(PKG, CLS), started.getComponent());

        // ABSENT has no launch intent, so launchApp is expected to return false and start nothing.
        assertFalse(AppLauncher.getInstance().launchApp(activity, new AppInfo(ABSENT, null, null)));
        assertNull(started());
    }

    @Test
    public void queuedLaunchStartsAfterTheDelay() {
        launcher.launch(activity, new AppInfo(null, "target://open", null), true, 1000);
        // With a 1000 ms delay, idling 999 ms leaves the launch pending, and the next 1 ms reaches
        // the due time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(started());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Uri.parse("target://open"), chosen(started()).getData());
    }

    @Test
    public void resumeBeforeTheDelayDropsQueuedLaunch() {
        launcher.launch(activity, new AppInfo(null, "target://open", null), true, 1000);
        // Pausing and resuming before the delay elapses is expected to cancel the queued launch,
        // even once the full 1000 ms pass.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertNull(started());
    }

    @Test
    public void installReachesPackageAddedCallback() {
        List<String> added = new ArrayList<>();
        launcher.registerPackageCallback(activity, added::add);

        shadowOf(activity.getSystemService(LauncherApps.class)).notifyPackageAdded("some.package");
        // Idling runs the posted main-thread work, so the callback has fired before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("some.package"), added);
    }
}
