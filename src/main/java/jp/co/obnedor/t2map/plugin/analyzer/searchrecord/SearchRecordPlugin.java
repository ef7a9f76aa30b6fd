/*
 * Entry point of the record search analysis. analize opens a search dialog for the current project
 * and returns whatever was stored through setResult before the dialog call returned. With no
 * project open, it shows a warning and returns null.
 */
package jp.co.obnedor.t2map.plugin.analyzer.searchrecord;

import javax.swing.JOptionPane;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.plugin.AnalizePlugin;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchRecordPlugin extends AnalizePlugin{

	private static Log logger = LogFactory.getLog(SearchRecordPlugin.class);

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(SearchRecordPlugin.class, T2Map.LOCALE);

	private DatasetIF[] result = null;

	public void setResult(DatasetIF[] result) {
		this.result = result;
	}

	@Override
	public T2Map getT2Map(){
		return super.getT2Map();
	}

	/**
	 * Gives SearchService.getLayerNames access to the plugin manager.
	 */
	public PluginManager getPluginManager(){
		return super.getPluins();
	}

	@Override	
	public DatasetIF[] analize(ProjectIF project) {
		logger.debug("start");
		// Clears the previous run, so a search that stores nothing returns null.
		setResult(null);
		if(getT2Map().getProject()!=null){
			new SearchRecordDialog(getT2Map(), true, this, getT2Map().getDurations());
		}else{
			JOptionPane.showMessageDialog(getT2Map(), rmgr.getString("warn.output.message"), rmgr.getString("function.title"), JOptionPane.WARNING_MESSAGE);
		}
		return result;
	}
}
