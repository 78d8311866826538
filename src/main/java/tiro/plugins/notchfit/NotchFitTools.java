/*
 * Detects whether the device screen has a notch and how tall it is in pixels. From Android P (API
 * 28) on, both public methods read the DisplayCutout from the Activity's root window insets and
 * ignore the brand. On older releases they choose a vendor-specific probe by Build.BRAND:
 * reflection on vendor classes, a package-manager system feature, or a system property read
 * through SystemProperties. Every probe catches its failures, logs them through debug, and falls
 * back to false or 0. hasNotch and getNotchPixelHeight test the branches in the same order, so a
 * device gets both answers from the same source.
 */
package tiro.plugins.notchfit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.List;

public class NotchFitTools {

    /**
     * Log tag shared by every diagnostic written through debug.
     */
    private final static String Tag = "NotchFit";

    //判断这些手机是否适配了刘海屏
    private static final String BRAND_HUAWEI = "HUAWEI";
    private static final String BRAND_HONOR = "HONOR";
    private static final String BRAND_VIVO = "VIVO";
    private static final String BRAND_OPPO = "OPPO";
    private static final String BRAND_MI = "XIAOMI";

    /**
     * 是否有 Notch
     *
     * @param context 目标Activity
     * @return 是否有 Notch
     */
    public static boolean hasNotch(Context context) {
        // The brand is upper-cased to match the constants, and each test asks whether the constant
        // contains the brand, so an exact name such as HUAWEI matches.
        String BRAND = Build.BRAND.toUpperCase();
        debug("hasNotch BRAND : " + BRAND + " ,SDK_INT: " + Build.VERSION.SDK_INT);
        // On API 28 and above the cutout path is always taken, even on the listed brands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return hasNotch_P(context);
        } else if (BRAND_HUAWEI.contains(BRAND) || BRAND_HONOR.contains(BRAND)) {
            return hasNotch_huawei(context);
        } else if (BRAND_OPPO.contains(BRAND)) {
            return hasNotch_oppo(context);
        } else if (BRAND_VIVO.contains(BRAND)) {
            return hasNotch_vivo(context);
        } else if (BRAND_MI.contains(BRAND)) {
            return hasNotch_mi(context);
        } else {
            // Below P, any brand outside the list reports no notch.
            return false;
        }
    }

    /**
     * 获取 Notch 的高度
     *
     * @param context 目标Activity
     * @return Notch 的高度，单位：像素值
     */
    public static int getNotchPixelHeight(Context context) {
        // Stays 0 for unlisted brands, and for Xiaomi when the notch_height resource is absent.
        int result = 0;
        String BRAND = Build.BRAND.toUpperCase();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = getNotchSize_P(context);
        } else if (BRAND_HUAWEI.contains(BRAND) || BRAND_HONOR.contains(BRAND)) {
            result = getNotchSize_huawei(context);
        } else if (BRAND_OPPO.contains(BRAND)) {
            // OPPO gets a fixed 80 pixels, not scaled by screen density.
            result = 80;
        } else if (BRAND_VIVO.contains(BRAND)) {
            // Converted from dp, so the pixel value depends on density; see dp2px.
            result = dp2px(context, 27);
        } else if (BRAND_MI.contains(BRAND)) {
            // getIdentifier returns 0 when no framework dimen has this name, so the check below
            // skips the lookup.
            int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
            if (resourceId > 0) {
                return context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Android P :
     * 刘海区域坐标：
     * 0,0 ----- w,0
     * |         |
     * 0,h ----- w,h
     *
     * @param context
     * @return 是否有刘海
     */
    private static boolean hasNotch_P(Context context) {
        // The context must be an Activity, or the cast throws. Root insets are null until the
        // decor view is attached to a window, so calling this too early returns false.
        Window window = ((Activity)context).getWindow();
        View decorView = window.getDecorView();
        if (decorView != null) {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    List<Rect> rectList = displayCutout.getBoundingRects();
                    // Any bounding rect at all counts as a notch; its position is not checked.
                    if (rectList != null && rectList.size() != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasNotch_huawei(Context context) {
        debug("hasNotch_huawei");
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The vendor method is invoked as a static method, with the class passed as the
            // receiver, and its Boolean result is unboxed. Any reflection failure leaves ret
            // false.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            debug(" huawei ClassNotFoundException e = " + e.getMessage());
        } catch (NoSuchMethodException e) {
            debug(" huawei NoSuchMethodException e = " + e.getMessage());
        } catch (Exception e) {
            debug(" huawei Exception  e = " + e.getMessage());
        }
        debug(" huawei ret = " + ret);
        return ret;
    }

    private static boolean hasNotch_oppo(Context context) {
        debug("hasNotch_oppo");
        boolean ret = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            // OPPO devices are probed by a package-manager system feature, not by reflection.
            if (packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
                ret = true;
            }
        } catch (Exception e) {
            debug(" oppo Exception  e = " + e.getMessage());
        }
        return ret;
    }

    private static boolean hasNotch_vivo(Context context) {
        debug("hasNotch_vivo");
        boolean ret = false;
        try {
            Class FtFeature = context.getClassLoader().loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // Static call with a fixed int argument; the returned Boolean becomes the answer.
            ret = (boolean) get.invoke(FtFeature, 0x00000020);
        } catch (ClassNotFoundException e) {
            debug(" vivo ClassNotFoundException  e = " + e.getMessage());
        } catch (NoSuchMethodException e) {
            debug(" vivo NoSuchMethodException  e = " + e.getMessage());
        } catch (Exception e) {
            debug(" vivo Exception  e = " + e.getMessage());
        }
        return ret;
    }

    private static boolean hasNotch_mi(Context context) {
        debug("hasNotch_mi");
        // A value of 1 means a notch. A missing property, or a reflection failure inside getInt,
        // yields the default 0 and so false.
        int ret = getInt(context, "ro.miui.notch", 0);
        return ret == 1;
    }

    private static int getNotchSize_huawei(Context context) {
        // Starts as {0, 0}, so a failed reflective call returns 0.
        int[] notch = {0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            notch = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            debug("huawei ClassNotFoundException ex = " + e.getMessage());
        } catch (NoSuchMethodException e) {
            debug("huawei NoSuchMethodException ex = " + e.getMessage());
        } catch (Exception e) {
            debug("huawei Exception ex = " + e.getMessage());
        }
        // The smaller of the two returned values is taken as the notch height.
        return notch[0] < notch[1] ? notch[0] : notch[1];
    }

    private static int getNotchSize_P(Context context) {
        int[] notch = {0, 0};

        Window window = ((Activity)context).getWindow();
        View decorView = window.getDecorView();
        if (decorView != null) {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                debug("Android P displayCutout : " + (displayCutout == null));
                if (displayCutout != null) {
                    List<Rect> rectList = displayCutout.getBoundingRects();
                    debug("Android P boundingRects : " + (rectList == null));
                    if (rectList != null && rectList.size() != 0) {
                        // Only the first bounding rect is measured; any others are ignored.
                        Rect rect = rectList.get(0); // top (Notch)
                        notch[0] = rect.width();
                        notch[1] = rect.height();
                        debug("Android P north w & h : " + rect.width() + " & " + rect.height());
                    }
                }
            }
        }
        // Takes the smaller side as the height: a 300×80 rect gives 80.
        return notch[0] < notch[1] ? notch[0] : notch[1];
    }

    private static int dp2px(Context activity, float value) {
        float scale = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest: 27 dp at density 3.0 gives 81.5, truncated to 81.
        return (int) (value * scale + 0.5f);
    }

    /**
     * Reads an int system property by reflection, because SystemProperties is not part of the
     * public SDK. Any exception is printed and the default is returned.
     */
    public static Integer getInt(Context context, String key, int defaultValue) {
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class c = classLoader.loadClass("android.os.SystemProperties");
            Class[] paramTypes = {String.class, int.class};
            Method get = c.getMethod("getInt", paramTypes);
            Object[] params = {key, defaultValue};
            // Static invocation, so the receiver is ignored; the result comes back as a boxed
            // Integer.
            return (Integer) get.invoke(c, params);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            return defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * All diagnostics in this class go out at debug level under the same tag.
     */
    public static void debug(String message) {
        Log.d(Tag, message);
    }

}
