/*
 * Stores the ten axis values and the listener list with no checks: setters accept null and any
 * order of min and max. Nothing is sent until fireValueChanged runs, so a caller such as
 * TimeSquarePart changes several values and then fires once.
 */
package jp.co.obnedor.t2map.time;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.obnedor.t2map.TimeValueChangeListener;

/**
 * 時間軸の値とそのリスナーを保持するクラス. 値はすべて null で始まります.
 */
public class TimeLineData implements TimeAxisIF {
	/**
	 * Each value stays null until set; TimeSquarePart ignores its buttons while min is null, and
	 * the slider does not draw until min, max, currentMin and currentMax are all set.
	 */
	private BigDecimal applicationMin = null;
	private BigDecimal applicationMax = null;
	private BigDecimal min = null;
	private BigDecimal max = null;
	private BigDecimal currentMin = null;
	private BigDecimal currentMax = null;
	private BigDecimal initialMin = null;
	private BigDecimal initialMax = null;
	private BigDecimal initialCurrentMin = null;
	private BigDecimal initialCurrentMax = null;

	/**
	 * Listeners in the order added; a listener added twice is called twice, and none is ever
	 * removed.
	 */
	private List<TimeValueChangeListener> listeners = new ArrayList<TimeValueChangeListener>();

	public BigDecimal getApplicationMin() {
		return applicationMin;
	}
	public void setApplicationMin(BigDecimal applicationMin) {
		this.applicationMin = applicationMin;
	}
	public BigDecimal getApplicationMax() {
		return applicationMax;
	}
	public void setApplicationMax(BigDecimal applicationMax) {
		this.applicationMax = applicationMax;
	}
	public BigDecimal getMin() {
		return min;
	}
	public void setMin(BigDecimal min) {
		this.min = min;
	}
	public BigDecimal getMax() {
		return max;
	}
	public void setMax(BigDecimal max) {
		this.max = max;
	}
	public BigDecimal getCurrentMin() {
		return currentMin;
	}
	public void setCurrentMin(BigDecimal currentMin) {
		this.currentMin = currentMin;
	}
	public BigDecimal getCurrentMax() {
		return currentMax;
	}
	public void setCurrentMax(BigDecimal currentMax) {
		this.currentMax = currentMax;
	}
	/**
	 * Both ends are assigned together; nothing here keeps currentMin at or below currentMax.
	 */
	public void setCurrentMinMax(BigDecimal currentMin, BigDecimal currentMax) {
		this.currentMin = currentMin;
		this.currentMax = currentMax;
	}
	public BigDecimal getInitialMin() {
		return initialMin;
	}
	public void setInitialMin(BigDecimal initialMin) {
		this.initialMin = initialMin;
	}
	public BigDecimal getInitialMax() {
		return initialMax;
	}
	public void setInitialMax(BigDecimal initialMax) {
		this.initialMax = initialMax;
	}
	public BigDecimal getInitialCurrentMin() {
		return initialCurrentMin;
	}
	public void setInitialCurrentMin(BigDecimal initialCurrentMin) {
		this.initialCurrentMin = initialCurrentMin;
	}
	public BigDecimal getInitialCurrentMax() {
		return initialCurrentMax;
	}
	public void setInitialCurrentMax(BigDecimal initialCurrentMax) {
		this.initialCurrentMax = initialCurrentMax;
	}

	public void addTimeValueChangeListener(TimeValueChangeListener listener) {
		listeners.add(listener);
	}
	/**
	 * Calls each listener synchronously on the caller's thread, in the order they were added.
	 */
	public void fireValueChanged() {
		for (TimeValueChangeListener listener : listeners) {
			listener.valueChanged();
		}
	}
}
