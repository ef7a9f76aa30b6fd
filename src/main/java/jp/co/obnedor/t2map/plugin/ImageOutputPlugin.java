/*
 * Plugin contract that receives the map through initPlugin, then produces output.
 */
package jp.co.obnedor.t2map.plugin;

import jp.co.obnedor.t2map.T2Map;

public interface ImageOutputPlugin extends Plugin {
	void initPlugin(T2Map t2map);
	void output();
}
