/*
 * Abstract plugin type with one method, save, given the T2Map and a project.
 */
package jp.co.obnedor.t2map.plugin;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.ProjectIF;

/**
 * プロジェクトを保存するためのプラグインクラス
 */
public abstract class SavePlugin implements Plugin {
	public abstract void save(T2Map t2map, ProjectIF project);
}
