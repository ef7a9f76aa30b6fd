package jp.co.obnedor.t2map.time.utility;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 の日時文字列とユリウス日（日単位、.5 が 00:00 UT）を相互に変換します.
 * 暦は先発グレゴリオ暦、年は天文学的年（0000 年あり、負の年は先頭に '-'）です.
 */
public final class JulianGregorianDate {

    private static final int DAY_SECONDS = 86400;
    // Julian Day Number of 1970-01-01.
    private static final long JDN_1970 = 2440588L;
    private static final String ZONE = "Z|([+-])(\\d{2})(?::?(\\d{2}))?";
    // [-]Y-MM-DD, optionally followed by Thh:mm:ss and a zone designator.
    private static final Pattern DATE = Pattern.compile(
            "(-?\\d{1,10})-(\\d{2})-(\\d{2})(?:T(\\d{2}):(\\d{2}):(\\d{2})(" + ZONE + ")?)?");
    private static final Pattern ZONE_PATTERN = Pattern.compile(ZONE);

    private JulianGregorianDate() {
    }

    /**
     * Converts ISO 8601 text to a Julian Date. No zone means UT, a date alone means 00:00 of that
     * date. Null or blank text gives null.
     */
    public static BigDecimal toJulian(String iso8601) throws ISO8601Exception {
        if (iso8601 == null || iso8601.trim().length() == 0) {
            return null;
        }
        Matcher m = DATE.matcher(iso8601);
        if (!m.matches()) {
            throw new ISO8601Exception("Not an ISO 8601 date: " + iso8601);
        }
        long year = Long.parseLong(m.group(1));
        int month = Integer.parseInt(m.group(2));
        int day = Integer.parseInt(m.group(3));
        long jdn = toDayNumber(year, month, day);
        long[] ymd = toYMD(jdn);
        if (month < 1 || month > 12 || ymd[1] != month || ymd[2] != day) {
            throw new ISO8601Exception("Date out of range: " + iso8601);
        }
        long secs = 0;
        if (m.group(4) != null) {
            int h = Integer.parseInt(m.group(4));
            int min = Integer.parseInt(m.group(5));
            int s = Integer.parseInt(m.group(6));
            if (h > 23 || min > 59 || s > 59) {
                throw new ISO8601Exception("Time out of range: " + iso8601);
            }
            Integer offset = getOffset(m.group(7));
            if (offset == null) {
                throw new ISO8601Exception("Zone out of range: " + iso8601);
            }
            secs = h * 3600 + min * 60 + s - offset;
        }
        // JDN is noon, so midnight of the date is JDN - 0.5.
        return BigDecimal.valueOf(jdn * DAY_SECONDS - DAY_SECONDS / 2 + secs)
                .divide(BigDecimal.valueOf(DAY_SECONDS), 10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Converts a Julian Date to [-]YYYY-MM-DDThh:mm:ss (to the second) in the given zone, followed
     * by that zone designator. A null, empty or unreadable zone gives UT with no designator.
     */
    public static String toGregorian(BigDecimal julian, String timezone) {
        if (julian == null) {
            return null;
        }
        Integer offset = getOffset(timezone);
        String suffix = timezone;
        if (offset == null || timezone == null) {
            offset = 0;
            suffix = "";
        }
        long secs = julian.multiply(BigDecimal.valueOf(DAY_SECONDS))
                .setScale(0, BigDecimal.ROUND_HALF_UP).longValue() + DAY_SECONDS / 2 + offset;
        long sod = Math.floorMod(secs, (long) DAY_SECONDS);
        return toGregorian(BigInteger.valueOf(Math.floorDiv(secs, (long) DAY_SECONDS)))
                + String.format(Locale.ROOT, "T%02d:%02d:%02d", sod / 3600, sod / 60 % 60, sod % 60) + suffix;
    }

    /**
     * Converts a Julian Day Number (noon of the date) to the date [-]YYYY-MM-DD.
     */
    public static String toGregorian(BigInteger julianDayNumber) {
        long[] ymd = toYMD(julianDayNumber.longValue());
        return String.format(Locale.ROOT, "%s%04d-%02d-%02d",
                ymd[0] < 0 ? "-" : "", Math.abs(ymd[0]), ymd[1], ymd[2]);
    }

    /**
     * Returns the zone designator as written, or null when there is none or the text is invalid.
     */
    public static String getTimezone(String iso8601) {
        if (!isValidISO8601(iso8601)) {
            return null;
        }
        Matcher m = DATE.matcher(iso8601);
        m.matches();
        return m.group(7);
    }

    /**
     * True exactly when toJulian gives a value.
     */
    public static boolean isValidISO8601(String iso8601) {
        try {
            return toJulian(iso8601) != null;
        } catch (ISO8601Exception e) {
            return false;
        }
    }

    // Offset in seconds east of UT; 0 for null (no zone) or "Z", null for an invalid designator.
    private static Integer getOffset(String zone) {
        if (zone == null || zone.length() == 0 || zone.equals("Z")) {
            return 0;
        }
        Matcher m = ZONE_PATTERN.matcher(zone);
        if (!m.matches()) {
            return null;
        }
        int h = Integer.parseInt(m.group(2));
        int min = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        if (h > 23 || min > 59) {
            return null;
        }
        return (m.group(1).equals("-") ? -1 : 1) * (h * 3600 + min * 60);
    }

    // Proleptic Gregorian date to Julian Day Number (days from civil, floor arithmetic).
    private static long toDayNumber(long y, int m, int d) {
        y -= m <= 2 ? 1 : 0;
        long era = Math.floorDiv(y, 400L);
        long yoe = y - era * 400;
        long doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468 + JDN_1970;
    }

    // Julian Day Number to {year, month, day}.
    private static long[] toYMD(long jdn) {
        long z = jdn - JDN_1970 + 719468;
        long era = Math.floorDiv(z, 146097L);
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        long m = mp < 10 ? mp + 3 : mp - 9;
        return new long[] {yoe + era * 400 + (m <= 2 ? 1 : 0), m, doy - (153 * mp + 2) / 5 + 1};
    }
}
