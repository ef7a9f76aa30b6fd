package jp.co.obnedor.t2map.plugin;

import java.io.InputStream;

import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.io.IOError;

/**
 * レコードのI/Oを行うプラグインクラス
 */
public abstract class RecordIOFilter implements Plugin {
	/**
	 * Separate from the ioError passed to read; nothing in this class assigns it.
	 */
	protected IOError ioError = null;

	/**
	 * Severity levels for subclasses; this class itself never uses them.
	 */
	protected static final int FATAL = 0;
	protected static final int WARN = 1;

	/**
	 * フォーマット変換後のファイルを配置するパスを取得する。
	 * @param path T2Mapプロジェクトファイルのパス
	 * @return フォーマット変換後のファイルを配置するパス
	 * @throws RecordIOFilterException プラグインで問題がある場合に投げられる
	 */
	public abstract String getPath(String path)
			throws RecordIOFilterException;

	/**
	 * InputStreamからレコードを読み込む
	 * @param in InputStream
	 * @param ioError IOError
	 * @return レコードの配列
	 * @throws RecordIOFilterException プラグインで問題がある場合に投げられる
	 */
	public abstract Record[] read(InputStream in, IOError ioError)
			throws RecordIOFilterException;

	/**
	 * InputStreamからレコードを読み込む
	 * @param in InputStream
	 * @param itemName 項目名
	 * @param ioError IOError
	 * @return レコードの配列
	 * @throws RecordIOFilterException プラグインで問題がある場合に投げられる
	 */
	public abstract Record[] read(InputStream in, String itemName,
			IOError ioError) throws RecordIOFilterException;

	/**
	 * レコードを書き出す
	 * @param records レコードの配列
	 * @return 書き出したバイト配列
	 * @throws RecordIOFilterException プラグインで問題がある場合に投げられる
	 */
	public abstract byte[] write(Record[] records)
			throws RecordIOFilterException;
}
