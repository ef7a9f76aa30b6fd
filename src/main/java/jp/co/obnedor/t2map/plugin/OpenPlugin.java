package jp.co.obnedor.t2map.plugin;

import java.awt.Component;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.io.IOError;

/**
 * プロジェクトやデータセットを開くときのI/Oを行うプラグインクラス
 */
public abstract class OpenPlugin implements Plugin {
	private Component parent;
	private PluginManager plugins;
	private IOError ioError = null;

	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(OpenPlugin.class, T2Map.LOCALE);

	/**
	 * 初期化を行う
	 * @param parent T2Map
	 * @param plugins プラグイン管理クラス
	 */
	public void init(Component parent, PluginManager plugins) {
		this.parent = parent;
		this.plugins = plugins;

		// getRecords and processError both use ioError, so init must run before either.
		ioError = new IOError();
	}

	/**
	 * IOErrorを表示する
	 */
	public void processError() {
		ioError.processError();
	}

	/**
	 * T2Mapを取得する
	 * @return T2Map
	 */
	protected Component getParentComponent() {
		return parent;
	}

	/**
	 * プロジェクトを開く
	 * @return プロジェクト
	 * @throws OpenPluginException プラグインで問題がある場合に投げられる
	 */
	public abstract ProjectIF open() throws OpenPluginException;

	/**
	 * プロジェクトを読み出すためのInputStreamを取得する
	 * @param path パス
	 * @return InputStream
	 * @throws OpenPluginException プラグインで問題がある場合に投げられる
	 */
	public abstract InputStream getProjectInputStream(String path)
			throws OpenPluginException;

	/**
	 * データセットを読み出すためのInputStreamを取得する
	 * @param path データセットのパス
	 * @return InputStream
	 * @throws OpenPluginException プラグインで問題がある場合に投げられる
	 */
	public abstract InputStream getDatasetInputStream(String path)
			throws OpenPluginException;

	/**
	 * <code>RecordIOFilter</code>を使用して <code>Record</code>を読み出すためのInputStreamを取得する
	 * @param path パス
	 * @return InputStream
	 * @throws OpenPluginException プラグインで問題がある場合に投げられる
	 */
	public abstract InputStream getRecordsInputStream(String path)
			throws OpenPluginException;

	/**
	 * ベースとなるパスから相対的なパスの絶対パスを取得する
	 * @param path 相対パス
	 * @param basePath ベースとなるパス
	 * @return 絶対パス
	 */
	public abstract String getAbsolutePath(String path, String basePath);

	/**
	 * パスからベースパスを取得する
	 * @param path パス
	 * @return ベースパス
	 */
	public abstract String getBasePath(String path);

	/**
	 * 指定されたデータフォーマットの形式で <code>Record</code>の配列を取得する
	 * @param path パス
	 * @param format データフォーマットの形式
	 * @return <code>Record</code>の配列
	 * @throws OpenPluginException プラグインで問題がある場合に投げられる
	 */
	public Record[] getRecords(String path, String format)
			throws OpenPluginException {
		RecordIOFilter filter;
		String rpath;
		Record[] records = null;

		// No RecordIOFilter registered under this format name makes getRecords return null rather
		// than throw.
		filter = getRecordIOFilter(format);
		if (filter != null) {
			// Starts as an empty string so the error message can still be built when getPath
			// itself throws.
			rpath = "";
			try {
				rpath = filter.getPath(path);
				records = filter.read(getRecordsInputStream(rpath), ioError);
			} catch (RecordIOFilterException e) {
				// The resolved path is appended to the filter's message, e.g. "read
				// failed(data/a.csv)", and the cause is kept.
				throw new OpenPluginException(e.getMessage() + "(" + rpath
						+ ")", e);
			}
		}

		return records;
	}

	private RecordIOFilter getRecordIOFilter(String format)
			throws OpenPluginException {
		RecordIOFilter f = null;
		// The name DatasetGtm and FileSavePlugin give the XML records of .gtm datasets.
		if ("XML for HuTime".equals(format)) {
			format = "NIHU TIMESPACE XML";
		}

		// Every matching entry is instantiated, so when several filters share a name the last one
		// in the list wins.
		ArrayList<Hashtable<String, String>> filters = plugins
				.getPlugins("RecordIOFilter");
		for (int i = 0; i < filters.size(); i++) {
			if (filters.get(i).get("name").equals(format)) {
				try {
					f = (RecordIOFilter) plugins.newInstance(filters.get(i)
							.get("class"));
				} catch (PluginManagerException e) {
					throw new OpenPluginException(e.getMessage(), e);
				}
			}
		}

		return f;
	}
}
