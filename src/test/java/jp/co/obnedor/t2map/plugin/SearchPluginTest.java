/*
 * Checks that a jar and its plugins.xml in the configured plug-in folder add a search menu item
 * whose results become project datasets. The test writes the jar and the plugins.xml into a
 * temporary folder. It copies the bundled properties with PLUGIN_DIR pointed there into a
 * temporary user home. It then builds the window on the event thread and clicks the item twice. A
 * second plugins.xml entry gives a save item, which must raise an error dialog.
 */
package jp.co.obnedor.t2map.plugin;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.ErrorDialog;
import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapMenuBar;
import jp.co.obnedor.t2map.plugin.analyzer.AnalysisFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Edit ▸ Search: a jar with its plugins.xml in the PLUGIN_DIR folder adds the item, whose
 * datasets start a project, then join it.
 */
public class SearchPluginTest {

	/**
	 * A fresh temporary folder per test holds the plug-in folder and the substitute home, and is
	 * deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pluginFolderJarAddsItemWhoseDatasetsStartThenJoinTheProject() throws Exception {
		File dir = tmp.newFolder("plugins"), home = tmp.newFolder("home");
		// The class's resource path, such as jp/co/obnedor/t2map/plugin/SampleSearchPlugin.class,
		// also serves as its entry name so a class loader can find it in the jar.
		String cls = SampleSearchPlugin.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "sample.jar")));
				InputStream in = getClass().getClassLoader().getResourceAsStream(cls)) {
			jar.putNextEntry(new JarEntry(cls));
			in.transferTo(jar);
		}
		Files.writeString(new File(dir, "plugins.xml").toPath(), "<plugins><plugin><type>SearchPlugin</type><class>"
				+ SampleSearchPlugin.class.getName() + "</class></plugin>"
				// an entry whose class cannot be made
				+ "<plugin><type>SavePlugin</type><class>" + SavePlugin.class.getName() + "</class></plugin></plugins>");
		// Properties files use ISO-8859-1. Backslashes become forward slashes because replaceAll
		// treats a backslash in the replacement string as an escape.
		String props = new String(getClass().getClassLoader().getResourceAsStream("t2map.properties").readAllBytes(),
				StandardCharsets.ISO_8859_1).replaceAll("(PLUGIN_DIR=).*", "$1" + dir.getPath().replace("\\", "/"));
		new File(home, ".T2Map").mkdir();
		Files.writeString(new File(home, ".T2Map/t2map.properties").toPath(), props, StandardCharsets.ISO_8859_1);
		String oldHome = System.getProperty("user.home");
		// The window is built after the settings file is written under this home, and the old
		// value is restored in finally.
		System.setProperty("user.home", home.getPath());
		T2Map[] t2map = new T2Map[1];
		try {
			SwingUtilities.invokeAndWait(() -> t2map[0] = new T2Map());
			JMenu search = null;
			for (Component c : t2map[0].getJMenuBar().getMenu(1).getMenuComponents()) {
				if (c instanceof JMenu && ((JMenu) c).getText().equals(PluginResourceManager
						.getManager(T2MapMenuBar.class, T2Map.LOCALE).getString("menu.henshu.out.retrieval"))) {
					search = (JMenu) c;
				}
			}
			JMenuItem item = search.getItem(0);
			assertEquals("Sample search", item.getText());
			SwingUtilities.invokeAndWait(item::doClick);
			// The first click starts a project from the plug-in's one dataset. The second adds
			// another, giving two datasets and two layer entries.
			assertEquals(1, t2map[0].getProject().getDatasets().length);
			SwingUtilities.invokeAndWait(item::doClick);
			assertEquals(2, t2map[0].getProject().getDatasets().length);
			assertEquals(2, t2map[0].getLayerPanel().getLayerList().getComponentCount());

			// choosing the entry that cannot be made says so
			JMenu save = (JMenu) t2map[0].getJMenuBar().getMenu(0).getMenuComponent(2);
			JMenuItem broken = save.getItem(save.getItemCount() - 1);
			assertEquals("Abstract save", broken.getText());
			SwingUtilities.invokeLater(broken::doClick);
			AnalysisFixture.dialog(d -> d instanceof ErrorDialog).dispose();
		} finally {
			System.setProperty("user.home", oldHome);
			t2map[0].dispose();
		}
	}
}
