package jp.co.obnedor.t2map.data;

/**
 * UTM座標: easting and northing in metres and the zone number. Southern northings are negative
 * (see GIO).
 */
public class UTMPoint {

	private float x;

	private float y;

	private int zone;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public int getZone() {
		return zone;
	}

	public void setZone(int zone) {
		this.zone = zone;
	}
}
