package jp.co.obnedor.t2map.plugin.analyzer;

import hgis.timemap.geom.TimeMapGeograhicCoordinates;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.DatasetTmm;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Location;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.ProjectTms;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * The program's window on a project of an event layer (names, numbers, places), a numeric layer and
 * two mask layers, days counted from J; and the clicks of a user on the Analysis menu's dialogs.
 */
public class AnalysisFixture {
	public static final long J = 2403000;
	public T2Map t2map;
	public ProjectIF project;
	public DatasetIF events, counts, maskA, maskB;

	public AnalysisFixture() throws Exception {
		SwingUtilities.invokeAndWait(() -> t2map = new T2Map());
		events = dataset("events", "DefaultLayer", rec(100, 110, "35,135.7", "name", "Battle", "number", "3"),
				rec(300, 310, "35,135.8", "name", "Hanseki", "number", "12"),
				rec(500, 510, "43,141.3", "name", "Sapporo", "number", "5"),
				rec(700, 710, null, "name", "Abolition", "number", "7"));
		counts = dataset("counts", "BarChartLayer", rec(0, 30, null, "number", "2"), rec(120, 150, null, "number", "8"),
				rec(330, 360, null, "number", "9"), rec(480, 500, null, "number", "1"), rec(800, 830, null, "number", "10"));
		maskA = dataset("A", "MaskLayer", rec(0, 200, null), rec(600, 800, null));
		maskB = dataset("B", "MaskLayer", rec(20, 400, null), rec(700, 900, null));
		project = new ProjectTms(new DatasetIF[] { events, counts, maskA, maskB });
		SwingUtilities.invokeAndWait(() -> t2map.setProject(project));
	}

	public void close() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	/** A record of days J+from..J+to at "lat,lon" (or none) with name/value event pairs. */
	public static Record rec(int from, int to, String latLon, String... events) {
		Record r = new Record();
		r.setStartDatetime(jd(J + from));
		r.setEndDatetime(jd(J + to));
		if (latLon != null) {
			String[] p = latLon.split(",");
			Location l = new Location();
			l.setPointsLongLaties(new TimeMapGeograhicCoordinates[] {
					new TimeMapGeograhicCoordinates(Double.parseDouble(p[0]), Double.parseDouble(p[1])) });
			r.setLocation(l);
		}
		Event[] es = new Event[events.length / 2];
		for (int i = 0; i < es.length; i++) {
			es[i] = new Event();
			es[i].setName(events[2 * i]);
			es[i].setData(events[2 * i + 1]);
		}
		r.setEvents(es);
		return r;
	}

	public static JulianDate jd(long day) {
		JulianDate d = new JulianDate();
		d.setDatetime(BigDecimal.valueOf(day));
		return d;
	}

	public static DatasetIF dataset(String title, String type, Record... rs) throws Exception {
		return new DatasetTmm(title, type, rs);
	}

	/** Start days (from J) and end days of the records, in start order. */
	public static String spans(Record[] rs) {
		List<String> l = new ArrayList<String>();
		for (Record r : rs) {
			l.add(r.getStartDatetime().getDatetime().longValue() - J + "-" + (r.getEndDatetime().getDatetime().longValue() - J));
		}
		l.sort((a, b) -> Long.compare(Long.parseLong(a.split("-")[0]), Long.parseLong(b.split("-")[0])));
		return String.join(" ", l);
	}

	/** Clicks the Edit ▸ Analysis item of the plug-in and returns its dialog of that title. */
	public JDialog menu(Class<?> plugin, String title) throws Exception {
		String name = text(plugin, "plugin.name");
		JMenuItem item = item(t2map.getJMenuBar().getMenu(1), name);
		SwingUtilities.invokeLater(item::doClick);
		return dialog(d -> title.equals(d.getTitle()) && all(d, JOptionPane.class).isEmpty());
	}

	public static String text(Class<?> bundle, String key) {
		return PluginResourceManager.getManager(bundle, T2Map.LOCALE).getString(key);
	}

	private static JMenuItem item(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents()) {
			JMenuItem i = c instanceof JMenu ? item((JMenu) c, text) : c instanceof JMenuItem ? (JMenuItem) c : null;
			if (i != null && text.equals(i.getText())) {
				return i;
			}
		}
		return null;
	}

	/** Waits for a showing dialog that matches. */
	public static JDialog dialog(Predicate<JDialog> p) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && p.test((JDialog) w)) {
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/** Runs on the event thread, then waits until the dialog has closed and the menu job ended. */
	public static void edtUntilClosed(JDialog d, Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		for (int i = 0; i < 200 && d.isShowing(); i++) {
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Runs job on the event thread, as the menus run it, and hands on its result or what it threw. */
	public static <T> T onEventThread(Callable<T> job) throws Exception {
		FutureTask<T> t = new FutureTask<>(job);
		SwingUtilities.invokeAndWait(t);
		try {
			return t.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	public static <T> List<T> all(Container c, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)) {
				l.add(type.cast(x));
			}
			if (x instanceof Container) {
				l.addAll(all((Container) x, type));
			}
		}
		return l;
	}

	public static void click(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
