package jp.co.obnedor.t2map.plugin.printer;

import java.io.File;
import java.io.IOException;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.ImageWriterPlugin;
import jp.co.obnedor.t2map.plugin.LayerPainter;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * EMF を出力するクラス。
 */
public class EMFImageWriterPlugin implements ImageWriterPlugin {
	/* リソースマネージャー */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
			EMFImageWriterPlugin.class, T2Map.LOCALE);

	/* 書き込み可能なファイル接尾辞 */
	private static final String[] FILE_SUFFIXES = rmgr.getStrings("writable.file.suffixes");

	/**
	 * フォーマット名にマッチするファイルの説明を取得する。
	 *
	 * @param formatName 書き込み可能のフォーマット名。
	 * @return フォーマット名に応じたファイル説明。
	 */
	public String getWriterFileDescription(String formatName) {
		// Returns the same description whatever the format name.
		return rmgr.getString("file.description.emf");
	}

	/**
	 * ファイル接尾辞の別名を取得する。
	 *
	 * @param formatName 書き込み可能なファイルのフォーマット名。
	 * @return ファイル接尾辞の別名の配列。
	 */
	public String[] getWriterFileSuffixAliases(String formatName) {
		// The aliases are the same array as the suffixes, whatever the format name.
		return FILE_SUFFIXES;
	}

	/**
	 * 書き込み可能なファイルの接尾辞リストを取得する。
	 *
	 * @return 書き込み可能なファイルの接尾辞リスト。
	 */
	public String[] getWriterFileSuffixes() {
		return FILE_SUFFIXES;
	}

	/**
	 * 書き込み可能なファイルかどうかを判断する。
	 *
	 * @param formatName フォーマット名
	 * @return 書き込み可能なファイルの場合は true。
	 */
	public boolean isWritableFileFormat(String formatName) {
		boolean b = false;

		for (String s : FILE_SUFFIXES) {
			// b holds the last comparison, so it is true only when a match ends the loop. A null
			// format name never matches.
			if (b = s.equalsIgnoreCase(formatName)) {
				break;
			}
		}
		return b;
	}

	/**
	 * 画像を書き込む。
	 *
	 * @param p レイヤーペインター
	 * @param formatName フォーマット名
	 * @param output 出力先ファイル
	 * @return 正常終了の場合、true。
	 * @throws IOException 入出力エラーが発生した場合。
	 */
	public boolean write(LayerPainter p, String formatName, File output)
			throws IOException {
		// The canvas takes the painter's size. Painting must happen between startExport and
		// endExport, which also closes the file when paint throws.
		VectorGraphics g = new EMFGraphics2D(output, p.getSize());
		g.startExport();
		try {
			p.paint(g);
		} finally {
			g.endExport();
		}
		// Always true; failures show up only as exceptions.
		return true;
	}
}
