/*
 * Runs a numeric mask analysis on one layer: records whose number event satisfies every
 * operator/value condition are merged into time spans and saved as a new dataset. Only layers
 * containing such an event are offered, and MaskAnalyzeDialog in NUMERIC mode collects the
 * conditions and calls analyze. Records are sorted first so adjacent matches can be joined into
 * one span. The spans then pass through LogicalMaskAnalyzePlugin's OR mask with an empty second
 * set before the dataset is created, and the span count is returned.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants.Operator;

public class NumericMaskAnalyzePlugin extends AbstractMaskAnalyzePlugin {

	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(NumericMaskAnalyzePlugin.class, T2Map.LOCALE);
	/**
	 * Event name, read from resources, that marks an event whose data holds the number to test;
	 * matched ignoring case.
	 */
	private static final String EVENT_NUMBER_NAME = rmgr.getString("event.number.name");

	private RecordComparator comparator = new RecordComparator();

	@Override
	protected JDialog getDialog() {
		return new MaskAnalyzeDialog(getT2Map(), this, MaskAnalyzeDialog.Type.NUMERIC);
	}

	/**
	 * Needs at least three arguments typed LayerData, Operator[] and Double[] in that order;
	 * anything else throws IllegalArgumentException.
	 */
	@Override
	public int analyze(Object... args) {
		LayerData layer = null;
		Operator[] opes = null;
		Double[] vals = null;
		if (args.length >= 3) {
			if (args[0] instanceof LayerData) {
				layer = (LayerData) args[0];
			}
			if (args[1] instanceof Operator[]) {
				opes = (Operator[]) args[1];
			}
			if (args[2] instanceof Double[]) {
				vals = (Double[]) args[2];
			}
		}
		if (layer != null && opes != null && vals != null) {
			return analyzeMask(layer, opes, vals);
		} else {
			throw new IllegalArgumentException(
					"Argument mismatched analyzeMask(LayerData, Operator[], Double[]) .");
		}
	}

	/**
	 * A run of consecutive matching records shares one span record, which starts at the first
	 * match and ends at the latest end seen. For example, sorted records A, B match, C fails and D
	 * matches give spans A–B and D, returning 2. No dataset is created and 0 is returned when the
	 * layer has no records.
	 */
	public int analyzeMask(LayerData layer, Operator[] opes, Double[] vals) {

		Set<Record> list = new HashSet<Record>();

		if (layer != null && layer.getDataset().hasRecords()) {

			Record startRec = null;
			Record[] records = layer.getDataset().getRecords();

			Arrays.sort(records, comparator);
			for (Record rec : records) {
				boolean compared = false;
				Event[] evts = rec.getEvents();
				if (evts != null) {
					for (Event evt : evts) {
						if (compared = compare(evt, opes, vals)) {
							break;
						}
					}
				}
				if (compared) {
					if (startRec == null) {
						startRec = new Record();
						startRec.setStartDatetime(rec.getStartDatetime());
						list.add(startRec);
					}
					startRec.setEndDatetime(comparator.max(
							startRec.getEndDatetime(), rec.getEndDatetime()));
				} else {
					startRec = null;
				}
			}
			LogicalMaskAnalyzePlugin lmap = new LogicalMaskAnalyzePlugin();
			createDataset(getTitle(layer, opes, vals),
					lmap.analyzeOrMask(list.toArray(new Record[0]), new Record[0]));
		}
		return list.size();
	}

	/**
	 * A record's event passes only if its data parses as a number and every operator/value pair
	 * holds; the loop stops at the first failing pair. Parse errors and empty condition arrays
	 * give false.
	 */
	private boolean compare(Event evt, Operator[] opes, Double[] vals) {

		boolean compared = false;
		if (EVENT_NUMBER_NAME.equalsIgnoreCase(evt.getName())) {
			try {
				double number = Double.parseDouble(evt.getData());
				for (int i = 0; i < opes.length && i < vals.length; i++) {
					compared = AnalyzeConstants.compare(opes[i], number,
							vals[i].doubleValue());
					if (!compared) {
						break;
					}
				}
			} catch (Exception ex) {
			}
		}
		return compared;
	}

	/**
	 * Keeps only layers with at least one record carrying the number event, stopping the scan at
	 * the first one found.
	 */
	@Override
	public LayerData[] getNomalLayerDatas() {
		java.util.List<LayerData> list = new ArrayList<LayerData>();
		LayerData[] layers = super.getNomalLayerDatas();
		for (LayerData layer : layers) {
			boolean numlay = false;
			for (Record rec : layer.getDataset().getRecords()) {
				Event[] evts = rec.getEvents();
				if (evts != null) {
					for (Event evt : evts) {
						if (numlay = EVENT_NUMBER_NAME.equalsIgnoreCase(evt
								.getName())) {
							break;
						}
					}
				}
				if (numlay) {
					break;
				}
			}
			if (numlay) {
				list.add(layer);
			}
		}
		return list.toArray(new LayerData[0]);
	}

	/**
	 * Each condition is formatted as one part with the separator resource before every part but
	 * the first, then wrapped with the layer name.
	 */
	private String getTitle(LayerData layer, Operator[] opes, Double[] vals) {

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < opes.length && i < vals.length; i++) {
			String sep = "";
			if (buf.length() != 0) {
				sep = rmgr.getString("title.format.separator");
			}
			buf.append(rmgr.format("title.format.part", opes[i], vals[i],
					sep));
		}

		return rmgr.format("title.format", layer.getName(), buf.toString());
	}
}
