// Stand-in for the shared business module, written from its callers in this project.
package kd.mpscmm.msbd.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 描述：日期工具
 */
public class DateUtils {

    /**
     * 当天 00:00:00.000
     */
    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
