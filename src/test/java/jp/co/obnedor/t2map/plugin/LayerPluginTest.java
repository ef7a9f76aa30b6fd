package jp.co.obnedor.t2map.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.DatasetTmm;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.ProjectTms;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.data.property.PolygonTms;
import jp.co.obnedor.t2map.data.property.PropertiesTms;
import jp.co.obnedor.t2map.layer.LayerPopupMenu;
import jp.co.obnedor.t2map.plugin.layer.DefaultLayerPlugin;
import jp.co.obnedor.t2map.plugin.layer.MaskLayerPlugin;
import jp.co.obnedor.t2map.plugin.layer.NumericLayerPlugin;
import jp.co.obnedor.t2map.plugin.layer.PlotChartLayerPlugin;
import jp.co.obnedor.t2map.time.TimeLineData;
import jp.co.obnedor.t2map.tree.TreeCheckNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Layers 450 px wide showing 400 days, set up off screen as image output does: pixel x is day
 * x - 25 of the range, and the first record's bar lies on row y = 30. The numeric popup is
 * driven in the program's window.
 */
public class LayerPluginTest {

	private static final BigDecimal J0 = new BigDecimal("2451544.5");
	private static T2Map t2map;

	@BeforeClass
	public static void start() throws Exception {
		SwingUtilities.invokeAndWait(() -> t2map = new T2Map());
	}

	@AfterClass
	public static void close() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	public void paintsTheRecordsInTheCurrentRange() throws Exception {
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

		// with no colours in the settings a new layer takes the kind's own
		String[] keys = { DefaultLayerPlugin.PLOT_COLOR_IN_STR, DefaultLayerPlugin.PLOT_COLOR_OUT_STR };
		String[] stored = { T2Map.properties.getProperty(keys[0]), T2Map.properties.getProperty(keys[1]) };
		try {
			T2Map.properties.remove(keys[0]);
			T2Map.properties.remove(keys[1]);
			DatasetIF fresh = new DatasetTmm("b", "DefaultLayer", new Record[] { record("in", 100) });
			new DefaultLayerPlugin().init(axis, new TreeCheckNode(fresh));
			assertEquals(DefaultLayerPlugin.DEFAULT_PLOT_COLOR_IN, fresh.getProperties().getPolygon().getFillColor());
			assertEquals(DefaultLayerPlugin.DEFAULT_PLOT_COLOR_OUT, fresh.getProperties().getPolygon().getLineColor());
		} finally {
			T2Map.properties.put(keys[0], stored[0]);
			T2Map.properties.put(keys[1], stored[1]);
			T2Map.properties.store();
		}
	}

	/**
	 * The other kinds, made as the layer view makes them: the record of days 100..110 changes the
	 * band x 120..140 (the empty band 320..340 stays as background) and moves with the range; a
	 * hit draws in the highlight colour where the kind has one; the mask fills with the Mask tab's
	 * colour.
	 */
	@Test
	public void everyKindDrawsItsRecordWhereTheRangePutsIt() throws Exception {
		T2Map.properties.put(MaskLayerPlugin.PLOT_COLOR_IN, "0 128 0");
		PluginManager pm = T2Map.getPluginManager();
		for (String kind : new String[] { "MaskLayer", "TimeChartLayer", "TimeChartLayer2", "BarChartLayer",
				"PlotChartLayer", "LineChartLayer" }) {
			Record in = record("in", 100, "5");
			TimeLineData axis = new TimeLineData();
			axis.setCurrentMinMax(J0, J0.add(BigDecimal.valueOf(400)));
			LayerPlugin layer = (LayerPlugin) pm.newInstance(pm.getPlugins("LayerPlugin", kind).get("class"));
			layer.setSize(450, 100);
			Record out = record("out", 500, "9");
			layer.init(axis, new TreeCheckNode(new DatasetTmm("a", kind, new Record[] { in, out })));
			assertFalse(kind, same(paint(layer), 120, 320));
			if (kind.equals("MaskLayer")) {
				assertEquals(new Color(0, 128, 0).getRGB(), paint(layer).getRGB(130, 60));
			}

			axis.setCurrentMinMax(J0.add(BigDecimal.valueOf(50)), J0.add(BigDecimal.valueOf(450)));
			BufferedImage img = paint(layer);
			assertFalse(kind, same(img, 70, 320));
			assertTrue(kind, same(img, 120, 320));

			in.setHit(true);
			img = paint(layer);
			boolean found = false;
			for (int x = 70; x < 90; x++) {
				for (int y = 0; y < 100; y++) {
					found |= img.getRGB(x, y) == LayerPlugin.HIGHLIGHT_COLOR.getRGB();
				}
			}
			assertEquals(kind, !kind.equals("MaskLayer") && !kind.equals("TimeChartLayer"), found);
		}
	}

	/**
	 * A bar chart (its scale always holds 0) of values 2, 4, 8 (days 100, 200, 300) and 10 (day
	 * 500, outside 0..400): the popup's scale choices put the top of the 8 bar at the top (visible
	 * range 0..8), a fifth down (all data 0..10) or half way (typed 0..16); one paint after a
	 * range change draws scale and bars alike; the graph change keeps a layer type the plug-in
	 * manager finds.
	 */
	@Test
	public void numericPopupScalesAndChangesTheGraph() throws Exception {
		DatasetIF ds = new DatasetTmm("n", "BarChartLayer", new Record[] { record("a", 100, "2"),
				record("b", 200, "4"), record("c", 300, "8"), record("d", 500, "10") });
		SwingUtilities.invokeAndWait(() -> t2map.setProject(new ProjectTms(new DatasetIF[] { ds })));
		LayerPlugin layer = (LayerPlugin) t2map.getLayerPanel().getLayerList().getComponent(0);
		TimeLineData axis = (TimeLineData) t2map.getTimeAxisData();
		axis.setCurrentMinMax(J0, J0.add(BigDecimal.valueOf(400)));
		PluginResourceManager rmgr = PluginResourceManager.getManager(NumericLayerPlugin.class, T2Map.LOCALE);

		click(layer, rmgr.getString("time.range"));
		assertEquals(0, top(layer), 0.03);
		axis.setCurrentMinMax(J0.add(BigDecimal.valueOf(250)), J0.add(BigDecimal.valueOf(650)));
		assertArrayEquals(pixels(paint(layer)), pixels(paint(layer)));

		axis.setCurrentMinMax(J0, J0.add(BigDecimal.valueOf(400)));
		click(layer, rmgr.getString("all.data"));
		assertEquals(0.2, top(layer), 0.03);

		click(layer, rmgr.getString("arbitrary.input"));
		JDialog dialog = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w.isShowing()
				&& w instanceof JDialog && rmgr.getString("scale.value.input").equals(((JDialog) w).getTitle()))
				.findFirst().get();
		SwingUtilities.invokeAndWait(() -> {
			Component[] c = dialog.getContentPane().getComponents();
			((JTextField) c[1]).setText("16");
			((JTextField) c[3]).setText("0");
			((JButton) c[4]).doClick();
			dialog.dispose();
		});
		assertEquals(0.5, top(layer), 0.03);

		// the bar of a record that starts on the layer's left edge, 25 px (2.5 days at 10 px a day)
		// left of where the shown range starts, is drawn and can be clicked
		BigDecimal edge = J0.add(new BigDecimal("102.5"));
		axis.setCurrentMinMax(edge, edge.add(BigDecimal.valueOf(layer.getWidth() - 50, 1)));
		paint(layer);
		assertTrue(layer.getProcRecordPlot().next().contains(new Point(1, layer.getHeight() - layer.getHeightInsets() - 1)));

		click(layer, PluginResourceManager.getManager(PlotChartLayerPlugin.class, T2Map.LOCALE).getString("name"));
		assertTrue(t2map.getLayerPanel().getLayerList().getComponent(0) instanceof PlotChartLayerPlugin);
		assertEquals(PlotChartLayerPlugin.class.getName(),
				T2Map.getPluginManager().getPlugins("LayerPlugin", ds.getLayerType()).get("class"));
	}

	/**
	 * Durations dragged over a layer (days 100..150, 125..175, 250..300) are measured from the
	 * popup at day 275: 50 focused days and 125 days covered, the overlap counted once; the popup
	 * clears them.
	 */
	@Test
	public void durationsDraggedOverALayerAreMeasuredAndCleared() throws Exception {
		DatasetIF ds = new DatasetTmm("a", "DefaultLayer", new Record[] { record("a", 100) });
		SwingUtilities.invokeAndWait(() -> t2map.setProject(new ProjectTms(new DatasetIF[] { ds })));
		LayerPlugin layer = (LayerPlugin) t2map.getLayerPanel().getLayerList().getComponent(0);
		((TimeLineData) t2map.getTimeAxisData()).setCurrentMinMax(J0, J0.add(BigDecimal.valueOf(400)));
		int[][] drags = { { 100, 150 }, { 125, 175 }, { 250, 300 } };
		SwingUtilities.invokeAndWait(() -> {
			for (int[] d : drags) {
				layer.dispatchEvent(mouse(layer, MouseEvent.MOUSE_PRESSED, d[0], false));
				layer.dispatchEvent(mouse(layer, MouseEvent.MOUSE_DRAGGED, d[1], false));
				layer.dispatchEvent(mouse(layer, MouseEvent.MOUSE_RELEASED, d[1], false));
			}
			layer.showPopupMenu(mouse(layer, MouseEvent.MOUSE_PRESSED, 275, true));
		});
		PluginResourceManager rmgr = PluginResourceManager.getManager(LayerPopupMenu.class, T2Map.LOCALE);
		List<Integer> days = new ArrayList<Integer>();
		SwingUtilities.invokeAndWait(() -> {
			find(layer.popupMenu.getComponents(), rmgr.getString("time.measure")).doClick();
			for (Window w : Window.getWindows()) {
				if (w instanceof TimeMeasureDialog && w.isShowing()) {
					for (JLabel l : labels((TimeMeasureDialog) w)) {
						String n = l.getText().replaceAll("\\D", "");
						if (n.length() > 0) {
							days.add(Integer.valueOf(n));
						}
					}
					w.dispose();
				}
			}
		});
		assertEquals(2, days.size());
		assertEquals(50, days.get(0), 1);
		assertEquals(125, days.get(1), 1);

		click(layer, rmgr.getString("duration.clear"));
		assertEquals(0, t2map.getDurations().length);
		layer.popupMenu.setVisible(false);
	}

	/** A left button event at the pixel of day over the layer, or a popup trigger. */
	private static MouseEvent mouse(LayerPlugin layer, int id, int day, boolean popup) {
		int x = layer.julianToPixel(J0.add(BigDecimal.valueOf(day)), J0, J0.add(BigDecimal.valueOf(400)));
		return new MouseEvent(layer, id, 0, popup ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, 20, 1, popup,
				popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
	}

	private static List<JLabel> labels(Container c) {
		List<JLabel> l = new ArrayList<JLabel>();
		for (Component x : c.getComponents()) {
			if (x instanceof JLabel) {
				l.add((JLabel) x);
			} else if (x instanceof Container) {
				l.addAll(labels((Container) x));
			}
		}
		return l;
	}

	/** Clicks the popup item of that text, in a submenu too. */
	private static void click(LayerPlugin layer, String text) throws Exception {
		JMenuItem item = find(layer.popupMenu.getComponents(), text);
		SwingUtilities.invokeAndWait(item::doClick);
	}

	private static JMenuItem find(Component[] cs, String text) {
		for (Component c : cs) {
			JMenuItem i = c instanceof JMenu ? find(((JMenu) c).getMenuComponents(), text) : null;
			if (i != null || (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))) {
				return i != null ? i : (JMenuItem) c;
			}
		}
		return null;
	}

	/** The top of the third record's bar (day 305 in 0..400), as a part of the plot area's height. */
	private static double top(LayerPlugin layer) throws Exception {
		paint(layer);
		Iterator<LayerPlugin.RecordPlot> it = layer.getProcRecordPlot();
		it.next();
		it.next();
		LayerPlugin.RecordPlot plot = it.next();
		int x = layer.julianToPixel(J0.add(BigDecimal.valueOf(305)), J0, J0.add(BigDecimal.valueOf(400)));
		int y = 0;
		while (y < layer.getHeight() && !plot.contains(new Point(x, y))) {
			y++;
		}
		return (y + 1 - layer.getHeightInsets()) / (double) (layer.getHeight() - 2 * layer.getHeightInsets());
	}

	private static BufferedImage paint(LayerPlugin layer) throws Exception {
		BufferedImage img = new BufferedImage(layer.getWidth(), layer.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> layer.paintComponent(img.getGraphics()));
		return img;
	}

	private static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/** Whether the 20 px wide bands at x1 and x2 look alike. */
	private static boolean same(BufferedImage img, int x1, int x2) {
		int h = img.getHeight();
		return Arrays.equals(img.getRGB(x1, 0, 20, h, null, 0, 20), img.getRGB(x2, 0, 20, h, null, 0, 20));
	}

	/** A record of days day to day + 10 of the range, with a number event if given. */
	private static Record record(String id, int day, String... number) {
		Record r = new Record();
		r.setId(id);
		JulianDate s = new JulianDate(), e = new JulianDate();
		s.setDatetime(J0.add(BigDecimal.valueOf(day)));
		e.setDatetime(J0.add(BigDecimal.valueOf(day + 10)));
		r.setStartDatetime(s);
		r.setEndDatetime(e);
		if (number.length > 0) {
			Event ev = new Event();
			ev.setName("number");
			ev.setData(number[0]);
			r.setEvents(new Event[] { ev });
		}
		return r;
	}
}
