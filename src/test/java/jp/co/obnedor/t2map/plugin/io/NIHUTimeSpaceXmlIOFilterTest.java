/*
 * Round-trips the XML records resource through NIHUTimeSpaceXmlIOFilter: it is read, written to
 * bytes, and the bytes are read back as UTF-8. The checks then confirm that ids, instants, time
 * zone, coordinates, escaped and multi-line text, event names, level and visible resolutions all
 * survived.
 */
package jp.co.obnedor.t2map.plugin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.utility.Utilities;

import org.junit.Test;

/**
 * The XML records file (test resources gts/osaka.xml): written and read back, every field stays.
 */
public class NIHUTimeSpaceXmlIOFilterTest {

	@Test
	public void writeThenReadKeepsRecords() throws Exception {
		NIHUTimeSpaceXmlIOFilter filter = new NIHUTimeSpaceXmlIOFilter();
		Record[] rs = filter.read(getClass().getResourceAsStream("/gts/osaka.xml"), null);
		// The assertions run only after this second read, so they test the written bytes as well
		// as the reader.
		rs = filter.read(new ByteArrayInputStream(filter.write(rs)), "UTF-8", null);
		assertEquals(2, rs.length);
		assertEquals("r1", rs[0].getId());
		assertEquals(0, JulianGregorianDate.toJulian("1868-01-06").compareTo(rs[0].getEndDatetime().getDatetime()));
		assertEquals(34.6937, rs[0].getLocation().getPointsLongLaties()[0].getLatitude(), 1e-9);
		assertEquals(135.5023, rs[0].getLocation().getPointsLongLaties()[0].getLongitude(), 1e-9);
		assertEquals("Osaka castle & \"fire\"", rs[0].getEvents()[0].getData());
		assertEquals("number", rs[0].getEvents()[1].getName());
		assertEquals("+09:00", rs[1].getStartDatetime().getTimezone());
		// Turning the end instant back into text with its own time zone must give the offset form.
		assertEquals("1869-06-17T17:00:00+09:00", JulianGregorianDate.toGregorian(rs[1].getEndDatetime().getDatetime(),
				rs[1].getEndDatetime().getTimezone()));
		assertNull(rs[1].getLocation());
		assertEquals("two\nlines", rs[1].getEvents()[0].getData());
		assertEquals(1, rs[1].getLevel());
		// getDurationVal turns the stored resolutions back into their names.
		assertEquals("day", Utilities.getDurationVal(rs[1].getMinVisibleTResolution()));
		assertEquals("100year", Utilities.getDurationVal(rs[1].getMaxVisibleTResolution()));
	}
}
