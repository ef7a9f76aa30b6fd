package jp.co.obnedor.t2map;

/**
 * ユーザプロパティの読み込みに失敗した場合に発生する例外
 */
public class T2MapPropertiesException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     * 
     * @param message エラーメッセージ
     * @param e 原因となった例外
     */
    public T2MapPropertiesException (String message, Exception e) {
        // Keeps the cause so the underlying I/O failure stays in the stack trace.
        super(message, e);
    }
}
