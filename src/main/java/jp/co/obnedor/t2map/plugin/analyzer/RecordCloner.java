/*
 * Copies Record objects field by field: the single-record version sets id, level, hit flag, start
 * and end datetimes, events and location on a new Record, and the array and collection versions
 * apply it to each element.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.co.obnedor.t2map.data.Record;

public class RecordCloner {
    /**
     * No instances; only the static methods are used.
     */
    private RecordCloner() {}

    public static Record clone(Record r) {
        Record copy = null;
        if (r != null) {
            copy = new Record();
            copy.setId(r.getId());
            copy.setLevel(r.getLevel());
            copy.setHit(r.isHit());
            copy.setStartDatetime(r.getStartDatetime());
            copy.setEndDatetime(r.getEndDatetime());
            copy.setEvents(r.getEvents());
            copy.setLocation(r.getLocation());
        }
        return copy;
    }

    public static Record[] clone(Record[] records) {
        // A null array gives null but a null collection gives an empty array; null elements become
        // null entries.
        return records != null ? clone(Arrays.asList(records)) : null;
    }

    public static Record[] clone(Collection<Record> c) {
        List<Record> list = new ArrayList<Record>();
        if (c != null) {
            for (Record r : c) {
                list.add(clone(r));
            }
        }
        return list.toArray(new Record[0]);
    }
}
