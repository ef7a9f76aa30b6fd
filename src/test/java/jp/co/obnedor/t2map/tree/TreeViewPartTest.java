/*
 * Builds a T2Map on the event thread and gives it a fresh project for each test. The project has
 * three one-record datasets, with d3 in a subproject. Tests call the TreeDragDrop view directly
 * with toggle and moveNode on the event thread, then read back three things: the project's dataset
 * arrays, the order of layers in the layer panel, and layer visibility. The last two tests load
 * .tms files through FileOpenPlugin instead. One of them saves through FileSavePlugin and answers
 * its file chooser from the test thread. close disposes the frame after every test.
 */
package jp.co.obnedor.t2map.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.DatasetTmm;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.ProjectTms;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture;
import jp.co.obnedor.t2map.plugin.io.FileOpenPlugin;
import jp.co.obnedor.t2map.plugin.io.FileSavePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

/**
 * Tree pane rules on a project of two datasets and a subproject of one: check boxes show and hide
 * layers, drag and drop moves datasets and layers, and refuses the root, a drop into itself and a
 * drop onto a dataset; All and None; a save after a move writes the new order.
 */
public class TreeViewPartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private T2Map t2map;
	private ProjectIF project, child;
	private DatasetIF d1, d2, d3;
	private TreeDragDrop tree;
	private TreeCheckNode root, sub;

	@Before
	public void open() throws Exception {
		// the data classes read their bundles in the locale the start sets
		SwingUtilities.invokeAndWait(() -> t2map = new T2Map());
		// Each dataset holds one record lasting ten days from the given Julian day.
		d1 = dataset("a", 2451545);
		d2 = dataset("b", 2451600);
		d3 = dataset("c", 2451700);
		project = new ProjectTms(new DatasetIF[] { d1, d2 });
		child = new ProjectTms(new DatasetIF[] { d3 });
		project.setProjects(new ProjectIF[] { child });
		SwingUtilities.invokeAndWait(() -> t2map.setProject(project));
		tree = (TreeDragDrop) t2map.getTree().getViewport().getView();
		root = (TreeCheckNode) tree.getModel().getRoot();
		// The root lists d1 and d2 at indexes 0 and 1, so the subproject node is at index 2.
		sub = (TreeCheckNode) root.getChildAt(2);
	}

	@After
	public void close() {
		t2map.dispose();
	}

	@Test
	public void uncheckedProjectHidesItsDatasetLayers() throws Exception {
		// Unchecking the subproject hides only the layer of its dataset; checking it again shows
		// that layer.
		SwingUtilities.invokeAndWait(() -> tree.toggle(sub));
		assertFalse(layer(d3).isVisible());
		assertTrue(layer(d1).isVisible() && layer(d2).isVisible());
		SwingUtilities.invokeAndWait(() -> tree.toggle(sub));
		assertTrue(layer(d3).isVisible());
	}

	@Test
	public void dropMovesDatasetsAndLayersAndRefusesBadTargets() throws Exception {
		TreeCheckNode n1 = (TreeCheckNode) root.getChildAt(0), n2 = (TreeCheckNode) root.getChildAt(1);
		boolean[] ok = new boolean[5];
		SwingUtilities.invokeAndWait(() -> {
			// An index of -1 appends to the end of the target. Moves 0 and 1 succeed and leave the
			// project with d2 and the child with d3, d1. The next three try to move the root, move
			// the subproject into itself, and drop onto a dataset node, and each is refused.
			ok[0] = tree.moveNode(n2, root, 0);
			ok[1] = tree.moveNode(n1, sub, -1);
			ok[2] = tree.moveNode(root, sub, -1);
			ok[3] = tree.moveNode(sub, sub, -1);
			ok[4] = tree.moveNode(n2, (TreeCheckNode) sub.getChildAt(0), -1);
		});
		assertArrayEquals(new boolean[] { true, true, false, false, false }, ok);
		assertArrayEquals(new DatasetIF[] { d2 }, project.getDatasets());
		assertArrayEquals(new DatasetIF[] { d3, d1 }, child.getDatasets());
		// The layer panel follows the tree order: the root's dataset first, then the subproject's
		// two.
		assertEquals(List.of(d2, d3, d1), layerOrder());
	}

	@Test
	public void allAndNoneCheckEveryShownNodeAndLayersFollow() throws Exception {
		// uncheckAll clears the project and subproject boxes too, and every layer goes hidden.
		SwingUtilities.invokeAndWait(() -> t2map.getTree().uncheckAll());
		assertFalse(root.isSelected() || sub.isSelected());
		assertEquals(List.of(false, false, false), visible());
		SwingUtilities.invokeAndWait(() -> t2map.getTree().checkAll());
		assertEquals(List.of(true, true, true), visible());
	}

	@Test
	public void saveAfterMoveWritesTheNewOrder() throws Exception {
		FileOpenPlugin op = new FileOpenPlugin();
		op.init(t2map, T2Map.getPluginManager());
		// The sample project has kyoto and nara at the root and a subproject named child with one
		// dataset.
		ProjectIF p = AnalysisFixture.onEventThread(() -> op.open(new File(getClass().getResource("/tms/sample.tms").toURI())));
		SwingUtilities.invokeAndWait(() -> {
			t2map.setProject(p);
			TreeDragDrop t = (TreeDragDrop) t2map.getTree().getViewport().getView();
			TreeCheckNode r = (TreeCheckNode) t.getModel().getRoot();
			// The first move swaps the two root datasets. The second takes the child's dataset up
			// to the root, where it becomes index 3 after the subproject. The third moves that
			// same node to the end of its own parent and must still succeed.
			t.moveNode((TreeCheckNode) r.getChildAt(1), r, 0); // nara above kyoto
			t.moveNode((TreeCheckNode) r.getChildAt(2).getChildAt(0), r, -1); // child's dataset to the root
			assertTrue(t.moveNode((TreeCheckNode) r.getChildAt(3), r, -1)); // to the end of its own parent
		});
		CountDownLatch saved = new CountDownLatch(1);
		// as the menu does, on the event thread
		SwingUtilities.invokeLater(() -> {
			new FileSavePlugin().save(t2map, p);
			saved.countDown();
		});
		JFileChooser c = null;
		// Polls every 100 ms for a showing dialog whose content pane starts with a JFileChooser.
		while (c == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
					c = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		JFileChooser chooser = c;
		// Choosing the file and approving run on the event thread, as they would from the dialog.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(new File(tmp.getRoot(), "sample.tms"));
			chooser.approveSelection();
		});
		assertTrue(saved.await(30, TimeUnit.SECONDS));
		// The saved project lists nara, kyoto and the moved child.tmm in that order, then the
		// subproject file. The subproject file written beside it no longer has any Dataset, since
		// its only dataset moved out.
		assertTrue(Files.readString(new File(tmp.getRoot(), "sample.tms").toPath()).matches("(?s).*nara.tmm.*kyoto.tmm.*child.tmm.*sub/child.tms.*"));
		assertFalse(Files.readString(new File(tmp.getRoot(), "sub/child.tms").toPath()).contains("Dataset"));
	}

	@Test
	public void aDatasetThatFailsToLoadLeavesTheOthersInPlace() throws Exception {
		// The resource directory in slash form, so the paths written into the .tms compare as
		// plain text with the DOM values below.
		String dir = new File(getClass().getResource("/tms/sample.tms").toURI()).getParent().replace('\\', '/') + "/";
		File tms = tmp.newFile("gap.tms");
		// The first dataset points to a file that does not exist, and kyoto and nara follow with
		// absolute paths.
		Files.writeString(tms.toPath(), "<Mapspace><Name>gap</Name>"
				+ "<Domain><StartT>1868-01-01T00:00:00Z</StartT><EndT>1872-01-01T00:00:00Z</EndT></Domain>"
				+ "<Dataset><LocalFilePath>missing.tmm</LocalFilePath></Dataset>"
				+ "<Dataset><LocalFilePath>" + dir + "kyoto.tmm</LocalFilePath></Dataset>"
				+ "<Dataset><LocalFilePath>" + dir + "nara.tmm</LocalFilePath></Dataset></Mapspace>");
		FileOpenPlugin op = new FileOpenPlugin();
		op.init(t2map, T2Map.getPluginManager());
		ProjectIF p = AnalysisFixture.onEventThread(() -> op.open(tms));
		SwingUtilities.invokeAndWait(() -> {
			t2map.setProject(p);
			TreeDragDrop t = (TreeDragDrop) t2map.getTree().getViewport().getView();
			TreeCheckNode r = (TreeCheckNode) t.getModel().getRoot();
			// With the missing dataset absent from the tree, kyoto is at 0 and nara at 1.
			t.moveNode((TreeCheckNode) r.getChildAt(1), r, 0); // nara above kyoto
		});
		// The project DOM must end with exactly the two loaded paths, in the moved order.
		NodeList paths = p.getDomProject().getElementsByTagName("LocalFilePath");
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < paths.getLength(); i++) {
			l.add(paths.item(i).getTextContent());
		}
		assertEquals(List.of(dir + "nara.tmm", dir + "kyoto.tmm"), l);
	}

	private List<Boolean> visible() {
		return List.of(layer(d1).isVisible(), layer(d2).isVisible(), layer(d3).isVisible());
	}

	private static DatasetIF dataset(String title, long day) throws Exception {
		Record r = new Record();
		JulianDate s = new JulianDate(), e = new JulianDate();
		s.setDatetime(BigDecimal.valueOf(day));
		e.setDatetime(BigDecimal.valueOf(day + 10));
		r.setStartDatetime(s);
		r.setEndDatetime(e);
		// One record and a title; "DefaultLayer" is passed as given.
		return new DatasetTmm(title, "DefaultLayer", new Record[] { r });
	}

	/**
	 * Maps each layer component, in panel order, to the dataset behind its tree node.
	 */
	private List<Object> layerOrder() {
		List<Object> l = new ArrayList<Object>();
		for (Component c : t2map.getLayerPanel().getLayerList().getComponents()) {
			l.add(((LayerPlugin) c).getTreeCheckNode().getUserObject());
		}
		return l;
	}

	private LayerPlugin layer(DatasetIF ds) {
		for (Component c : t2map.getLayerPanel().getLayerList().getComponents()) {
			// Matches by identity, so the layer is found only through the same dataset object;
			// with none, the test fails with an AssertionError.
			if (((LayerPlugin) c).getTreeCheckNode().getUserObject() == ds) {
				return (LayerPlugin) c;
			}
		}
		throw new AssertionError("no layer for " + ds);
	}
}
