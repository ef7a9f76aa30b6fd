package jp.co.obnedor.t2map.utility;

/**
 * WGS84 の緯度経度と UTM 座標の変換 (transverse Mercator series, Snyder). Zones are the plain
 * 6-degree ones, without the Norway/Svalbard exceptions. There is no hemisphere field, so a
 * southern northing is negative (no 10,000,000 m false northing) and converts back unchanged.
 */
public final class GIO {

	private static final double A = 6378137.0;

	private static final double F = 1 / 298.257223563;

	private static final double K0 = 0.9996;

	private static final double FALSE_EASTING = 500000.0;

	private static final double E2 = F * (2 - F);

	private static final double EP2 = E2 / (1 - E2);

	private GIO() {
	}

	/**
	 * 緯度経度を UTM に変換する。
	 * @param lat 緯度 (degrees)
	 * @param lon 経度 (degrees)
	 * @return {easting m, northing m, zone}
	 */
	public static double[] getWGS84UTM(double lat, double lon) {
		int zone = Math.min(60, Math.max(1, (int) Math.floor((lon + 180) / 6) + 1));
		double phi = Math.toRadians(lat);
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = tan * tan;
		double c = EP2 * cos * cos;
		double a = cos * Math.toRadians(lon - centralMeridian(zone));
		double m = meridianArc(phi);
		double x = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + FALSE_EASTING;
		double y = K0 * (m + n * tan * (a * a / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		return new double[] { x, y, zone };
	}

	/**
	 * UTM を緯度経度に変換する。
	 * @param x easting (m)
	 * @param y northing (m), negative south of the equator
	 * @param zone UTM zone
	 * @return {latitude, longitude} in degrees
	 */
	public static double[] getWGS84LatLon(double x, double y, int zone) {
		double e4 = E2 * E2, e6 = e4 * E2;
		double mu = y / K0 / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double c1 = EP2 * cos * cos;
		double t1 = tan * tan;
		double w = 1 - E2 * sin * sin;
		double n1 = A / Math.sqrt(w);
		double r1 = A * (1 - E2) / Math.pow(w, 1.5);
		double d = (x - FALSE_EASTING) / (n1 * K0);
		double lat = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lon = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		return new double[] { Math.toDegrees(lat), centralMeridian(zone) + Math.toDegrees(lon) };
	}

	private static double centralMeridian(int zone) {
		return zone * 6 - 183;
	}

	/** 赤道からの子午線弧長 (m) */
	private static double meridianArc(double phi) {
		double e4 = E2 * E2, e6 = e4 * E2;
		return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
	}
}
