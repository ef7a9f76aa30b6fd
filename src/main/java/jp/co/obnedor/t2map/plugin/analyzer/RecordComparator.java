/*
 * Orders Records by start datetime, then by end datetime, comparing the BigDecimal values of the
 * JulianDates. At each level a null sorts before a non-null value and two nulls are equal. The max
 * and min helpers pick one of two records or dates using the same order.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;

import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Record;

public class RecordComparator implements Comparator<Record>, Serializable {
    public int compare (Record r1, Record r2) {
        int c = 0;
        if (notNull(r1, r2)) {
            c = compare(r1.getStartDatetime(), r2.getStartDatetime());
            if (c == 0) {
                c = compare(r1.getEndDatetime(), r2.getEndDatetime());
            }
        } else {
            c = cmpNull(r1, r2);
        }
        
        return c;
    }
    
    public int compare (JulianDate d1, JulianDate d2) {
        // BigDecimal.compareTo ignores scale, so datetimes 1.0 and 1.00 compare equal.
        return notNull(d1, d2) ? compare(d1.getDatetime(), d2.getDatetime()) : cmpNull(d1, d2);
    }
    
    private int compare (BigDecimal v1, BigDecimal v2) {
        return notNull(v1, v2) ? v1.compareTo(v2) : cmpNull(v1, v2);
    }
    
    private int cmpNull (Object o1, Object o2) {
        // compare(null, x) gives -1, compare(x, null) gives 1, and two nulls give 0.
        return (o1 == null ? (o2 == null ? 0 : -1) : 1);
    }
    
    private boolean notNull (Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return false;
        }
        return true;
    }
    
    public Record max (Record r1, Record r2) {
        // On a tie both max and min return the first argument.
        return (compare(r1, r2) >= 0 ? r1 : r2);
    }
    
    public Record min (Record r1, Record r2) {
        return (compare(r1, r2) <= 0 ? r1 : r2);
    }
    
    public JulianDate max (JulianDate d1, JulianDate d2) {
        return (compare(d1, d2) >= 0 ? d1 : d2);
    }
    
    public JulianDate min (JulianDate d1, JulianDate d2) {
        return (compare(d1, d2) <= 0 ? d1 : d2);
    }
}
