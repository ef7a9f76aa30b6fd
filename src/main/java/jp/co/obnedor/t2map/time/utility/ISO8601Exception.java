/*
 * Thrown by JulianGregorianDate.toJulian when text does not match the date pattern or a date, time
 * or zone field is out of range.
 */
package jp.co.obnedor.t2map.time.utility;

/**
 * ISO 8601 の日時文字列を解釈できないと発生する例外です。
 */
public class ISO8601Exception extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * <code>ISO8601Exception</code>クラスのインスタンスを構築します。
     *
     * @param message メッセージ文字列
     */
    public ISO8601Exception(String message) {
        super(message);
    }

}
