package jp.co.obnedor.t2map.data.property;

import java.awt.Color;

/**
 * 面のプロパティ。The colours start null.
 */
public class PolygonTms extends LineTms implements PolygonIF {

	private Color fillColor = null;

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}
}
