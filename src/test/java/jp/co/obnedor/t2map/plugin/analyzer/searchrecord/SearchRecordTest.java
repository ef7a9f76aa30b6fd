/*
 * Exercises the record search through its dialog and directly through SearchService with
 * hand-built queries. The dialog test first drags out a period on the time duration selector, and
 * the dialog must open with that period. hits() builds a Query over a one-dataset project with an
 * optional box, period rows and up to two event conditions. It returns the number of records the
 * search highlights.
 */
package jp.co.obnedor.t2map.plugin.analyzer.searchrecord;

import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.J;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.all;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.dataset;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.dialog;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.edtUntilClosed;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.rec;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.spans;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.text;
import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectTms;
import jp.co.obnedor.t2map.layer.TimeDurationSelector;
import jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants.Operator;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Edit ▸ Analysis ▸ Record search from its menu item, and the space, time and attribute rules of
 * the search.
 */
public class SearchRecordTest {

	private AnalysisFixture f;

	@Before
	public void open() throws Exception {
		f = new AnalysisFixture();
	}

	@After
	public void close() {
		f.close();
	}

	@Test
	public void periodComesFromSelectedDurationsAndResultsMakeALayerAndAMask() throws Exception {
		TimeDurationSelector sel = f.t2map.getLayerPanel().getTimeDurationSelector();
		SwingUtilities.invokeAndWait(() -> {
			// The selector converts days J+250 and J+550 to pixels itself, so the drag does not
			// depend on the panel width.
			int x1 = sel.julianToPixel(BigDecimal.valueOf(J + 250)), x2 = sel.julianToPixel(BigDecimal.valueOf(J + 550));
			sel.mousePressed(new MouseEvent(sel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x1, 5, 1, false, MouseEvent.BUTTON1));
			sel.mouseDragged(new MouseEvent(sel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x2, 5, 1, false, MouseEvent.BUTTON1));
			sel.mouseReleased(new MouseEvent(sel, MouseEvent.MOUSE_RELEASED, 0, 0, x2, 5, 1, false, MouseEvent.BUTTON1));
		});
		// The expected dates are read from the stored duration, which passed through the pixel
		// conversion.
		BigDecimal[] span = f.t2map.getDurations()[0];
		SearchRecordDialog d = (SearchRecordDialog) f.menu(SearchRecordPlugin.class, text(SearchRecordPlugin.class, "label.title"));
		assertEquals(1, d.timeTF.size());
		assertEquals(day(span[0]), d.timeTF.get(0)[0].getText());
		assertEquals(day(span[1]), d.timeTF.get(0)[1].getText());

		SwingUtilities.invokeAndWait(() -> {
			d.layerList.setSelectedIndex(0);
			d.strTF1.setText("zzz");
		});
		// invokeLater is used because the warning for "zzz", which matches nothing, is a modal
		// dialog that would block a waiting call.
		SwingUtilities.invokeLater(d.searchBtn::doClick);
		JDialog warn = dialog(w -> !all(w, JOptionPane.class).isEmpty());
		assertEquals(text(SearchRecordPlugin.class, "warn.norecord.message"), all(warn, JOptionPane.class).get(0).getMessage());
		SwingUtilities.invokeAndWait(warn::dispose);

		edtUntilClosed(d, () -> {
			d.strTF1.setText("");
			d.attrCmb1.setSelectedItem("number");
			d.assignCmb1.setSelectedItem(Operator.GE);
			// >=6 matches Hanseki (12, days 300-310) and Abolition (7, days 700-710). Only 300-310
			// lies in the selected 250-550 period.
			d.numTF1.setText("6");
			d.nlRB.doClick();
			d.layerCmb.setSelectedItem("BarChartLayer");
			d.maskCB.doClick();
			// The new-layer choice with BarChartLayer and the ticked mask box make two datasets,
			// appended as the fifth and sixth.
			d.searchBtn.doClick();
		});
		DatasetIF[] ds = f.project.getDatasets();
		assertEquals(6, ds.length);
		assertEquals("BarChartLayer 300-310", ds[4].getLayerType() + " " + spans(ds[4].getRecords()));
		assertEquals("MaskLayer 300-310", ds[5].getLayerType() + " " + spans(ds[5].getRecords()));
	}

	@Test
	public void spaceTimeAndAttributeConditionsAllMustHold() throws Exception {
		// A single period used wherever time is not the condition under test.
		String all = "1866-01-01/1872-01-01";
		// a box from corner 1 (lat 36, long 135) to corner 2 (lat 34, long 137); no place passes
		assertEquals(3, hits(f.events, new double[] { 36, 135, 34, 137 }, all));
		// corner 2 west of corner 1 wraps over 180 degrees
		DatasetIF w = dataset("w", "DefaultLayer", rec(0, 10, "10,179", "n", "a"), rec(0, 10, "10,-179", "n", "b"),
				rec(0, 10, "10,0", "n", "c"));
		// The box runs east from 170 across 180 to -170, so 179 and -179 fall inside and 0 falls
		// outside.
		assertEquals(2, hits(w, new double[] { 20, 170, 0, -170 }, all));
		// periods overlap records [300,310] and [500,510] only when they reach past an end
		assertEquals(0, hits(f.events, null, day(J + 311) + "/" + day(J + 500)));
		// The period 310-501 hits 300-310 and 500-510. The period 311-500 hits neither, so a
		// period ending on a record's start day misses it.
		assertEquals(2, hits(f.events, null, day(J + 310) + "/" + day(J + 501)));
		// Period rows are alternatives: 90-101 adds Battle (100-110) to the two hits above, giving
		// 3.
		assertEquals(3, hits(f.events, null, day(J + 90) + "/" + day(J + 101) + ";" + day(J + 310) + "/" + day(J + 501)));
		// regular expression on the named event AND a number condition
		assertEquals(1, hits(f.events, null, all, new EventQuery("name", null, "^[HS]a"), new EventQuery("number", Operator.GE, "6")));
		// No fixture record has a url event, so this condition fails for every record.
		assertEquals(0, hits(f.events, null, all, new EventQuery("url", null, "a")));
		// a key that is no regular expression matches nothing
		assertEquals(0, hits(f.events, null, all, new EventQuery("name", null, "(")));
	}

	/** Records of ds highlighted by a search of the box (lat1, long1, lat2, long2), periods "from/to;.." and conditions. */
	private static int hits(DatasetIF ds, double[] box, String periods, EventQuery... eqs) throws Exception {
		// setPoint takes longitude first, while box holds (lat, long) pairs, so point1 gets
		// box[1], box[0].
		Query q = new Query();
		q.setLayers(SearchService.getLayerDatas(new ProjectTms(new DatasetIF[] { ds })));
		if (box != null) {
			q.setPoint1(box[1], box[0]);
			q.setPoint2(box[3], box[2]);
		}
		List<JTextField[]> rows = new ArrayList<JTextField[]>();
		// Each "from/to" period becomes a pair of text fields, the same shape as the dialog's time
		// rows.
		for (String p : periods.split(";")) {
			rows.add(new JTextField[] { new JTextField(p.split("/")[0]), new JTextField(p.split("/")[1]) });
		}
		q.setTime(rows);
		EventQuery none = new EventQuery("all", null, "");
		q.setEventQuery1(eqs.length > 0 ? eqs[0] : none);
		q.setEventQuery2(eqs.length > 1 ? eqs[1] : none);
		q.setEventQuery3(none);
		// With highlighting on, search returns the count of highlighted records.
		q.setHighlight(true);
		return new SearchService().search(q);
	}

	private static String day(BigDecimal jd) {
		// Rounds the Julian day half up to a whole day before converting, the same text the dialog
		// showed for the selected period.
		return JulianGregorianDate.toGregorian(jd.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger());
	}

	private static String day(long jd) {
		return day(BigDecimal.valueOf(jd));
	}
}
