package jp.co.obnedor.t2map.data.property;

import java.awt.Color;

/**
 * 線のプロパティ
 */
public interface LineIF {

	public int getThin();

	public void setThin(int thin);

	public Color getLineColor();

	public void setLineColor(Color lineColor);
}
