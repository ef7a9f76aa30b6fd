package jp.co.obnedor.t2map.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * ファイル拡張子単位のファイルフィルタを提供するクラス。
 *
 */
public class ExtensionFileFilter extends FileFilter {

	private List<String> extList = new ArrayList<String>();
	private String description;

	/**
	 * 特定拡張子単位のファイルフィルタを生成する。
	 *
	 * @param extension
	 *            ファイル拡張子
	 */
	public ExtensionFileFilter(String extension) {
		// A null description makes getDescription fall back to the first extension.
		this(extension, null);
	}

	/**
	 * 複数の拡張子群のためのファイルフィルタを生成する。
	 *
	 * @param extensions
	 *            ファイル拡張子の配列
	 */
	public ExtensionFileFilter(String[] extensions) {
		this(extensions, null);
	}

	/**
	 * 特定拡張子群単位のファイルフィルタを生成する。
	 *
	 * @param extension
	 *            ファイル拡張子
	 * @param description
	 *            ファイルタイプ名
	 */
	public ExtensionFileFilter(String extension, String description) {
		String[] extensions = { extension };
		init(extensions, description);
	}

	/**
	 * 複数の拡張子群のためのファイルフィルタを生成する。
	 *
	 * @param extensions
	 *            ファイル拡張子の配列
	 * @param description
	 *            ファイルタイプ名
	 */
	public ExtensionFileFilter(String[] extensions, String description) {
		init(extensions, description);
	}

	private void init(String[] extensions, String description) {
		for (String ext : extensions) {
			extList.add(ext);
		}
		this.description = description;
	}

	// accept all directories and all files only with the defined extension
	/* (非 Javadoc)
	 * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(File file) {
		boolean b = false;
		// Directories are always accepted so the chooser can navigate into them.
		if (file.isDirectory()) {
			// accept all directories
			b = true;
		} else {
			String fileExt = getFileExtension(file);
			if (fileExt != null) {
				for (String ext : extList) {
					// This assigns as well as tests. b stays true at the first case-insensitive
					// match.
					if (b = fileExt.equalsIgnoreCase(ext)) {
						break;
					}
				}
			}
		}
		return b;
	}

	/* (非 Javadoc)
	 * @see javax.swing.filechooser.FileFilter#getDescription()
	 */
	@Override
	public String getDescription() {
		String s = description;
		if (s == null) {
			// With no description, the first extension is used, e.g. "csv". An empty extension
			// array fails here.
			s = extList.get(0);
		}
		return s;
	}

	private String getFileExtension(File file) {
		String s = null;
		if (file != null) {
			String name = file.getName();
			int i = name.lastIndexOf('.');

			// A leading dot alone is no extension: ".profile" gives null. "a.tar.gz" gives "gz",
			// and a trailing dot gives "".
			if (i > 0) {
				s = name.substring(i + 1);
			}
		}
		return s;
	}

}
