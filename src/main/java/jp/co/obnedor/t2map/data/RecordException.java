/*
 * Checked exception that carries a message and its underlying cause.
 */
package jp.co.obnedor.t2map.data;

public class RecordException extends Exception {

	private static final long serialVersionUID = 1L;

	public RecordException(String message, Exception e) {
		super(message, e);
	}

}
