package tiro.plugins.notchfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class NotchFitToolsTest {

    @Test
    public void cutoutOfAttachedWindowIsNotchAndItsSmallerSide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InsetsController controller = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(controller.getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(340, 0, 740, 80), null, null));
        controller.onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NotchFitTools.hasNotch(activity));
        assertEquals(80, NotchFitTools.getNotchPixelHeight(activity));
        assertFalse(ShadowLog.getLogsForTag("NotchFit").isEmpty());
    }

    @Test
    public void noCutoutOrNoWindowYetIsNoNotch() {
        Activity visible = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(NotchFitTools.hasNotch(visible));
        assertEquals(0, NotchFitTools.getNotchPixelHeight(visible));

        Activity notAttached = Robolectric.buildActivity(Activity.class).create().get();
        assertFalse(NotchFitTools.hasNotch(notAttached));
        assertEquals(0, NotchFitTools.getNotchPixelHeight(notAttached));
    }

    @Test
    public void getIntReadsPropertyElseDefault() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("ro.notchfit.test", "7");
        assertEquals(7, (int) NotchFitTools.getInt(context, "ro.notchfit.test", 3));
        assertEquals(3, (int) NotchFitTools.getInt(context, "ro.notchfit.unset", 3));
        // The lookup fails where the class loader lacks SystemProperties.
        assertEquals(3, (int) NotchFitTools.getInt(bareLoader(context), "ro.notchfit.test", 3));
    }

    /** A Context whose class loader finds no class of the phone's framework. */
    static Context bareLoader(Context base) {
        return new ContextWrapper(base) {
            @Override
            public ClassLoader getClassLoader() {
                return new ClassLoader(null) {
                };
            }
        };
    }

}
