/*
 * Checks that VersionUtils.compare orders version strings, and that its queries answer from the
 * com.iplanet.am.version property in the seeded store. When no version is stored, each less-than
 * or greater-or-equal query returns its boolean argument, and the equality query returns false.
 */
package org.braledex.openam.upgrade;

import static org.braledex.openam.upgrade.StoreFixture.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.braledex.openam.upgrade.VersionUtils.VersionNumber;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionUtilsTest {

    @TempDir
    Path home;

    @Test
    void comparesVersionsWithTheOlderLineFirst() {
        // Versions 13 and 14 count as older than 5.5.0, so the leading number alone does not
        // decide the order.
        assertTrue(VersionUtils.compare("14.1.0", "5.5.0") < 0);
        assertTrue(VersionUtils.compare("13.5.2", "14.0.0") < 0);
        assertTrue(VersionUtils.compare("6.5.1", "6.5.0") > 0);
        // Each part is compared as a number: 10 is above 5, although "10" sorts before "5" as
        // text.
        assertTrue(VersionUtils.compare("6.10.0", "6.5.0") > 0);
        // The "-SNAPSHOT" suffix is ignored and a missing third part equals 0.
        assertEquals(0, VersionUtils.compare("7.1.0-SNAPSHOT", "7.1"));
    }

    @Test
    void answersFromTheStoredVersion() {
        store(home, "{'properties': {'com.iplanet.am.version': '6.5.0'}}");
        assertTrue(VersionUtils.isCurrentVersionLessThan(VersionNumber.AM_6_5_1, false));
        // With a version stored, the boolean argument is ignored: 6.5.0 is not less than 6.5 even
        // when true is passed.
        assertFalse(VersionUtils.isCurrentVersionLessThan(VersionNumber.AM_6_5, true));
        // 6.5.0 ranks at or above OPENAM_14, which matches the ordering checked above.
        assertTrue(VersionUtils.isCurrentVersionGreaterThanOrEqualsTo(VersionNumber.OPENAM_14, false));
        assertTrue(VersionUtils.isCurrentVersionEqualTo(VersionNumber.AM_6_5));
    }

    @Test
    void usesTheGivenAnswerWhenNoVersionIsStored() {
        store(home, "{}");
        // With nothing stored, the argument is returned as it is: true here and false on the next
        // line.
        assertTrue(VersionUtils.isCurrentVersionLessThan(VersionNumber.OPENAM_13, true));
        assertFalse(VersionUtils.isCurrentVersionGreaterThanOrEqualsTo(VersionNumber.AM_7, false));
        assertFalse(VersionUtils.isCurrentVersionEqualTo(VersionNumber.AM_7));
    }
}
