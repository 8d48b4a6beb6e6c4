/*
 * Checks LicenceChecker at its boundaries. Before any expiration is stored, the licence is
 * invalid. An expiration equal to today gives 0 remaining days and is valid, and yesterday gives
 * -1 and is invalid.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.utils.EpochDay;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void licenceIsValidUpToItsLastDay() {
        // Today comes from the same EpochDay conversion that LicenceChecker uses, so both agree in
        // any device time zone.
        long today = EpochDay.toEpochDays(System.currentTimeMillis());
        assertFalse(LicenceChecker.isValid(context));

        storeExpiration(today);
        assertTrue(LicenceChecker.isValid(context));
        assertEquals(0, LicenceChecker.getRemainingDays(context));

        storeExpiration(today - 1);
        assertFalse(LicenceChecker.isValid(context));
    }

    private void storeExpiration(long epochDay) {
        AppConfig config = AppConfig.getInstance(context);
        // The value is cast to int because setValue takes an int, and present-day epoch day counts
        // fit easily.
        config.setValue(AppConfig.ConfigKey.LICENCE_EXPIRATION, (int) epochDay);
        config.saveConfig();
    }
}
