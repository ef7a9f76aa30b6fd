package jp.co.obnedor.t2map.data.property;

import java.awt.Color;

/**
 * 線のプロパティ。The colour starts null.
 */
public class LineTms implements LineIF {

	private int thin = 1;

	private Color lineColor = null;

	public int getThin() {
		return thin;
	}

	public void setThin(int thin) {
		this.thin = thin;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}
}
