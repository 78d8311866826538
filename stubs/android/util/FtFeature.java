/*
 * Answers feature queries by masking the requested bits against the static features field, so any
 * shared bit reports support.
 */
package android.util;

/**
 * Test stand-in for the class that vivo phones carry in their framework. A test plays the phone by
 * setting features, the bits of the features it supports (0x20 is the notch).
 */
public class FtFeature {

    public static int features = 0;

    public static boolean isFeatureSupport(int feature) {
        return (features & feature) != 0;
    }

}
