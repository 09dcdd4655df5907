/*
 * Static helpers that turn the database's yyyyMMdd dates and minute counts into display strings
 * and step such a date on by one day.
 */
package ConnectionHandling.app.tools;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Tools {

    private static final DateTimeFormatter DBDATE = DateTimeFormatter.BASIC_ISO_DATE;

    public static String getTimeStamp(){
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static String parseDBDate(String date){
        return LocalDate.parse(date, DBDATE).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    public static int advanceDay(String date){
        // Going through LocalDate lets the month and year roll over, so "20010131" yields
        // 20010201.
        return Integer.parseInt(LocalDate.parse(date, DBDATE).plusDays(1).format(DBDATE));
    }

    /**
     * The sign is split off before dividing, so -90 gives "-01:30" and 1020 gives "17:00".
     */
    public static String parseDBTime(long minutes){
        String sign = minutes < 0 ? "-" : "";
        minutes = Math.abs(minutes);
        return sign + String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    public static String parseDBTime(String minutes){
        // Fractional minutes are cut toward zero, so "52.9" gives "00:52".
        return parseDBTime((long) Double.parseDouble(minutes));
    }
}
