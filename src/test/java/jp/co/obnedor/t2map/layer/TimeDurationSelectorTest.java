/*
 * Sets up a 450 × 20 selector over a 400-day range and, before each test, drags two durations, one
 * of them right to left. The tests then read the durations back, hit-test days, and paint to
 * compare the focused and unfocused colours.
 */
package jp.co.obnedor.t2map.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;

import jp.co.obnedor.t2map.time.TimeLineData;

import org.junit.Before;
import org.junit.Test;

/**
 * Durations dragged over a 450 px panel showing 400 days: pixel x is day x - 25 of the range.
 */
public class TimeDurationSelectorTest {

	private static final BigDecimal J0 = new BigDecimal("2451544.5");

	private TimeDurationSelector sel;

	@Before
	public void setUp() {
		sel = new TimeDurationSelector();
		sel.setSize(450, 20);
		TimeLineData data = new TimeLineData();
		data.setCurrentMinMax(J0, J0.add(BigDecimal.valueOf(400)));
		sel.init(data);
		drag(125, 175);
		// Dragged from 325 back to 275, and the stored duration is days 250..300, which shows the
		// ends are put in order.
		drag(325, 275);
	}

	@Test
	public void dragsAddDurationsSortedByStart() {
		drag(200, 200); // a click adds nothing
		BigDecimal[][] d = sel.getDurations();
		assertEquals(2, d.length);
		assertDays(100, d[0][0]);
		assertDays(150, d[0][1]);
		assertDays(250, d[1][0]);
		assertDays(300, d[1][1]);
		assertTrue(sel.isOnSelected(day(120)));
		assertFalse(sel.isOnSelected(day(200)));
	}

	@Test
	public void focusIsTheDurationUnderX() {
		// x 200 is day 175, in the gap between the two durations.
		assertNull(sel.setFocus(200));
		BigDecimal[] f = sel.setFocus(150);
		assertDays(100, f[0]);
		assertDays(150, f[1]);
		BufferedImage img = paint();
		assertTrue(red(img, 150) > blue(img, 150));
		assertTrue(red(img, 300) < blue(img, 300));

		sel.clearFocus();
		img = paint();
		assertTrue(red(img, 150) < blue(img, 150));
	}

	private void drag(int from, int to) {
		sel.mousePressed(event(MouseEvent.MOUSE_PRESSED, from));
		sel.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, to));
		sel.mouseReleased(event(MouseEvent.MOUSE_RELEASED, to));
	}

	private MouseEvent event(int id, int x) {
		// Left button held at y 5, the row that red and blue sample.
		return new MouseEvent(sel, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, 5, 1, false, MouseEvent.BUTTON1);
	}

	private BufferedImage paint() {
		BufferedImage img = new BufferedImage(450, 20, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, 450, 20);
		// White is painted first, so a pixel outside every duration reads as equal red and blue
		// rather than black.
		sel.paintDurations(g, sel);
		return img;
	}

	private static int red(BufferedImage img, int x) {
		return (img.getRGB(x, 5) >> 16) & 0xff;
	}

	private static int blue(BufferedImage img, int x) {
		return img.getRGB(x, 5) & 0xff;
	}

	private static BigDecimal day(int n) {
		return J0.add(BigDecimal.valueOf(n));
	}

	private static void assertDays(int n, BigDecimal v) {
		// compareTo ignores BigDecimal scale, whereas equals would treat 2451644.5 and 2451644.50
		// as different.
		assertEquals(0, day(n).compareTo(v));
	}
}
