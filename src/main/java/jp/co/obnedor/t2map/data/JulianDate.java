package jp.co.obnedor.t2map.data;

import java.math.BigDecimal;

/**
 * 時点: Julian Day number in days (.5 is 00:00 UT) and the ISO 8601 zone designator it was
 * written with ("Z", "+09:00", or null).
 */
public class JulianDate {

	private BigDecimal datetime = null;

	private String timezone = null;

	public BigDecimal getDatetime() {
		return datetime;
	}

	public void setDatetime(BigDecimal datetime) {
		this.datetime = datetime;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
}
