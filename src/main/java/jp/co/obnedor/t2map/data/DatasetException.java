package jp.co.obnedor.t2map.data;

/**
 * データセットで失敗すると発生する例外です。
 */
public class DatasetException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * <code>DatasetException</code>クラスのインスタンスを構築します。
     * 
     * @param message メッセージ文字列
     * @param e 発生原因の例外
     */
    public DatasetException(String message, Exception e) {
        // Keeps the cause, so the underlying parser or plugin failure stays reachable.
        super(message, e);
    }

}
