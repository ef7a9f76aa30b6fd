/*
 * Holds the time-axis values as Julian Dates in four groups: the outer zoom limits, the slider's
 * axis range, the range shown on layers, and the values a reset restores. Callers set several
 * values and then call fireValueChanged once.
 */
package jp.co.obnedor.t2map.time;

import java.math.BigDecimal;

import jp.co.obnedor.t2map.TimeValueChangeListener;

/**
 * 時間軸の値（ユリウス日）を保持するインターフェース.
 * 設定メソッドは通知しません。通知は fireValueChanged で行います。
 */
public interface TimeAxisIF {
	/** 拡大・縮小の外側の限界 */
	public BigDecimal getApplicationMin();
	public void setApplicationMin(BigDecimal applicationMin);
	public BigDecimal getApplicationMax();
	public void setApplicationMax(BigDecimal applicationMax);

	/** スライダの軸の範囲 */
	public BigDecimal getMin();
	public void setMin(BigDecimal min);
	public BigDecimal getMax();
	public void setMax(BigDecimal max);

	/** レイヤに表示する範囲 */
	public BigDecimal getCurrentMin();
	public void setCurrentMin(BigDecimal currentMin);
	public BigDecimal getCurrentMax();
	public void setCurrentMax(BigDecimal currentMax);
	/**
	 * Sets both ends of the shown range in one call, still without notifying.
	 */
	public void setCurrentMinMax(BigDecimal currentMin, BigDecimal currentMax);

	/** 初期化（リセット）用の値 */
	public BigDecimal getInitialMin();
	public void setInitialMin(BigDecimal initialMin);
	public BigDecimal getInitialMax();
	public void setInitialMax(BigDecimal initialMax);
	public BigDecimal getInitialCurrentMin();
	public void setInitialCurrentMin(BigDecimal initialCurrentMin);
	public BigDecimal getInitialCurrentMax();
	public void setInitialCurrentMax(BigDecimal initialCurrentMax);

	/**
	 * The listeners added here are the ones fireValueChanged calls.
	 */
	public void addTimeValueChangeListener(TimeValueChangeListener listener);

	/** 登録されたすべてのリスナーの valueChanged を呼びます. */
	public void fireValueChanged();
}
