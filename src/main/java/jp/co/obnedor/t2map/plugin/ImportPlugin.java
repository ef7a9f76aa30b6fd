/*
 * Base for import plugins. init must run first, since it sets the map, the plugin manager and a
 * fresh IOError that getRecords and processError use. getRecords finds the RecordIOFilter
 * registered under the format name. It lets that filter map the path and read records from the
 * subclass's input stream, and read problems are gathered in the shared IOError.
 */
package jp.co.obnedor.t2map.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.io.IOError;

public abstract class ImportPlugin implements Plugin {
	private T2Map parent;
	private PluginManager plugins;
	private IOError ioError = null;
	
	public void init(T2Map parent, PluginManager plugins) {
		this.parent = parent;
		this.plugins = plugins;
		this.ioError = new IOError();
	}
	
	protected PluginManager getPlugins() {
		return plugins;
	}
	
	public void processError() {
		ioError.processError();
	}
	
	public abstract ProjectIF open() throws OpenPluginException;

	protected T2Map getParentComponent() {
		return parent;
	}
	
	public Record[] getRecords(String path, String format, String code) throws OpenPluginException {
		Record[] records = null;
		RecordIOFilter f = getRecordIOFilter(format);
		// With no filter matching the format, null is returned rather than an exception.
		if (f != null) {
			String rpath = "";
			try {
				rpath = f.getPath(path);
				records = f.read(getRecordsInputStream(rpath), code, ioError);
			} catch (RecordIOFilterException e) {
				// The mapped path is appended to the message; if getPath itself failed it is still
				// the empty string.
				throw new OpenPluginException(e.getMessage() + "(" + rpath + ")", e);
			}
		}
		return records;
	}
	
	private RecordIOFilter getRecordIOFilter(String format) throws OpenPluginException {
		RecordIOFilter f = null;
		ArrayList<Hashtable<String, String>> filters = plugins.getPlugins("RecordIOFilter");
		// Every entry is checked and each match is instantiated, so with duplicate names the last
		// match is used.
		for (int i = 0; i < filters.size(); i++) {
			if (filters.get(i).get("name").equals(format)) {
				try {
					f = (RecordIOFilter)plugins.newInstance(filters.get(i).get("class"));
				} catch (PluginManagerException e) {
					throw new OpenPluginException(e.getMessage(), e);
				}
			}
		}
		return f;
	}
	
	public abstract InputStream getRecordsInputStream(String path) throws OpenPluginException;
}
