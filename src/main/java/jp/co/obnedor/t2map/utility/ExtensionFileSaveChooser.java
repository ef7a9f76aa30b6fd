/*
 * A save dialog that keeps the typed base name and gives it the extension of the current file
 * filter whenever the filter, the directory or the selection changes. The chooser listens to its
 * own property changes. Each event records the name in the text field without its extension.
 * Filter, directory and cleared-selection events rebuild the selected file from the remembered
 * directory, that name and the lowercased filter description. Saving over an existing file needs a
 * Yes in a confirmation dialog.
 */
package jp.co.obnedor.t2map.utility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapFileChooser;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 拡張子を固定化したファイル保存ダイアログを提供するクラス。
 *
 */
public class ExtensionFileSaveChooser extends T2MapFileChooser implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(ExtensionFileSaveChooser.class);
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
	ExtensionFileSaveChooser.class, T2Map.LOCALE);

	/**
	 * 拡張子を固定化したファイル保存ダイアログを生成する
	 *
	 * @param defaultFileName
	 *            デフォルトのファイル名
	 */
	public ExtensionFileSaveChooser(String defaultFileName) {
		log.debug("Initialize ExtensionFileSaveChooser.");
		setLocale(T2Map.LOCALE);
		this.defaultFileName = defaultFileName;
		// With the accept-all filter off, the description that is used as the extension comes from
		// one of the added filters.
		setAcceptAllFileFilterUsed(false);
		// Listening to its own events is what drives propertyChange below.
		addPropertyChangeListener(this);
	}
	
	
	/**
	 * 拡張子を固定化したファイル保存ダイアログを生成する
	 *
	 * @param file
	 *            デフォルト選択ファイル
	 */
	public ExtensionFileSaveChooser(File file) {
		// Without a file the default name is "default".
		this(file != null ? file.getName() : "default");
		if(file != null) {
			setSelectedFile(file);
		}
	}
	
	

	/* (非 Javadoc)
	 * @see javax.swing.JFileChooser#approveSelection()
	 */
	@Override
	public void approveSelection() {
		// With no selection nothing happens and the dialog stays open; an existing file is
		// approved only on Yes.
		if(getSelectedFile() != null) {
			if (getSelectedFile().exists()) {
				int answer = JOptionPane.showConfirmDialog(this,
						rmgr.getString("superscription.message"), rmgr.getString("superscription.message2"),
						JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.YES_OPTION) {
					super.approveSelection();
				}
			} else {
				super.approveSelection();
			}
		}
	}

	/**
	 * Base name used when the name field is empty.
	 */
	private String defaultFileName = "default";
	/**
	 * Stays null until a filter, selection or directory event records one; while it is null, a
	 * cleared selection is not restored.
	 */
	private String selectedFileDirectory = null;
	/**
	 * Last typed name with its extension removed, for example data.csv becomes data.
	 */
	private String selectedFileName = null;

	/* (非 Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(final PropertyChangeEvent evt) {

		// This runs on every property change, so the typed name is tracked continuously. An empty
		// field gives defaultFileName, and a name without a dot is kept whole.
		FileChooserUI ui = getUI();
		if (ui instanceof BasicFileChooserUI) {
			// 選択ファイル名を保持
			String name = ((BasicFileChooserUI) ui).getFileName();
			if (name == null || name.equals("")) {
				selectedFileName = defaultFileName;
			} else {
				// A typed full path moves the chooser to its folder, so only its file name is kept.
				if (new File(name).isAbsolute()) {
					name = new File(name).getName();
				}
				// 拡張子を取り除いて保持
				int lastDot = name.lastIndexOf(".");
				// Only the last dot is cut, so map.v1.gtm keeps map.v1.
				if (lastDot > -1) {
					selectedFileName = name.substring(0, lastDot);
				} else {
					selectedFileName = name;
				}
			}
		}

		// ファイルフィルタを変更
		if (evt.getPropertyName().equals("fileFilterChanged")) {
			// ディレクトリパス、ファイル名を保持
			selectedFileDirectory = getCurrentDirectory().getAbsolutePath();
			// 新しい拡張子を付加
			FileFilter fileFilter = getFileFilter();
			// With directory /tmp, base name data and filter description GTM, this gives
			// /tmp/data.gtm.
			String fileName = selectedFileDirectory
					+ File.separator
					+ selectedFileName
					+ "." + fileFilter.getDescription().toLowerCase();
			// ファイル名をセットするスレッド化された実行メソッド
			final File selectedFile = new File(fileName);
			// setSelectedFile fires another property change back into this method, so it is queued
			// to run after the current event.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setSelectedFile(selectedFile);
				}
			});
		}
		// 新しいファイルを選択
		else if (evt.getPropertyName().equals("SelectedFileChangedProperty")) {
			File selectedFile = getSelectedFile();
			// A null selection is replaced using the last base name and the current filter's
			// extension; the event fired by that replacement carries a file and takes the else
			// branch.
			if (selectedFile == null) {
				// 直前のファイル名と拡張子を使う
				if (selectedFileDirectory != null) {
					FileFilter fileFilter = getFileFilter();
					String name = selectedFileDirectory + File.separator
							+ selectedFileName
							+ "." + fileFilter.getDescription().toLowerCase();
					// ファイル名をセットするスレッド化された実行メソッド
					final File recoveredSelectedFile = new File(name);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setSelectedFile(recoveredSelectedFile);
						}
					});
				}
			} else {
				// ディレクトリパスを保持
				selectedFileDirectory = getCurrentDirectory().getAbsolutePath();
			}
		}
		// 新しいディレクトリを選択
		else if (evt.getPropertyName().equals("directoryChanged")) {
			// The event's new value, when present, becomes the remembered directory, and the
			// selection is rebuilt there with the same base name and extension.
			File newValue = (File) evt.getNewValue();
			if (newValue != null) {
				// ディレクトリパスを保持
				selectedFileDirectory = newValue.getAbsolutePath();
			}
			// 前の選択ファイル名を使う
			if (selectedFileDirectory != null) {
				FileFilter fileFilter = getFileFilter();
				String fileName = selectedFileDirectory
						+ File.separator
						+ selectedFileName
						+ "." + fileFilter.getDescription().toLowerCase();
				// ファイル名をセットするスレッド化された実行メソッド
				final File selectedFile = new File(fileName);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setSelectedFile(selectedFile);
					}
				});
			}
		}
	}
}
