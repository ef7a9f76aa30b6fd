/*
 * Tests the image output dialog of DefaultImageOutputPlugin on the analysis fixture's window.
 * output opens the dialog through the File menu and fills in a 1000-day range and a 900-pixel
 * width; each test then drives one target: file, clipboard, preview or print. assertImage paints
 * the visible layers again with DefaultLayerPainter over the same range, and for each record plot
 * checks that the produced image shows the dataset's colour at the record's mid time within that
 * layer's band. toFile answers the chooser and any overwrite question while it polls for the
 * dialog to close.
 */
package jp.co.obnedor.t2map.plugin.printer;

import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.all;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.click;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.dialog;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.edtUntilClosed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.PrintServiceLookup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.LayerPainter;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture;
import jp.co.obnedor.t2map.plugin.analyzer.DatasetList;
import jp.co.obnedor.t2map.time.TimeLineData;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.utility.TextValidator;

import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File ▸ image output on the analysis fixture's window (a default, a bar chart and two mask layers,
 * each dataset in a colour of its own), under Xvfb: every target of the dialog gives the image of
 * the selected layers, with each record where its layer plug-in draws it.
 */
public class ImageOutputTest {

	/**
	 * The range runs from 50 days before AnalysisFixture.J to 950 after, so 1000 days are spread
	 * over the 900-pixel width.
	 */
	private static final String FROM = date(-50), TO = date(950);
	private static final int WIDTH = 900;
	/**
	 * open indexes this array by dataset order, so it needs one entry for each of the fixture's
	 * datasets.
	 */
	private static final Color[] COLORS = { new Color(220, 0, 0), new Color(0, 0, 230),
			new Color(0, 170, 0), new Color(200, 0, 200) };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AnalysisFixture f;

	@Before
	public void open() throws Exception {
		f = new AnalysisFixture();
		DatasetIF[] ds = f.project.getDatasets();
		for (int i = 0; i < ds.length; i++) {
			// Fill and line get the same colour, so whichever one a layer plug-in draws, the
			// record's pixels match the colour assertImage looks for.
			ds[i].getProperties().getPolygon().setFillColor(COLORS[i]);
			ds[i].getProperties().getPolygon().setLineColor(COLORS[i]);
		}
	}

	@After
	public void close() {
		f.close();
	}

	@Test
	public void fileWritesEveryOfferedSuffixAndAsksBeforeOverwriting() throws Exception {
		JDialog d = output();
		// This first dialog only supplies the list of offered suffixes and is then cancelled;
		// toFile opens a new dialog for each suffix.
		JComboBox<?> cb = all(d, JComboBox.class).get(0);
		List<String> sfxs = new ArrayList<String>();
		for (int i = 0; i < cb.getItemCount(); i++) {
			sfxs.add((String) cb.getItemAt(i));
		}
		assertTrue(sfxs.contains("png") && sfxs.contains("jpg") && sfxs.contains("emf"));
		edtUntilClosed(d, () -> click(d, text("button.cancel")));
		for (String sfx : sfxs) {
			File out = new File(tmp.getRoot(), "out." + sfx);
			// null means no overwrite question was asked. The base name out is given, and the
			// suffix is added, since out.<sfx> is what gets read back.
			assertNull(toFile(sfx, new File(tmp.getRoot(), "out")));
			// JPEG is lossy
			assertImage("emf".equals(sfx) ? emf(out) : ImageIO.read(out), "jpg".equals(sfx) ? 70 : 24, true);
		}
		// Writing out.png a second time, now naming the full file, must ask the overwrite question
		// with that file in its message.
		File png = new File(tmp.getRoot(), "out.png");
		assertEquals(message("file.overwrite.message", png), toFile("png", png));
	}

	@Test
	public void clipboardHoldsTheImageWithoutTimeAxis() throws Exception {
		JDialog d = output();
		edtUntilClosed(d, () -> {
			click(d, text("item.scale.false.name"));
			click(d, text("item.target.clip.name"));
			click(d, text("button.output"));
		});
		// Tolerance 0, because the clipboard keeps exact pixels; with the scale option off, no
		// black axis row may appear.
		assertImage((BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null)
				.getTransferData(DataFlavor.imageFlavor), 0, false);
	}

	@Test
	public void previewShowsTheShownLayers() throws Exception {
		// Hides the fourth entry of the layer list. The dialog then preselects only the first
		// three, and assertImage, which keeps only visible layers, skips the same one.
		SwingUtilities.invokeAndWait(() -> f.t2map.getLayerPanel().getLayerList().getComponent(3).setVisible(false));
		JDialog d = output();
		assertArrayEquals(new int[] { 0, 1, 2 }, all(d, JList.class).get(0).getSelectedIndices());
		// invokeLater keeps the test thread free to find the preview window while the click is
		// being handled.
		SwingUtilities.invokeLater(() -> click(d, text("button.preview")));
		JDialog p = dialog(x -> x instanceof ImagePreviewDialog);
		// The preview's first label carries the image as an ImageIcon; it must match exactly and
		// include the axis.
		assertImage((BufferedImage) ((ImageIcon) all(p, JLabel.class).get(0).getIcon()).getImage(), 0, true);
		edtUntilClosed(p, p::dispose);
		// Closing the preview must leave the output dialog open.
		assertTrue(d.isShowing());
	}

	@Test
	public void badDateStopsOutputAndPrintWithoutServiceSaysSo() throws Exception {
		// Runs only where no print service accepts the plug-in's flavour, so the no-service
		// message is expected instead of a real print job.
		assumeTrue(PrintServiceLookup.lookupPrintServices(DefaultImagePrinterPlugin.DEFAULT_FLAVOR, null).length == 0);
		JDialog d = output();
		JTextField from = all(d, JTextField.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// An invalid month, so output must be refused and the field coloured with the
			// validator's NG colour.
			from.setText("1868-13-01");
			click(d, text("item.target.print.name"));
			click(d, text("button.output"));
		});
		assertEquals(TextValidator.NG, from.getBackground());
		SwingUtilities.invokeAndWait(() -> from.setText(FROM));
		// With a valid date, the print target reaches the service lookup and reports the result in
		// an option pane.
		SwingUtilities.invokeLater(() -> click(d, text("button.output")));
		JDialog m = dialog(x -> !all(x, JOptionPane.class).isEmpty());
		assertEquals(message("print.noservice.message"), all(m, JOptionPane.class).get(0).getMessage());
		edtUntilClosed(m, m::dispose);
		assertTrue(d.isShowing());
	}

	@Test
	public void withoutProjectOnlyAWarning() throws Exception {
		// A second frame with no project: once initPlugin binds the plug-in to it, output must do
		// nothing but warn.
		T2Map[] t = new T2Map[1];
		SwingUtilities.invokeAndWait(() -> t[0] = new T2Map());
		DefaultImageOutputPlugin plugin = new DefaultImageOutputPlugin();
		SwingUtilities.invokeLater(() -> {
			plugin.initPlugin(t[0]);
			plugin.output();
		});
		JDialog m = dialog(x -> !all(x, JOptionPane.class).isEmpty());
		assertEquals(message("output.noproject.message"), all(m, JOptionPane.class).get(0).getMessage());
	}

	/** Clicks File ▸ image output and fills the dates and the width. */
	private JDialog output() throws Exception {
		// The menu item is found by the plug-in's localised name from its bundle, so the lookup
		// follows the current locale.
		String name = AnalysisFixture.text(DefaultImageOutputPlugin.class, "plugin.name");
		for (Component c : f.t2map.getJMenuBar().getMenu(0).getMenuComponents()) {
			if (c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())) {
				// Queued because the click opens the dialog on the event thread, and the test
				// thread must stay free to wait for it.
				SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
			}
		}
		JDialog d = dialog(x -> x instanceof ImageOutputDialog);
		SwingUtilities.invokeAndWait(() -> {
			// Fields are taken by position: the first two text fields are the from and to dates,
			// and the first spinner is the width.
			all(d, JTextField.class).get(0).setText(FROM);
			all(d, JTextField.class).get(1).setText(TO);
			all(d, JSpinner.class).get(0).setValue(WIDTH);
		});
		return d;
	}

	/**
	 * Outputs to a file of the suffix and names it in the chooser; returns the overwrite question
	 * when one is asked (answered yes), otherwise null.
	 */
	private Object toFile(String sfx, File file) throws Exception {
		JDialog d = output();
		SwingUtilities.invokeAndWait(() -> {
			click(d, text("item.target.file.name"));
			all(d, JComboBox.class).get(0).setSelectedItem(sfx);
		});
		// Queued so that the chooser opened by the output can be found from this thread.
		SwingUtilities.invokeLater(() -> click(d, text("button.output")));
		JFileChooser c = all(dialog(x -> !all(x, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
		SwingUtilities.invokeLater(() -> {
			c.setSelectedFile(file);
			c.approveSelection();
		});
		Object q = null;
		// Polls up to 100 times at 100 ms until the output dialog closes. The first option pane's
		// message is recorded and its Yes button pressed; any later pane is neither recorded nor
		// answered.
		for (int i = 0; i < 100 && d.isShowing(); i++) {
			for (Window w : Window.getWindows()) {
				if (q == null && w.isShowing() && w instanceof JDialog && !all((JDialog) w, JOptionPane.class).isEmpty()) {
					q = all((JDialog) w, JOptionPane.class).get(0).getMessage();
					SwingUtilities.invokeLater(() -> click((JDialog) w, "Yes"));
				}
			}
			Thread.sleep(100);
		}
		// Flushes events still pending after the dialog has closed, before the caller reads the
		// file.
		SwingUtilities.invokeAndWait(() -> { });
		return q;
	}

	/**
	 * Finds every record of the selected layers in its dataset's colour, in its layer's band and at
	 * its mid time, and the time axis (a black row in the first band) when it is chosen.
	 */
	private void assertImage(BufferedImage img, int tolerance, boolean axis) throws Exception {
		// The same layers the dialog renders: the visible ones, each set to the output width.
		List<LayerData> layers = new ArrayList<LayerData>();
		for (LayerData l : DatasetList.getArray(f.project, f.t2map.getLayerPanel())) {
			if (l.isVisible()) {
				l.setWidth(WIDTH);
				layers.add(l);
			}
		}
		// the range as the dialog makes it from the dates
		TimeLineData range = new TimeLineData();
		BigDecimal from = julian(FROM), to = julian(TO);
		range.setMin(from);
		range.setMax(to);
		range.setCurrentMinMax(from, to);
		LayerPainter p = new DefaultLayerPainter(range, layers.toArray(new LayerData[0]), T2Map.getPluginManager());
		// each layer is painted once, below the one before
		Graphics2D g = new BufferedImage(p.getSize().width, p.getSize().height, BufferedImage.TYPE_INT_RGB).createGraphics();
		// This reference paint is never read back; the checks below use the layer plug-ins' record
		// plots and pixel mapping as they stand after it.
		SwingUtilities.invokeAndWait(() -> p.paint(g));
		// After painting, the graphics has moved down by the total height, which confirms that
		// every band was painted in turn.
		assertEquals(p.getSize().height, g.getTransform().getTranslateY(), 0);
		assertEquals(p.getSize().width, img.getWidth());
		assertEquals(p.getSize().height, img.getHeight());
		// y is the top of the current layer's band and grows by each layer's height.
		int y = 0;
		for (LayerPlugin l : p.getLayerPlugins()) {
			Color c = ((DatasetIF) l.getTreeCheckNode().getUserObject()).getProperties().getPolygon().getFillColor();
			for (Iterator<LayerPlugin.RecordPlot> it = l.getProcRecordPlot(); it.hasNext();) {
				LayerPlugin.RecordPlot r = it.next();
				// The mid time is (start + end) / 2 in day numbers, so start 10 and end 20 give
				// 15; the layer converts it to a pixel column.
				int x = l.julianToPixel(r.jdStart.getDatetime().add(r.jdEnd.getDatetime()).divide(BigDecimal.valueOf(2)));
				// Passes if any pixel of that column between the band's top and its bottom is
				// within tolerance of the colour.
				assertTrue(l.getName() + " " + r.record, has(img, x, y, y + l.getHeight(), c, tolerance));
			}
			y += l.getHeight();
		}
		boolean row = false;
		// Some row of the first band must be near black at both half and quarter width; requiring
		// two columns keeps a single dark mark from passing as the axis.
		for (int i = 0; i < p.getLayerPlugins()[0].getHeight(); i++) {
			row |= has(img, WIDTH / 2, i, i + 1, Color.black, 40) && has(img, WIDTH / 4, i, i + 1, Color.black, 40);
		}
		assertEquals(axis, row);
	}

	/**
	 * Distance is the sum of the absolute channel differences, so (200,10,5) against (220,0,0)
	 * gives 20+10+5 = 35; y1 is exclusive.
	 */
	private static boolean has(BufferedImage img, int x, int y0, int y1, Color c, int tolerance) {
		for (int y = y0; y < y1; y++) {
			Color p = new Color(img.getRGB(x, y));
			if (Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen())
					+ Math.abs(p.getBlue() - c.getBlue()) <= tolerance) {
				return true;
			}
		}
		return false;
	}

	/** Checks the EMF header and draws the file with FreeHEP's reader. */
	private static BufferedImage emf(File file) throws Exception {
		// EMF is little-endian. The checks cover the header record type at offset 0, the signature
		// at offset 40 and the total size at offset 48, which must equal the file length.
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, b.getInt(0));
		assertEquals(0x464D4520, b.getInt(40));
		assertEquals(file.length(), b.getInt(48));
		// A new TYPE_INT_RGB image starts black, so the canvas is filled white first; otherwise
		// areas the renderer leaves undrawn could pass as the black axis.
		try (InputStream in = new FileInputStream(file)) {
			EMFRenderer r = new EMFRenderer(new EMFInputStream(in));
			BufferedImage img = new BufferedImage(r.getSize().width, r.getSize().height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			r.paint(g);
			return img;
		}
	}

	/**
	 * Formats a message from the output plug-in's bundle in the current locale, as the dialog
	 * builds it.
	 */
	private static String message(String key, Object... args) {
		return PluginResourceManager.getManager(DefaultImageOutputPlugin.class, T2Map.LOCALE).format(key, args);
	}

	private static String text(String key) {
		return AnalysisFixture.text(ImageOutputDialog.class, key);
	}

	private static String date(long day) {
		// Gregorian text for AnalysisFixture.J plus the given number of days.
		return JulianGregorianDate.toGregorian(BigInteger.valueOf(AnalysisFixture.J + day));
	}

	private static BigDecimal julian(String date) {
		try {
			return JulianGregorianDate.toJulian(date);
		} catch (Exception e) {
			// Wraps the checked exception so the conversion can be used in expressions; a bad date
			// fails the test.
			throw new AssertionError(e);
		}
	}
}
