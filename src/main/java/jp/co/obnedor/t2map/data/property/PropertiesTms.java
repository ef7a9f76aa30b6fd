package jp.co.obnedor.t2map.data.property;

import java.awt.Color;
import java.awt.Font;

/**
 * データセットの表示プロパティ。Defaults: height 100 (the .gtm template's), reduction off at
 * 1000 plots, everything else null.
 */
public class PropertiesTms implements PropertiesIF {

	private PolygonIF polygon = null;
	private SymbolIF symbol = null;
	private LineIF line = null;
	private PolygonIF scaleMain = null;
	private PolygonIF scaleSub = null;
	private Font font = null;
	private Color fontColor = null;
	private Color selectedColor = null;
	private int layerHeight = 100;
	private int dataReductionNum = 1000;
	private boolean dataReduction = false;

	public PolygonIF getPolygon() {
		return polygon;
	}

	public void setPolygon(PolygonIF polygon) {
		this.polygon = polygon;
	}

	public SymbolIF getSymbol() {
		return symbol;
	}

	public void setSymbol(SymbolIF symbol) {
		this.symbol = symbol;
	}

	public LineIF getLine() {
		return line;
	}

	public void setLine(LineIF line) {
		this.line = line;
	}

	public PolygonIF getScaleMain() {
		return scaleMain;
	}

	public void setScaleMain(PolygonIF scaleMain) {
		this.scaleMain = scaleMain;
	}

	public PolygonIF getScaleSub() {
		return scaleSub;
	}

	public void setScaleSub(PolygonIF scaleSub) {
		this.scaleSub = scaleSub;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Color getFontColor() {
		return fontColor;
	}

	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
	}

	public Color getSelectedColor() {
		return selectedColor;
	}

	public void setSelectedColor(Color selectedColor) {
		this.selectedColor = selectedColor;
	}

	public int getLayerHeight() {
		return layerHeight;
	}

	public void setLayerHeight(int layerHeight) {
		this.layerHeight = layerHeight;
	}

	public int getDataReductionNum() {
		return dataReductionNum;
	}

	public void setDataReductionNum(int dataReductionNum) {
		this.dataReductionNum = dataReductionNum;
	}

	public boolean isDataReduction() {
		return dataReduction;
	}

	public void setDataReduction(boolean dataReduction) {
		this.dataReduction = dataReduction;
	}

	/*
	 * The layer plugins only fill in missing parts and never change a symbol once set, so a
	 * layer's marker images built on its first paint stay valid.
	 */
	public boolean isChanged() {
		return false;
	}
}
