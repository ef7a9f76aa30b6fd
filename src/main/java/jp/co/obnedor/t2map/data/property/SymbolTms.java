package jp.co.obnedor.t2map.data.property;

/**
 * 記号のプロパティ
 */
public class SymbolTms extends PolygonTms implements SymbolIF {

	private String symbol = null;

	private int size = 3;

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
