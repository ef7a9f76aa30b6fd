package jp.co.obnedor.t2map.data;

/**
 * プロジェクトで失敗すると発生する例外です。
 */
public class ProjectException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * <code>ProjectException</code>クラスのインスタンスを構築します。
     * 
     * @param message メッセージ文字列
     * @param e 発生原因の例外
     */
    public ProjectException(String message, Exception e) {
        super(message, e);
    }

}
