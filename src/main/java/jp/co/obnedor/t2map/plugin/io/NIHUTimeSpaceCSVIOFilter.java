/*
 * Reads and writes time-space records as CSV. The header names the columns; each data row holds an
 * ID, a from date, a to date, latitude and longitude, and then event values named by the rest of
 * the header. read splits the header with itemDivision and splits each row with the same
 * quote-counting scan, continuing onto later lines while a quote is open. Each row goes to
 * errorCheck, which reports problems through procError into the ioError field that read sets
 * first, and rows without fatal errors become Records in the inner parser. write produces the
 * reverse layout, and getPath gives the CSV file's path.
 */
package jp.co.obnedor.t2map.plugin.io;

import hgis.timemap.geom.TimeMapGeograhicCoordinates;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Location;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.RecordIOFilter;
import jp.co.obnedor.t2map.plugin.RecordIOFilterException;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * I/O filter for NIHU time-space CSV files.
 */
public class NIHUTimeSpaceCSVIOFilter extends RecordIOFilter {

  private static Log log = LogFactory.getLog(NIHUTimeSpaceCSVIOFilter.class);
	/**
	 * Holds the locale's message texts; procError formats its message keys through it.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(NIHUTimeSpaceCSVIOFilter.class,T2Map.LOCALE);

	/*
	 * @see jp.co.obnedor.t2map.plugin.RecordIOFilter#getPath(java.lang.String)
	 */
	@Override
	public String getPath(String tmmPath) throws RecordIOFilterException {
		// Replaces the text after the last dot: "maps/data.tmm" gives "maps/data.csv", and a path
		// with no dot gets ".csv" appended.
		int x = tmmPath.lastIndexOf(".");
		if (x != -1)
			return tmmPath.substring(0, x) + ".csv";
		else
			return tmmPath + ".csv";
	}

    @Override
    public Record[] read(InputStream is, String code, IOError ioError)
            throws RecordIOFilterException {
        // Kept in the field because errorCheck and procError report through it, so it must be set
        // before any row is checked.
        this.ioError = ioError;
        log.info("##########CSV READ START##########");
        InputStreamReader isr = null;
        try {
            // MS932 is Java's name for the Windows variant of Shift_JIS, so Shift_JIS input
            // decodes with that table; other encoding names go to the reader unchanged.
            if (code.equals("SHIFT_JIS")) {
                code = "MS932";
            }
            isr = new InputStreamReader(is, code);
        } catch (UnsupportedEncodingException e) {
             log.fatal(e.getMessage(), e);
             throw new RecordIOFilterException(e.getMessage(), e);
        }
        BufferedReader br = new BufferedReader(isr);

        // Collects the records built from rows that pass errorCheck; getRecords returns them after
        // the last row.
        NIHUTimeSpaceCSVConfigParser parser = new NIHUTimeSpaceCSVConfigParser();

        try {
            // Header line
            int i;
            String line = br.readLine();
            int len = 0;
            // An empty file has no header and gives no records.
            String[] items = line == null ? new String[0] : itemDivision(line);
            for (i = 0; i < items.length; i++) {
                // An empty name reads as null; it is the empty name, as "" is.
                if (items[i] == null) {
                    items[i] = "";
                }
                // A quoted header name loses its enclosing quotes and has doubled quotes
                // collapsed, so "a""b" in quotes becomes a"b.
                if (items[i].indexOf("\"") == 0
                        && items[i].lastIndexOf("\"") == items[i].length() - 1) {
                    items[i] = items[i].replaceFirst("\"", "");
                    items[i] = items[i].substring(0, items[i].length() - 1);
                    items[i] = items[i].replace("\"\"", "\"");
                }
            }

            i = 2;
            while (br.ready()) {
                line = br.readLine();
                // An empty line holds no record
                if (line.isEmpty()) {
                    i++;
                    continue;
                }
                // field builds the current value, starting with the row's first character; count
                // starts even and grows by one per quote, so an odd count means the scan is inside
                // a quoted value, where commas don't split.
                String field = line.substring(0, 1);
                // The row's first line, for messages; i counts the lines a quoted value spans.
                int first = i;
                len = 0;
                // The fields of one row are collected here; the array has room for 1000.
                String[] data = new String[1000];
                int count = 2;
                if (line.substring(0, 1).equals("\"")) {
                    count++;
                }
                // A leading comma ends an empty first field, so the scan starts on it.
                int from = 1;
                if (field.equals(",")) {
                    field = null;
                    from = 0;
                }
                for (int j = from; j < line.length(); j++) {
                    if (line.substring(j, j + 1).equals("")) {
                        continue;
                    }
                    // A comma outside quotes ends the field. The next character is taken at once
                    // as the start of the next field, raising count if it is a quote; when it is
                    // another comma, or the comma ends the line, the next field is null, so an
                    // empty unquoted field reads as null.
                    if (String.valueOf(line.charAt(j)).equals(",")
                            && count % 2 == 0) {
                        data[len] = field;
                        len++;
                        if (j + 1 < line.length()) {
                            if (String.valueOf(line.charAt(j + 1)).equals(
                                    "\"")) {
                                field = line.substring(j + 1, j + 2);
                                count++;
                                j++;
                            } else if (!line.substring(j + 1, j + 2).equals(
                                    ",")) {
                                field = line.substring(j + 1, j + 2);
                                j++;
                            } else {
                                field = null;
                            }
                        } else if (j + 1 == line.length()) {
                            field = null;
                        }
                    } else {
                        if (String.valueOf(line.charAt(j)).equals("\"")) {
                            count++;
                        }
                        if (field != null) {
                            field += line.substring(j, j + 1);
                        }
                    }
                }
                // An open quoted value continues on the following lines
                while (count % 2 != 0) {
                    line = br.readLine();
                    i++;
                    // The file ends inside the quoted value
                    if (line == null) {
                        break;
                    }
                    // A blank line is an empty line of the value
                    if (line.isEmpty()) {
                        field += "\n";
                        continue;
                    }
                    // A continuation line joins the open value after a newline, so a quoted value
                    // keeps its line breaks; the same scan then runs from the line's second
                    // character.
                    field += "\n" + line.substring(0, 1);
                    if (line.substring(0, 1).equals("\"")) {
                        count++;
                    }

                    for (int j = 1; j < line.length(); j++) {
                        if (line.substring(j, j + 1).equals("")) {
                            continue;
                        }
                        if (String.valueOf(line.charAt(j)).equals(",")
                                && count % 2 == 0) {
                            data[len] = field;
                            len++;
                            if (j + 1 < line.length()) {
                                if (String.valueOf(line.charAt(j + 1)).equals(
                                        "\"")) {
                                    field = line.substring(j + 1, j + 2);
                                    count++;
                                    j++;
                                } else if (!line.substring(j + 1, j + 2)
                                        .equals(",")) {
                                    field = line.substring(j + 1, j + 2);
                                    j++;
                                } else {
                                    field = null;
                                }
                            } else if (j + 1 == line.length()) {
                                field = null;
                            }
                        } else {
                            if (String.valueOf(line.charAt(j)).equals("\"")) {
                                count++;
                            }
                            if (field != null) {
                                field += line.substring(j, j + 1);
                            }
                        }

                    }
                }
                // The last field has no closing comma, so it is stored here, and buf holds exactly
                // len + 1 fields; for example, a,b, gives len 2 and buf {a, b, null}.
                data[len] = field;
                String[] buf = new String[len + 1];
                int k = 0;
                for (k = 0; k < len + 1; k++) {
                    buf[k] = data[k];
                }
                // Rows with a fatal error are reported and skipped, while rows with only warnings
                // are still built.
                if (errorCheck(items, buf, first)) {
                    try {
                        parser.setRecord(items, buf);
                    } catch (ISO8601Exception e) {
                        // A date that fails conversion drops only this row, because setRecord adds
                        // its record as its last step.
                        e.printStackTrace();
                    }
                }
                // After the row's last line, so the next row's number follows any continuation
                // lines.
                i++;
            }
            br.close();
            isr.close();
            is.close();
            log.info("##########CSV READ END##########");
        } catch (IOException e) {
           log.fatal("CSV File read error.");
           throw new RecordIOFilterException("CSV File read error.", e);
        }
        // Call this only once, after every row, because getRecords discards the parser's list.
        return parser.getRecords();
    }

    @Override
    public Record[] read(InputStream is, IOError ioError)
            throws RecordIOFilterException {
        // Without an encoding, the input is taken as Shift_JIS and so decoded as MS932.
        return read(is, "SHIFT_JIS", ioError);
    }

	@Override
	public byte[] write(Record[] records) throws RecordIOFilterException {

		int count = 0;
		StringBuffer sb = new StringBuffer("VALUE_ID,FROM_DATE,TO_DATE,LATI,LONG");

		int i, j;
		// Holds at most one event column per event of the records.
		int columns = 0;
		for (i = 0; i < records.length; i++) {
			columns += records[i].getEvents().length;
		}
		// items[k] is the event name of the kth event column in header order, and count is how
		// many are filled.
		String[] items = new String[columns];
		for (i = 0; i < records.length; i++) {
			Event[] events = records[i].getEvents();
			for (j = 0; j < events.length; j++) {
				int sameNameCount = 0;
				// A name already in the header may need more columns: sameNameCount counts its
				// existing columns, and l counts this event plus the later events of that name in
				// the same record; columns are added until l exist. Example: with one "x" column,
				// a record with events x, x, x gives sameNameCount 1 and l 3, so two "x" columns
				// are added.
				if (sb.toString().matches(".*,\"" + Pattern.quote(events[j].getName()) + "\",?.*")) {
					for (int k = 0; k < count; k++) {
						if (items[k].equals(events[j].getName())) {
							sameNameCount++;
						}
					}
					int l = 1;
					for (int k = j + 1; k < events.length; k++) {
						if (events[j].getName().equals(events[k].getName())) {
							l++;
						}
					}
					if (sameNameCount < l) {
						for (int m = 0; m < l - sameNameCount; m++) {
							sb.append(",\"" + escapeCSVChar(events[j].getName()) + "\"");
							items[count] = events[j].getName();
							count++;
						}
					}
				} else {
					// A name not yet in the header gets one column.
					sb.append(",\"" + escapeCSVChar(events[j].getName()) + "\"");
					items[count] = events[j].getName();
					count++;
				}
			}
		}
		sb.append("\n");

		// Records without an id are named id0, id1 and so on, numbered only among those records.
		int num = 0;
		for (i = 0; i < records.length; i++) {
			if (records[i].getId() != null) {
				// Quoted like the event values, so a comma, quote or line break stays in the id.
				sb.append("\"" + records[i].getId().replace("\"", "\"\"") + "\",");
			} else {
				sb.append("id" + num + ",");
				num++;
			}
			// Julian datetimes and their timezones are turned back into Gregorian text by
			// JulianGregorianDate.
			sb.append(JulianGregorianDate.toGregorian(
					records[i].getStartDatetime().getDatetime(),
					records[i].getStartDatetime().getTimezone()) + ",");
			sb.append(JulianGregorianDate.toGregorian(
					records[i].getEndDatetime().getDatetime(),
					records[i].getEndDatetime().getTimezone()) + ",");
			// Only the first point is written; with no location the appended comma leaves both
			// latitude and longitude empty.
			Location loc = records[i].getLocation();
			if (loc != null) {
				sb.append(loc.getPointsLongLaties()[0].getLatitude());
				sb.append(",");
				sb.append(loc.getPointsLongLaties()[0].getLongitude());
			} else {
				sb.append(",");
			}
			// Sized to the record's events, since each event is written at most once.
			int[] writtenEvents = new int[records[i].getEvents().length];
			int writtenCount = 0;
			for (j = 0; j < count; j++) {
				// The nth column with a given name receives the record's nth event with that name.
				// writtenEvents holds the event indices already written for this row.
				boolean found = false;
				Event[] events = records[i].getEvents();
				for (int k = 0; k < events.length; k++) {
					if (items[j].equals(events[k].getName())) {
						// Skip events already written for an earlier column of the same name
						boolean write = true;
						for (int l = 0; l < writtenCount; l++) {
							if (writtenEvents[l] == k) {
								write = false;
							}
						}
						if (write) {
							writtenEvents[writtenCount] = k;
							writtenCount++;
							sb.append(",\"" + escapeCSVChar(events[k].getData()) + "\"");
							found = true;
							break;
						}
					}
				}
				// A column with no unwritten event of its name gets an empty field, so later
				// columns stay aligned with the header.
				if (!found) {
					sb.append(",");
				}
			}
			sb.append("\n");
		}

		byte[] bytes = null;
		try {
			// Output is always UTF-8, whatever encoding the file was read with; if that encoding
			// were unavailable, the error would be logged and null returned.
			bytes = sb.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			 log.fatal(e.getMessage(), e);
		}
		return bytes;
	}

	/**
	 * Trims the value and doubles its quotes, and callers add the enclosing quotes; for example, "
	 * a"b " becomes a""b.
	 */
	private String escapeCSVChar(String str) {
		str = str.trim();
		str = str.replaceAll("\"", "\"\"");
		return str;
	}

	// Builds records from parsed CSV rows
	class NIHUTimeSpaceCSVConfigParser {
		private StringBuffer value = new StringBuffer();

		/**
		 * Records built so far, in row order; getRecords sets it to null, after which setRecord
		 * would throw NullPointerException.
		 */
		private ArrayList<Record> vrecord = new ArrayList<Record>();
		/**
		 * This field and the next four are scratch state that setRecord overwrites for every row.
		 */
		private Record record = null;
		private Event event = null;
		/** JulianDate (from/to datetime) **/
		private JulianDate date = null;
		private Location location = null;
		private TimeMapGeograhicCoordinates point = null;

		/**
		 * Appends characters to the value buffer.
		 *
		 * @param ch
		 * @param start
		 * @param length
		 */
		public void characters(char[] ch, int start, int length) {
			value.append(ch, start, length);
		}

		public Record[] getRecords() {

			// Copies the list into an array and then drops it, so each parser yields its records
			// once.
			Record[] records = new Record[vrecord.size()];
			records = vrecord.toArray(records);
			vrecord = null;

			return records;
		}

		/**
		 * ISO8601 to Julian
		 *
		 * @param iso8601
		 * @return julian
		 * @throws ISO8601Exception
		 */
		private BigDecimal getJulianDate(String iso8601) throws ISO8601Exception {

			return JulianGregorianDate.toJulian(iso8601);
		}


		/**
		 * Builds a record from one data row and adds it to the list.
		 */
		private void setRecord(String[] items, String[] data)
				throws ISO8601Exception {

			// A new Record and Location for each row, since the previous ones are already in the
			// list.
			record = new Record();
			location = new Location();

			// The id is the first field after quote stripping, or null when that field was empty
			// and unquoted.
			record.setId(data[0]);//** No

			date = new JulianDate();
			date.setDatetime(getJulianDate(data[1]));// From
			date.setTimezone(JulianGregorianDate.getTimezone(data[1]));
			record.setStartDatetime(date);

			// errorCheck makes a missing to-date fatal, so every row reaching here has one.
			if (data[2] != null) {
				date = new JulianDate();
				date.setDatetime(getJulianDate(data[2]));// To
				date.setTimezone(JulianGregorianDate.getTimezone(data[2]));
				record.setEndDatetime(date);
			}
			//** 1-1)Lati,Longi Location
			point = null;
			// Number
			if (data[3] != null && data[4] != null && Pattern.matches("^-?[0-9]+([.][0-9]+)?$", data[3]) && Pattern.matches("^-?[0-9]+([.][0-9]+)?$", data[4])) {
				// Latitude, -90~90
				if(-90 <= Double.parseDouble(data[3]) && Double.parseDouble(data[3]) <= 90) {
					// Longitude, -180~180
					if(-180 <= Double.parseDouble(data[4]) && Double.parseDouble(data[4]) <= 180) {
						// A location is set only when both values are numbers in range; errorCheck
						// only warns otherwise, so such a row is kept without a location. For
						// example, a latitude of 95 gives a warning and no location.
						point = new TimeMapGeograhicCoordinates(Double.parseDouble(data[3]), Double.parseDouble(data[4]));
						TimeMapGeograhicCoordinates[] points = new TimeMapGeograhicCoordinates[1];
						points[0] = point;
						location.setPointsLongLaties(points);
						record.setLocation(location);
					}
				}
			}

			//** 2)Event
			ArrayList<Event> eventList = new ArrayList<Event>();
			// After errorCheck this always holds; event values start at column 5, named by the
			// header.
			if (items.length == data.length) {
				for (int i = 5; i < items.length; i++) {
					if (data[i] != null) {
						// errorCheck removed only the enclosing quotes, so doubled quotes inside
						// are collapsed here: a""b becomes a"b.
						data[i] = data[i].replace("\"\"", "\"");
						event = new Event();
						event.setName(items[i]);
						// A column named number keeps only numeric values, and other values are
						// dropped after errorCheck's warning; a null field makes no event at all.
						if (!items[i].equals("number")) {
							event.setData(data[i]);
							eventList.add(event);
						} else if (Pattern.matches(
								"^-?[0-9]+([.][0-9]+)?$", data[i])) {
							event.setData(data[i]);
							eventList.add(event);
						}

					}
				}
			}
			Event events[] = new Event[eventList.size()];
			eventList.toArray(events);
			record.setEvents(events);

			// Added last, so an exception from a date conversion above leaves no partial record.
			vrecord.add(record);
		}
	}

	/**
	 * Removes the enclosing quotes from each field in place, so the array setRecord later reads
	 * loses them too, and then validates the row. It returns false only for fatal errors.
	 */
	private boolean errorCheck (String[] items, String[] data, int dline) {
		int i;
		for (i = 0; i < data.length; i++) {
			if (data[i] != null && data[i].indexOf("\"") == 0 && data[i].lastIndexOf("\"") == data[i].length() - 1) {
				data[i] = data[i].replaceFirst("\"", "");
				data[i] = data[i].substring(0, data[i].length() - 1);
			}
		}

		boolean fatal = false;
		boolean warning = false;
		// A row whose field count differs from the header's is fatal, and none of its values are
		// checked.
		if (items.length == data.length) {
			if (data[1] != null) {
				if (!JulianGregorianDate.isValidISO8601(data[1])) {
					fatal = procError("error.from.date.format", data[1], FATAL, dline);
				}
			} else {
				fatal = procError("error.from.date.null", FATAL, dline);
			}
			if (data[2] != null) {
				if (!JulianGregorianDate.isValidISO8601(data[2])) {
					fatal = procError("error.to.date.format", data[2], FATAL, dline);
				}
			} else {
				fatal = procError("error.to.date.null", FATAL, dline);
			}
			// A non-numeric or out-of-range latitude only warns; a missing latitude warns only
			// when a longitude is given, and a row with neither passes.
			if (data[3] != null) {
				if (!Pattern.matches("^-?[0-9]+([.][0-9]+)?$", data[3])) {
					warning = procError("warn.lati.number", data[3], WARN, dline);
				} else if (Float.parseFloat(data[3]) < -90 || Float.parseFloat(data[3]) > 90) {
					warning = procError("warn.lati.max.min", data[3], WARN, dline);
				}
			} else if (data[4] != null) {
				warning = procError("warn.lati.null", WARN, dline);
			}
			if (data[4] != null) {
				if (!Pattern.matches("^-?[0-9]+([.][0-9]+)?$", data[4])) {
					warning = procError("warn.long.number", data[4], WARN, dline);
				} else if (Float.parseFloat(data[4]) < -180 || Float.parseFloat(data[4]) > 180) {
					warning = procError("warn.long.max.min", data[4], WARN, dline);
				}
			} else if (data[3] != null) {
				warning = procError("warn.long.null", WARN, dline);
			}
			for (i = 5; i < items.length; i++) {
				if (items[i].equals("number") && data[i] != null) {
					if (!data[i].matches("^-?[0-9]+([.][0-9]+)?$")) {
						// The column is reported 1-based, so the first event column is column 6.
						warning = procError("warn.number.format", data[i], WARN, dline, i+1);
					}
				}
			}

		} else {
			fatal = procError("error.curam.length.suitable", FATAL, dline);

		}
		// Each row adds at most one count, fatal taking precedence over warning, however many
		// messages it produced.
		if (fatal) {
			ioError.addFatalNum();
		} else if (warning) {
			ioError.addWarnNum();
		}
		return !fatal;
	}

	/**
	 * Formats the key's message with the line and column, then appends the offending value after "
	 * : ".
	 */
	private boolean procError(String key, String dat, int state, int line, int column) {
		String mes = rmgr.format(key, String.valueOf(line), String.valueOf(column));

		mes += " : " + dat;
		return procError(mes, state);
	}

	private boolean procError(String key, String dat, int state, int line) {
		String mes = rmgr.format(key, String.valueOf(line));

		mes += " : " + dat;
		return procError(mes, state);
	}

	private boolean procError(String key, int state, int line) {
		String mes = rmgr.format(key, String.valueOf(line));
		return procError(mes, state);
	}
	/**
	 * Adds the message to ioError and logs it at error level for FATAL or at warn level for WARN,
	 * returning true for either; any other level is neither recorded nor logged and returns false.
	 */
	private boolean procError(String mes, int state) {
		boolean bool = true;

		if (state == FATAL) {
			ioError.add(mes);
			log.error(mes);
		} else if (state == WARN) {
			ioError.add(mes);
			log.warn(mes);
		} else {
			bool = false;
		}
		return bool;
	}
	/**
	 * Splits a CSV line into its fields, keeping quoted values together.
	 *
	 * @return the field values
	 */
	private String[] itemDivision(String line) {
		// Uses the same quote-counting scan as read's data rows but on one line only, so a quoted
		// name spanning lines is not joined; quotes are kept for read to strip.
		String field = line.substring(0, 1);
		int count = 2;
		int len = 0;
		if (line.substring(0, 1).equals("\"")) {
			count++;
		}
		String[] data = new String[1000];
		// A leading comma ends an empty first field, so the scan starts on it.
		int from = 1;
		if (field.equals(",")) {
			field = null;
			from = 0;
		}
		for (int j = from; j < line.length(); j++) {
			if (line.substring(j, j + 1).equals("")) {
				continue;
			}
			if (String.valueOf(line.charAt(j)).equals(",")
					&& count % 2 == 0) {
				data[len] = field;
				len++;
				if (j + 1 < line.length()) {
					if (String.valueOf(line.charAt(j + 1))
							.equals("\"")) {
						field = line.substring(j + 1, j + 2);
						count++;
						j++;
					} else if (!line.substring(j + 1, j + 2)
							.equals(",")) {
						field = line.substring(j + 1, j + 2);
						j++;
					} else {
						field = null;
					}
				} else if (j + 1 == line.length()) {
					field = null;
				}
			} else {
				if (String.valueOf(line.charAt(j)).equals("\"")) {
					count++;
				}
				if (field != null) {
					field += line.substring(j, j + 1);
				}
			}
		}
		data[len] = field;
		String[] buf = new String[len + 1];
		int i = 0;
		for (i = 0; i < len + 1; i++) {
			buf[i] = data[i];
		}
		return buf;
	}

}
