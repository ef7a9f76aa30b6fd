package jp.co.obnedor.t2map.plugin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.Record;

import org.junit.Test;

/**
 * The CSV rules the import rests on: quoted fields across lines, and which rows with errors are
 * skipped or kept, with their line numbers.
 */
public class NIHUTimeSpaceCSVIOFilterTest {

	@Test
	public void badRowsAreSkippedOrKeptAndListedByLine() throws Exception {
		T2Map.LOCALE = Locale.ENGLISH;
		String csv = "VALUE_ID,FROM_DATE,TO_DATE,LATI,LONG,\"name\"\n"
				+ "a,1870-01-01,1870-01-02,35,135,\"two\nlines, \"\"quoted\"\"\"\n"
				+ "b,1870-01-01,1870-01-02,35\n"
				+ "c,18x0-01-01,1870-01-02,35,135,\"bad date\"\n"
				+ "d,1870-01-01,1870-01-02,95,135,\"bad latitude\"\n";
		final List<String> messages = new ArrayList<String>();
		IOError ioError = new IOError() {
			public void add(String message) {
				messages.add(message);
			}
		};
		Record[] rs = new NIHUTimeSpaceCSVIOFilter().read(
				new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "UTF-8", ioError);
		assertEquals(2, rs.length);
		assertEquals("two\nlines, \"quoted\"", rs[0].getEvents()[0].getData());
		assertEquals(135, rs[0].getLocation().getPointsLongLaties()[0].getLongitude(), 1e-9);
		// the latitude out of range is a warning: the row stays, without a place
		assertEquals("d", rs[1].getId());
		assertNull(rs[1].getLocation());
		assertEquals(3, messages.size());
		assertEquals("Line 4: the number of columns does not match the header", messages.get(0));
		assertEquals("Line 5: FROM_DATE is not a valid ISO 8601 date : 18x0-01-01", messages.get(1));
		assertEquals("Line 6: latitude is outside -90 to 90 : 95", messages.get(2));

		// a header ending in a comma, a blank line inside a quoted value, a file ending inside one
		csv = "VALUE_ID,FROM_DATE,TO_DATE,LATI,LONG,\"name\",\n"
				+ "e,1870-01-01,1870-01-02,35,135,\"para\n\ngraph\",\n"
				+ "f,1870-01-01,1870-01-02,35,135,\"open";
		rs = new NIHUTimeSpaceCSVIOFilter().read(
				new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "UTF-8", ioError);
		assertEquals(1, rs.length);
		assertEquals("para\n\ngraph", rs[0].getEvents()[0].getData());
		assertEquals("Line 5: the number of columns does not match the header", messages.get(3));
	}
}
