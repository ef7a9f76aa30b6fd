package jp.co.obnedor.t2map.plugin;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * T2Mapのリソースを管理するクラス
 */
public class PluginResourceManager {
	private static Log log = LogFactory.getLog(PluginResourceManager.class);
	private ResourceBundle bundle;

	private PluginResourceManager(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * リソースの基本名からマネージャのインスタンスを取得する
	 * 
	 * @param baseName
	 *            リソースの基本名
	 * @return マネージャのインスタンス
	 */
	public static PluginResourceManager getManager(String baseName) {
		try {
			return new PluginResourceManager(XMLResourceBundle
					.getXMLBundle(baseName));
		} catch (MissingResourceException e) {
			// Only this overload logs; the exception is still rethrown to the caller.
			log.fatal(baseName + " resource not found.", e);
			throw e;
		}
	}

	/**
	 * リソースの基本名とロケールからマネージャのインスタンスを取得する
	 * 
	 * @param baseName
	 *            リソースの基本名
	 * @param locale
	 *            ロケール
	 * @return マネージャのインスタンス
	 */
	public static PluginResourceManager getManager(String baseName, Locale locale) {
		// Unlike the single-argument overload, failures here propagate without logging.
		return new PluginResourceManager(XMLResourceBundle.getXMLBundle(
				baseName, locale));
	}

	/**
	 * クラスとロケールからマネージャのインスタンスを取得する
	 * 
	 * @param clazz
	 *            リソースと同じ階層のクラス -
	 *            （例）リソースが「com/company/xxx/aaa/bbb/SampleNlsRes.xml」の場合の例：
	 *            com.company.xxx.aaa.bbb.Sample
	 * @param locale
	 *            ロケール
	 * @return マネージャのインスタンス
	 */
	public static PluginResourceManager getManager(Class<?> clazz, Locale locale) {
		return PluginResourceManager.getManager(clazz.getName(), locale);
	}

	/**
	 * このマネージャが管理するリソースバンドルを返す
	 * 
	 * @return このマネージャが管理するリソースバンドル
	 */
	public ResourceBundle getBundle() {
		return bundle;
	}

	public Object getObject(String key) {
		return getBundle().getObject(key);
	}

	/**
	 * 指定したキーから値を取得する
	 * 
	 * @param key
	 *            取得するメッセージのキー
	 * @return 取得した1つのレコードのメッセージ
	 * @exception MissingResourceException
	 *                キーに対応するリソースが見つからない場合にスローされる例外
	 */
	public String getString(String key) {
		return getBundle().getString(key);
	}

	/**
	 * 指定したキーから値を取得する。値が複数ある場合は","区切りで複数の文字列として返す。
	 * 
	 * @param key
	 *            取得するメッセージのキー
	 * @return 取得したメッセージ ( 1つの値の場合は1つの文字列をもつ配列になる )
	 * @exception MissingResourceException
	 *                キーに対応するリソースが見つからない場合にスローされる例外
	 */
	public String[] getStrings(String key) {
		return getStrings(key, ",");
	}

	/**
	 * 指定したキーから値を取得する。値が複数ある場合は指定したデリミタで複数の文字列として返す。
	 * 
	 * @param key
	 *            取得するメッセージのキー
	 * @param delimiter
	 *            デリミタ
	 * @return 取得したメッセージ ( 1つの値の場合は1つの文字列をもつ配列になる )
	 * @exception MissingResourceException
	 *                キーに対応するリソースが見つからない場合にスローされる例外
	 */
	public String[] getStrings(String key, String delimiter) {
		// split takes a regular expression, so "." or "|" must be escaped. Trailing empties are
		// dropped and parts are not trimmed, e.g. "a, b," gives ["a", " b"].
		return getString(key).split(delimiter);
	}

	/**
	 * 指定したキーに対応する値を <code>short</code>で取得する
	 * 
	 * @param key
	 *            キー
	 * @return キーに対応する値
	 */
	public short getShort(String key) {
		// A non-numeric or out-of-range value throws NumberFormatException; for short, "40000"
		// fails because the maximum is 32767.
		return Short.parseShort(getString(key));
	}

	/**
	 * 指定したキーに対応する値を <code>int</code>で取得する
	 * 
	 * @param key
	 *            キー
	 * @return キーに対応する値
	 */
	public int getInt(String key) {
		return Integer.parseInt(getString(key));
	}

	/**
	 * 指定したキーに対応する値を <code>long</code>で取得する
	 * 
	 * @param key
	 *            キー
	 * @return キーに対応する値
	 */
	public long getLong(String key) {
		return Long.parseLong(getString(key));
	}

	/**
	 * 指定したキーに対応する値を <code>float</code>で取得する
	 * 
	 * @param key
	 *            キー
	 * @return キーに対応する値
	 */
	public float getFloat(String key) {
		return Float.parseFloat(getString(key));
	}

	/**
	 * 指定したキーに対応する値を <code>double</code>で取得する
	 * 
	 * @param key
	 *            キー
	 * @return キーに対応する値
	 */
	public double getDouble(String key) {
		return Double.parseDouble(getString(key));
	}

	/**
	 * 取得したメッセージを指定された引数でフォーマットする。
	 * 
	 * @param key
	 *            取得するメッセージのキー
	 * @param arguments
	 *            フォーマットの引数
	 * @return フォーマットされたメッセージ
	 * @exception MissingResourceException
	 *                キーに対応するリソースが見つからない場合にスローされる例外
	 */
	public String format(String key, Object... arguments) {
		// MessageFormat syntax applies: {0} takes the first argument, and a literal apostrophe
		// must be written as ''.
		return MessageFormat.format(getString(key), arguments);
	}

	/**
	 * 指定したキーのリソースが存在するか否かを返す
	 * 
	 * @param key
	 *            キー
	 * @return リソースが存在する場合はtrue、存在しない場合はfalse
	 */
	public boolean hasResource(String key) {
		boolean b = false;
		try {
			// Uses getObject, so a key whose value is not a String still counts as present.
			getBundle().getObject(key);
			b = true;
		} catch (MissingResourceException e) {
		}

		return b;
	}
}
