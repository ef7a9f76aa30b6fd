package jp.co.obnedor.t2map.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapProperties;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.DatasetTmm;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.data.property.PolygonTms;
import jp.co.obnedor.t2map.data.property.PropertiesTms;
import jp.co.obnedor.t2map.plugin.layer.DefaultLayerPlugin;
import jp.co.obnedor.t2map.time.TimeLineData;
import jp.co.obnedor.t2map.tree.TreeCheckNode;

import org.junit.Test;

/**
 * A default layer 450 px wide showing 400 days, set up off screen as image output does: pixel x is
 * day x - 25 of the range, and the first record's bar lies on row y = 30.
 */
public class LayerPluginTest {

	private static final BigDecimal J0 = new BigDecimal("2451544.5");

	@Test
	public void paintsTheRecordsInTheCurrentRange() throws Exception {
		T2Map.LOCALE = Locale.ENGLISH;
		T2Map.properties = new T2MapProperties();
		Record in = record("in", 100), out = record("out", 500);
		DatasetIF ds = new DatasetTmm("a", "DefaultLayer", new Record[] { in, out });
		ds.setProperties(new PropertiesTms());
		ds.getProperties().setPolygon(new PolygonTms());
		ds.getProperties().getPolygon().setFillColor(Color.orange);
		ds.getProperties().getPolygon().setLineColor(Color.red);
		TimeLineData axis = new TimeLineData();
		axis.setCurrentMinMax(J0, J0.add(BigDecimal.valueOf(400)));
		DefaultLayerPlugin layer = new DefaultLayerPlugin();
		layer.setSize(450, 100);
		layer.init(axis, new TreeCheckNode(ds));

		Iterator<LayerPlugin.RecordPlot> it = layer.getProcRecordPlot();
		LayerPlugin.RecordPlot plot = it.next();
		assertEquals(in, plot.record);
		assertFalse(it.hasNext());

		BufferedImage img = paint(layer);
		assertEquals(Color.orange.getRGB(), img.getRGB(130, 32));
		assertEquals(Color.white.getRGB(), img.getRGB(80, 32));
		assertTrue(plot.contains(new Point(130, 32)));

		// Moving the range 50 days later moves the bar 50 px to the left.
		axis.setCurrentMinMax(J0.add(BigDecimal.valueOf(50)), J0.add(BigDecimal.valueOf(450)));
		img = paint(layer);
		assertEquals(Color.orange.getRGB(), img.getRGB(80, 32));
		assertEquals(Color.white.getRGB(), img.getRGB(130, 32));
		assertFalse(plot.contains(new Point(130, 32)));
	}

	private static BufferedImage paint(LayerPlugin layer) {
		BufferedImage img = new BufferedImage(450, 100, BufferedImage.TYPE_INT_RGB);
		layer.paintComponent(img.getGraphics());
		return img;
	}

	/** A record of days day to day + 10 of the range. */
	private static Record record(String id, int day) {
		Record r = new Record();
		r.setId(id);
		JulianDate s = new JulianDate(), e = new JulianDate();
		s.setDatetime(J0.add(BigDecimal.valueOf(day)));
		e.setDatetime(J0.add(BigDecimal.valueOf(day + 10)));
		r.setStartDatetime(s);
		r.setEndDatetime(e);
		return r;
	}
}
