/*
 * Checked exception carrying a message and cause; OpenPlugin.getRecords rethrows it with the path
 * appended.
 */
package jp.co.obnedor.t2map.plugin;

/**
 * T2Mapのレコードの入出力プラグインで問題がある場合に投げられる
 */
public class RecordIOFilterException extends Exception {
	private static final long serialVersionUID = 1L;

	public RecordIOFilterException(String message, Exception e) {
		super(message, e);
	}
}
