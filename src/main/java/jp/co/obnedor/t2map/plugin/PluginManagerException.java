/*
 * Checked exception carrying a message and cause, thrown by PluginManager when loading fails.
 */
package jp.co.obnedor.t2map.plugin;

/**
 * T2Mapのプラグイン管理を行うクラスで問題がある場合に投げられる
 */
public class PluginManagerException extends Exception {
	private static final long serialVersionUID = 1L;

	public PluginManagerException(String message, Exception e) {
		super(message, e);
	}
}
