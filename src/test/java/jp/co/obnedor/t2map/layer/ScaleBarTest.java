package jp.co.obnedor.t2map.layer;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The value axis of the numeric layers: -8..9 over y 110..10 gives guide lines every 5 at the y
 * that NumericLayerPlugin.getPositionY gives each value, (9 - v) * 100 / 17 + 10.
 */
public class ScaleBarTest {

	@Test
	public void guideLinesAtNiceStepsOfTheRange() {
		BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		Graphics g = clear(img);
		g.setColor(Color.lightGray);
		ScaleBar.drawScale(15, 0, -8f, 9f, 10, 110, 25, 120, 175, g);
		for (int y : new int[] { 92, 62, 33 }) {
			assertEquals("y " + y, Color.lightGray.getRGB(), img.getRGB(100, y));
		}
		assertEquals(Color.white.getRGB(), img.getRGB(100, 47));
		// NumericLayerPlugin draws its frame after the scale in the colour it set before
		assertEquals(Color.lightGray, g.getColor());

		// guide lines off, and a single value (min == max)
		g = clear(img);
		ScaleBar.drawScale(15, 0, -8f, 9f, 10, 110, 25, 120, 25, g);
		ScaleBar.drawScale(15, 0, 5f, 5f, 10, 110, 25, 120, 175, g);
		assertEquals(Color.white.getRGB(), img.getRGB(100, 62));
	}

	private static Graphics clear(BufferedImage img) {
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		return g;
	}
}
