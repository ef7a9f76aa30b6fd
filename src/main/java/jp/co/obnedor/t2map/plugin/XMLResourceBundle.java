/*
 * Loads key/value strings from an XML properties resource on the class path and serves them
 * through the ResourceBundle API. The constructor resolves the resource name for a locale, with
 * fallbacks, and reads it into a Properties object. getKeys and handleGetObject then read that
 * object. The static getXMLBundle methods construct a fresh bundle on every call.
 */
package jp.co.obnedor.t2map.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLResourceBundle extends ResourceBundle {

	private static final Log log = LogFactory.getLog(XMLResourceBundle.class);

	/**
	 * XMLを読み込むインスタンス
	 */
	private Properties properties = null;

	/**
	 * コンストラクタ
	 *
	 * @param baseName 管理する基底名
	 * @param locale XMLファイルをロケール毎に分けているから、ロケール
	 */
	public XMLResourceBundle(String baseName, Locale locale) {


		// A resource still missing after all fallbacks throws at once. A resource that exists but
		// fails to load is only logged, and construction still succeeds.
		InputStream in = getInputStream(baseName, locale);
		if (in == null) {
			throw new MissingResourceException(baseName + " resource not found.", baseName, "");
		}

		properties = new Properties();

		try {
			properties.loadFromXML(in);
		} catch (IOException e) {
			log.fatal(baseName + "\n" + e.getMessage(), e);
		}
	}

	/**
	 * 該当のXMLのパスから読み込み
	 *
	 * @param baseName 管理する基底名
	 * @param locale XMLファイルをロケール毎に分けているから、ロケール
	 */
	private InputStream getInputStream(String baseName, Locale locale) {

		// Lookup order, for example with base a.b.msg, locale ja and default en: ja/a/b/msg.xml,
		// then en/a/b/msg.xml, then a/b/msg.xml. Only the language of a locale is used, and the
		// unprefixed name is tried only in the default-locale step.
		String resourceName = getResourceName(baseName, locale);

		InputStream in = getClass().getClassLoader()
				.getResourceAsStream(resourceName);

		if (in == null) {

			if (!locale.equals(Locale.getDefault())) {

				in = getInputStream(baseName, Locale.getDefault());
			} else {

				resourceName = getResourceName(baseName, null);

				in = getClass().getClassLoader().getResourceAsStream(
						resourceName);
			}
		}

		return in;
	}

	/**
	 * 該当XMLのパスを取得
	 *
	 * @param baseName 管理する基底名
	 * @param locale XMLファイルをロケール毎に分けているから、ロケール
	 */
	private String getResourceName(String baseName, Locale locale) {

		String resourceName = baseName.replaceAll("\\.", "/");

		if (locale != null) {

			resourceName = locale.getLanguage() + "/" + resourceName;
		}

		return resourceName + ".xml";
	}

	/**
	 * Properties管理のキー
	 *
	 * @return 存在しているキーの列挙
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getKeys() {
		return (Enumeration<String>)properties.propertyNames();
	}

	/**
	 * キーの指定で対応するバリューを取得する
	 *
	 * @param key リソースのキー
	 * @return 該当ファイルの内容
	 */
	@Override
	protected Object handleGetObject(String key) {

		// Null keys are rejected as the ResourceBundle contract requires. An absent key returns
		// null, which ResourceBundle treats as not found in this bundle.
		if (key == null) {

			throw new NullPointerException();
		}

		return properties.get(key);
	}

	/**
	 * デフォールトのロケールのパスを同一ファイルとして読み込む
	 *
	 * @param baseName 管理する基底名
	 * @return ResourceBundle インスタンス
	 */
	public final static ResourceBundle getXMLBundle(String baseName) {

		return getXMLBundle(baseName, Locale.getDefault());
	}

	/**
	 * 該当するロケールのパスを同一ファイルとして読み込む
	 *
	 * @param baseName 管理する基底名
	 * @param locale XMLファイルをロケール毎に分けているから、ロケール
	 * @return ResourceBundle インスタンス
	 */
	public final static ResourceBundle getXMLBundle(String baseName,
			Locale locale) {

		return new XMLResourceBundle(baseName, locale);
	}
}
