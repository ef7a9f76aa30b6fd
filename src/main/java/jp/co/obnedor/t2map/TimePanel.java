/*
 * Draws a horizontal time axis for the Julian-day range held by a TimeAxisIF, and converts between
 * pixel positions and Julian values. init registers the panel as a listener, so each valueChanged
 * call from the data repaints it. changePosition turns pixel positions into a new current min/max
 * on the data and then fires the change. drawAxis picks a tick granularity from the day span and
 * draws year, month, day or hour ticks, each labelled from Gregorian strings that the
 * getYear/getMonth/getDay/getHour helpers parse. Labels that would overlap the previous one are
 * replaced by short marks, using the right edge that drawTic returns.
 */
package jp.co.obnedor.t2map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;

import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.time.TimeLineData;
import jp.co.obnedor.t2map.time.TimeSquarePart;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;

public class TimePanel extends JPanel implements TimeValueChangeListener {
    private static final long serialVersionUID = 1L;
    public static final int BAR_WIDTH = 7; //バーの幅
    /**
     * Pixels left free at each end. The axis runs from LINE_INSETS to getWidth()-LINE_INSETS, and
     * every pixel/Julian conversion offsets by this value.
     */
    public static final int LINE_INSETS = 25; //両端の幅
    /**
     * Pads month and day to two digits when plotValue builds an ISO date, e.g. 3 becomes "03".
     */
    private DecimalFormat format = new DecimalFormat("00");

    /**
     * Null until init or setData is called; the conversion and position methods dereference it.
     */
    protected TimeAxisIF data = null;

    /**
     * Full tick height in pixels, which is also the gap between the baseline and the panel bottom;
     * short ticks use half of it.
     */
    private static final int ticLength = 5;
    /**
     * Target upper bound on the number of year ticks passed to computeTicks.
     */
    private static final int maxTics = 20;

    /**
     * Looks up a localized month label by appending the 1-based month number to the resource key.
     */
    private static final String getMonthString(int month){
        ResourceBundle res = TimeSquarePart.getResorceBundle();
        return (res.getString("jp.co.obnedor.t2map.TimePanel.LABEL.MONTH." + month));
    }
    private static final String getDayString(){
        ResourceBundle res = TimeSquarePart.getResorceBundle();
        return (res.getString("jp.co.obnedor.t2map.TimePanel.LABEL.DAY"));
    }

    /**
     * Unlike setData, this also registers the panel, so later value changes on this data trigger a
     * repaint.
     */
    public void init(TimeAxisIF data){
        this.data = data;
        data.addTimeValueChangeListener(this);
    }
    public void valueChanged() {
        repaint();
    }
    public TimeAxisIF getData(){
        return data;
    }
    /**
     * Replaces the data without registering this panel as a listener on it.
     */
    public void setData(TimeLineData data){
        this.data = data;
    }

    /**
     * Removes the inset, then scales by the full data range. Example: width 450 gives a 400 px
     * axis; with min 0 and max 800 that is 2 per pixel, so pixel 125 maps to (125-25)*2+0 = 200.
     */
    public BigDecimal pixelToJulian(int pixelValue){
        BigDecimal julianPerPixel = getJulianPerPixel();
        int pureRange = pixelValue - LINE_INSETS;
        return BigDecimal.valueOf(pureRange).multiply(julianPerPixel).add(data.getMin());
    }
    /**
     * Inverse of pixelToJulian. intValue truncates toward zero, so the result can be up to one
     * pixel left of the exact position.
     */
    public int julianToPixel(BigDecimal val){
        BigDecimal julianPerPixel = getJulianPerPixel();
        return LINE_INSETS + val.subtract(data.getMin()).divide(julianPerPixel, 100, BigDecimal.ROUND_HALF_EVEN).intValue();
    }

    /**
     * Uses the full min/max range, not the current one, at 100 decimal places. A width of exactly
     * 50 gives a zero divisor, and divide then throws ArithmeticException.
     */
    public BigDecimal getJulianPerPixel(){
        int lineEnd = getWidth() - LINE_INSETS;
        int lineStart = LINE_INSETS;
        int screenRange = lineEnd - lineStart;

        BigDecimal valueRange = data.getMax().subtract(data.getMin());

        return valueRange.divide(BigDecimal.valueOf(screenRange), 100, BigDecimal.ROUND_HALF_EVEN);
    }

    private void setStartValue(int startValue){
        data.setCurrentMin(pixelToJulian(startValue));
    }
    private void setEndValue(int endValue){
        data.setCurrentMax(pixelToJulian(endValue));
    }
    private void setValue(int startValue, int endValue){
        data.setCurrentMinMax(pixelToJulian(startValue), pixelToJulian(endValue));
    }

    public int getStartValue(){
        return(julianToPixel(data.getCurrentMin()));
    }
    public int getEndValue(){
        return(julianToPixel(data.getCurrentMax()));
    }
    /**
     * A null argument leaves that end unchanged. With both null, nothing is set, but the change is
     * still fired.
     */
    public void changePosition(Integer startValue, Integer endValue){
        if ((startValue != null) && (endValue != null)){
            setValue(startValue, endValue);
        }else if ((startValue != null) && (endValue == null)){
            setStartValue(startValue);
        }else if ((startValue == null) && (endValue != null)){
            setEndValue(endValue);
        }
        data.fireValueChanged();
    }
    public void drawAxis(BigDecimal jMinVal, BigDecimal jMaxVal, Graphics g) {
        drawAxis(jMinVal, jMaxVal, true, g);
    }
    /**
     * Each end of the axis gets a full tick labelled with the end date at the chosen granularity;
     * the inner ticks are drawn between these.
     */
    public void drawAxis(BigDecimal jMinVal, BigDecimal jMaxVal, boolean hline, Graphics g) {
        int basePos = getBaseLine();
        // Uses the whole-day span, truncated toward zero, so a span of 1.9 days counts as 1.
        int unit = getUnit(jMaxVal.subtract(jMinVal).toBigInteger());

        String minStr = JulianGregorianDate.toGregorian(jMinVal, "Z");
        String maxStr = JulianGregorianDate.toGregorian(jMaxVal, "Z");
        double minVal = getYearValue(minStr);
        double maxVal = getYearValue(maxStr);

        if (hline) {
            g.drawLine(LINE_INSETS, basePos, getWidth()-LINE_INSETS, basePos);
        }

        drawTic(g, getTickValue(minStr, unit), LINE_INSETS, ticLength);

        if (unit == 0) {
            drawYearTicks(g, basePos, jMinVal, jMaxVal, minVal, maxVal);
        }else if((unit == 1)||(unit == 2)){
            drawMonthTicks(g, jMinVal, jMaxVal, minVal, maxVal, minStr, maxStr, unit);
        }else if (unit == 3) {
            drawDayTicks(g, basePos, jMinVal, jMaxVal);
        }else if (unit == 4) {
            drawHourTicks(g, basePos, jMinVal, jMaxVal);
        }

        drawTic(g, getTickValue(maxStr, unit), getWidth() - LINE_INSETS, ticLength);
    }

    /**
     * Maps a day span to a granularity: above 730 gives 0 (years), 365 to 730 gives 1, 32 to 364
     * gives 2 (months), 2 to 31 gives 3 (days), and at most 1, including negative spans, gives 4
     * (hours). Example: 100 days returns 2.
     */
    private int getUnit(BigInteger range){
        //365日以上、730以下
        if(range.compareTo(BigInteger.valueOf(365))>=0 && range.compareTo(BigInteger.valueOf(730))<=0){
            return 1;
        }
        //31日より大きい、365日未満
        if(range.compareTo(BigInteger.valueOf(31))>0 && range.compareTo(BigInteger.valueOf(365))<0){
            return 2;
        }
        //1日より大きい、31日以内
        if(range.compareTo(BigInteger.valueOf(1))>0 && range.compareTo(BigInteger.valueOf(31))<=0){
            return 3;
        }
        //1日以内
        if(range.compareTo(BigInteger.valueOf(1))<=0){
            return 4;
        }

        return 0;
    }

    /**
     * Places ticks on January 1 of round-numbered years from computeTicks. A tick gets a label
     * only if its label starts right of the previous label's end; otherwise it gets a 2-pixel
     * mark.
     */
    private void drawYearTicks(Graphics g, int basePos, BigDecimal jMinVal, BigDecimal jMaxVal, double minVal, double maxVal) {
        List<Double> tics = computeTicks(minVal, maxVal, maxTics);
        Iterator<Double> e = tics.iterator();
        // A far-left sentinel, so the first label always passes the overlap test.
        int lastLabelEnd = -88888;
        int ticPos = 0;

        while (e.hasNext()) {
            double ticval = e.next().doubleValue();
            // A floored tick value of 0 is drawn and labelled as year -1.
            if(-1.0<ticval && ticval<1.0){
                ticval=-1.0;
            }
            String ticStr = BigDecimal.valueOf(ticval).toBigInteger().toString();

            int strSize = stringSize(ticStr, g).width;
            ticPos = plotValue(ticval, jMinVal, jMaxVal, 1, 1);

            if (doDraw(ticPos, strSize)) {
                if ((ticPos - (strSize / 2)) > lastLabelEnd) {
                    lastLabelEnd = drawTic(g, ticStr, ticPos, ticLength);
                } else {
                    g.drawLine(ticPos, basePos, ticPos, getBaseLine()-2);
                }
            }
        }
    }

    /**
     * Walks every year from minVal to maxVal, and within each year every month start, dividing
     * month indexes by weight. Index 0 (January) is labelled with the year number; other months
     * get their localized name.
     */
    private void drawMonthTicks(Graphics g, BigDecimal jMinVal, BigDecimal jMaxVal, double minVal, double maxVal, String minStr, String maxStr, int unit) {
        //割合（表示単位）
        int weight = 1;
        // 年単位の場合は隔月(割合２)
        if(unit == 0){
            weight = 2;
        }

        int ticPos = 0;
        String ticStr = "";
        double y;
        for (y = minVal; y < maxVal + 1.0; y++) {
            //開始月の開始数値、終了月の終了数値
            int z = 0;
            // In the first year the 1-based start month is used as a 0-based index, so ticks begin
            // at the next month start. Example: a March start gives z=3, so the first tick is
            // April 1.
            if (y == minVal) {
                z = getMonth(minStr)/weight;
            }
            int a = 12;
            // In the last year, z stops below the end month number, so the last tick is that
            // month's first day. Example: a June end gives a=6, so the last tick is June 1.
            if (y == maxVal) {
                a = getMonth(maxStr);
            }
            for (; z < a/weight; z++) {
                //月を表す、表示
                if( z==0 ){
                    ticStr = BigDecimal.valueOf(y).toBigInteger().toString();
                }else{
                    ticStr = getMonthString((z*weight)+1);
                }
                ticPos = plotValue(y, jMinVal, jMaxVal, (z*weight)+1, 1);

                if (doDraw(ticPos, stringSize(ticStr, g).width)) {
                    drawShortTic(g, ticStr, ticPos, ticLength/2);
                }
            }
        }
    }

    /**
     * Places a tick at each day boundary at value .5 in the Julian day count, labelling day 1 with
     * the month name as a full tick and other days with the day number as short gray ticks.
     */
    private void drawDayTicks(Graphics g, int basePos, BigDecimal jMinVal, BigDecimal jMaxVal) {
        //足切り時刻の算出
        BigDecimal x = null;

        if(jMinVal.setScale(0, BigDecimal.ROUND_FLOOR).compareTo(jMinVal)==1){
            x = new BigDecimal(jMinVal.add(BigDecimal.ONE).toBigInteger()).add(BigDecimal.valueOf(0.5));
        }else{
            // Integer part plus 0.5, e.g. 2451545.2 gives 2451545.5. If the fraction is above .5,
            // this first boundary falls left of the axis, and doDraw skips it.
            x = new BigDecimal(jMinVal.toBigInteger()).add(BigDecimal.valueOf(0.5));
        }

        //足切りから1日単位で遅らせていく
        int lastLabelEnd = -88888;
        int ticPos = 0;
        // Runs the whole-day span plus one times, so the last boundary before jMaxVal is also
        // visited.
        for( int i=0; i<jMaxVal.subtract(jMinVal).toBigInteger().intValue()+1; i++){
            String gdate = JulianGregorianDate.toGregorian(x, "Z");
            int ticvali = getDay(gdate);
            String ticval = Integer.toString(ticvali);

            Dimension strSize = stringSize(ticval, g);
            ticPos = plotValue(x, jMinVal, jMaxVal);

            if (doDraw(ticPos, strSize.width)) {
                if ((ticPos - (strSize.width / 2)) > lastLabelEnd) {
                    //月の区切りは月名で表示
                    if(ticvali == 1){
                        lastLabelEnd = drawTic(g, getMonthString(getMonth(gdate)), ticPos, ticLength);
                    }else{
                        lastLabelEnd = drawShortTic(g, ticval + getDayString(), ticPos, ticLength/2);
                    }
                } else {
                    g.drawLine(ticPos, basePos, ticPos, getBaseLine()-2);
                }
            }
            x = x.add(BigDecimal.ONE);
        }
    }
    /**
     * Steps in eighths of a day (3 hours). Hour 0 is labelled with the day number as a full tick;
     * other ticks show hour plus ":00".
     */
    private void drawHourTicks(Graphics g, int basePos, BigDecimal jMinVal, BigDecimal jMaxVal) {
        //割合（表示単位）
        double bet = 0.125;

        //足切りから3h単位で遅らせていく(想定3,6,9,12,15,18,21)
        //足切り時刻の調整
        BigDecimal s = new BigDecimal(jMinVal.toBigInteger());
        BigDecimal n = jMinVal.subtract(s);
        // Counts whole eighths in the fractional part and adds one, so the first tick lies after
        // jMinVal. Example: n=0.30 gives a quotient of 2.40, intValue 2, so t = 3*0.125 = 0.375.
        double t = ((n.divide(BigDecimal.valueOf(bet), BigDecimal.ROUND_UP).intValue())+1)*bet;
        BigDecimal x = s.add(BigDecimal.valueOf(t));
        double r = jMaxVal.subtract(jMinVal).doubleValue();

        //描画
        int lastLabelEnd = -88888;
        int ticPos = 0;
        for( double i=0; i<r; i+=bet){
            String gdate = JulianGregorianDate.toGregorian(x, "Z");
            int ticvali = getHour(gdate);
            String ticval = Integer.toString(ticvali);

            int strSize = stringSize(ticval, g).width;
            ticPos = plotValue(x, jMinVal, jMaxVal);

            if (doDraw(ticPos, strSize)) {
                if ((ticPos - (strSize / 2)) > lastLabelEnd) {
                    if(ticvali == 0){
                        lastLabelEnd = drawTic(g, Integer.toString(getDay(gdate)) + getDayString(), ticPos, ticLength);
                    }else{
                        lastLabelEnd = drawShortTic(g, ticval + ":00", ticPos, ticLength/2);
                    }
                } else {
                    g.drawLine(ticPos, basePos, ticPos, getBaseLine()-2);
                }
            }
            x = x.add(BigDecimal.valueOf(bet));
        }
    }

    /**
     * Builds the end labels: the year alone for units 0 to 2, year-month for unit 3, and
     * year-month-day for unit 4. Parts are unpadded, e.g. a year plus "-3".
     */
    private String getTickValue(String dateStr, int unit) {
        String lval = getYear(dateStr);
        if (unit >= 3) {
            lval = lval + "-" + getMonth(dateStr);
            if (unit == 4) {
                lval = lval + "-" + getDay(dateStr);
            }
        }

        return lval;
    }
    /**
     * Reads the text after 'T' up to the first ':'; a string without 'T' returns 0.
     */
    private int getHour(String date){
        int hour = 0;
        if(date.indexOf('T')!=-1){
            String time = date.substring(date.indexOf('T')+1);
            hour = Integer.parseInt(time.substring(0,time.indexOf(':')));
        }
        return(hour);
    }
    /**
     * Drops any time part and a leading minus sign of negative years, then returns the third
     * dash-separated field.
     */
    private int getDay(String date){
        if(date.indexOf('T')!=-1){
            date = date.substring(0,date.indexOf('T'));
        }
        if (date.startsWith("-")) date = date.substring(1);
        String[] time = date.split("-");
        return(Integer.parseInt(time[2]));
    }
    private int getMonth(String date){
        if(date.indexOf('T')!=-1){
            date = date.substring(0,date.indexOf('T'));
        }
        if (date.startsWith("-")) date = date.substring(1);
        String[] vals = date.split("-");
        return(Integer.parseInt(vals[1]));
    }
    /**
     * Requires a full label width of clearance inside each inset, so inner ticks keep clear of the
     * end labels drawn at the insets.
     */
    private boolean doDraw(int pos, int strSize) {

        if ((pos > LINE_INSETS + strSize) && (pos < (getWidth() - LINE_INSETS - strSize))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restores black afterwards, so later ticks and lines are not drawn gray.
     */
    private int drawShortTic(Graphics g, String val, int pos, int len) {
        g.setColor(Color.gray);
        int res = drawTic(g, val, pos, len);
        g.setColor(Color.black);
        return res;
    }
    private int getBaseLine(){
        return (getHeight() - ticLength);
    }
    /**
     * Centers the label above a tick rising from the baseline. It returns the label's right edge
     * plus half its height, which the callers use as padding for the overlap test.
     */
    private int drawTic(Graphics g, String val, int pos, int len) {
        int basePos = getBaseLine();
        Dimension strSize = stringSize(val, g);
        g.drawString(val, (pos - (strSize.width / 2)), basePos - 1 - len);
        g.drawLine(pos, basePos, pos, basePos - len);
        return (pos + (strSize.width / 2) + (strSize.height / 2));
    }
    private int plotValue(BigDecimal val, BigDecimal jMinVal, BigDecimal jMaxVal) {
        return julianToPixel(val, jMinVal, jMaxVal);
    }
    /**
     * Turns a year number into an ISO string like "2000-01-01T00:00:00Z" by cutting the ".0" that
     * Double.toString adds. The string is then converted to Julian and plotted against the given
     * range.
     */
    private int plotValue(double val, BigDecimal jMinVal, BigDecimal jMaxVal, int month, int day) {
        String date = Double.toString(val);

        if(date.indexOf('.')!=-1){
            date = date.substring(0,date.indexOf('.'));
        }
        date += "-" + format.format(month) + "-" + format.format(day) + "T00:00:00Z";

        BigDecimal jval = null;
        try {
            jval = JulianGregorianDate.toJulian(date);
        } catch (ISO8601Exception e) {
            e.printStackTrace();
        }

        return julianToPixel(jval, jMinVal, jMaxVal);
    }

    //切りのよい間隔で目盛り値を算出
    private List<Double> computeTicks(double minVal, double maxVal, int maxTicks) {
        double step = roundUp((maxVal - minVal) / (maxTicks));
        double start = step * Math.ceil(minVal / step);
        List<Double> labels = new ArrayList<Double>();
        for (double xpos = start; xpos <= maxVal + 1.0; xpos += step) {
            labels.add(Math.floor(xpos));
        }
        return labels;
    }

    /**
     * Rounds a positive value up to 1, 2, 5 or 10 times its power of ten. Example: 0.37 has
     * exponent -1, scales to 3.7, rounds up to 5, and returns 0.5.
     */
    public static double roundUp(double val) {
        double exponent = Math.floor(Math.log(val) * (1.0d / Math.log(10)));
        val = val * Math.pow(10, -exponent);
        if (val > 5.0) {
            val = 10.0;
        } else if(val > 2.0) {
            val = 5.0;
        }else if(val > 1.0) {
            val = 2.0;
        }
        val = val * Math.pow(10, exponent);
        return val;
    }

    /**
     * Uses the font render context when available for fractional bounds, rounded to the nearest
     * integer; otherwise it uses plain FontMetrics.
     */
    public Dimension stringSize(String str, Graphics g) {
        if (g instanceof Graphics2D) {
            Rectangle2D r = g.getFont().getStringBounds(str, ((Graphics2D) g).getFontRenderContext());
            return new Dimension(((int) (r.getWidth() + 0.5d)),((int) (r.getHeight() + 0.5d)));
        } else {
            return new Dimension(g.getFontMetrics().stringWidth(str), g.getFontMetrics().getHeight());
        }
    }

    /**
     * Uses Julian-per-pixel division when the range exceeds the axis width in pixels, and
     * pixel-per-Julian multiplication otherwise; both truncate. Example: a 400 px axis and a
     * 10-day range give 40 px per day, so min+2.5 maps to 25+100 = 125.
     */
    public int julianToPixel(BigDecimal val, BigDecimal minVal, BigDecimal maxVal){
        if(maxVal.subtract(minVal).compareTo(BigDecimal.valueOf(getWidth()-LINE_INSETS*2))>0){
            BigDecimal julianPerPixel = getJulianPerPixel(minVal, maxVal);
            return LINE_INSETS + val.subtract(minVal).divide(julianPerPixel, 100, BigDecimal.ROUND_HALF_EVEN).intValue();
        }else{
            BigDecimal pixelPerJulian = getPixelPerJulian(minVal, maxVal);
            return LINE_INSETS + val.subtract(minVal).multiply(pixelPerJulian).intValue();
        }
    }

    public BigDecimal pixelToJulian(int pixelValue, BigDecimal minVal, BigDecimal maxVal){
        BigDecimal julianPerPixel = getJulianPerPixel(minVal, maxVal);
        int pureRange = pixelValue - LINE_INSETS;
        return BigDecimal.valueOf(pureRange).multiply(julianPerPixel).add(minVal);
    }

    private BigDecimal getJulianPerPixel(BigDecimal min, BigDecimal max){
        int lineEnd = getWidth() - LINE_INSETS;
        int lineStart = LINE_INSETS;
        int screenRange = lineEnd - lineStart;

        BigDecimal valueRange = max.subtract(min);

        return valueRange.divide(BigDecimal.valueOf(screenRange), 100, BigDecimal.ROUND_HALF_EVEN);
    }

    private BigDecimal getPixelPerJulian(BigDecimal min, BigDecimal max){
        int lineEnd = getWidth() - LINE_INSETS;
        int lineStart = LINE_INSETS;
        int screenRange = lineEnd - lineStart;

        BigDecimal valueRange = max.subtract(min);

        return BigDecimal.valueOf(screenRange).divide(valueRange, 100, BigDecimal.ROUND_HALF_EVEN);
    }

    private double getYearValue(String date){
        return(Double.parseDouble(getYear(date)));
    }
    /**
     * A leading minus means the year ends at the second dash, e.g. "-0044-…" yields "-0044", which
     * getYearValue parses as -44.0.
     */
    private String getYear(String date){
        int pos = date.indexOf('-');

        if(date.charAt(0)=='-'){
            return(date.substring(0,date.indexOf('-', pos+1)));
        }else{
            return(date.substring(0, pos));
        }
    }
}
