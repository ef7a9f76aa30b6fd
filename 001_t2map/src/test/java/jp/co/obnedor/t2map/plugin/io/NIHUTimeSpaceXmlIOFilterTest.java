package jp.co.obnedor.t2map.plugin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetGtm;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectGts;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.utility.Utilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML records file (test resources gts/osaka.xml) and a .gts project that reads it through a
 * .gtm dataset under the format name "XML for HuTime".
 */
public class NIHUTimeSpaceXmlIOFilterTest {

	@BeforeClass
	public static void locale() {
		T2Map.LOCALE = Locale.ENGLISH;
	}

	@Test
	public void writeThenReadKeepsRecords() throws Exception {
		NIHUTimeSpaceXmlIOFilter filter = new NIHUTimeSpaceXmlIOFilter();
		Record[] rs = filter.read(getClass().getResourceAsStream("/gts/osaka.xml"), null);
		rs = filter.read(new ByteArrayInputStream(filter.write(rs)), "UTF-8", null);
		assertEquals(2, rs.length);
		assertEquals("r1", rs[0].getId());
		assertEquals(0, JulianGregorianDate.toJulian("1868-01-06").compareTo(rs[0].getEndDatetime().getDatetime()));
		assertEquals(34.6937, rs[0].getLocation().getPointsLongLaties()[0].getLatitude(), 1e-9);
		assertEquals(135.5023, rs[0].getLocation().getPointsLongLaties()[0].getLongitude(), 1e-9);
		assertEquals("Osaka castle & \"fire\"", rs[0].getEvents()[0].getData());
		assertEquals("number", rs[0].getEvents()[1].getName());
		assertEquals("+09:00", rs[1].getStartDatetime().getTimezone());
		assertEquals("1869-06-17T17:00:00+09:00", JulianGregorianDate.toGregorian(rs[1].getEndDatetime().getDatetime(),
				rs[1].getEndDatetime().getTimezone()));
		assertNull(rs[1].getLocation());
		assertEquals("two\nlines", rs[1].getEvents()[0].getData());
		assertEquals(1, rs[1].getLevel());
		assertEquals("day", Utilities.getDurationVal(rs[1].getMinVisibleTResolution()));
		assertEquals("100year", Utilities.getDurationVal(rs[1].getMaxVisibleTResolution()));
	}

	@Test
	public void gtsProjectLoadsGtmDatasetAndChild() throws Exception {
		File gts = new File(getClass().getResource("/gts/sample.gts").toURI());
		FileOpenPlugin op = new FileOpenPlugin();
		op.init(null, new PluginManager(null));
		ProjectGts project = new ProjectGts();
		project.loadProject(op, gts.getPath(), gts.getParent());
		assertEquals(1, T2Map.getProjectType());
		DatasetIF ds = project.getDatasets()[0];
		assertTrue(ds instanceof DatasetGtm);
		assertEquals("Osaka events", ds.getTitle());
		assertEquals(2, ds.getRecords().length);
		assertTrue(project.getProjects()[0] instanceof ProjectGts);
		// the child's range widens the project's
		assertEquals(0, JulianGregorianDate.toJulian("1860-01-01").compareTo(project.getStartDatetime()));
		// a new project from the datasets, as the imports make it
		ProjectGts made = new ProjectGts(project.getDatasets());
		assertEquals(1, made.getDatasets().length);
		assertTrue(made.getPath().endsWith(".gts"));
	}
}
