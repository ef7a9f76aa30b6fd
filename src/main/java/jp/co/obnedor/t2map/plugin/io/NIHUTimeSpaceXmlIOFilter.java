/*
 * Reads and writes records as XML. read parses the whole stream with DOM and turns each record
 * element into a Record with dates, a location and events, and write builds the same structure as
 * text. Dates pass through JulianGregorianDate both ways with the zone kept as written, so
 * "2000-01-01T09:00:00+09:00" is stored as 2451544.5 with zone "+09:00" and written back
 * unchanged. A single bad date or parse error fails the whole read.
 */
package jp.co.obnedor.t2map.plugin.io;

import hgis.timemap.geom.TimeMapGeograhicCoordinates;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Location;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.RecordIOFilter;
import jp.co.obnedor.t2map.plugin.RecordIOFilterException;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.utility.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * I/O filter for NIHU time-space XML files: /records/record with datetime/from and to,
 * location/x (latitude) and y (longitude) as the gtm template declares, and event elements.
 */
public class NIHUTimeSpaceXmlIOFilter extends RecordIOFilter {

	/**
	 * "a/b.tmm" gives "a/b.xml"; a path with no dot just gets ".xml" appended.
	 */
	@Override
	public String getPath(String tmmPath) throws RecordIOFilterException {
		// As in the CSV filter, "x.tmm" and "x.gtm" become "x.xml".
		int x = tmmPath.lastIndexOf(".");
		return (x != -1 ? tmmPath.substring(0, x) : tmmPath) + ".xml";
	}

	/**
	 * The XML declaration names the encoding, so code is not used.
	 */
	@Override
	public Record[] read(InputStream in, String code, IOError ioError) throws RecordIOFilterException {
		return read(in, ioError);
	}

	@Override
	public Record[] read(InputStream in, IOError ioError) throws RecordIOFilterException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs are resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = factory.newDocumentBuilder().parse(in);
			// The stream is closed here only after a successful parse.
			in.close();
			// Finds record elements at any depth, in document order.
			NodeList nl = doc.getElementsByTagName("record");
			Record[] records = new Record[nl.getLength()];
			for (int i = 0; i < records.length; i++) {
				records[i] = getRecord((Element) nl.item(i));
			}
			return records;
		} catch (ParserConfigurationException | SAXException | IOException | ISO8601Exception e) {
			// The four checked error types are wrapped into one RecordIOFilterException, with the
			// cause kept.
			throw new RecordIOFilterException("XML File read error.", e);
		}
	}

	private Record getRecord(Element elem) throws ISO8601Exception {
		Record record = new Record();
		if (elem.hasAttribute("id")) {
			record.setId(elem.getAttribute("id"));
		}
		if (elem.hasAttribute("level")) {
			// level is parsed as an int; id and level keep Record's defaults when their attributes
			// are absent.
			record.setLevel(Integer.parseInt(elem.getAttribute("level")));
		}
		// A missing resolution is "", which Record turns into null.
		record.setMinVisibleTResolution(elem.getAttribute("minVisibleTResolution"));
		record.setMaxVisibleTResolution(elem.getAttribute("maxVisibleTResolution"));
		record.setStartDatetime(getDate(elem, "from"));
		// The end is set only when a to element exists, so otherwise Record's own default stays.
		JulianDate to = getDate(elem, "to");
		if (to != null) {
			record.setEndDatetime(to);
		}
		// Only the first location element of the record is read.
		Element loc = (Element) elem.getElementsByTagName("location").item(0);
		if (loc != null) {
			// The i-th x pairs with the i-th y.
			NodeList xs = loc.getElementsByTagName("x");
			NodeList ys = loc.getElementsByTagName("y");
			// The number of points follows the number of x elements.
			TimeMapGeograhicCoordinates[] points = new TimeMapGeograhicCoordinates[xs.getLength()];
			for (int i = 0; i < points.length; i++) {
				points[i] = new TimeMapGeograhicCoordinates(Double.parseDouble(xs.item(i).getTextContent().trim()),
						Double.parseDouble(ys.item(i).getTextContent().trim()));
			}
			Location location = new Location();
			if (loc.hasAttribute("type")) {
				location.setType(Integer.parseInt(loc.getAttribute("type")));
			}
			location.setPointsLongLaties(points);
			record.setLocation(location);
		}
		// Event elements are found at any depth inside the record; a record with none gets an
		// empty array.
		NodeList nl = elem.getElementsByTagName("event");
		Event[] events = new Event[nl.getLength()];
		for (int i = 0; i < events.length; i++) {
			events[i] = new Event();
			// A missing name attribute reads as an empty string.
			events[i].setName(((Element) nl.item(i)).getAttribute("name"));
			events[i].setData(nl.item(i).getTextContent());
		}
		record.setEvents(events);
		return record;
	}

	/**
	 * The first child element of that name as a date in the zone it was written with, or null.
	 */
	private JulianDate getDate(Element elem, String name) throws ISO8601Exception {
		// getElementsByTagName searches all descendants, so a matching element nested deeper also
		// counts.
		NodeList nl = elem.getElementsByTagName(name);
		if (nl.getLength() == 0) {
			return null;
		}
		String iso8601 = nl.item(0).getTextContent().trim();
		JulianDate date = new JulianDate();
		// Blank text gives a null datetime, and a date with no time means 00:00 UT.
		date.setDatetime(JulianGregorianDate.toJulian(iso8601));
		date.setTimezone(JulianGregorianDate.getTimezone(iso8601));
		return date;
	}

	@Override
	public byte[] write(Record[] records) throws RecordIOFilterException {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<records>\n");
		for (int i = 0; i < records.length; i++) {
			Record r = records[i];
			sb.append("<record");
			attribute(sb, "id", r.getId());
			attribute(sb, "level", String.valueOf(r.getLevel()));
			attribute(sb, "minVisibleTResolution", Utilities.getDurationVal(r.getMinVisibleTResolution()));
			attribute(sb, "maxVisibleTResolution", Utilities.getDurationVal(r.getMaxVisibleTResolution()));
			// A value that was read as a date alone comes back with a time: "2000-01-01" is
			// written as "2000-01-01T00:00:00".
			sb.append(">\n<datetime><from>" + getDate(r.getStartDatetime()) + "</from><to>"
					+ getDate(r.getEndDatetime()) + "</to></datetime>\n");
			Location loc = r.getLocation();
			if (loc != null) {
				// x carries latitude and y longitude; read passes them to the coordinate
				// constructor in the same x, y order.
				sb.append("<location type=\"" + loc.getType() + "\">");
				TimeMapGeograhicCoordinates[] points = loc.getPointsLongLaties();
				for (int j = 0; j < points.length; j++) {
					sb.append("<x>" + points[j].getLatitude() + "</x><y>" + points[j].getLongitude() + "</y>");
				}
				sb.append("</location>\n");
			}
			Event[] events = r.getEvents();
			for (int j = 0; j < events.length; j++) {
				sb.append("<event");
				attribute(sb, "name", events[j].getName());
				// Event data is escaped, so markup inside it comes back as text on the next read.
				sb.append(">" + escapeXml(events[j].getData()) + "</event>\n");
			}
			sb.append("</record>\n");
		}
		sb.append("</records>\n");
		// Encoded as UTF-8 to match the declaration written at the top.
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Formats in the zone stored with the date.
	 */
	private static String getDate(JulianDate date) {
		return JulianGregorianDate.toGregorian(date.getDatetime(), date.getTimezone());
	}

	/**
	 * Appends name="value", or nothing for a null value.
	 */
	private static void attribute(StringBuffer sb, String name, String value) {
		if (value != null) {
			sb.append(" " + name + "=\"" + escapeXml(value) + "\"");
		}
	}

	private static String escapeXml(String value) {
		// & first, so the entities added after it are not escaped again. null becomes "".
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
