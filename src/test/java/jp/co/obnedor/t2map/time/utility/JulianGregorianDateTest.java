/*
 * Checks JulianGregorianDate in both directions. It converts ISO 8601 text in several forms to
 * Julian day numbers and refuses malformed or impossible dates. It also round-trips a date while
 * keeping the text's zone, and covers the date-only form for whole day numbers. Expected values
 * are decimal strings compared by value.
 */
package jp.co.obnedor.t2map.time.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

public class JulianGregorianDateTest {

    /**
     * compareTo rather than equals, so "2451544.5" matches whatever scale toJulian returns; the
     * ISO text serves as the failure message.
     */
    private static void assertJulian(String expected, String iso) throws ISO8601Exception {
        assertEquals(iso, 0, new BigDecimal(expected).compareTo(JulianGregorianDate.toJulian(iso)));
    }

    @Test
    public void acceptedFormsGiveKnownJulianDates() throws ISO8601Exception {
        // Julian days begin at noon, so noon UTC is a whole number and midnight lands on .5.
        assertJulian("2451545", "2000-01-01T12:00:00Z");
        assertJulian("2451544.5", "2000-01-01");
        assertJulian("2451544.5", "2000-01-01T00:00:00");
        // Both offsets name the same instant as 2000-01-01T00:00Z: 09:00 at +09:00 is midnight
        // UTC, and 19:00 at -05:00 is midnight UTC on the next day.
        assertJulian("2451544.5", "2000-01-01T09:00:00+09:00");
        assertJulian("2451544.5", "1999-12-31T19:00:00-0500");
        // short and negative years as TimePanel builds them, astronomical year 0
        assertJulian("1720694.5", "-1-01-01T00:00:00Z");
        assertJulian("1721059.5", "0000-01-01T00:00:00");
        assertJulian("1705426.5", "-0043-03-14");
    }

    @Test
    public void badTextIsRefusedAndBlankGivesNull() throws ISO8601Exception {
        String[] bad = {"2000-01-01x", "2000-13-01", "2001-02-29", "2000-00-10", "2000-01-01T24:00:00Z",
                "2000-01-01T00:60:00Z", "2000-01-01T00:00:00+25:00", "20000101", "2000-1-1", "abc"};
        // Each bad text must fail both checks: isValidISO8601 returns false and toJulian throws
        // ISO8601Exception. 2001 is no leap year, and a one-digit month or day is refused.
        for (String s : bad) {
            assertFalse(s, JulianGregorianDate.isValidISO8601(s));
            try {
                JulianGregorianDate.toJulian(s);
                fail(s);
            } catch (ISO8601Exception e) {
                // expected
            }
        }
        // Blank and null input yield null instead of an exception.
        assertNull(JulianGregorianDate.toJulian(" "));
        assertNull(JulianGregorianDate.toJulian(null));
        assertFalse(JulianGregorianDate.isValidISO8601(""));
        assertNull(JulianGregorianDate.toGregorian(null, "Z"));
    }

    @Test
    public void roundTripKeepsTheRecordZone() throws ISO8601Exception {
        String s = "1869-06-17T17:00:00+09:00";
        BigDecimal jd = JulianGregorianDate.toJulian(s);
        assertEquals("+09:00", JulianGregorianDate.getTimezone(s));
        // Passing back the zone read from the text reproduces the text exactly; with Z the same
        // instant is written as 08:00 UTC.
        assertEquals(s, JulianGregorianDate.toGregorian(jd, JulianGregorianDate.getTimezone(s)));
        assertEquals("1869-06-17T08:00:00Z", JulianGregorianDate.toGregorian(jd, "Z"));
        assertNull(JulianGregorianDate.getTimezone("1869-06-17T08:00:00"));
        // With no zone, the UTC clock time is written with no suffix.
        assertEquals("1869-06-17T08:00:00", JulianGregorianDate.toGregorian(jd, null));
        // seconds round, and 23:59:59.6 carries into the next day
        assertEquals("2000-01-01T07:12:00Z", JulianGregorianDate.toGregorian(new BigDecimal("2451544.8"), "Z"));
        assertEquals("2000-01-02T00:00:00Z", JulianGregorianDate.toGregorian(new BigDecimal("2451545.4999999"), "Z"));
        // near the application bounds of T2Map (2E11 days), with a negative year
        BigDecimal far = new BigDecimal("2305447.5").subtract(new BigDecimal("2E11"));
        assertEquals("-547579802-08-08T00:00:00Z", JulianGregorianDate.toGregorian(far, "Z"));
        assertJulian(far.toPlainString(), "-547579802-08-08T00:00:00Z");
        // Julian day 0 is a noon, so -0.5 is the midnight before it, written with the astronomical
        // year -4713.
        assertEquals("-4713-11-24T00:00:00Z", JulianGregorianDate.toGregorian(new BigDecimal("-0.5"), "Z"));
    }

    @Test
    public void dateOnlyFormIsTheDayContainingTheNoon() throws ISO8601Exception {
        // A whole day number is a noon, and the date-only text names the day holding it. Reading
        // that date back gives the midnight that starts the day, half a day earlier: 1705063 gives
        // -0044-03-15, which parses to 1705062.5.
        assertEquals("2000-01-01", JulianGregorianDate.toGregorian(BigInteger.valueOf(2451545)));
        assertEquals("-0044-03-15", JulianGregorianDate.toGregorian(BigInteger.valueOf(1705063)));
        assertJulian("1705062.5", "-0044-03-15");
    }
}
