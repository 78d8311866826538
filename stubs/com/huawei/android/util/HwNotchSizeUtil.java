/*
 * Reports a notch only when both entries of the static notchSize array are positive, and returns
 * that same array as the size.
 */
package com.huawei.android.util;

/**
 * Test stand-in for the class that Huawei and Honor phones carry in their framework. A test plays
 * the phone by setting notchSize; {0, 0} is a screen without a notch.
 */
public class HwNotchSizeUtil {

    public static int[] notchSize = {0, 0};

    public static boolean hasNotchInScreen() {
        return notchSize[0] > 0 && notchSize[1] > 0;
    }

    public static int[] getNotchSize() {
        return notchSize;
    }

}
