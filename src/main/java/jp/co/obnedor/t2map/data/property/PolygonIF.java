package jp.co.obnedor.t2map.data.property;

import java.awt.Color;

/**
 * 面のプロパティ: an outline (LineIF) plus a fill colour.
 */
public interface PolygonIF extends LineIF {

	public Color getFillColor();

	public void setFillColor(Color fillColor);
}
