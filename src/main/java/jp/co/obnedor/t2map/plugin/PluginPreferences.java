/*
 * Base for plugin settings panels: each instance builds itself through init, then adds itself to
 * T2Map.preferences.
 */
package jp.co.obnedor.t2map.plugin;

import javax.swing.JPanel;

import jp.co.obnedor.t2map.T2Map;

/**
 * プラグイン用の設定を行う画面クラス
 */
public abstract class PluginPreferences extends JPanel {
	public PluginPreferences() {
		init();

		T2Map.preferences.add(this);
	}

	/**
	 * 初期化を行う
	 */
	protected abstract void init();

	/**
	 * 設定された値を保存する
	 */
	public abstract void save();

	public abstract void initValue();
}
