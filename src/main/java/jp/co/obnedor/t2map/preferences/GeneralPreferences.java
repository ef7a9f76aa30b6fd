/*
 * Builds the general settings tab from T2Map.properties and puts edits back into it. init, also
 * run by initValue, rebuilds three bordered sections: plugin directories, browser path and UI
 * language. Each section is kept in a field that the save methods later walk, picking out form
 * rows by their type. save copies the rows into properties under fixed keys. Plugin directory rows
 * can be added and removed at runtime, and the section grows or shrinks by 30 pixels per row.
 */
package jp.co.obnedor.t2map.preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.PluginPreferences;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeneralPreferences extends PluginPreferences {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(GeneralPreferences.class);
	private static PluginResourceManager rmgr =
		PluginResourceManager.getManager(GeneralPreferences.class, T2Map.LOCALE);
	private static final String PLUGIN_DIR = "jp.co.obnedor.t2map.T2Map.PLUGIN_DIR";
	private static final String WEBBROWSER_PATH = "jp.co.obnedor.t2map.plugin.LayerPlugin.WEBBROWSER_PATH";
	private static final String LOCALE = "jp.co.obnedor.t2map.T2Map.LOCALE";
	private JPanel pluginDirPanel;
	private JPanel browserpanel;
	private JPanel localepanel;

	protected void init() {
		removeAll();
		log.debug("Initialize GeneralPreferences. : " + T2Map.LOCALE);
		setName(rmgr.getString("title"));
		this.add(getPluginDirPropPanel());
		this.add(getBrowserPropPanel());
		this.add(getLocalePropPanel());
		// The preferred sizes are set after the three getters because each getter is what assigns
		// its panel field.
		this.pluginDirPanel.setPreferredSize(new Dimension(300, 80));
		this.browserpanel.setPreferredSize(new Dimension(300, 50));
		this.localepanel.setPreferredSize(new Dimension(300, 55));
	}

	private JPanel getBrowserPropPanel() {
		browserpanel = new JPanel();
		browserpanel.setLayout(new BoxLayout(browserpanel, BoxLayout.Y_AXIS));
		browserpanel.setBorder(new TitledBorder(rmgr
				.getString("browser.file.name")));

		// A null or empty value leaves the path field blank.
		String file = T2Map.properties.getProperty(WEBBROWSER_PATH);

		browserpanel.add(new BrowserFileForm(file));

		return browserpanel;
	}

	private JPanel getLocalePropPanel() {
		localepanel = new JPanel();
		localepanel.setLayout(new BoxLayout(localepanel, BoxLayout.Y_AXIS));
		localepanel.setBorder(new TitledBorder(rmgr
				.getString("locale.name")));

		ArrayList<LocaleItem> localeItems = new ArrayList<LocaleItem>();
		// The map is a TreeMap keyed by the language name in the current UI locale, so the combo
		// lists languages alphabetically by that name and the same key finds the current language.
		Map<String, LocaleItem> localeMap = getLocaleItem();
		localeItems.addAll(localeMap.values());

		JComboBox localeList = new JComboBox(localeItems.toArray());
		// If the current language has no resource folder the lookup gives null and nothing is
		// selected.
		localeList.setSelectedItem(localeMap.get(T2Map.LOCALE.getDisplayLanguage(T2Map.LOCALE)));

		localepanel.add(localeList);

		return localepanel;
	}

	private Map<String, LocaleItem> getLocaleItem() {
		Map<String, LocaleItem> localeMap = new TreeMap<String, LocaleItem>();
		// The path is relative to the working directory; if it does not exist the map stays empty
		// and the combo has no entries.
		File lib = new File("./lib/resource");
		if (lib.exists()) {
			Locale[] availableLocales = Locale.getAvailableLocales();

			List<Locale> all = Arrays.asList(availableLocales);

			File[] files = lib.listFiles();
			for (int i = 0; i < files.length; i++) {
				String path = files[i].getAbsolutePath();
				// Only the last path segment is kept and used as a bare language code, e.g. a
				// folder named ja becomes new Locale("ja"). Folders that match no available locale
				// are ignored, and of two locales with the same display name only the later one is
				// kept.
				path = path.substring(path.lastIndexOf(File.separatorChar) + 1);
				Locale locale = new Locale(path);

				if (all.contains(locale)) {
					localeMap
							.put(
									locale.getDisplayLanguage(T2Map.LOCALE),
									new LocaleItem(
											locale));
				}
			}
		}
		return localeMap;
	}

	private JPanel getPluginDirPropPanel() {
		pluginDirPanel = new JPanel();
		pluginDirPanel.setLayout(new BoxLayout(pluginDirPanel, BoxLayout.Y_AXIS));
		pluginDirPanel.setBorder(new TitledBorder(rmgr
				.getString("plugin.dir.name")));
		// One row is added per stored directory; when the property is absent only the add button
		// row is shown.
		String[] dirs = T2Map.properties.getProperties(PLUGIN_DIR);

		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				pluginDirPanel.add(new PluginDirForm(dirs[i]));
			}
		}

		JPanel buttonRow = new JPanel();
		buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
		JButton plusButton = new JButton(rmgr
				.getString("plus.button"));
		plusButton.addActionListener(new AbstractAction() {
			/**
			 * serialVersionUID
			 */
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				int num = pluginDirPanel.getComponentCount();
				// The button row is always the last child of pluginDirPanel. Inserting at num - 1
				// keeps new rows above it.
				pluginDirPanel.add(new PluginDirForm(""), num - 1);
				// The height grows from the current laid-out height, 30 pixels per added row.
				pluginDirPanel.setPreferredSize(new Dimension(300, pluginDirPanel.getHeight() + 30));
				updateUI();
			}
		});
		buttonRow.add(plusButton);
		buttonRow.add(Box.createHorizontalGlue());
		pluginDirPanel.add(buttonRow);

		return pluginDirPanel;
	}

	private void removePluginDir(JPanel panel) {
		pluginDirPanel.remove(panel);
		// Mirrors the add button: the section loses 30 pixels of preferred height per removed row.
		pluginDirPanel.setPreferredSize(new Dimension(300, pluginDirPanel.getHeight() - 30));
		updateUI();
	}
	
	/**
	 * Each step reads from a panel field set by init, so init must have run first. Values are only
	 * put into T2Map.properties here, not written to a file.
	 */
	public void save() {
		savePluginDir();
		saveBrowserFile();
		saveLocale();
	}

	private void saveBrowserFile() {
		Component[] comps = browserpanel.getComponents();
		String browserFile = "";
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof BrowserFileForm) {
				// Only the first BrowserFileForm counts; if none is found an empty path is stored.
				browserFile = ((BrowserFileForm) comps[i]).getText();
				break;
			}
		}
		T2Map.properties.put(WEBBROWSER_PATH, browserFile);
	}
	
	private void saveLocale() {
		Component[] comps = localepanel.getComponents();
		// Without a resource folder for the current language nothing is selected, and it stays.
		String loc = T2Map.LOCALE.getLanguage();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof JComboBox) {
				Object item = ((JComboBox)comps[i]).getSelectedItem();
				if (item != null) {
					loc = ((LocaleItem)item).getLocale().getLanguage();
				}
				break;
			}
		}
		if (!T2Map.LOCALE.getLanguage().equals(loc)) {
			// T2Map.LOCALE itself is left unchanged here, so the message is shown whenever the
			// chosen language differs from it.
			JOptionPane.showMessageDialog(this, rmgr.getString("change.locale.message"));
		}
		T2Map.properties.put(LOCALE, loc);
	}
	
	private class LocaleItem {
		private Locale locale;
		public LocaleItem(Locale locale) {
			this.locale = locale;
		}
		public Locale getLocale() {
			return locale;
		}
		public String toString() {
			// Shows the language name in its own language, followed by its name in the UI locale;
			// e.g. Japanese under an English UI reads 日本語 (Japanese).
			return locale.getDisplayLanguage(locale) + " (" + locale.getDisplayLanguage(T2Map.LOCALE) + ")";
		}
	}

	private void savePluginDir() {
		Component[] comps = pluginDirPanel.getComponents();

		String pluginDirs = "";
		int count = 0;
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof PluginDirForm) {
				if (count > 0) {
					pluginDirs += ";";
				}
				// Rows are joined with ; in panel order, empty fields included: rows a, empty, b
				// give a;;b, and no rows give an empty string.
				pluginDirs += ((PluginDirForm)comps[i]).getText();
				count++;
			}
		}
		T2Map.properties.put(PLUGIN_DIR, pluginDirs);
	}

	/**
	 * <p>ブラウザファイル取得フォーム
	 *
	 */
	class BrowserFileForm extends JPanel {
		/**
		 * serialVersionUID
		 */
		private static final long serialVersionUID = 1L;
		private JTextField browserPath;
		
		public String getText() {
			return browserPath.getText();
		}
		
		public BrowserFileForm(String path) {
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			
			browserPath = new JTextField();
			browserPath.setPreferredSize(new Dimension(200, browserPath.getHeight()));
			add(browserPath);
			if (path != null && path.length() > 0) {
				browserPath.setText(path);
			}
			JButton referenceButton = new JButton(rmgr
					.getString("reference.button"));
			referenceButton.addActionListener(new AbstractAction() {
				/**
				 * serialVersionUID
				 */
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					// The chooser opens in the working directory and only files can be picked; on
					// cancel the text field keeps its old value.
					JFileChooser chooser = new JFileChooser(new File("."));
					chooser.setLocale(T2Map.LOCALE);
					chooser.updateUI();
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					int returnVal = chooser.showOpenDialog(GeneralPreferences.this);
					if(returnVal == JFileChooser.APPROVE_OPTION) {
						browserPath.setText(chooser.getSelectedFile().getAbsolutePath());
					}
				}
			});
			add(referenceButton);
		}
	}
	/**
	 * <p>プラグインパス設定フォーム
	 *
	 */
	class PluginDirForm extends JPanel {
		/**
		 * serialVersionUID
		 */
		private static final long serialVersionUID = 1L;
		private JTextField pluginDir;
		
		public String getText() {
			return pluginDir.getText();
		}
		
		public PluginDirForm(String dir) {
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			
			JButton minusButton = new JButton(rmgr
					.getString("minus.button"));
			minusButton.addActionListener(new AbstractAction() {
				/**
				 * serialVersionUID
				 */
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					// Removes this whole row from pluginDirPanel and shrinks the panel again.
					removePluginDir(PluginDirForm.this);
				}
			});
			add(minusButton);
			pluginDir = new JTextField();
			pluginDir.setPreferredSize(new Dimension(200, pluginDir.getHeight()));
			add(pluginDir);
			if (dir != null && dir.length() > 0) {
				pluginDir.setText(dir);
			}
			JButton referenceButton = new JButton(rmgr
					.getString("reference.button"));
			referenceButton.addActionListener(new AbstractAction() {
				/**
				 * serialVersionUID
				 */
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser(new File("."));
					chooser.setLocale(T2Map.LOCALE);
					chooser.updateUI();
					// Same as the browser chooser, but restricted to directories.
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int returnVal = chooser.showOpenDialog(GeneralPreferences.this);
					if(returnVal == JFileChooser.APPROVE_OPTION) {
						pluginDir.setText(chooser.getSelectedFile().getAbsolutePath());
					}
				}
			});
			add(referenceButton);
		}
	}

	@Override
	public void initValue() {
		// Rebuilding through init discards any unsaved edits in the rows and reloads them from
		// T2Map.properties.
		init();
		
	}
}
