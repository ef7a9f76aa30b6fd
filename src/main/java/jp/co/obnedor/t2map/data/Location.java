/*
 * Keeps a geometry's vertices in two parallel forms, UTM points and WGS84 latitude/longitude, plus
 * a type code from the constants. Each setter stores its array and converts it into the other form
 * through GIO, but only while the other array is still null.
 */
package jp.co.obnedor.t2map.data;

import hgis.timemap.geom.TimeMapGeograhicCoordinates;

import jp.co.obnedor.t2map.utility.GIO;

public class Location {

	public static final int POINT = 0; // 点

	public static final int LINE = 1; // 線

	public static final int PLANE = 2; // 面

	private int type = POINT;

	/**
	 * Element i is the same vertex as points[i].
	 */
	private TimeMapGeograhicCoordinates[] pointsLatiLongs;

	private UTMPoint[] points;

	public UTMPoint[] getPoints() {
		return points;
	}

	public void setPoints(UTMPoint[] points) {
		this.points = points;
		// 経度緯度変換
		if (null == pointsLatiLongs){
		pointsLatiLongs = new TimeMapGeograhicCoordinates[points.length];
			for (int i = 0; i < points.length; i++) {
				double[] latilong = GIO.getWGS84LatLon(
						points[i].getX(),
						points[i].getY(),
						points[i].getZone());
				pointsLatiLongs[i] = new TimeMapGeograhicCoordinates(latilong[0],latilong[1]);
			}
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public TimeMapGeograhicCoordinates[] getPointsLongLaties() {
		return pointsLatiLongs;
	}

	public void setPointsLongLaties(TimeMapGeograhicCoordinates[] pointsLatiLongs) {
		this.pointsLatiLongs = pointsLatiLongs;
		// UTM座標変換
		if (null == points) {
			points = new UTMPoint[pointsLatiLongs.length];
			for (int i = 0; i < pointsLatiLongs.length; i++) {
				double[] utm = GIO.getWGS84UTM(
						pointsLatiLongs[i].getLatitude(),
						pointsLatiLongs[i].getLongitude());
				points[i] = new UTMPoint();
				// utm[0] and utm[1] are narrowed to float, and utm[2] is truncated to an int zone.
				points[i].setX((float) utm[0]);
				points[i].setY((float) utm[1]);
				points[i].setZone((int) utm[2]);
			}
		}
	}
}
