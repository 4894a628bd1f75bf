package org.braledex.openam.upgrade;

import com.iplanet.am.util.SystemProperties;

/**
 * Compares the stored version of the server (the com.iplanet.am.version property) with known versions.
 */
public final class VersionUtils {

    static final String VERSION_PROPERTY = "com.iplanet.am.version";

    /**
     * The known versions, oldest first. The older product line (13.x, 14.x) precedes 5.5.
     */
    public enum VersionNumber {
        OPENAM_13("13.0.0"), OPENAM_14("14.0.0"), AM_5_5("5.5.0"), AM_6("6.0.0"), AM_6_1("6.1.0"),
        AM_6_5("6.5.0"), AM_6_5_1("6.5.1"), AM_7("7.0.0"), AM_7_1_0("7.1.0");

        private final String version;

        VersionNumber(String version) {
            this.version = version;
        }
    }

    private VersionUtils() {
    }

    /**
     * @param defaultIfNone the answer when no version is stored.
     */
    public static boolean isCurrentVersionLessThan(VersionNumber version, boolean defaultIfNone) {
        String current = SystemProperties.get(VERSION_PROPERTY);
        return current == null ? defaultIfNone : compare(current, version.version) < 0;
    }

    /**
     * @param defaultIfNone the answer when no version is stored.
     */
    public static boolean isCurrentVersionGreaterThanOrEqualsTo(VersionNumber version, boolean defaultIfNone) {
        String current = SystemProperties.get(VERSION_PROPERTY);
        return current == null ? defaultIfNone : compare(current, version.version) >= 0;
    }

    /**
     * True when the stored version is this version; false when none is stored.
     */
    public static boolean isCurrentVersionEqualTo(VersionNumber version) {
        String current = SystemProperties.get(VERSION_PROPERTY);
        return current != null && compare(current, version.version) == 0;
    }

    /**
     * Compares two versions "major.minor.patch" (missing parts count as 0, text after a part such as "-SNAPSHOT"
     * is ignored); a major of 10 or more is of the older product line and precedes every newer major.
     */
    static int compare(String left, String right) {
        int[] a = parse(left);
        int[] b = parse(right);
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return Integer.compare(a[i], b[i]);
            }
        }
        return 0;
    }

    private static int[] parse(String version) {
        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[3];
        for (int i = 0; i < numbers.length && i < parts.length; i++) {
            String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
            numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        if (numbers[0] >= 10) {
            numbers[0] -= 100;
        }
        return numbers;
    }
}
