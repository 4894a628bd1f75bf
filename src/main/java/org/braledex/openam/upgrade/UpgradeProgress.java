package org.braledex.openam.upgrade;

import static org.braledex.openam.upgrade.steps.AbstractUpgradeStep.BUNDLE;

import java.text.MessageFormat;

/**
 * Prints the progress of the upgrade: a start text, then on the same line its end text.
 */
public final class UpgradeProgress {

    private UpgradeProgress() {
    }

    /**
     * Prints the bundle text of the key, filled with the arguments, and leaves the line open.
     */
    public static void reportStart(String key, Object... args) {
        System.out.print(MessageFormat.format(BUNDLE.getString(key), args));
        System.out.flush();
    }

    /**
     * Prints the bundle text of the key, filled with the arguments, and ends the line.
     */
    public static void reportEnd(String key, Object... args) {
        System.out.println(MessageFormat.format(BUNDLE.getString(key), args));
    }
}
