package jp.co.obnedor.t2map.data;

import static org.junit.Assert.assertEquals;

import hgis.timemap.geom.TimeMapGeograhicCoordinates;

import org.junit.Test;

/**
 * Location derives UTM from latitude/longitude and back through GIO. Reference: the CN Tower,
 * 43°38'33.24"N 79°23'13.7"W = UTM zone 17, 630084.3 m E, 4833438.5 m N (WGS84).
 */
public class LocationTest {

	private static final double LAT = 43 + 38 / 60.0 + 33.24 / 3600;

	private static final double LON = -(79 + 23 / 60.0 + 13.7 / 3600);

	@Test
	public void latLonGivesUTM() {
		Location loc = new Location();
		loc.setPointsLongLaties(new TimeMapGeograhicCoordinates[] { new TimeMapGeograhicCoordinates(LAT, LON) });
		UTMPoint p = loc.getPoints()[0];
		assertEquals(17, p.getZone());
		assertEquals(630084.3, p.getX(), 1);
		assertEquals(4833438.5, p.getY(), 1);
	}

	@Test
	public void utmGivesLatLon() {
		UTMPoint p = new UTMPoint();
		p.setX(630084.3f);
		p.setY(4833438.5f);
		p.setZone(17);
		Location loc = new Location();
		loc.setPoints(new UTMPoint[] { p });
		TimeMapGeograhicCoordinates c = loc.getPointsLongLaties()[0];
		assertEquals(LAT, c.getLatitude(), 1e-5);
		assertEquals(LON, c.getLongitude(), 1e-5);
	}
}
