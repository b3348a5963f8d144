/*
 * Starts the activity that the package manager lists as the launcher entry of
 * com.solnera.gas_safe, the way a launcher tap would, and checks that it is MainActivity and has
 * reached the resumed stage.
 */
package com.solnera.gas_safe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsMainActivityToResumed() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solnera.gas_safe");
        // Loads the class named by the intent's component; if the package has no launcher entry,
        // launch is null and this line throws.
        Class<? extends Activity> started = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(started, launch).setup().get();
        Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
        System.out.println("Started " + activity.getClass().getName() + ": " + stage);
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals(Stage.RESUMED, stage);
    }
}
