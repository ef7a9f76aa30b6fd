/*
 * Runs main with user.home pointed at a temporary folder and finds the new T2Map frame. It then
 * checks that no error dialog shows, that the properties file was written there, and that the
 * window, tree and layer panel are showing. It also checks that the three menus carry the
 * localized titles and the item counts the plug-ins give. The finally block restores the system
 * properties and disposes the frame even when an assertion fails.
 */
package jp.co.obnedor.t2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.plugin.PluginResourceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program as main does and checks the window, the first-run properties file and the
 * menus the plug-ins fill.
 */
public class T2MapStartTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void startOpensWindowWithFilledMenus() throws Exception {
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getRoot().getPath());
		// a system look and feel that cannot be set leaves the default one
		System.setProperty("swing.systemlaf", "no.such.LookAndFeel");
		T2Map t2map = null;
		try {
			// Frames that exist before main are excluded, so a frame left by another test is not
			// mistaken for the new one.
			List<Frame> before = Arrays.asList(Frame.getFrames());
			T2Map.main(new String[0]);
			// Waits until the events that main queued on the event thread, such as building the
			// window, have run.
			SwingUtilities.invokeAndWait(() -> { });
			for (Frame f : Frame.getFrames()) {
				if (f instanceof T2Map && !before.contains(f)) {
					t2map = (T2Map) f;
				}
			}
			assertNotNull(t2map);
			for (Window w : Window.getWindows()) {
				assertFalse("error dialog at start", w instanceof ErrorDialog && w.isShowing());
			}
			assertTrue(new File(home.getRoot(), ".T2Map/t2map.properties").isFile());
			assertTrue(t2map.isShowing() && t2map.getTree().isShowing()
					&& t2map.getLayerPanel().isShowing());

			PluginResourceManager r = PluginResourceManager.getManager(T2MapMenuBar.class, T2Map.LOCALE);
			JMenuBar bar = t2map.getJMenuBar();
			assertEquals(3, bar.getMenuCount());
			JMenu file = bar.getMenu(0), edit = bar.getMenu(1), help = bar.getMenu(2);
			assertEquals(r.getString("menu.file"), file.getText());
			// Counts are lower bounds where plug-ins may add more items, and exact where the test
			// expects a fixed set.
			assertTrue(items(sub(file, r.getString("menu.file.open"))) >= 1);
			assertTrue(items(sub(file, r.getString("menu.file.import"))) >= 2);
			assertTrue(items(sub(file, r.getString("menu.file.save"))) >= 1);
			// image output, then Exit, directly in File
			assertTrue(items(file) >= 2);
			assertEquals(r.getString("menu.file.exit"),
					file.getItem(file.getItemCount() - 1).getText());
			assertEquals(r.getString("menu.henshu"), edit.getText());
			assertNotNull(sub(edit, r.getString("menu.henshu.out.retrieval")));
			assertEquals(5, items(sub(edit, r.getString("menu.henshu.in.retrieval"))));
			assertEquals(1, items(edit));
			assertEquals(r.getString("menu.help"), help.getText());
			assertEquals(1, items(help));
		} finally {
			System.setProperty("user.home", oldHome);
			System.clearProperty("swing.systemlaf");
			if (t2map != null) {
				t2map.dispose();
			}
		}
	}

	/**
	 * Matches a direct submenu by its exact text, and fails the test rather than returning null
	 * when none matches.
	 */
	private static JMenu sub(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu && text.equals(((JMenu) c).getText())) {
				return (JMenu) c;
			}
		}
		throw new AssertionError("no submenu " + text);
	}

	/** Items that do something; the no.item placeholder has no listener. */
	private static int items(JMenu menu) {
		int n = 0;
		for (Component c : menu.getMenuComponents()) {
			// Submenus are JMenuItem too and are excluded, so only leaf items count.
			if (c instanceof JMenuItem && !(c instanceof JMenu)
					&& ((JMenuItem) c).getActionListeners().length > 0) {
				n++;
			}
		}
		return n;
	}
}
