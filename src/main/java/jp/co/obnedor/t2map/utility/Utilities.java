/*
 * Converts between named duration steps and lengths in days, builds timestamp strings that differ
 * from call to call, and measures the drawn size of text. The two getDurationVal overloads mirror
 * each other, so each value one returns is matched by the other. getUniqueString keeps the last
 * timestamp it issued in prevDate between calls.
 */
package jp.co.obnedor.t2map.utility;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {
    // 1/86400 などは割り切れないため、丸め精度を指定して除算する
    private static final MathContext DIVIDE_CONTEXT = MathContext.DECIMAL64;

    /**
     * Returns the current time as a 17-digit string (year down to milliseconds), never the same as
     * the string from the call just before it.
     */
    public static String getUniqueString(){
        Date date = new Date();
        // Date.equals compares millisecond values, so two calls in the same millisecond would
        // format the same string; this busy-waits until the clock reaches a new millisecond.
        while(prevDate != null && date.equals(prevDate))
            date = new Date();
        prevDate = date;
        SimpleDateFormat uniqName = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return uniqName.format(date);
    }

    /**
     * Shared by all calls to getUniqueString; null until the first call, so that call returns at
     * once.
     */
    private static Date prevDate = null;

    /**
     * Get the dimension required to fit the text string in the specified
     * graphics context. Uses Font bounds for a Graphics2D context,
     * FontMetrics otherwise.
     *
     * @param text the text string for which to get the dimension
     * @param graphics the graphics context
     * @return the dimensions required to display the text string
     */

    public static Dimension stringSize(String text, Graphics graphics) {
        // A Graphics2D context gives fractional bounds from the font render context; the + 0.5
        // before the int cast rounds to the nearest pixel, so a width of 12.6 becomes 13 and 12.4
        // becomes 12.
        if (graphics instanceof Graphics2D) {
            Rectangle2D rect = graphics.getFont().getStringBounds(text,
                    ((Graphics2D)graphics).getFontRenderContext());
            return new Dimension((int)(rect.getWidth() + 0.5),
                    (int)(rect.getHeight() + 0.5));
        }
        // Other contexts fall back to FontMetrics, which already gives whole pixels, using the
        // font's full line height rather than this string's bounds.
        return new Dimension(graphics.getFontMetrics().stringWidth(text),
                graphics.getFontMetrics().getHeight());
    }

    /**
     * Names a duration given in days, with one second as 1/86400 of a day. BigDecimal.equals also
     * compares scale, so 7 matches "week" but 7.0 does not, and a fractional value matches only if
     * it was rounded with DIVIDE_CONTEXT, as getDurationVal(String) does.
     */
    public static String getDurationVal(BigDecimal durationVal){
        // Example: 1/86400 rounded to 16 significant digits is 1.157407407407407E-5; the other
        // fractional units are the same division with a larger divisor.
        if(BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(1000000)), DIVIDE_CONTEXT).equals(durationVal)){
            return "0.000001second";
        }else if(BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(100000)), DIVIDE_CONTEXT).equals(durationVal)){
            return "0.00001second";
        }else if(BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(10000)), DIVIDE_CONTEXT).equals(durationVal)){
            return "0.0001second";
        }else if(BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(1000)), DIVIDE_CONTEXT).equals(durationVal)){
            return "0.001second";
        }else if(BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(100)), DIVIDE_CONTEXT).equals(durationVal)){
            return "0.01second";
        }
        else if(BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(10)), DIVIDE_CONTEXT).equals(durationVal)){
            return "0.1second";
        }else if(BigDecimal.ONE.divide(new BigDecimal(86400), DIVIDE_CONTEXT).equals(durationVal)){
            return "second";
        }else if(BigDecimal.ONE.divide(new BigDecimal(1440), DIVIDE_CONTEXT).equals(durationVal)){
            return "minute";
        }else if(BigDecimal.ONE.divide(new BigDecimal(24), DIVIDE_CONTEXT).equals(durationVal)){
            return "hour";
        }else if(BigDecimal.ONE.equals(durationVal)){
            return "day";
        }else if(new BigDecimal(7).equals(durationVal)){
            return "week";
        }else if(new BigDecimal(31).equals(durationVal)){
            // Fixed day counts stand in for calendar units: a month is 31 days, a quarter 92 and a
            // year 365, and longer spans are multiples of 365.
            return "month";
        }else if(new BigDecimal(92).equals(durationVal)){
            return "quarter";
        }else if(new BigDecimal(365).equals(durationVal)){
            return "year";
        }else if(new BigDecimal(3650).equals(durationVal)){
            return "10year";
        }else if(new BigDecimal(36500).equals(durationVal)){
            return "100year";
        }else if(new BigDecimal(365000).equals(durationVal)){
            return "1000year";
        }else if(new BigDecimal(3650000).equals(durationVal)){
            return "10000year";
        }else if(new BigDecimal(36500000).equals(durationVal)){
            return "100000year";
        }else if(new BigDecimal(365000000).equals(durationVal)){
            return "1000000year";
        }else{
            // Any other value, including one that equals a unit only after rescaling, has no name
            // and yields null.
            return null;
        }
    }

    /**
     * Turns a unit name back into its length in days, using the same divisions and rounding as the
     * matching branch of getDurationVal(BigDecimal), so the result passes that method's equals
     * checks.
     */
    public static BigDecimal getDurationVal(String durationStr){
        if("0.000001second".equals(durationStr)){
            return BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(1000000)), DIVIDE_CONTEXT);
        }else if("0.00001second".equals(durationStr)){
            return BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(100000)), DIVIDE_CONTEXT);
        }else if("0.0001second".equals(durationStr)){
            return BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(10000)), DIVIDE_CONTEXT);
        }else if("0.001second".equals(durationStr)){
            return BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(1000)), DIVIDE_CONTEXT);
        }else if("0.01second".equals(durationStr)){
            return BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(100)), DIVIDE_CONTEXT);
        }else if("0.1second".equals(durationStr)){
            return BigDecimal.ONE.divide(new BigDecimal(86400).multiply(new BigDecimal(10)), DIVIDE_CONTEXT);
        }else if("second".equals(durationStr)){
            return BigDecimal.ONE.divide(new BigDecimal(86400), DIVIDE_CONTEXT);
        }else if("minute".equals(durationStr)){
            return BigDecimal.ONE.divide(new BigDecimal(1440), DIVIDE_CONTEXT);
        }else if("hour".equals(durationStr)){
            return BigDecimal.ONE.divide(new BigDecimal(24), DIVIDE_CONTEXT);
        }else if("day".equals(durationStr)){
            return BigDecimal.ONE;
        }else if("week".equals(durationStr)){
            return new BigDecimal(7);
        }else if("month".equals(durationStr)){
            return new BigDecimal(31);
        }else if("quarter".equals(durationStr)){
            return new BigDecimal(92);
        }else if("year".equals(durationStr)){
            return new BigDecimal(365);
        }else if("10year".equals(durationStr)){
            return new BigDecimal(3650);
        }else if("100year".equals(durationStr)){
            return new BigDecimal(36500);
        }else if("1000year".equals(durationStr)){
            return new BigDecimal(365000);
        }else if("10000year".equals(durationStr)){
            return new BigDecimal(3650000);
        }else if("100000year".equals(durationStr)){
            return new BigDecimal(36500000);
        }else if("1000000year".equals(durationStr)){
            return new BigDecimal(365000000);
        }else{
            // A null or unknown name reaches here, because each test calls equals on the constant
            // rather than on durationStr.
            return null;
        }
    }
}
