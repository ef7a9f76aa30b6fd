/*
 * Drives each Analysis plug-in through its menu item and dialog on a fresh fixture window, then
 * checks highlights or the dataset appended to the project. Each test fills its dialog inside
 * edtUntilClosed, so the edits and the final click run on the event thread. The project is read
 * only once the dialog is gone. A new dataset is expected at index 4, after the fixture's four.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.all;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.click;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.edtUntilClosed;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.spans;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.TextField;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;

import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants.Operator;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants.Query;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Edit ▸ Analysis: the project search and the three mask analyses, each from its menu item.
 */
public class AnalysisMenuTest {

	private AnalysisFixture f;

	/**
	 * Each test gets a new window and project, because tests set highlights and append datasets
	 * that the next one would otherwise see.
	 */
	@Before
	public void open() throws Exception {
		f = new AnalysisFixture();
	}

	@After
	public void close() {
		f.close();
	}

	@Test
	public void projectSearchHighlightsOrAddsALayerOfTheChosenKind() throws Exception {
		String find = text(ProjectSearchPlugin.class, "find.button");
		JDialog d = f.menu(ProjectSearchPlugin.class, text(ProjectSearchPlugin.class, "search.condition.input.title"));
		edtUntilClosed(d, () -> {
			// The anchored expression matches only the names Battle and Sapporo, the first and
			// third event records.
			all(d, TextField.class).get(0).setText("^(Battle|Sapporo)$");
			click(d, find);
		});
		assertHits(true, false, true, false);

		JDialog d2 = f.menu(ProjectSearchPlugin.class, text(ProjectSearchPlugin.class, "search.condition.input.title"));
		edtUntilClosed(d2, () -> {
			all(d2, TextField.class).get(0).setText("Hanseki");
			click(d2, text(ProjectSearchPlugin.class, "new.layer.title"));
			JComboBox<?> kind = all(d2, JComboBox.class).get(0);
			kind.setSelectedItem("TimeChartLayer");
			kind.setSelectedItem("MaskLayer");
			click(d2, find);
		});
		// Making a new layer leaves every event record unhighlighted. The new mask holds only
		// Hanseki's record at days 300-310.
		assertHits(false, false, false, false);
		DatasetIF found = added();
		assertEquals("MaskLayer", found.getLayerType());
		assertEquals("300-310", spans(found.getRecords()));
	}

	@Test
	public void defaultMaskKeepsTargetRecordsInsideOrOverlappingTheMask() throws Exception {
		JDialog d = f.menu(DefaultMaskAnalyzePlugin.class, text(MaskAnalyzeDialog.class, "DEFAULT.dialog.title"));
		edtUntilClosed(d, () -> {
			// The target is counts and the mask is maskB, which covers 20-400 and 700-900.
			select(d, 0, f.counts);
			select(d, 1, f.maskB);
			click(d, text(MaskAnalyzeDialog.class, "DEFAULT.item.union.true.name"));
			click(d, text(MaskAnalyzeDialog.class, "DEFAULT.button.exec"));
		});
		assertEquals("BarChartLayer", added().getLayerType());
		// 0-30 overlaps 20-400, 120-150 and 330-360 lie inside it, and 800-830 lies inside
		// 700-900. 480-500 meets neither mask span, so it is dropped.
		assertEquals("0-30 120-150 330-360 800-830", spans(added().getRecords()));
	}

	@Test
	public void logicalMaskAndsTwoMasks() throws Exception {
		JDialog d = f.menu(LogicalMaskAnalyzePlugin.class, text(MaskAnalyzeDialog.class, "LOGICAL.dialog.title"));
		edtUntilClosed(d, () -> {
			select(d, 0, f.maskA);
			select(d, 1, f.maskB);
			all(d, JComboBox.class).get(0).setSelectedItem(Query.AND);
			click(d, text(MaskAnalyzeDialog.class, "LOGICAL.button.exec"));
		});
		assertEquals("MaskLayer", added().getLayerType());
		// maskA (0-200, 600-800) AND maskB (20-400, 700-900) leaves their overlaps 20-200 and
		// 700-800.
		assertEquals("20-200 700-800", spans(added().getRecords()));
	}

	@Test
	public void numericMaskJoinsRunsOfRecordsMeetingAllConditions() throws Exception {
		JDialog d = f.menu(NumericMaskAnalyzePlugin.class, text(MaskAnalyzeDialog.class, "NUMERIC.dialog.title"));
		edtUntilClosed(d, () -> {
			select(d, 0, f.counts);
			List<JComboBox> ops = all(d, JComboBox.class);
			List<JTextField> vals = all(d, JTextField.class);
			ops.get(0).setSelectedItem(Operator.GE);
			vals.get(0).setText("5");
			ops.get(1).setSelectedItem(Operator.LT);
			vals.get(1).setText("10");
			click(d, text(MaskAnalyzeDialog.class, "NUMERIC.button.exec"));
		});
		assertEquals("MaskLayer", added().getLayerType());
		// Counts hold 2, 8, 9, 1, 10 over 0-30, 120-150, 330-360, 480-500, 800-830. Only 8 and 9
		// satisfy >=5 and <10, and those two consecutive records join into one span, 120-360.
		assertEquals("120-360", spans(added().getRecords()));
	}

	/**
	 * Compares each event record's highlight flag with the expected value, in fixture order.
	 */
	private void assertHits(boolean... hits) {
		Record[] rs = f.events.getRecords();
		for (int i = 0; i < hits.length; i++) {
			assertEquals("record " + i, hits[i], rs[i].isHit());
		}
	}

	/**
	 * Asserts that the project and the layer panel both grew to five entries, then returns the
	 * newest dataset.
	 */
	private DatasetIF added() {
		DatasetIF[] ds = f.project.getDatasets();
		assertEquals(5, ds.length);
		assertEquals(5, f.t2map.getLayerPanel().getLayerList().getComponentCount());
		return ds[4];
	}

	/**
	 * Selects the row of the list-th JList whose LayerData holds the given dataset, compared by
	 * identity, and fails when no row does.
	 */
	private static void select(JDialog d, int list, DatasetIF ds) {
		JList<?> l = all(d, JList.class).get(list);
		for (int i = 0; i < l.getModel().getSize(); i++) {
			if (((LayerData) l.getModel().getElementAt(i)).getDataset() == ds) {
				l.setSelectedIndex(i);
				return;
			}
		}
		assertFalse("no layer " + ds, true);
	}
}
