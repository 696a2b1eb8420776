/*
 * Checks that the package's launcher intent resolves to MainActivity, and that the launched
 * activity's layout holds both the inline ad area and the full-screen button container.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentStartsMainActivityWithItsLayout() throws Exception {
        // setPackage limits resolution to this app, so no other installed launcher activity can be
        // picked.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = AppHost.launch();
        assertNotNull(activity.findViewById(R.id.inline_ads));
        assertNotNull(activity.findViewById(R.id.fullscreen_buttons));
    }
}
