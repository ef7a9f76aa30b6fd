/*
 * Holds one dataset as a DOM metadata document plus its records, either loaded from a file through
 * an OpenPlugin or built in memory from search results. The in-memory constructor fills a fixed
 * METADATA template by replacing placeholder tokens with escaped values, then parses it.
 * loadDataset parses the file, then reads dc.format from it to ask the plugin for the records.
 * Title, layer type and time range are read from META elements by XPath. The time range is widened
 * by the records and cached after its first successful computation.
 */
package jp.co.obnedor.t2map.data;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.property.PropertiesIF;
import jp.co.obnedor.t2map.plugin.OpenPlugin;
import jp.co.obnedor.t2map.plugin.OpenPluginException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.utility.Utilities;
import jp.co.obnedor.t2map.utility.XPath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DatasetTmm implements DatasetIF {

	/**
	 * Supplies the localized messages for the DatasetException errors thrown below.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
			DatasetTmm.class, T2Map.LOCALE);

	private static Log log = LogFactory.getLog(DatasetTmm.class);

	/**
	 * Metadata DOM; stays null when the constructor gets no records and until loadDataset
	 * succeeds.
	 */
	private Document doc;

	private Record[] records;

	/**
	 * Either a generated unique name ending in ".tmm" or the uniquePath given to loadDataset.
	 */
	private String path;
	
	/**
	 * Layer type override; getLayerType prefers it only when it differs from the document's value.
	 */
	private String layertype = null;

	private boolean visible = true;

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	private PropertiesIF properties = null;

	/* @see jp.co.obnedor.t2map.data.DatasetIF#getProperties() */
	public PropertiesIF getProperties() {
		return properties;
	}

	/* @see jp.co.obnedor.t2map.data.DatasetIF#setProperties(jp.co.obnedor.t2map.data.property.PropertiesIF) */
	public void setProperties(PropertiesIF properties) {
		this.properties = properties;
	}

	/* @see jp.co.obnedor.t2map.data.DatasetIF#setProperties(org.w3c.dom.Element) */
	public void setProperties(Element time) {
	}

	public DatasetTmm() {
	}

	/**
	 * Creates a dataset from search result records
	 * 
	 * @param records
	 *            検索結果レコード群
	 */
	public DatasetTmm(String title, String layerType, Record[] records)
			throws DatasetException {
		// Wraps the title, so "A" becomes "検索結果(A)", and fixes the data format string.
		this("検索結果(" + title + ")", layerType, "NIHU TIMESPACE XML", records);
	}

	/**
	 * Creates a dataset from search result records
	 * 
	 * @param title
	 * @param layerType
	 * @param dataFormat
	 * @param records
	 */
	public DatasetTmm(String title, String layerType, String dataFormat,
			Record[] records) throws DatasetException {

		// Returns with doc, records and path all null, so hasRecords is false and getDomDataset
		// returns null.
		if (records == null || records.length <= 0) {
			// TODO ERROR
			return;
		}

		if (null ==layerType || layerType.length() <= 0) {
			layerType = "DefaultLayer";
		}
		
		// Must be set before the date calls below: doc is still null here, so the range comes from
		// the records alone and is cached in startDate and endDate.
		this.records = records;

		// The same unique string becomes the file path base and, through replace index 2, the
		// dc.date content.
		String newFilename = Utilities.getUniqueString();
		path = newFilename + ".tmm";

		// replaceKey and replace are parallel arrays; entry i of one pairs with entry i of the
		// other. The title fills both the title and the description, and reordering only one array
		// puts values under the wrong META names.
		String[] replaceKey = { "-T2MAP_TITLE-", "-T2MAP_DESC-",
				"-T2MAP_DATE-", "-T2MAP_FORMAT-", "-T2MAP_EARLY-",
				"-T2MAP_LATE-", "-T2MAP_LAYERTYPE-" };
		String sDate = JulianGregorianDate.toGregorian(getStartDatetime(), "Z");
		String eDate = JulianGregorianDate.toGregorian(getEndDatetime(), "Z");
		// この仕組はまずい
		String[] replace = { title, title, newFilename, dataFormat, sDate,
				eDate, layerType };

		String tmmXml = getDatasetXML();

		Pattern pattern = null;
		Matcher m = null;
		// Each key is compiled as a regex, but it holds only letters, hyphens and underscores, so
		// it matches literally. Only the first occurrence is replaced, and a key absent from the
		// template is skipped.
		for (int i = 0; i < replace.length; i++) {
			pattern = Pattern.compile(replaceKey[i]);
			m = pattern.matcher(tmmXml);
			if (m.find()) {
				// The value is XML-escaped and then quoted, so "$" and "\" are not read as group
				// references. For example, "A&B" goes into the attribute as "A&amp;B".
				tmmXml = m.replaceFirst(Matcher.quoteReplacement(escapeXml(replace[i])));
			}
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new DatasetException(rmgr.format(
					"error.parser.configuration", rmgr
							.getString("word.kensaku")), e);
		}
		try {
			// A SAXException here means the filled template was not well-formed XML.
			doc = db.parse(new InputSource((new StringReader(tmmXml))));
		} catch (SAXException e) {
			throw new DatasetException(rmgr.format("error.sax", rmgr
					.getString("word.kensaku")), e);
		} catch (IOException e) {
			throw new DatasetException(rmgr.format("error.io", rmgr
					.getString("word.kensaku")), e);
		}

	}

	// Escapes a value for use inside an XML attribute
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		// & must be replaced first, or the & of the other entities would be escaped again, e.g. <
		// would end up as &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Placeholders sit inside double-quoted CONTENT attributes, which is why escapeXml also
	 * converts the quote character; every other CONTENT value is constant.
	 */
	private String getDatasetXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<METADATA>\n");
		sb
				.append("<META NAME=\"dc.title\" TMCODE=\"92\" SCHEMECODE=\"7\" CONTENT=\"-T2MAP_TITLE-\"/>\n");
		sb
				.append("<META NAME=\"dc.description\" TMCODE=\"24\" SCHEMECODE=\"7\" CONTENT=\"-T2MAP_DESC-\"/>\n");
		sb
				.append("<META NAME=\"dc.pulisher\" TMCODE=\"89\" SCHEMECODE=\"7\" CONTENT=\"T2Map\"/>\n");
		sb
				.append("<META NAME=\"dc.date\" TMCODE=\"39\" SCHEMECODE=\"14\" CONTENT=\"-T2MAP_DATE-\"/>\n");
		sb
				.append("<META NAME=\"dc.type\" TMCODE=\"38\" SCHEMECODE=\"6\" CONTENT=\"Dataset\"/>\n");
		sb
				.append("<META NAME=\"dc.format\" TMCODE=\"7\" SCHEMECODE=\"5\" CONTENT=\"-T2MAP_FORMAT-\"/>\n");
		sb
				.append("<META NAME=\"dc.language\" TMCODE=\"6\" SCHEMECODE=\"26\" CONTENT=\"Ja\"/>\n");
		sb
				.append("<META NAME=\"dc.coverage.x.min\" TMCODE=\"5\" SCHEMECODE=\"27\" CONTENT=\"-180\"/>\n");
		sb
				.append("<META NAME=\"dc.coverage.x.max\" TMCODE=\"4\" SCHEMECODE=\"27\" CONTENT=\"180\"/>\n");
		sb
				.append("<META NAME=\"dc.coverage.y.min\" TMCODE=\"19\" SCHEMECODE=\"27\" CONTENT=\"-90\"/>\n");
		sb
				.append("<META NAME=\"dc.coverage.y.max\" TMCODE=\"16\" SCHEMECODE=\"27\" CONTENT=\"90\"/>\n");
		sb
				.append("<META NAME=\"dc.coverage.t.early\" TMCODE=\"15\" SCHEMECODE=\"14\" CONTENT=\"-T2MAP_EARLY-\"/>\n");
		sb
				.append("<META NAME=\"dc.coverage.t.late\" TMCODE=\"14\" SCHEMECODE=\"14\" CONTENT=\"-T2MAP_LATE-\"/>\n");
		sb
				.append("<META NAME=\"dc.rights\" TMCODE=\"10\" SCHEMECODE=\"7\" CONTENT=\"デフォルト著作権\"/>\n");
		sb
				.append("<META NAME=\"dc.subject.domain\" TMCODE=\"8\" SCHEMECODE=\"32\" CONTENT=\"\"/>\n");
		sb
				.append("<META NAME=\"ecai.team\" TMCODE=\"168\" SCHEMECODE=\"33\" CONTENT=\"\"/>\n");
		sb
				.append("<META NAME=\"tm.Server.Type\" TMCODE=\"90\" SCHEMECODE=\"50\" CONTENT=\"\"/>\n");
		sb
				.append("<META NAME=\"tm.Spatial.MapObjType\" TMCODE=\"36\" SCHEMECODE=\"17\" CONTENT=\"Polygon\"/>\n");
		sb
				.append("<META NAME=\"tm.Time.TimeVarying\" TMCODE=\"34\" SCHEMECODE=\"18\" CONTENT=\"NoDateFields\"/>\n");
		sb
				.append("<META NAME=\"tm.Filter.AccessibleFields\" TMCODE=\"37\" SCHEMECODE=\"7\" CONTENT=\"\"/>\n");
		sb
				.append("<META NAME=\"tm.TableData.TableName\" TMCODE=\"49\" SCHEMECODE=\"7\" CONTENT=\"\"/>\n");
		sb
				.append("<META NAME=\"tm.TableData.KeyIDfield\" TMCODE=\"51\" SCHEMECODE=\"7\" CONTENT=\"\"/>\n");
		sb
				.append("<META NAME=\"tm.TableData.Labelfield\" TMCODE=\"172\" SCHEMECODE=\"7\" CONTENT=\"\"/>\n");
		sb
				.append("<META NAME=\"tm.sys.Local.GISType\" TMCODE=\"80\" SCHEMECODE=\"8\" CONTENT=\"xml\"/>\n");
		// getLayerType reads this entry; unlike the others it carries no TMCODE or SCHEMECODE.
		sb
				.append("<META NAME=\"t2map.layertype\" CONTENT=\"-T2MAP_LAYERTYPE-\"/>\n");
		sb.append("</METADATA>\n");
		return sb.toString();
	}

	/* @see jp.co.obnedor.t2map.data.DatasetIF#getDomDataset() */
	public Document getDomDataset() {
		return doc;
	}

	/* @see jp.co.obnedor.t2map.data.DatasetIF#setDomDataset(org.w3c.dom.Document) */
	public void setDomDataset(Document doc) {
		this.doc = doc;
	}

	/* @see jp.co.obnedor.t2map.data.DatasetIF#loadDataset(jp.co.obnedor.t2map.plugin.OpenPlugin, java.lang.String, java.lang.String) */
	public void loadDataset(OpenPlugin op, String path, String base)
			throws DatasetException {
		// The given path doubles as the unique path stored in this.path.
		loadDataset(op, path, base, path);
	}

	/* @see jp.co.obnedor.t2map.data.DatasetIF#loadDataset(jp.co.obnedor.t2map.plugin.OpenPlugin, java.lang.String, java.lang.String, java.lang.String) */
	public void loadDataset(OpenPlugin op, String path, String base,
			String uniquePath) throws DatasetException {

		log.debug("loadDataset");

		// Stored before parsing, so getPath returns uniquePath even when the load below fails.
		this.path = uniquePath;

		// The plugin resolves the path against base; the result is used for parsing, for record
		// lookup and in error messages.
		String realPath = op.getAbsolutePath(path, base);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			// External general and parameter entities are switched off for file input; the
			// in-memory constructor does not set these features.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new DatasetException(rmgr.format(
					"error.parser.configuration", ""), e);
		}
		try {
			doc = builder.parse(op.getDatasetInputStream(realPath));
		} catch (SAXException e) {
			throw new DatasetException(rmgr.format("error.sax", realPath), e);
		} catch (IOException e) {
			throw new DatasetException(rmgr.format("error.io", realPath), e);
		} catch (OpenPluginException e) {
			throw new DatasetException(e.getMessage(), e);
		}

		// Must follow the parse because setRecords reads dc.format from doc.
		setRecords(op, realPath);
	}

	private void setRecords(OpenPlugin op, String realPath)
			throws DatasetException {

		try {
			// The file's own dc.format CONTENT tells the plugin how to read records at realPath.
			String format = XPath.getValueByXPath(doc,
					"/METADATA/META[@NAME='dc.format']/@CONTENT");
			records = op.getRecords(realPath, format);
		} catch (XPathExpressionException e) {
			throw new DatasetException(rmgr.format("open.plugin.error", e
					.getMessage()), e);
		} catch (OpenPluginException e) {
			throw new DatasetException(rmgr.format("open.plugin.error", e
					.getMessage()), e);
		}
	}

	/* @see jp.co.obnedor.t2map.data.DatasetIF#hasRecords() */
	public boolean hasRecords() {

		// Null and empty record arrays both count as having no records.
		if (records == null || records.length <= 0) {
			return false;
		}

		return true;
	}

	/* @see jp.co.obnedor.t2map.data.DatasetIF#getRecords() */
	public Record[] getRecords() {
		return records;
	}

	/* @see jp.co.obnedor.t2map.data.DatasetIF#getRecords(java.math.BigDecimal, java.math.BigDecimal) */
	public Record[] getRecords(BigDecimal s, BigDecimal e) {

		// Keeps records whose start–end interval overlaps [s, e], inclusive at both ends. For
		// example, a record spanning 10–20 is kept for s=20, e=30, since 20<=20 and 30>=10; with
		// s=21 it is dropped.
		ArrayList<Record> v = new ArrayList<Record>();
		int al = records.length;
		for (int i = 0; i < al; i++) {
			BigDecimal sdate = records[i].getStartDatetime().getDatetime();
			BigDecimal edate = records[i].getEndDatetime().getDatetime();

			if (s.compareTo(edate) <= 0 && e.compareTo(sdate) >= 0) {
				v.add(records[i]);
			}
		}

		Record[] rs = new Record[v.size()];
		rs = v.toArray(rs);

		return rs;
	}

	public void setLayerType(String layertype) {
		this.layertype = layertype;
	}
	
	public String getLayerType() {
		String layer = null;
		// LayerType
		String xpath = "/METADATA/META[@NAME='t2map.layertype']/@CONTENT";
		try {
			// Read from the document on every call; unlike the title, it is not cached.
			layer = XPath.getValueByXPath(doc, xpath);
		} catch (XPathExpressionException e) {
			log.fatal(xpath + " is not valid xpath.", e);
		}
		
		// With no override, or an override equal to the document value, the document value is
		// returned (possibly null); otherwise the override wins.
		if (null == layertype || layertype.equals(layer)) {
			return layer;
		} else {
			return layertype;
		}
		
	}

	/*
	 * @see jp.co.obnedor.t2map.data.DatasetIF#getTitle()
	 */
	public String getTitle() {

		// The first non-null value read from doc is cached; setTitle replaces the cache.
		if (title == null) {
			String xpath = "/METADATA/META[@NAME='dc.title']/@CONTENT";
			try {
				title = XPath.getValueByXPath(doc, xpath);
			} catch (XPathExpressionException e) {
				log.fatal(xpath + " is not valid xpath.", e);
			}
		}

		return title;
	}

	private String title = null;

	/**
	 * @param title
	 */
	public void setTitle(String title) {
		// The cache is updated before the DOM, so getTitle returns the new title even if the XPath
		// step fails.
		this.title = title;

		try {
			XPathFactory factory = XPathFactory.newInstance();
			javax.xml.xpath.XPath xpath = factory.newXPath();
			String xpaStr = "/METADATA/META[@NAME='dc.title']";
			XPathExpression expr = xpath.compile(xpaStr);

			// Takes the first dc.title META and rewrites its CONTENT, so the document from
			// getDomDataset carries the new title.
			Element meta = (Element) expr.evaluate(doc, XPathConstants.NODE);
			meta.setAttribute("CONTENT", title);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.", e);
		}
	}

	/*
	 * @see jp.co.obnedor.t2map.data.DatasetIF#getPath()
	 */
	public String getPath() {
		return path;
	}

	/*
	 * @see jp.co.obnedor.t2map.data.DatasetIF#getStartDatetime()
	 */
	public BigDecimal getStartDatetime() throws DatasetException {

		// Starts from dc.coverage.t.early converted to a Julian value, then lowers it to the
		// earliest record start. With early=100 and record starts 90 and 120, the result is 90. A
		// null result is not cached, so it is recomputed on the next call.
		if (startDate == null) {
			BigDecimal jdate = null;
			try {
				// doc is null while the search-result constructor runs, so only records count
				// then.
				if (doc != null) {
					String date = XPath.getValueByXPath(doc,
							"/METADATA/META[@NAME='dc.coverage.t.early']/@CONTENT");
					if (date != null && date.length() > 0) {
						jdate = JulianGregorianDate.toJulian(date);
					}
				}

				// レコード
				Record[] records = this.getRecords();
				if (records != null) {
					for (int i = 0; i < records.length; i++) {
						BigDecimal rdate = records[i].getStartDatetime()
								.getDatetime();
						// BigDecimal.compareTo returns -1, 0 or 1, so this test means strictly
						// earlier.
						if (jdate == null || rdate.compareTo(jdate) == -1) {
							jdate = rdate;
						}
					}
				}

			} catch (XPathExpressionException e) {
				throw new DatasetException(e.getMessage(), e);
			} catch (ISO8601Exception e) {
				throw new DatasetException(e.getMessage(), e);
			}

			// Once non-null, this value no longer follows later changes to doc or records.
			startDate = jdate;
		}

		return startDate;

	}

	private BigDecimal endDate = null;

	private BigDecimal startDate = null;

	/*
	 * @see jp.co.obnedor.t2map.data.DatasetIF#getEndDatetime()
	 */
	public BigDecimal getEndDatetime() throws DatasetException {
		// Mirrors getStartDatetime, but takes the maximum of dc.coverage.t.late and the record
		// ends. With late=200 and record ends 150 and 250, the result is 250.
		if (endDate == null) {
			BigDecimal jdate = null;
			try {

				// データセットファイルの記述
				if (doc != null) {
					String date = XPath.getValueByXPath(doc,
							"/METADATA/META[@NAME='dc.coverage.t.late']/@CONTENT");
					if (date != null && date.length() > 0) {
						jdate = JulianGregorianDate.toJulian(date);
					}
				}

				// レコード
				Record[] records = this.getRecords();
				if (records != null) {
					for (int i = 0; i < records.length; i++) {
						BigDecimal rdate = records[i].getEndDatetime()
								.getDatetime();
						if (jdate == null || rdate.compareTo(jdate) == 1) {
							jdate = rdate;
						}
					}
				}

			} catch (XPathExpressionException e) {
				throw new DatasetException(e.getMessage(), e);
			} catch (ISO8601Exception e) {
				throw new DatasetException(e.getMessage(), e);
			}

			endDate = jdate;
		}

		return endDate;
	}

	/*
	 * @see jp.co.obnedor.t2map.data.DatasetIF#toString()
	 */
	@Override
	public String toString() {
		// Returns the title, which is null when no dc.title value exists.
		return getTitle();
	}
}
