package com.obmeza.android.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class  DateUtils {

    private DateUtils(){}




    /**
     * Get a difference between two dates
     * @param date1 the oldest date
     * @param date2 the newest date
     * @param timeUnit the unit in which you want the diff
     * @return the diff value, in the provided unit
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // Argument order matters: swapping the dates yields 0, not a negative value.
        long diffInMillis = date2.getTime() - date1.getTime();
        if (diffInMillis<0){
            diffInMillis=0;
        }
        // convert truncates, so 90 seconds asked in minutes gives 1.
        return timeUnit.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }
    /**
     * Same as the Date version but takes epoch milliseconds.
     */
    public static long getDateDiff(long date1, long date2, TimeUnit timeUnit) {
        long diffInMillis = date2 - date1;
        if (diffInMillis<0){
            diffInMillis=0;
        }
        return timeUnit.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }


}
