package hgis.timemap.geom;

/**
 * Stands in for the coordinate class of the outside H-GIS geometry library, which no registry
 * serves: a WGS84 (latitude, longitude) value in decimal degrees. Only the members T2Map uses.
 */
public class TimeMapGeograhicCoordinates {

	private final double latitude;

	private final double longitude;

	public TimeMapGeograhicCoordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
