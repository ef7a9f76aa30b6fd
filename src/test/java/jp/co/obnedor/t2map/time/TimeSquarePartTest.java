/*
 * Drives the time slider of TimeSquarePart on a fixed TimeLineData. The slider is child 0 and maps
 * pixels to Julian dates and follows mouse drags on its knobs and bar. The button panel at child 1
 * zooms and resets the range. setUp fixes the slider width and an 800-day axis starting at MIN. It
 * then inits a second TimePanel whose valueChanged counts calls in fired, so each test can check
 * how many changes the data announced. The last test paints axes into a recording Graphics to read
 * the tick labels.
 */
package jp.co.obnedor.t2map.time;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.DebugGraphics;
import javax.swing.JPanel;

import jp.co.obnedor.t2map.TimePanel;
import jp.co.obnedor.t2map.TimeValueChangeListener;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;

import org.junit.Before;
import org.junit.Test;

public class TimeSquarePartTest {
	/**
	 * Every date in these tests is an offset in days from this Julian day; jd turns an offset into
	 * a date, and assertJd compares with compareTo so differing BigDecimal scales still match.
	 */
	private static final BigDecimal MIN = new BigDecimal("2451545");
	private TimeLineData data = new TimeLineData();
	private TimeSquarePart part;
	private TimePanel slider;
	private int fired = 0;

	private static BigDecimal jd(double days) {
		return MIN.add(BigDecimal.valueOf(days));
	}
	private static void assertJd(double days, BigDecimal actual) {
		assertEquals(0, jd(days).compareTo(actual));
	}

	@Before
	public void setUp() {
		part = new TimeSquarePart(data, Locale.ENGLISH);
		slider = (TimePanel) part.getComponent(0);
		// 幅 450: 軸は 25..425 の 400 ピクセル、800 日で 1 ピクセル 2 日
		slider.setSize(450, 45);
		data.setApplicationMin(jd(-1000));
		data.setApplicationMax(jd(1800));
		data.setMin(jd(0));
		data.setMax(jd(800));
		data.setCurrentMinMax(jd(0), jd(800));
		// レイヤと同じく init で登録するリスナー
		new TimePanel() {
			private static final long serialVersionUID = 1L;
			public void valueChanged() {
				fired++;
			}
		}.init(data);
	}

	@Test
	public void pixelJulianMapping() {
		// Pixel 125 is 100 pixels into the axis, and at 2 days a pixel that is day 200;
		// julianToPixel maps it back.
		assertJd(200, slider.pixelToJulian(125));
		assertEquals(125, slider.julianToPixel(jd(200)));
		// 3 引数: 範囲が画素より長い場合（割り算）と短い場合（掛け算）
		assertEquals(125, slider.julianToPixel(jd(200), jd(0), jd(800)));
		// Over 0..100 the 400-pixel axis gives 4 pixels a day, so day 50 lies 200 pixels past 25,
		// at 225.
		assertEquals(225, slider.julianToPixel(jd(50), jd(0), jd(100)));
		assertJd(50, slider.pixelToJulian(225, jd(0), jd(100)));
	}

	/**
	 * A press at x = from and a single drag to x = to, both at y = 10; no release is sent, so each
	 * call is one complete gesture for the slider.
	 */
	private void drag(int from, int to) {
		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, 0, from, 10, 1, false, MouseEvent.BUTTON1));
		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, 0, to, 10, 0, false, MouseEvent.BUTTON1));
	}

	@Test
	public void draggingKnobsAndBarStaysOnAxisAndLayersFollow() {
		// The start knob sits at pixel 25; moving it 100 pixels moves the start 200 days.
		drag(25, 125);
		assertJd(200, data.getCurrentMin());
		drag(425, 325);
		assertJd(600, data.getCurrentMax());
		// バーは軸の右端で止まる
		drag(200, 400);
		assertJd(400, data.getCurrentMin());
		assertJd(800, data.getCurrentMax());
		// 開始つまみは終了の 1 ピクセル手前で止まる
		drag(225, 500);
		assertJd(798, data.getCurrentMin());
		// One notification for each of the four drags.
		assertEquals(4, fired);
	}

	private void click(int button) {
		((AbstractButton) ((JPanel) part.getComponent(1)).getComponent(button)).doClick();
	}

	@Test
	public void zoomKeepsWithinBoundsAndResetRestoresInitialRange() {
		// Narrower application bounds, so that zooming out runs into them.
		data.setApplicationMin(jd(-40));
		data.setApplicationMax(jd(1000));
		click(0);
		// 表示範囲の中心 400 で軸の幅を半分に、表示範囲は軸の中に
		assertJd(200, data.getMin());
		assertJd(600, data.getMax());
		assertJd(200, data.getCurrentMin());
		assertJd(600, data.getCurrentMax());
		// Two zoom-outs from 200..600 stop at the application bounds -40..1000 instead of passing
		// them.
		click(1);
		click(1);
		assertJd(-40, data.getMin());
		assertJd(1000, data.getMax());
		data.setInitialMin(jd(0));
		data.setInitialMax(jd(800));
		data.setInitialCurrentMin(jd(10));
		data.setInitialCurrentMax(jd(20));
		// Reset takes the axis and the shown range back to the initial values set just above.
		click(2);
		assertJd(0, data.getMin());
		assertJd(20, data.getCurrentMax());
		// One notification for each of the four clicks.
		assertEquals(4, fired);
	}

	@Test
	public void unsetDataPaintsAndZoomsNothing() {
		// No bounds are set on this data; the test passes when the press, the zoom click and the
		// paint throw nothing.
		TimeSquarePart empty = new TimeSquarePart(new TimeLineData(), Locale.ENGLISH);
		empty.setSize(600, 45);
		empty.doLayout();
		Component s = empty.getComponent(0);
		s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_PRESSED, 0, 0, 30, 10, 1, false, MouseEvent.BUTTON1));
		((AbstractButton) ((JPanel) empty.getComponent(1)).getComponent(0)).doClick();
		s.paint(new BufferedImage(600, 45, BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	/** drawString に渡されたラベルを順に集める */
	private static List<String> labels(TimePanel panel, double fromDays, double toDays) {
		final List<String> labels = new ArrayList<String>();
		BufferedImage image = new BufferedImage(1200, 45, BufferedImage.TYPE_INT_RGB);
		// Only drawString is overridden, so the labels are collected in the order drawAxis draws
		// them.
		Graphics g = new DebugGraphics(image.getGraphics()) {
			public void drawString(String str, int x, int y) {
				labels.add(str);
			}
		};
		panel.setSize(1200, 45);
		panel.drawAxis(jd(fromDays), jd(toDays), g);
		return labels;
	}
	/**
	 * Converts an ISO date into an offset in days from MIN, the form jd and labels expect.
	 */
	private static double days(String iso) throws Exception {
		return JulianGregorianDate.toJulian(iso).subtract(MIN).doubleValue();
	}
	private List<String> axisLabels(String from, String to) throws Exception {
		return labels(new TimePanel(), days(from), days(to));
	}

	@Test
	public void tickLabelsForYearMonthAndDaySpans() throws Exception {
		// A century gives year ticks every five years, with the span's own end years at both ends.
		List<String> years = axisLabels("1900-01-01", "2000-01-01");
		assertEquals("1900", years.get(0));
		assertEquals("1905", years.get(1));
		assertEquals("2000", years.get(years.size() - 1));
		// Over six months, both ends carry the year and the ticks in between carry month names;
		// the day span below ends in year-month labels with day numbers between.
		assertEquals(Arrays.asList("2000", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "2000"),
				axisLabels("2000-03-10", "2000-09-20"));
		// 紀元前の年でも月と日を読み違えない
		assertEquals(Arrays.asList("-0044-2", "26", "27", "28", "29", "Mar", "2", "3", "4", "5", "-0044-3"),
				axisLabels("-0044-02-25", "-0044-03-06"));
	}
}
