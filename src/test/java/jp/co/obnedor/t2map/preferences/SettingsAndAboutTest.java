/*
 * Exercises the settings dialog and the About box against one T2Map started with a home folder of
 * its own. start copies the bundled t2map.properties into the temporary home with two plug-in
 * folders set, points user.home there and builds the frame; stop restores user.home and disposes
 * every window. The settings test opens the dialog from the Edit menu, changes a colour and the
 * language choice, presses OK and then reads the properties file that was written.
 */
package jp.co.obnedor.t2map.preferences;

import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.all;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.click;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.dialog;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.edtUntilClosed;
import static jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.NColorChooser;
import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapMenuBar;
import jp.co.obnedor.t2map.plugin.layer.DefaultLayerPlugin;
import jp.co.obnedor.t2map.plugin.layer.DefaultLayerPluginPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Edit ▸ Settings (a General tab and one tab per layer kind, however many plug-in folders; a
 * colour changed through the chooser is stored on OK) and Help ▸ About.
 */
public class SettingsAndAboutTest {

	/**
	 * Class-level, so the home folder lasts across both tests and for the frame built once in
	 * start.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	private static String oldHome;
	private static T2Map t2map;

	/** Starts once, as the program does, with two plug-in folders. */
	@BeforeClass
	public static void start() throws Exception {
		// Read as ISO-8859-1, the properties encoding; the regex keeps the PLUGIN_DIR key and
		// replaces the rest of that line with two folders.
		String props = new String(T2Map.class.getClassLoader().getResourceAsStream("t2map.properties").readAllBytes(),
				StandardCharsets.ISO_8859_1).replaceAll("(PLUGIN_DIR=).*", "$1./a;./b");
		home.newFolder(".T2Map");
		Files.writeString(new File(home.getRoot(), ".T2Map/t2map.properties").toPath(), props, StandardCharsets.ISO_8859_1);
		oldHome = System.getProperty("user.home");
		// Set before the frame exists, so the frame reads and later writes its properties in the
		// temporary home.
		System.setProperty("user.home", home.getRoot().getPath());
		SwingUtilities.invokeAndWait(() -> t2map = new T2Map());
	}

	@AfterClass
	public static void stop() {
		// Restored so that tests run later in the same JVM see the real home.
		System.setProperty("user.home", oldHome);
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	public void settingsShowEveryTabAndOkStoresAChosenColour() throws Exception {
		JMenu edit = t2map.getJMenuBar().getMenu(1);
		// Settings is the last item of the second menu; invokeLater lets the test thread wait for
		// the dialog.
		SwingUtilities.invokeLater(edit.getItem(edit.getItemCount() - 1)::doClick);
		JDialog d = dialog(w -> w instanceof PreferencesDialog);
		JTabbedPane tabs = all(d, JTabbedPane.class).get(0);
		assertEquals(8, tabs.getTabCount());
		assertEquals(text(GeneralPreferences.class, "title"), tabs.getTitleAt(0));
		assertEquals("English (English)", String.valueOf(all((Container) tabs.getComponentAt(0), JComboBox.class).get(0).getItemAt(0)));
		String fill = text(DefaultLayerPluginPreferences.class, "layer.title");
		assertEquals(fill, tabs.getTitleAt(1));

		// The first button of the layer tab opens the colour chooser.
		SwingUtilities.invokeLater(() -> all((Container) tabs.getComponentAt(1), JButton.class).get(0).doClick());
		JDialog chooser = dialog(w -> w instanceof NColorChooser);
		edtUntilClosed(chooser, () -> {
			// RGB 1, 2, 3 must be stored as "1 2 3 255", with the alpha appended.
			all(chooser, JColorChooser.class).get(0).setColor(new Color(1, 2, 3));
			click(chooser, text(NColorChooser.class, "ok.button"));
		});
		// the web browser is a program file
		GeneralPreferences.BrowserFileForm browser = all((Container) tabs.getComponentAt(0), GeneralPreferences.BrowserFileForm.class).get(0);
		SwingUtilities.invokeLater(() -> all(browser, JButton.class).get(0).doClick());
		JFileChooser fc = all(dialog(w -> !all(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
		// The browser field's chooser must allow files to be picked, not only folders.
		assertTrue(fc.isFileSelectionEnabled());
		edtUntilClosed((JDialog) SwingUtilities.getWindowAncestor(fc), fc::cancelSelection);

		// with no language folder for the current language none is chosen, and the language stays
		SwingUtilities.invokeAndWait(() -> all((Container) tabs.getComponentAt(0), JComboBox.class).get(0).setSelectedItem(null));
		edtUntilClosed(d, () -> click(d, text(PreferencesDialog.class, "ok.button")));
		String stored = Files.readString(new File(home.getRoot(), ".T2Map/t2map.properties").toPath());
		// The stored file is passed as the failure message, so a miss shows what was actually
		// written.
		assertTrue(stored, stored.contains(DefaultLayerPlugin.PLOT_COLOR_IN_STR + "=1 2 3 255"));
		assertTrue(stored, stored.contains("jp.co.obnedor.t2map.T2Map.LOCALE=en"));
	}

	@Test
	public void aboutShowsTheTextOfTheBundle() throws Exception {
		JMenu help = t2map.getJMenuBar().getMenu(2);
		// About is the first item of the third menu.
		SwingUtilities.invokeLater(help.getItem(0)::doClick);
		JDialog d = dialog(w -> !all(w, JOptionPane.class).isEmpty());
		assertEquals(text(T2MapMenuBar.class, "help.title"), d.getTitle());
		String message = String.valueOf(all(d, JOptionPane.class).get(0).getMessage());
		assertTrue(message, message.startsWith(text(T2MapMenuBar.class, "help.word1")));
		// The help.copy text must sit on a line of its own, followed by an empty line.
		assertTrue(message, message.contains("\n" + text(T2MapMenuBar.class, "help.copy") + "\n\n"));
		// Disposed on the event thread, because the frame is shared by both tests.
		SwingUtilities.invokeAndWait(d::dispose);
	}
}
