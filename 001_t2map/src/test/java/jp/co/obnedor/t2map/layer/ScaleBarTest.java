package jp.co.obnedor.t2map.layer;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The value axis of the numeric layers: -10..10 over y 110..10 gives guide lines every 5 at the
 * y that NumericLayerPlugin.getPositionY gives each value.
 */
public class ScaleBarTest {

	@Test
	public void guideLinesAtNiceStepsOfTheRange() {
		BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		Graphics g = clear(img);
		g.setColor(Color.lightGray);
		ScaleBar.drawScale(15, 0, -10f, 10f, 10, 110, 25, 120, 175, g);
		for (int y : new int[] { 10, 35, 60, 85, 110 }) {
			assertEquals("y " + y, Color.lightGray.getRGB(), img.getRGB(100, y));
		}
		assertEquals(Color.white.getRGB(), img.getRGB(100, 47));
		// NumericLayerPlugin draws its frame after the scale in the colour it set before
		assertEquals(Color.lightGray, g.getColor());

		// guide lines off, and a single value (min == max)
		g = clear(img);
		ScaleBar.drawScale(15, 0, -10f, 10f, 10, 110, 25, 120, 25, g);
		ScaleBar.drawScale(15, 0, 5f, 5f, 10, 110, 25, 120, 175, g);
		assertEquals(Color.white.getRGB(), img.getRGB(100, 60));
	}

	private static Graphics clear(BufferedImage img) {
		Graphics g = img.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		return g;
	}
}
