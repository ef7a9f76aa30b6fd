/*
 * Calls the mask plug-ins' analysis methods directly, without their dialogs, on records built with
 * the fixture's helpers. One fixture window is shared by the whole class and handed to each
 * plug-in through initPlugin before use.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.dataset;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.rec;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.spans;
import static org.junit.Assert.assertEquals;

import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectTms;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants.Operator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the mask analyses: AND, OR and NOT of spans (days from J; the fixture's project
 * runs 0-900), containment, and numeric conditions.
 */
public class MaskRulesTest {

	private static AnalysisFixture f;

	@BeforeClass
	public static void open() throws Exception {
		f = new AnalysisFixture();
	}

	@AfterClass
	public static void close() {
		f.close();
	}

	@Test
	public void andOrNotOfSpansWhereTouchingSpansJoinButDoNotOverlap() {
		LogicalMaskAnalyzePlugin p = new LogicalMaskAnalyzePlugin();
		p.initPlugin(f.t2map);
		Record[] a = { rec(0, 100, null), rec(200, 300, null), rec(400, 500, null) };
		Record[] b = { rec(50, 200, null), rec(300, 350, null), rec(450, 460, null) };
		// Ends touching at 200 and 300 add no overlap to AND but join spans in OR, giving 0-350.
		// NOT complements a within the project's 0-900.
		assertEquals("50-100 450-460", spans(p.analyzeAndMask(a, b)));
		assertEquals("0-350 400-500", spans(p.analyzeOrMask(a, b)));
		assertEquals("100-200 300-400 500-900", spans(p.analyzeNotMask(a)));
		// a record inside a longer one opens no gap within the longer one
		assertEquals("300-900", spans(p.analyzeNotMask(new Record[] { rec(0, 300, null), rec(100, 200, null) })));
	}

	@Test
	public void containmentIsStrictOnlyForAMaskTarget() throws Exception {
		Record[] rs = { rec(0, 100, null), rec(10, 20, null) };
		DatasetIF normal = dataset("n", "DefaultLayer", rs), mask = dataset("m", "MaskLayer", rs);
		// The assertions take l[0], l[1] and l[2] as the normal, mask and "by" datasets, in
		// project order.
		LayerData[] l = DatasetList.getArray(new ProjectTms(new DatasetIF[] { normal, mask,
				dataset("by", "MaskLayer", rec(0, 200, null)) }));
		DefaultMaskAnalyzePlugin p = new DefaultMaskAnalyzePlugin();
		p.initPlugin(f.t2map);
		// The record 0-100 shares start day 0 with the mask 0-200. Both records count for the
		// normal target, but only one counts for the mask target.
		assertEquals(2, p.analyzeMask(l[0], l[2], false));
		assertEquals(1, p.analyzeMask(l[1], l[2], false));
	}

	@Test
	public void numericConditionsAndRunsBrokenByNonNumbers() throws Exception {
		StringBuilder s = new StringBuilder();
		for (Operator o : Operator.values()) {
			for (int v = 1; v <= 3; v++) {
				s.append(AnalyzeConstants.compare(o, (double) v, 2.0) ? 'T' : 'F');
			}
			s.append(' ');
		}
		// Each group is v = 1, 2, 3 against 2 for one operator, in Operator.values() order. FTF,
		// TTF, TFF, FTT and FFT match ==, <=, <, >= and >.
		assertEquals("FTF TTF TFF FTT FFT ", s.toString());

		LayerData[] l = DatasetList.getArray(new ProjectTms(new DatasetIF[] { dataset("n", "BarChartLayer",
				rec(0, 10, null, "number", "1"), rec(10, 20, null, "number", "5"), rec(20, 30, null, "number", "x"),
				rec(30, 40, null, "number", "6"), rec(40, 50, null, "Number", "7")) }));
		NumericMaskAnalyzePlugin p = new NumericMaskAnalyzePlugin();
		p.initPlugin(f.t2map);
		// Under >=5, records 5 and 6 match, and "x" breaks the run between them. The fifth record,
		// keyed Number, still extends 30-40 to 30-50, giving two spans.
		assertEquals(2, p.analyzeMask(l[0], new Operator[] { Operator.GE }, new Double[] { 5.0 }));
		assertEquals("10-20 30-50", spans(p.getDataset().getRecords()));
	}
}
