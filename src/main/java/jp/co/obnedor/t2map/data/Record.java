/*
 * Holds one data record: id, level, location, events, a hit flag, resolution bounds and a start
 * and end JulianDate. The two date setters keep start no later than end by moving the other date
 * when it is null or out of order.
 */
package jp.co.obnedor.t2map.data;

import java.math.BigDecimal;

import jp.co.obnedor.t2map.utility.Utilities;

public class Record {

	private String id = null;
	private int level = -1;
	private Location location;
	private JulianDate startDatetime;
	private JulianDate endDatetime;
	/**
	 * Starts as an empty array rather than null until setEvents replaces it.
	 */
	private Event[] events = new Event[0];
	private boolean hit = false;
    private BigDecimal resolutionMin = null;
    private BigDecimal resolutionMax = null;

	private BigDecimal maxVisibleTResolution = null;
	private BigDecimal minVisibleTResolution = null;

	/**
	 * The text is converted by Utilities.getDurationVal, and only the numeric result is kept.
	 */
	public void setMaxVisibleTResolution(String maxVisibleTResolution) {
		this.maxVisibleTResolution = Utilities.getDurationVal(maxVisibleTResolution);
	}

	public BigDecimal getMaxVisibleTResolution() {
		return this.maxVisibleTResolution;
	}

	public void setMinVisibleTResolution(String minVisibleTResolution) {
		this.minVisibleTResolution = Utilities.getDurationVal(minVisibleTResolution);
	}

	public BigDecimal getMinVisibleTResolution() {
		return this.minVisibleTResolution;
	}

    public BigDecimal getResolutionMin() {
    	return this.resolutionMin;
    }
    public void setResolutionMin(BigDecimal resolutionMin) {
    	this.resolutionMin = resolutionMin;
    }
    public BigDecimal getResolutionMax() {
    	return this.resolutionMax;
    }
    public void setResolutionMax(BigDecimal resolutionMax) {
    	this.resolutionMax = resolutionMax;
    }

	public void setHit(boolean hit) {
		this.hit = hit;
	}

	public boolean isHit() {
		return this.hit;
	}

	public JulianDate getEndDatetime() {
		return this.endDatetime;
	}

	public void setEndDatetime(JulianDate endDatetime) {
		this.endDatetime = endDatetime;
		// For example, with start 10, setEndDatetime(5) also moves start to 5, so the record spans
		// one instant. Once a start is set, the argument must not be null.
		if (this.startDatetime == null || compare(this.startDatetime, endDatetime) > 0) {
			this.startDatetime = endDatetime;
		}
	}

	public Event[] getEvents() {
		return this.events;
	}

	public void setEvents(Event[] events) {
		this.events = events;
	}

	public Location getLocation() {
		return this.location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public JulianDate getStartDatetime() {
		return this.startDatetime;
	}

	public void setStartDatetime(JulianDate startDatetime) {
		this.startDatetime = startDatetime;
		// Mirror case: a start of 12 over an end of 8 moves the end to 12, and an unset end always
		// takes the start.
		if (this.endDatetime == null || compare(startDatetime, this.endDatetime) > 0) {
			this.endDatetime = startDatetime;
		}
	}

	/**
	 * Orders two dates by their BigDecimal values with the sign convention of
	 * BigDecimal.compareTo.
	 */
	private int compare(JulianDate startDatetime, JulianDate endDatetime) {
		BigDecimal start = startDatetime.getDatetime();
		BigDecimal end = endDatetime.getDatetime();
		return start.compareTo(end);
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
