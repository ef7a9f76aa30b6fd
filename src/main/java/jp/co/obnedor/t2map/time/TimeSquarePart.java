/*
 * A Swing panel that puts a range slider above zoom in, zoom out and reset buttons, all working on
 * one TimeAxisIF. Each button handler changes the shared data and ends with a single
 * fireValueChanged, so listeners see the new values together. Zooming keeps the axis inside the
 * application range and the shown range inside the axis.
 */
package jp.co.obnedor.t2map.time;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;

import jp.co.obnedor.t2map.TimePanel;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * レイヤの下に置く時間軸パネル.
 * スライダで表示範囲（currentMin..currentMax）を選び、ボタンで軸を拡大・縮小・初期化します.
 */
public class TimeSquarePart extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static final String ZOOM_IN = "button.zoom.in";
	private static final String ZOOM_OUT = "button.zoom.out";
	private static final String RESET = "button.reset";
	private static final BigDecimal HALF = new BigDecimal("0.5");

	/* リソースマネージャー（TimePanel の月・日のラベルもここから読みます） */
	private static PluginResourceManager rmgr = null;

	private TimeSlider slider = new TimeSlider();

	/**
	 * rmgr is static, so each new panel replaces it and the last locale given applies to every
	 * instance.
	 */
	public TimeSquarePart(TimeAxisIF data, Locale locale) {
		rmgr = PluginResourceManager.getManager(TimeSquarePart.class, locale);
		slider.init(data);
		setLayout(new BorderLayout());
		add(slider, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		// Each button's action command is its resource key, which actionPerformed compares
		// against.
		for (String key : new String[] { ZOOM_IN, ZOOM_OUT, RESET }) {
			JButton button = new JButton(rmgr.getString(key));
			button.setActionCommand(key);
			button.addActionListener(this);
			buttons.add(button);
		}
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Usable only after a panel has been constructed, since the constructor sets rmgr.
	 */
	public static ResourceBundle getResorceBundle() {
		return rmgr.getBundle();
	}

	/**
	 * 値が設定されたデータを表示し、リスナーに通知します.
	 */
	public void load(TimeAxisIF data) {
		// Re-initializes the slider only for a different data object, then always notifies.
		if (data != slider.getData()) {
			slider.init(data);
		}
		data.fireValueChanged();
	}

	public void actionPerformed(ActionEvent e) {
		TimeAxisIF data = slider.getData();
		// プロジェクトを読み込むまでは何もしない
		if (data.getMin() == null) {
			return;
		}
		BigDecimal span = data.getMax().subtract(data.getMin());
		if (ZOOM_IN.equals(e.getActionCommand())) {
			// 表示範囲の中心で軸の幅を半分にする
			BigDecimal center = data.getCurrentMin().add(data.getCurrentMax()).multiply(HALF);
			// A quarter of the axis width on each side of the center halves the width: axis 0..100
			// with shown 40..60 gives center 50 and a new axis 25..75.
			span = span.multiply(HALF).multiply(HALF);
			setAxis(data, center.subtract(span), center.add(span));
		} else if (ZOOM_OUT.equals(e.getActionCommand())) {
			// Adding half the width on each side doubles it: 0..100 becomes -50..150 before
			// clamping.
			span = span.multiply(HALF);
			setAxis(data, data.getMin().subtract(span), data.getMax().add(span));
		} else {
			// Reset restores the four stored initial values without clamping.
			data.setMin(data.getInitialMin());
			data.setMax(data.getInitialMax());
			data.setCurrentMinMax(data.getInitialCurrentMin(), data.getInitialCurrentMax());
		}
		data.fireValueChanged();
	}

	/**
	 * 軸の範囲をアプリケーションの範囲内に収めて設定し、表示範囲を軸の範囲内に収めます.
	 */
	private void setAxis(TimeAxisIF data, BigDecimal min, BigDecimal max) {
		// The axis is cut to the application limits, then the shown range is cut to the axis, so
		// shown 10..90 on a new axis 25..75 becomes 25..75.
		min = min.max(data.getApplicationMin());
		max = max.min(data.getApplicationMax());
		data.setMin(min);
		data.setMax(max);
		data.setCurrentMinMax(data.getCurrentMin().max(min), data.getCurrentMax().min(max));
	}

	/**
	 * 範囲スライダ. min..max の軸の上に表示範囲をバーで示し、つまみかバーのドラッグで変更します.
	 */
	private class TimeSlider extends TimePanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Which part of the slider the current drag moves; NONE makes drags do nothing.
		 */
		private static final int NONE = 0, START = 1, END = 2, BAR = 3;
		private static final int BAR_TOP = 5, BAR_HEIGHT = 10;
		private int mode = NONE;
		/* 押下時のマウス位置とバーの両端（ピクセル） */
		private int pressX, pressStart, pressEnd;

		TimeSlider() {
			setPreferredSize(new Dimension(0, 45));
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// Cleared first, so a press while not ready, or away from the bar, leaves the
					// drags that follow with no effect.
					mode = NONE;
					if (!isReady()) {
						return;
					}
					pressX = e.getX();
					pressStart = getStartValue();
					pressEnd = getEndValue();
					// The start handle wins when both handles lie under the pointer, unless the
					// press is past the end.
					if (Math.abs(pressX - pressStart) <= BAR_WIDTH / 2 && pressX <= pressEnd) {
						mode = START;
					} else if (Math.abs(pressX - pressEnd) <= BAR_WIDTH / 2) {
						mode = END;
					} else if (pressStart < pressX && pressX < pressEnd) {
						mode = BAR;
					}
				}
				public void mouseDragged(MouseEvent e) {
					// 軸の内側に収め、開始は終了より前に保つ
					int lo = LINE_INSETS;
					int hi = getWidth() - LINE_INSETS;
					int x = e.getX();
					if (mode == START) {
						// The other end is passed as null; start stays between the left inset and
						// one pixel before the end.
						changePosition(Math.max(lo, Math.min(x, pressEnd - 1)), null);
					} else if (mode == END) {
						changePosition(null, Math.min(hi, Math.max(x, pressStart + 1)));
					} else if (mode == BAR) {
						// The shift is clamped so both ends stay inside the insets: with start 20,
						// end 50 and a left inset of 10, dragging 30 pixels left moves the bar
						// only 10.
						int dx = Math.max(lo - pressStart, Math.min(hi - pressEnd, x - pressX));
						changePosition(pressStart + dx, pressEnd + dx);
					}
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		/* 値が未設定の間と幅が足りない間は描かない */
		private boolean isReady() {
			// Needs all four values set and a width greater than both insets together.
			return data.getMin() != null && data.getMax() != null && data.getCurrentMin() != null
					&& data.getCurrentMax() != null && getWidth() > LINE_INSETS * 2;
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (!isReady()) {
				return;
			}
			drawAxis(data.getMin(), data.getMax(), g);
			int start = getStartValue();
			int end = getEndValue();
			g.setColor(Color.lightGray);
			g.fillRect(start, BAR_TOP, end - start, BAR_HEIGHT);
			g.setColor(Color.darkGray);
			// The handles are BAR_WIDTH wide, centered on each end and 2 pixels taller than the
			// bar at top and bottom.
			g.fillRect(start - BAR_WIDTH / 2, BAR_TOP - 2, BAR_WIDTH, BAR_HEIGHT + 4);
			g.fillRect(end - BAR_WIDTH / 2, BAR_TOP - 2, BAR_WIDTH, BAR_HEIGHT + 4);
		}
	}
}
