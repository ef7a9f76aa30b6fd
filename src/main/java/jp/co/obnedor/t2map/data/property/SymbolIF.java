package jp.co.obnedor.t2map.data.property;

/**
 * 記号のプロパティ: a polygon with a marker name (e.g. "circle") and a size in pixels.
 */
public interface SymbolIF extends PolygonIF {

	public String getSymbol();

	public void setSymbol(String symbol);

	public int getSize();

	public void setSize(int size);
}
