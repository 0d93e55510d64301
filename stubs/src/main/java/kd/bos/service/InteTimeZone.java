/* Stand-in for the host class kd.bos.service.InteTimeZone: formats times in the user's time zone (the process default here). */
package kd.bos.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InteTimeZone {

    private final TimeZone timeZone = TimeZone.getDefault();

    public String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(timeZone);
        return f.format(date);
    }
}
