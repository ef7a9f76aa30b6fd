package jp.co.obnedor.t2map.plugin;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;

/**
 * Mask analysis plugin: initPlugin, then analyze, whose dataset goes to addDataset.
 */
public interface MaskAnalyzePlugin extends Plugin {
	void initPlugin(T2Map t2map);
	DatasetIF analyze();
	void addDataset(DatasetIF dataset);
	String getMaskLayerType();
}
