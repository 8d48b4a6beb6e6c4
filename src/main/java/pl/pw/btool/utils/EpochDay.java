package pl.pw.btool.utils;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class EpochDay {

    /**
     * @return the day of the given time in this device's time zone, counted from 1970-01-01
     */
    public static long toEpochDays(long millis) {
        return TimeUnit.MILLISECONDS.toDays(millis + TimeZone.getDefault().getOffset(millis));
    }
}
