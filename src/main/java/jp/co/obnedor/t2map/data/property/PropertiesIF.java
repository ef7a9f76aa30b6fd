package jp.co.obnedor.t2map.data.property;

import java.awt.Color;
import java.awt.Font;

/**
 * データセットの表示プロパティ。Object values are null until a layer plugin or the .gtm fills
 * them in.
 */
public interface PropertiesIF {

	public PolygonIF getPolygon();

	public void setPolygon(PolygonIF polygon);

	public SymbolIF getSymbol();

	public void setSymbol(SymbolIF symbol);

	public LineIF getLine();

	public void setLine(LineIF line);

	public PolygonIF getScaleMain();

	public void setScaleMain(PolygonIF scaleMain);

	public PolygonIF getScaleSub();

	public void setScaleSub(PolygonIF scaleSub);

	/** @return 表示フォント。null is the current font. */
	public Font getFont();

	public void setFont(Font font);

	/** @return 文字色。null is black. */
	public Color getFontColor();

	public void setFontColor(Color fontColor);

	public Color getSelectedColor();

	public void setSelectedColor(Color selectedColor);

	/** @return レイヤの高さ (pixels) */
	public int getLayerHeight();

	public void setLayerHeight(int layerHeight);

	/** @return 間引きプロット数 */
	public int getDataReductionNum();

	public void setDataReductionNum(int dataReductionNum);

	/** @return 間引き表示の有無 */
	public boolean isDataReduction();

	public void setDataReduction(boolean dataReduction);

	/** @return true when the plot options changed since the markers were drawn */
	public boolean isChanged();
}
