/*
 * Supplies a search plug-in that the plug-in test packs into a jar. Each call to search() builds
 * two records, each holding one event, and wraps them in one dataset of the default layer type.
 */
package jp.co.obnedor.t2map.plugin;

import java.math.BigDecimal;

import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.DatasetTmm;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Record;

/** Search plug-in that SearchPluginTest packs into a jar of the plug-in folder: it finds two records. */
public class SampleSearchPlugin extends SearchPlugin {
	public DatasetIF[] search() {
		Record[] rs = new Record[2];
		for (int i = 0; i < rs.length; i++) {
			JulianDate s = new JulianDate(), e = new JulianDate();
			// Record i spans days 2403000+400i to 2403100+400i, so record 0 is 2403000-2403100 and
			// record 1 is 2403400-2403500.
			s.setDatetime(BigDecimal.valueOf(2403000 + 400 * i));
			e.setDatetime(BigDecimal.valueOf(2403100 + 400 * i));
			Event ev = new Event();
			ev.setName("name");
			ev.setData("found " + i);
			rs[i] = new Record();
			rs[i].setStartDatetime(s);
			rs[i].setEndDatetime(e);
			rs[i].setEvents(new Event[] { ev });
		}
		try {
			// Any exception from building the dataset is rethrown unchecked, since search()
			// declares no checked exception.
			return new DatasetIF[] { new DatasetTmm("sample", "DefaultLayer", rs) };
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
