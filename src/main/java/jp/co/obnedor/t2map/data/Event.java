package jp.co.obnedor.t2map.data;

/**
 * レコードの属性: a name (the CSV column header, e.g. "number" or "url") and its data.
 */
public class Event {

	private String name;

	private String data;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
