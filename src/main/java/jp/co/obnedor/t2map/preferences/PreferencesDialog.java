/*
 * Modal dialog that shows each preferences panel passed to addPreference as a tab down the left
 * side. OK asks every PluginPreferences tab to save into T2Map.properties, writes the properties
 * out, rebuilds the layer list of the T2Map given to setT2Map, then closes. Cancel closes without
 * saving. Errors while writing are passed to that same T2Map.
 */
package jp.co.obnedor.t2map.preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.PluginPreferences;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: プロパティ設定ダイアログ</p>
 */
public class PreferencesDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(PreferencesDialog.class);
	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(PreferencesDialog.class, T2Map.LOCALE);

	private JTabbedPane tabbedPane;

	public PreferencesDialog() {
		log.debug("Initialize PreferencesDialog.");
		setModal(true);
		setTitle(rmgr.getString("dialog.title"));
		setSize(new Dimension(450, 385));

		// ボタンパネルの作成
		JPanel bottom = new JPanel();
		bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(BorderLayout.SOUTH, bottom);

		// ボタンの設定
		JButton button;
		// Components of the tabbed pane that are not PluginPreferences are skipped.
		Action okAction = new AbstractAction() {
			/**
			 * serialVersionUID
			 */
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				Component[] components = tabbedPane.getComponents();
				for (int i = 0; i < components.length; i++) {
					if (components[i] instanceof PluginPreferences) {
						((PluginPreferences) components[i]).save();
					}
				}
				// Saving every tab first means the stored properties include all edits; the layer
				// list is rebuilt only after the write.
				store();
				refresh();
				setVisible(false);
				dispose();
			}
		};
		// ボタンの作成
		button = new JButton();
		button.setText(rmgr.getString("ok.button"));
		button.addActionListener(okAction);
		bottom.add(button);

		Action cancelAction = new AbstractAction() {
			/**
			 * serialVersionUID
			 */
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		};
		// ボタンの作成
		button = new JButton();
		button.setText(rmgr.getString("cancel.button"));
		button.addActionListener(cancelAction);
		bottom.add(button);

		// タブの設定
		tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		getContentPane().add(BorderLayout.CENTER, tabbedPane);

		// 画面の中央に表示
		Toolkit toolkit = getToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		// setSize runs before this so that getWidth and getHeight are known: a 1920x1080 screen
		// gives (960 - 225, 540 - 192) = (735, 348).
		int posX = (screenSize.width / 2) - (getWidth() / 2);
		int posY = (screenSize.height / 2) - (getHeight() / 2);
		setLocation(posX, posY);
	}

	public void setT2Map(T2Map t2map) {
		this.t2map = t2map;
	}

	private T2Map t2map = null;

	private void refresh() {
		// Without a T2Map or its tree the rebuild is skipped.
		if (this.t2map != null && this.t2map.getTree() != null) {
			this.t2map.getTree().rebuildLayerList();
		}
	}

	private void store() {
		try {
			T2Map.properties.store();
		} catch (FileNotFoundException e) {
			// A failed write is printed and shown in the error dialog; the dialog still closes
			// afterwards.
			e.printStackTrace();
			this.t2map.procError(e);
		} catch (IOException e) {
			e.printStackTrace();
			this.t2map.procError(e);
		}

	}

	public void addPreference(PluginPreferences panel) {
		// JTabbedPane.add(Component) uses the panel's component name as the tab title, taken at
		// the time the panel is added.
		tabbedPane.add(panel);
	}
}
