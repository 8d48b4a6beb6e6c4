package pl.pw.btool;

import android.content.Context;

import pl.pw.btool.config.AppConfig;
import pl.pw.btool.utils.EpochDay;

/**
 * Reads the licence expiration (epoch days, -1 for none) that the activation screen stores.
 */
public class LicenceChecker {

    /**
     * @return true while the stored expiration is today or later
     */
    public static boolean isValid(Context context) {
        return getRemainingDays(context) >= 0;
    }

    /**
     * @return days from today to the stored expiration, negative when it has passed or none is set
     */
    public static long getRemainingDays(Context context) {
        String expiration = AppConfig.getInstance(context).getString(AppConfig.ConfigKey.LICENCE_EXPIRATION);
        if (expiration.isEmpty()) {
            return -1;
        }
        return Long.parseLong(expiration) - EpochDay.toEpochDays(System.currentTimeMillis());
    }
}
