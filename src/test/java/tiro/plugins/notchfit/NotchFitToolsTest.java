/*
 * Tests that NotchFitTools finds a notch and its pixel height in two ways. From API 28 on, it
 * reads the display cutout of an attached window. Before API 28, it chooses a vendor lookup by
 * brand: HwNotchSizeUtil, a package manager feature, FtFeature, or a system property together with
 * a framework dimen. The tests change static state to play a phone (SDK_INT, brand, stub fields),
 * and restorePhone resets it after each test. bareLoader plays a phone whose class loader lacks
 * the vendor classes.
 */
package tiro.plugins.notchfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.FtFeature;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;

import com.huawei.android.util.HwNotchSizeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotchFitToolsTest {

    /**
     * Resource id that the fake Resources in the Xiaomi test hands out for notch_height and then
     * resolves to 89 pixels.
     */
    private static final int NOTCH_HEIGHT = 0x01990001;
    /**
     * Read when the class loads, before any test overrides SDK_INT, so restorePhone can put back
     * the runner's real level.
     */
    private static final int SDK_INT = Build.VERSION.SDK_INT;

    /**
     * Static fields outlive a single test, so without this a later test would still see an earlier
     * test's SDK level or vendor answers.
     */
    @After
    public void restorePhone() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK_INT);
        HwNotchSizeUtil.notchSize = new int[] {0, 0};
        FtFeature.features = 0;
    }

    @Test
    public void cutoutOfAttachedWindowIsNotchAndItsSmallerSide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InsetsController controller = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // Copies the controller's state so that only the cutout differs from what the window
        // already has.
        InsetsState state = new InsetsState(controller.getState(), true);
        // Top inset 80 with a 400x80 bounding rect: the expected height is 80, the smaller of the
        // rect's 400 width and 80 height.
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(340, 0, 740, 80), null, null));
        controller.onStateChanged(state);
        // The new insets reach the views only through messages on the main looper, so the looper
        // must run before the window reports the cutout.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NotchFitTools.hasNotch(activity));
        assertEquals(80, NotchFitTools.getNotchPixelHeight(activity));
        // Expects the detection to write at least one line under the NotchFit tag.
        assertFalse(ShadowLog.getLogsForTag("NotchFit").isEmpty());
    }

    @Test
    public void noCutoutOrNoWindowYetIsNoNotch() {
        Activity visible = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(NotchFitTools.hasNotch(visible));
        assertEquals(0, NotchFitTools.getNotchPixelHeight(visible));

        // create() alone leaves the activity without an attached view root, so the test expects no
        // notch and 0 rather than an exception.
        Activity notAttached = Robolectric.buildActivity(Activity.class).create().get();
        assertFalse(NotchFitTools.hasNotch(notAttached));
        assertEquals(0, NotchFitTools.getNotchPixelHeight(notAttached));
    }

    @Test
    public void getIntReadsPropertyElseDefault() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("ro.notchfit.test", "7");
        // The property's text "7" is parsed to an int, and an unset key falls back to the default
        // 3.
        assertEquals(7, (int) NotchFitTools.getInt(context, "ro.notchfit.test", 3));
        assertEquals(3, (int) NotchFitTools.getInt(context, "ro.notchfit.unset", 3));
        // The lookup fails where the class loader lacks SystemProperties.
        assertEquals(3, (int) NotchFitTools.getInt(bareLoader(context), "ro.notchfit.test", 3));
    }

    /** Plays a phone of the given brand on a release before API 28, where the vendor lookups run. */
    private static Context phoneBeforeP(String brand) {
        // O_MR1 is API 27, the last level before P, so NotchFitTools takes the vendor path instead
        // of reading the cutout.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        ShadowBuild.setBrand(brand);
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void huaweiAndHonorAskHwNotchSizeUtil() {
        Context context = phoneBeforeP("HUAWEI");
        // The stub starts at {0, 0}, which means no notch.
        assertFalse(NotchFitTools.hasNotch(context));

        HwNotchSizeUtil.notchSize = new int[] {300, 80};
        assertTrue(NotchFitTools.hasNotch(context));
        // The height is the second entry of the notch size array: 80 here.
        assertEquals(80, NotchFitTools.getNotchPixelHeight(context));
        // The brand is matched regardless of case: "honor" is lowercase here.
        assertTrue(NotchFitTools.hasNotch(phoneBeforeP("honor")));
    }

    @Test
    public void oppoAsksSystemFeature() {
        Context context = phoneBeforeP("OPPO");
        assertFalse(NotchFitTools.hasNotch(context));

        shadowOf(context.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(NotchFitTools.hasNotch(context));
        // OPPO's height is expected to be 80 even though nothing sets a size.
        assertEquals(80, NotchFitTools.getNotchPixelHeight(context));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void vivoAsksFtFeatureAndMeasures27dp() {
        Context context = phoneBeforeP("vivo");
        assertFalse(NotchFitTools.hasNotch(context));

        FtFeature.features = 0x20;
        assertTrue(NotchFitTools.hasNotch(context));
        // xhdpi has density 2, so 27dp gives 27 * 2 = 54 pixels.
        assertEquals(54, NotchFitTools.getNotchPixelHeight(context));
    }

    @Test
    public void xiaomiAsksPropertyAndFrameworkDimen() {
        Context context = phoneBeforeP("Xiaomi");
        assertFalse(NotchFitTools.hasNotch(context));
        // Without the ro.miui.notch property, both the notch flag and the height come back empty.
        assertEquals(0, NotchFitTools.getNotchPixelHeight(context));

        ShadowSystemProperties.override("ro.miui.notch", "1");
        Resources base = context.getResources();
        Resources miui = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                // Only the key notch_height of type dimen in package android maps to NOTCH_HEIGHT;
                // every other name gives 0, the value for "not found".
                return "notch_height/dimen/android".equals(name + "/" + defType + "/" + defPackage) ? NOTCH_HEIGHT : 0;
            }

            @Override
            public int getDimensionPixelSize(int id) {
                // Other ids fall through to the real resources, so nothing else about the context
                // changes.
                return id == NOTCH_HEIGHT ? 89 : super.getDimensionPixelSize(id);
            }
        };
        // The wrapper swaps in the fake Resources while keeping the application's other services,
        // including the property lookup.
        Context phone = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return miui;
            }
        };
        assertTrue(NotchFitTools.hasNotch(phone));
        assertEquals(89, NotchFitTools.getNotchPixelHeight(phone));
    }

    @Test
    public void vendorClassMissingOrUnknownBrandIsNoNotch() {
        // The stubs are set to report a notch, so a false result can only come from the vendor
        // class being unreachable.
        HwNotchSizeUtil.notchSize = new int[] {300, 80};
        FtFeature.features = 0x20;
        Context huawei = bareLoader(phoneBeforeP("HUAWEI"));
        assertFalse(NotchFitTools.hasNotch(huawei));
        assertEquals(0, NotchFitTools.getNotchPixelHeight(huawei));
        // vivo's height is 27dp with no lookup at all: only hasNotch asks the class.
        assertFalse(NotchFitTools.hasNotch(bareLoader(phoneBeforeP("vivo"))));

        // A brand with no vendor lookup gives no notch and a height of 0.
        Context context = phoneBeforeP("Nokia");
        assertFalse(NotchFitTools.hasNotch(context));
        assertEquals(0, NotchFitTools.getNotchPixelHeight(context));
    }

    /** A Context whose class loader finds no class of the phone's framework. */
    static Context bareLoader(Context base) {
        return new ContextWrapper(base) {
            @Override
            public ClassLoader getClassLoader() {
                // A null parent delegates only to the bootstrap loader, which does not see the app
                // or stub classes, so every vendor class lookup fails.
                return new ClassLoader(null) {
                };
            }
        };
    }

}
