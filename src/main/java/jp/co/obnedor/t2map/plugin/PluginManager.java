/*
 * Builds a registry of plugin definitions from the plugins.xml on the classpath and from every
 * plugins.xml under the given directories. Each definition is a Hashtable with keys such as type,
 * class, name, description and preferences. Jar files found in those directories feed a
 * URLClassLoader, which newInstance uses to create plugin classes by name. The constructor does
 * all the loading, so getPlugins and newInstance see the finished list. The nested SAX handler
 * appends to the shared plugins list as each document's plugins element closes.
 */
package jp.co.obnedor.t2map.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.co.obnedor.t2map.T2Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * プラグインの管理を行うクラス
 */
public class PluginManager {
	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(PluginManager.class, T2Map.LOCALE);
	/**
	 * Stays null unless at least one jar is found; newInstance then falls back to this class's own
	 * loader.
	 */
	private URLClassLoader loader;
	/** プラグインの定義が格納されるHashtableのコレクション */
	private ArrayList<Hashtable<String, String>> plugins;

	/**
	 * 初期化を行う
	 * @param dirs プラグインを取得するべきディレクトリのパスの配列
	 * @throws PluginManagerException プラグインで問題がある場合に投げられる
	 */
	public PluginManager(String[] dirs) throws PluginManagerException {
		plugins = new ArrayList<Hashtable<String, String>>();
		// The built-in definitions are read first, so they come before any definitions found under
		// dirs in list order.
		readConfig(this.getClass().getClassLoader()
				.getResourceAsStream("plugins.xml"));

		// Collects jars across all directories, not per directory.
		ArrayList<URL> jars = new ArrayList<URL>();

		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				loadPlugins(jars, new File(dirs[i]));
				if (jars.size() > 0) {
					URL[] urls = new URL[jars.size()];
					urls = jars.toArray(urls);
					// Rebuilt after each directory from every jar collected so far, so the last
					// loader built covers all jars. Its parent is this class's loader, so built-in
					// classes still resolve.
					loader = new URLClassLoader(urls, this.getClass()
							.getClassLoader());
				}
			}

			// Once all folders are read, so each preferences panel is built once.
			for (int j = 0; j < plugins.size(); j++) {
				if (plugins.get(j).get("preferences") != null) {
					// The created object is not kept here; a PluginPreferences subclass registers
					// itself in T2Map.preferences from its own constructor.
					newInstance(plugins.get(j).get("preferences"));
				}
			}
		}
	}

	/**
	 * Returns the field itself, so a caller's changes to the list alter the registry.
	 */
	public ArrayList<Hashtable<String, String>> getPlugins() {
		return plugins;
	}

	/**
	 * Builds a new list of the definitions whose type equals the argument, in registration order;
	 * the list is empty if none match.
	 */
	public ArrayList<Hashtable<String, String>> getPlugins(String type) {
		ArrayList<Hashtable<String, String>> v = new ArrayList<Hashtable<String, String>>();

		for (int i = 0; i < plugins.size(); i++) {
			Hashtable<String, String> plugin = plugins.get(i);
			if (plugin.get("type").equals(type)) {
				v.add(plugin);
			}
		}
		return v;
	}

	/**
	 * Returns the first definition matching both type and name, or null. Built-in definitions are
	 * added first, so they win over a duplicate from a directory.
	 */
	public Hashtable<String, String> getPlugins(String type, String name) {
		for (int i = 0; i < plugins.size(); i++) {
			Hashtable<String, String> plugin = plugins.get(i);
			if (plugin.get("type").equals(type)
					&& plugin.get("name").equals(name)) {
				return plugin;
			}
		}

		return null;
	}

	/**
	 * 新しいクラスのインスタンスを作成する
	 * @param className クラス名
	 * @return インスタンス
	 * @throws PluginManagerException プラグインで問題がある場合に投げられる
	 */
	public Object newInstance(String className) throws PluginManagerException {
		Object obj = null;

		try {
			Class<?> clazz = null;
			if (loader != null) {
				clazz = loader.loadClass(className);
			} else {
				clazz = this.getClass().getClassLoader().loadClass(className);
			}
			if (clazz != null) {
				// Class.newInstance needs an accessible no-argument constructor; otherwise
				// InstantiationException or IllegalAccessException is wrapped below.
				obj = clazz.newInstance();
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new PluginManagerException(rmgr.format(
					"instantiation.exception", className), e);
		} catch (IllegalAccessException e) {
			throw new PluginManagerException(rmgr.format(
					"illegal.access.exception", className), e);
		} catch (ClassNotFoundException e) {
			throw new PluginManagerException(rmgr.format(
					"class.not.found.exception", className), e);
		}

		return obj;
	}

	/**
	 * Walks dir recursively: each plugins.xml is parsed at once, each .jar file is added to jars,
	 * and other files are ignored.
	 */
	private void loadPlugins(ArrayList<URL> jars, File dir)
			throws PluginManagerException {
		// listFiles gives null when dir is not a readable directory, so a missing directory adds
		// nothing.
		File[] child = dir.listFiles();

		if (child != null) {
			for (int i = 0; i < child.length; i++) {
				if (child[i].isDirectory()) {
					loadPlugins(jars, child[i]);
				} else {
					String name = child[i].getName();
					if (name.equals("plugins.xml")) {
						readConfig(child[i]);
					} else if (name.endsWith(".jar")) {
						try {
							jars.add(child[i].toURI().toURL());
						} catch (MalformedURLException e) {
							throw new PluginManagerException(rmgr.format(
									"malformed.url.exception", child[i].getPath()), e);
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the classpath plugins.xml; unlike the File variant below, its error messages name no
	 * path.
	 */
	private void readConfig(InputStream in) throws PluginManagerException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = null;
		try {
			// 外部エンティティを読み込まない
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new PluginManagerException(rmgr.getString("parser.error"),
					e);
		} catch (SAXException e) {
			throw new PluginManagerException(rmgr.getString("parser.error"),
					e);
		}

		try {
			parser.parse(in, new ConfigParser());
		} catch (SAXException e) {
			throw new PluginManagerException(rmgr
					.getString("plugin.input.error"), e);
		} catch (IOException e) {
			throw new PluginManagerException(rmgr
					.getString("plugin.input.error"), e);
		}
	}

	/**
	 * Same parse for a plugins.xml on disk, with the file path put into the error messages.
	 */
	private void readConfig(File file) throws PluginManagerException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = null;
		try {
			// 外部エンティティを読み込まない
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new PluginManagerException(rmgr
					.getString("parser.initialization.error"), e);
		} catch (SAXException e) {
			throw new PluginManagerException(rmgr
					.getString("parser.initialization.error"), e);
		}
		try {
			parser.parse(file, new ConfigParser());
		} catch (SAXException e) {
			throw new PluginManagerException(rmgr.format("file.analysis.error",
					file.getPath()), e);
		} catch (IOException e) {
			throw new PluginManagerException(rmgr.format("file.acquisition",
					file.getPath()), e);
		}
	}

	/**
	 * SAX handler that collects one Hashtable per plugin element and publishes them to the
	 * manager's list only when the plugins element ends, so a document that fails before then adds
	 * nothing.
	 */
	class ConfigParser extends DefaultHandler {
		private StringBuffer value = new StringBuffer();
		private Hashtable<String, String> conf = null;
		private ArrayList<Hashtable<String, String>> confs = new ArrayList<Hashtable<String, String>>();

		/**
		 * SAX may deliver an element's text in several chunks, so the chunks are appended until
		 * the next start tag clears the buffer.
		 */
		public void characters(char ch[], int start, int length)
				throws SAXException {
			value.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (qName.equals("plugin")) {
				confs.add(conf);
				conf = null;
			} else if (qName.equals("type")) {
				conf.put("type", value.toString().trim());
			} else if (qName.equals("class")) {
				String className = value.toString().trim();

				conf.put("class", className);

				// The display name does not come from the XML: it is the plugin.name entry of the
				// resource bundle named after the class, e.g. class a.b.Foo reads bundle a.b.Foo.
				PluginResourceManager rm = PluginResourceManager.getManager(
						className, T2Map.LOCALE);
				conf.put("name", rm.getString("plugin.name").trim());
			} else if (qName.equals("description")) {
				conf.put("description", value.toString().trim());
			} else if (qName.equals("preferences")) {
				conf.put("preferences", value.toString().trim());
			} else if (qName.equals("plugins")) {
				for (int i = 0; i < confs.size(); i++) {
					plugins.add(confs.get(i));
				}
			}
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (qName.equals("plugin")) {
				conf = new Hashtable<String, String>();
			}
			// Cleared on every start tag, so each end tag sees only the text after the most recent
			// start tag, such as the class name inside class.
			value.delete(0, value.length());
		}
	}
}
