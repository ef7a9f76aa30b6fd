/*
 * Drives the File menu plug-ins against a live T2Map frame and checks the resulting project,
 * datasets, layer list and written files. Each test gets a new frame, built on the event thread in
 * start and disposed in close. Any job that shows a file chooser goes through choose. It starts
 * the job on the event thread, polls the open windows until the chooser dialog shows, fills it in
 * and approves it, then waits for the job and rethrows the job's own failure. answer builds on
 * choose to count and close the confirmation or error dialogs that appear during a save, and
 * project files are opened through open.
 */
package jp.co.obnedor.t2map.plugin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicFileChooserUI;

import jp.co.obnedor.t2map.ErrorDialog;
import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapProgressBarDialog;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectGts;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.ProjectTms;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.OpenPluginException;
import jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.utility.ExtensionFileFilter;
import jp.co.obnedor.t2map.utility.ExtensionFileSaveChooser;
import jp.co.obnedor.t2map.utility.XPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The File menu jobs through the plug-ins, in a T2Map frame (run under Xvfb): open, the three
 * imports, and save followed by a reopen.
 */
public class FileJobsTest {

	/**
	 * A new folder for each test, holding saved projects, rewritten copies and symbolic links;
	 * JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The frame under test, replaced in start and disposed in close, so no test sees another
	 * test's project.
	 */
	private T2Map t2map;

	@Before
	public void start() throws Exception {
		// Built on the event thread because it is a Swing frame; invokeAndWait ensures the field
		// is set before the test body runs.
		SwingUtilities.invokeAndWait(() -> t2map = new T2Map());
		// The project type is static, and the tmm import sets it to 0 (see
		// tmmImportStartsTmsProject), so it is put back to -1 before every test.
		T2Map.setProjectType(-1);
	}

	@After
	public void close() {
		// Disposing the frame keeps its windows from being picked up by the window scans in choose
		// and answer during later tests.
		t2map.dispose();
	}

	@Test
	public void openDrawsEveryDatasetOverTheProjectRange() throws Exception {
		// open only parses the file; setProject installs the result on the frame, so the layer
		// list and the time axis reflect it.
		ProjectIF p = open("/tms/sample.tms");
		SwingUtilities.invokeAndWait(() -> t2map.setProject(p));
		assertTrue(p instanceof ProjectTms);
		assertEquals("Kyoto events", p.getDatasets()[0].getTitle());
		assertEquals(3, p.getDatasets()[0].getRecords().length);
		assertEquals(2, p.getDatasets()[1].getRecords().length);
		assertEquals("Child events", p.getProjects()[0].getDatasets()[0].getTitle());
		// The datasets of the nested project are counted here along with the top-level ones.
		assertEquals(3, t2map.getLayerPanel().getLayerList().getComponentCount());
		// the nested project widens the range
		assertEquals(0, JulianGregorianDate.toJulian("1866-01-01").compareTo(t2map.getTimeAxisData().getMin()));
		assertEquals(0, JulianGregorianDate.toJulian("1874-01-01").compareTo(t2map.getTimeAxisData().getMax()));
		assertTrue(t2map.getTitle().endsWith(file("/tms/sample.tms").getPath()));
		// a .gts project: .gtm datasets, whose XML records go by DatasetGtm's format name, and .gts children
		ProjectIF g = open("/gts/sample.gts");
		assertTrue(g instanceof ProjectGts && g.getProjects()[0] instanceof ProjectGts);
		assertEquals(2, g.getDatasets()[0].getRecords().length);
		// A malformed project file makes open throw OpenPluginException back on the test thread.
		assertThrows(OpenPluginException.class, () -> open("/tms/broken.tms"));
		// an upper-case extension, which the chooser's filter accepts, still opens a .tms project
		File dir = file("/tms/sample.tms").getParentFile();
		// The copy sits in the temporary folder, away from the files it refers to. The regex
		// therefore prefixes the content of each LocalFilePath and MapspaceFile element with the
		// resource folder, so that, for example, x.tmm becomes /…/tms/x.tmm; backslashes are
		// turned into slashes so that a Windows path stays a valid path inside the document.
		File upper = tmp.newFile("SAMPLE.TMS");
		Files.writeString(upper.toPath(), Files.readString(file("/tms/sample.tms").toPath())
				.replaceAll("(<LocalFilePath>|<MapspaceFile>)", "$1" + dir.getPath().replace("\\", "/") + "/"));
		// Compared by exact class rather than instanceof, so the upper-case extension must pick
		// exactly the .tms reader.
		assertSame(ProjectTms.class, open(upper).getClass());
		// a renamed dataset keeps its new title in its document
		DatasetIF kyoto = p.getDatasets()[0];
		// setTitle has to write through to the dataset's DOM, because the XPath below reads the
		// CONTENT attribute of the dc.title META from that document.
		kyoto.setTitle("Kyoto");
		assertEquals("Kyoto", XPath.getValueByXPath(kyoto.getDomDataset(), "/METADATA/META[@NAME='dc.title']/@CONTENT"));
	}

	@Test
	public void csvImportUsesChooserValuesAndStartsProject() throws Exception {
		// Plug-ins are initialised with the frame and the shared plugin manager before use.
		CSVImportPlugin plugin = new CSVImportPlugin();
		plugin.init(t2map, T2Map.getPluginManager());
		// Both values are offered to every combo box in the accessory. This relies on
		// setSelectedItem leaving a non-editable box unchanged for an item it does not list, so
		// the layer box keeps BarChartLayer and the encoding box keeps SHIFT_JIS.
		choose(file("/sjis.csv"), chooser -> {
			for (Component c : chooser.getAccessory().getComponents()) {
				if (c instanceof JTextField) {
					((JTextField) c).setText("Bakumatsu");
				} else if (c instanceof JComboBox) {
					((JComboBox<?>) c).setSelectedItem("BarChartLayer");
					((JComboBox<?>) c).setSelectedItem("SHIFT_JIS");
				}
			}
		}, () -> plugin.open());
		ProjectIF p = t2map.getProject();
		assertTrue(p instanceof ProjectGts);
		DatasetIF ds = p.getDatasets()[0];
		assertEquals("Bakumatsu", ds.getTitle());
		assertEquals("BarChartLayer", ds.getLayerType());
		// The Japanese text reads back correctly only if the SHIFT_JIS choice reached the reader;
		// a wrong charset would garble it.
		assertEquals("大政奉還", ds.getRecords()[0].getEvents()[0].getData());
	}

	@Test
	public void gtmImportJoinsOpenProject() throws Exception {
		ProjectIF p = open("/gts/sample.gts");
		SwingUtilities.invokeAndWait(() -> t2map.setProject(p));
		GTMImportPlugin plugin = new GTMImportPlugin();
		plugin.init(t2map, T2Map.getPluginManager());
		// open returns the project the dataset joined, which must be the installed project and not
		// a new one.
		assertSame(p, AnalysisFixture.onEventThread(() -> plugin.open(file("/gts/osaka.gtm"))));
		assertEquals(2, p.getDatasets().length);
		assertEquals(2, p.getDatasets()[1].getRecords().length);
		// The joined dataset also appears in the frame's layer list.
		assertEquals(2, t2map.getLayerPanel().getLayerList().getComponentCount());
	}

	@Test
	public void tmmImportStartsTmsProject() throws Exception {
		TMMImportPlugin plugin = new TMMImportPlugin();
		plugin.init(t2map, T2Map.getPluginManager());
		// Importing a .tmm with no project open must create a ProjectTms, install it on the frame
		// and set the static project type to 0.
		ProjectIF p = AnalysisFixture.onEventThread(() -> plugin.open(file("/tms/kyoto.tmm")));
		assertTrue(p instanceof ProjectTms);
		assertSame(p, t2map.getProject());
		assertEquals(0, T2Map.getProjectType());
		assertEquals(3, p.getDatasets()[0].getRecords().length);
	}

	@Test
	public void savedProjectsReopenWithSameContent() throws Exception {
		// Both project formats go through the same cycle: save, empty the folder, save again,
		// reopen and compare.
		for (String path : new String[] { "/tms/sample.tms", "/gts/sample.gts" }) {
			ProjectIF p = open(path);
			SwingUtilities.invokeAndWait(() -> t2map.setProject(p));
			assertTrue(p.getDatasets().length > 0);
			// The resource's path is kept under out/, so /tms/sample.tms is saved as
			// tmp/out/tms/sample.tms in a folder that does not yet exist.
			File saved = new File(tmp.getRoot(), "out" + path);
			FileSavePlugin plugin = new FileSavePlugin();
			choose(saved, c -> { }, () -> plugin.save(t2map, p));
			// the same plug-in saves again, into the emptied folder
			Files.walk(saved.getParentFile().toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			choose(saved, c -> { }, () -> plugin.save(t2map, p));
			// The reopened second save must match the first project in class, time range and full
			// content, which shows that a reused plug-in writes a complete project.
			ProjectIF q = open(saved);
			assertSame(p.getClass(), q.getClass());
			assertEquals(0, p.getStartDatetime().compareTo(q.getStartDatetime()));
			assertEquals(0, p.getEndDatetime().compareTo(q.getEndDatetime()));
			assertSameContent(p, q);
		}
		// the descriptor holds one start date
		String tmm = Files.readString(new File(tmp.getRoot(), "out/tms/kyoto.tmm").toPath());
		// A limit of -1 keeps trailing empty strings, so the number of pieces minus one is the
		// exact number of occurrences; one occurrence gives two pieces.
		assertEquals(1, tmm.split("dc.coverage.t.early", -1).length - 1);
	}

	@Test
	public void saveAsksBeforeOverwritingAndReportsFailures() throws Exception {
		ProjectIF p = open("/tms/sample.tms");
		SwingUtilities.invokeAndWait(() -> t2map.setProject(p));
		// The first save writes sample.tms and its dataset files into the temporary root.
		choose(new File(tmp.getRoot(), "sample.tms"), c -> { }, () -> new FileSavePlugin().save(t2map, p));
		File kyoto = new File(tmp.getRoot(), "kyoto.tmm");
		// Marker text that any overwrite of the descriptor would replace.
		Files.writeString(kyoto.toPath(), "kept");
		// a new project file beside the saved one: each closed overwrite question keeps its file
		assertEquals(3, answer(new File(tmp.getRoot(), "other.tms"), JOptionPane.class, this::save));
		assertEquals("kept", Files.readString(kyoto.toPath()));
		// a file that cannot be written is reported, by the project save and by a layer's CSV save
		for (String name : new String[] { "broken.tms", "broken.csv" }) {
			// Each link points into a to/ folder that is never created, so the name exists but
			// opening it for writing fails.
			Files.createSymbolicLink(new File(tmp.getRoot(), name).toPath(), new File(tmp.getRoot(), "to/" + name).toPath());
		}
		// The project save reports the dangling link in exactly one error dialog.
		assertEquals(1, answer(new File(tmp.getRoot(), "broken.tms"), ErrorDialog.class, this::save));
		// The CSVSave constructor itself runs the chooser and writes the first dataset, so
		// constructing it is the whole job.
		assertEquals(1, answer(new File(tmp.getRoot(), "broken.csv"), ErrorDialog.class, () -> new CSVSave(p.getDatasets()[0], t2map)));
	}

	@Test
	public void saveChooserKeepsATypedName() throws Exception {
		// A one-element array lets the event-thread lambdas hand the chooser back.
		ExtensionFileSaveChooser[] c = new ExtensionFileSaveChooser[1];
		SwingUtilities.invokeAndWait(() -> {
			c[0] = new ExtensionFileSaveChooser("sample");
			c[0].addChoosableFileFilter(new ExtensionFileFilter("tms"));
		});
		SwingUtilities.invokeAndWait(() -> {
			((BasicFileChooserUI) c[0].getUI()).setFileName("report");
			c[0].setCurrentDirectory(tmp.getRoot());
		});
		// An empty invokeAndWait flushes the events queued by the directory change before the
		// selection is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(new File(tmp.getRoot(), "report.tms"), c[0].getSelectedFile());
		// a full path typed in another folder names that folder's file
		File other = tmp.newFolder("other"), typed = new File(other, "sample.tms");
		SwingUtilities.invokeAndWait(() -> {
			((BasicFileChooserUI) c[0].getUI()).setFileName(typed.getPath());
			c[0].setSelectedFile(typed);
		});
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(typed, c[0].getSelectedFile());
	}

	@Test
	public void progressDialogShowsAgainForASecondTask() throws Exception {
		// Each count comes only after setVisible returns for that task. If the second showing
		// hangs, the latch stays above zero and the await fails after ten seconds.
		CountDownLatch shown = new CountDownLatch(2);
		// invokeLater, not invokeAndWait, so the test thread can time out instead of blocking on a
		// dialog that never closes.
		SwingUtilities.invokeLater(() -> {
			T2MapProgressBarDialog<Object> d = new T2MapProgressBarDialog<Object>(t2map, true, "t", "m");
			for (int i = 0; i < 2; i++) {
				d.submit(() -> null);
				d.setVisible(true);
				shown.countDown();
			}
		});
		assertTrue(shown.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Compares two projects recursively. For each dataset it checks the layer type, then for each
	 * record the id, the start and end instants, the start time zone, the first location point
	 * within 1e-9 and the name and data of every event; then it does the same for the child
	 * projects, in order.
	 */
	private static void assertSameContent(ProjectIF p, ProjectIF q) throws Exception {
		assertEquals(p.getTitle(), q.getTitle());
		DatasetIF[] a = p.getDatasets(), b = q.getDatasets();
		// the titles, in order
		assertEquals(Arrays.toString(a), Arrays.toString(b));
		// The a != null guard covers datasets that are null on both sides: Arrays.toString gives
		// "null" for both, so the check above has passed and the loop is skipped.
		for (int i = 0; a != null && i < a.length; i++) {
			assertEquals(a[i].getLayerType(), b[i].getLayerType());
			Record[] r = a[i].getRecords(), s = b[i].getRecords();
			assertEquals(r.length, s.length);
			for (int j = 0; j < r.length; j++) {
				assertEquals(r[j].getId(), s[j].getId());
				// compareTo rather than equals, so values equal in number but written with a
				// different scale still match.
				assertEquals(0, r[j].getStartDatetime().getDatetime().compareTo(s[j].getStartDatetime().getDatetime()));
				assertEquals(0, r[j].getEndDatetime().getDatetime().compareTo(s[j].getEndDatetime().getDatetime()));
				assertEquals(r[j].getStartDatetime().getTimezone(), s[j].getStartDatetime().getTimezone());
				// A record without a location must still have none after the round trip.
				if (r[j].getLocation() == null) {
					assertNull(s[j].getLocation());
				} else {
					assertEquals(r[j].getLocation().getPointsLongLaties()[0].getLatitude(),
							s[j].getLocation().getPointsLongLaties()[0].getLatitude(), 1e-9);
					assertEquals(r[j].getLocation().getPointsLongLaties()[0].getLongitude(),
							s[j].getLocation().getPointsLongLaties()[0].getLongitude(), 1e-9);
				}
				assertEquals(r[j].getEvents().length, s[j].getEvents().length);
				for (int k = 0; k < r[j].getEvents().length; k++) {
					assertEquals(r[j].getEvents()[k].getName(), s[j].getEvents()[k].getName());
					assertEquals(r[j].getEvents()[k].getData(), s[j].getEvents()[k].getData());
				}
			}
		}
		// The child projects' string forms are compared first; this also matches a null array on
		// both sides before the recursion.
		ProjectIF[] c = p.getProjects(), d = q.getProjects();
		assertEquals(Arrays.toString(c), Arrays.toString(d));
		for (int i = 0; c != null && i < c.length; i++) {
			assertSameContent(c[i], d[i]);
		}
	}

	private ProjectIF open(String resource) throws Exception {
		return open(file(resource));
	}

	/**
	 * A new FileOpenPlugin is bound to the frame for each call; the open runs through
	 * AnalysisFixture.onEventThread, and its result is returned.
	 */
	private ProjectIF open(File f) throws Exception {
		FileOpenPlugin op = new FileOpenPlugin();
		op.init(t2map, T2Map.getPluginManager());
		return AnalysisFixture.onEventThread(() -> op.open(f));
	}

	private File file(String resource) throws Exception {
		// Converting through a URI decodes escaped characters such as spaces; a missing resource
		// makes getResource return null and this line throw.
		return new File(getClass().getResource(resource).toURI());
	}

	/**
	 * Saves whatever project the frame currently holds; used as the job given to answer.
	 */
	private void save() {
		new FileSavePlugin().save(t2map, t2map.getProject());
	}

	/**
	 * Runs the save on the event thread and names file in its chooser, closing every question of
	 * the given kind that shows meanwhile; returns how many showed.
	 */
	private int answer(File file, Class<?> question, Runnable save) throws Exception {
		// A FutureTask lets the polling loop see when the save has ended, including when it ended
		// by throwing.
		FutureTask<Void> t = new FutureTask<>(save, null);
		int n = 0;
		// choose's job only queues the save and returns, so choose gives back control as soon as
		// it has approved the chooser the save shows. The save keeps running while its questions
		// are closed below.
		choose(file, c -> { }, () -> SwingUtilities.invokeLater(t));
		// Polls up to 300 times at 100 ms, about 30 seconds, and stops once the save is done.
		for (int i = 0; i < 300 && !t.isDone(); i++) {
			for (Window w : Window.getWindows()) {
				// Matches either a dialog of the given class, such as ErrorDialog, or a dialog
				// that contains that component, such as the JOptionPane inside a question dialog.
				if (w.isShowing() && w instanceof JDialog && (question.isInstance(w)
						|| !AnalysisFixture.all((JDialog) w, question).isEmpty())) {
					n++;
					// WINDOW_CLOSING closes the dialog the way the title bar's close button does,
					// without picking any of its options.
					SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
				}
			}
			Thread.sleep(100);
		}
		return n;
	}

	/**
	 * A Runnable that may throw checked exceptions, so jobs can call open and save methods
	 * directly.
	 */
	interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs job on another thread and answers the file chooser it shows as a person would: setup,
	 * then the file, then approve.
	 */
	private static void choose(File f, Consumer<JFileChooser> setup, Job job) throws Exception {
		// The FutureTask keeps the job's exception so that get can hand it back.
		FutureTask<Void> t = new FutureTask<>(() -> {
			job.run();
			return null;
		});
		// Queued rather than run, because the job blocks on the chooser it shows and this thread
		// must stay free to answer it.
		SwingUtilities.invokeLater(t); // on the event thread, as the menus run it
		JFileChooser chooser = null;
		// Polls up to 200 times at 100 ms for a showing dialog whose first content component is a
		// file chooser; if several show, the last one found in a pass is used.
		for (int i = 0; chooser == null && i < 200; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
					chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		JFileChooser c = chooser;
		// Setup runs before the file is set and approved, so the accessory choices are in place
		// when approveSelection ends the dialog.
		SwingUtilities.invokeAndWait(() -> {
			setup.accept(c);
			c.setSelectedFile(f);
			c.approveSelection();
		});
		try {
			// Waits at most 30 seconds for the job to finish after approval; a TimeoutException
			// fails the test.
			t.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Rethrows the job's own exception rather than the wrapper, so tests can assert on its
			// type.
			throw (Exception) e.getCause();
		}
	}
}
