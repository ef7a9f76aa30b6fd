/*
 * Checked exception that carries a message and its cause; OpenPlugin wraps filter and loading
 * failures in it.
 */
package jp.co.obnedor.t2map.plugin;

/**
 * T2Mapの基本的なI/Oを行うプラグインで問題がある場合に投げられる
 */
public class OpenPluginException extends Exception {
	private static final long serialVersionUID = 1L;

	public OpenPluginException(String message, Exception e) {
		super(message, e);
	}
}
