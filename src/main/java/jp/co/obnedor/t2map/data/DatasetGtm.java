/*
 * Represents one dataset described by a gtm XML document in the gt and hgis namespaces. The
 * document is either parsed from a file through an OpenPlugin or built in memory from a template
 * around a given set of records. loadDataset parses the document and fills display properties from
 * the first hgis:time element when none are set yet. It then resolves gt:filename against a base
 * directory and asks the plugin to read records in the format named by gt:detaDefinition. Title,
 * layer type and start/end datetimes are read through XPath on the shared doc field and cached on
 * first use, so the DOM and records must be in place before the first getter call.
 */
package jp.co.obnedor.t2map.data;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.property.LineIF;
import jp.co.obnedor.t2map.data.property.LineTms;
import jp.co.obnedor.t2map.data.property.PolygonTms;
import jp.co.obnedor.t2map.data.property.PropertiesGts;
import jp.co.obnedor.t2map.data.property.PropertiesIF;
import jp.co.obnedor.t2map.data.property.SymbolTms;
import jp.co.obnedor.t2map.plugin.OpenPlugin;
import jp.co.obnedor.t2map.plugin.OpenPluginException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.utility.Utilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DatasetGtm implements DatasetIF {

    /** リソースマネージャ */
    private static PluginResourceManager rmgr = PluginResourceManager
            .getManager(DatasetGtm.class, T2Map.LOCALE);

    /** ロガー */
    private static Log log = LogFactory.getLog(DatasetGtm.class);
    
    /** Datasetプロパティ */
    private PropertiesIF properties = null;
    
    /** Datasetプロパティを取得します。
     * @return Datasetプロパティ */
    public PropertiesIF getProperties(){
		return properties;
    }
    
    /** Datasetプロパティを設定します。
     * 指定されたDatasetプロパティを設定します。
     * @param properties Datasetプロパティ */
	public void setProperties(PropertiesIF properties) {
		this.properties = properties;
	}
	
    /** Datasetプロパティを設定します。
     * メタデータを元に、Datasetプロパティの初期値を設定します。
     * @param time メタデータ */
	public void setProperties(Element time) {
		// Replaces any previous properties. Each block below is applied only when its element
		// exists somewhere under time. getElementsByTagNameNS searches all descendants, not just
		// direct children, and the first match in document order wins.
		properties = new PropertiesGts();
		
		Element elem = getElement(time, "http://www.h-gis.org/hgis", "line");
		if(elem != null){
			LineIF line = new LineTms();
			// The XPath string value of a missing element is the empty string, so a block without
			// hgis:thin makes parseInt throw NumberFormatException, which propagates to the
			// caller.
			line.setThin(Integer.parseInt(getElementContent(elem, "./hgis:thin/text()")));
			// getColor expects four comma-separated integers. For example, "255,200,0,255" gives
			// red 255, green 200, blue 0, alpha 255.
			line.setLineColor(getColor(getElementContent(elem, "./hgis:lineColor/text()")));
			properties.setLine(line);
		}
		
		elem = getElement(time, "http://www.h-gis.org/hgis", "polygon");
		if(elem != null){
			PolygonTms polygon = new PolygonTms();
			polygon.setFillColor(getColor(getElementContent(elem, "./hgis:fillColor/text()")));
			polygon.setThin(Integer.parseInt(getElementContent(elem, "./hgis:thin/text()")));
			polygon.setLineColor(getColor(getElementContent(elem, "./hgis:lineColor/text()")));
			properties.setPolygon(polygon);
		}
		
		elem = getElement(time, "http://www.h-gis.org/hgis", "symbol");
		if(elem != null){
			SymbolTms symbol = new SymbolTms();
			symbol.setSymbol(getElementContent(elem, "./hgis:symbol/text()"));
			symbol.setSize(Integer.parseInt(getElementContent(elem, "./hgis:size/text()")));
			symbol.setThin(Integer.parseInt(getElementContent(elem, "./hgis:thin/text()")));
			symbol.setLineColor(getColor(getElementContent(elem, "./hgis:lineColor/text()")));
			symbol.setFillColor(getColor(getElementContent(elem, "./hgis:fillColor/text()")));
			properties.setSymbol(symbol);
		}
		
		elem = getElement(time, "http://www.h-gis.org/hgis", "font");
		if(elem != null){
			String name = getElementContent(elem, "./hgis:font-name/text()");
			int style = Font.PLAIN;
			String styleStr = getElementContent(elem, "./hgis:font-style/text()");
			// A missing hgis:font-style yields the empty string. Any value other than "bold" or
			// "italic", such as the template's "normal", keeps Font.PLAIN.
			if(styleStr.equals("bold")){
				style = Font.BOLD;
			}else if(styleStr.equals("italic")){
				style = Font.ITALIC;
			}
			// Every "pt" is stripped before parsing, so the template's "10pt" becomes 10. A size
			// in another unit, such as "10px", makes parseInt throw.
			int size = Integer.parseInt(getElementContent(elem, "./hgis:font-size/text()").replaceAll("pt", ""));
			// Only hgis:font-name is used to build the Font; the hgis:font-family value written by
			// the template is not read here.
			Font font = new Font(name, style, size);
			Color fontColor = getColor(getElementContent(elem, "./hgis:font-color/text()"));
			properties.setFont(font);
			properties.setFontColor(fontColor);
		}
		
		// For these optional scalar settings, an absent element gives the empty string and leaves
		// the PropertiesGts value as it was. The null check covers getElementContent returning
		// null after an XPath error.
		String selectedColor = getElementContent(time, "./hgis:selectedColor/text()");
		if(selectedColor != null && selectedColor.length() > 0){
			properties.setSelectedColor(getColor(selectedColor));
		}
		// The element is spelled layerHight, matching the template, while the property setter is
		// setLayerHeight.
		String layerHight = getElementContent(time, "./hgis:layerHight/text()");
		if(layerHight != null && layerHight.length() > 0){
			properties.setLayerHeight(Integer.parseInt(layerHight));
		}
		
		// scaleSub and scaleMain are read the same way as polygon: fill colour, line thickness and
		// line colour, each required once the element exists.
		elem = getElement(time, "http://www.h-gis.org/hgis", "scaleSub");
		if(elem != null){
			PolygonTms scaleSub = new PolygonTms();
			scaleSub.setFillColor(getColor(getElementContent(elem, "./hgis:fillColor/text()")));
			scaleSub.setThin(Integer.parseInt(getElementContent(elem, "./hgis:thin/text()")));
			scaleSub.setLineColor(getColor(getElementContent(elem, "./hgis:lineColor/text()")));
			properties.setScaleSub(scaleSub);
		}
		elem = getElement(time, "http://www.h-gis.org/hgis", "scaleMain");
		if(elem != null){
			PolygonTms scaleMain = new PolygonTms();
			scaleMain.setFillColor(getColor(getElementContent(elem, "./hgis:fillColor/text()")));
			scaleMain.setThin(Integer.parseInt(getElementContent(elem, "./hgis:thin/text()")));
			scaleMain.setLineColor(getColor(getElementContent(elem, "./hgis:lineColor/text()")));
			properties.setScaleMain(scaleMain);
		}
		
		// Boolean.parseBoolean returns true only for "true" in any letter case. Any other text,
		// such as "yes", sets false.
		String dataReduction = getElementContent(time, "./hgis:dataReduction/text()");
		if(dataReduction != null && dataReduction.length() > 0){
			properties.setDataReduction(Boolean.parseBoolean(dataReduction));
		}
	}

    /** 色を文字列をColor型に変換します。
	 * @param colorStr 色を表す文字列	 
     * @return 指定文字列を変換したColor型の色情報 */
	private Color getColor(String colorStr){
        // Parts are not trimmed, so "255, 0, 0, 255" fails on " 0". Fewer than four parts throws
        // ArrayIndexOutOfBoundsException, and a component outside 0–255 makes the Color
        // constructor throw IllegalArgumentException.
        String[] rgba = colorStr.split(",");
        return new Color(Integer.parseInt(rgba[0]), Integer.parseInt(rgba[1]), Integer.parseInt(rgba[2]),Integer.parseInt(rgba[3]));
	}

	/** 指定の名前空間と要素名に一致する最初の子孫要素を返します。 */
	private Element getElement(Element elem, String namespace, String name){
		// item(0) on an empty NodeList returns null, so a missing element comes back as null
		// through this branch. The callers in setProperties test for that.
		NodeList nl = elem.getElementsByTagNameNS(namespace, name);
        if(nl != null){
            return (Element)nl.item(0);
        }
		return null;
	}

	/** データセットのパス */
	private String path;

	/** データセットに割り当てられた時間の終了日時表現 */
	private BigDecimal endDate = null;

	/** データセットに割り当てられた時間の開始日時表現 */
	private BigDecimal startDate = null;
	
	/** 構成する記録データ */
	private Record[] records;

	/** XMLのDOMデータ */
	private Document doc;

	/** 表示タイトル */
	private String title = null;
	
	/** 可視属性 */
	private boolean visible = true;

	/**
	 * DatasetGtmを初期化します。
	 */
	public DatasetGtm() {
	}

	/**
	 * データセットを表すDatasetGtmクラスの新規オブジェクトを構築します。
	 * 
	 * <p>
	 * タイトル、レイヤ種類、記録データからデータセットを構築します。データ形式は「XML for HuTime」となります。
	 * 
	 * @param title
	 *            資源タイトル
	 * @param layerType
	 *            レイヤ種類
	 * @param records
	 *            記録データ組み
	 * @throws DatasetException
	 *             資源の構築に失敗した場合に発生します。
	 */
	public DatasetGtm(String title, String layerType, Record[] records)
			throws DatasetException {
		// Wraps the title as 検索結果(title) and fixes the format string. For example, a title "X" is
		// stored as "検索結果(X)".
		this(new StringBuilder("検索結果(")
				.append(title).append(")").toString(), layerType,
				"XML for HuTime", records);
	}

	/**
	 * データセットを表すDatasetGtmクラスの新規オブジェクトを構築します。
	 * 
	 * <p>
	 * タイトル、レイヤ種類、データ形式、記録データからデータセットを構築します。記録データが空の場合は何も設定しません。
	 * 
	 * @param title
	 *            資源タイトル
	 * @param layerType
	 *            レイヤ種類
	 * @param dataFormat
	 *            記録データ形式
	 * @param records
	 *            記録データ組み
	 * @throws DatasetException
	 *             資源の構築に失敗した場合に発生します。
	 */
	public DatasetGtm(String title, String layerType, String dataFormat,
			Record[] records) throws DatasetException {
		// With no records the constructor leaves doc, path and records null, so the object has no
		// document and hasRecords returns false.
		if (records == null || records.length <= 0) {
			return;
		}
		if (layerType == null || layerType.length() <= 0) {
			// An empty or null layer type is stored in the XML as DefaultLayer, the same fallback
			// getLayerType uses.
			layerType = "DefaultLayer";
		}
		// Records must be assigned before getStartDatetime and getEndDatetime run below. With doc
		// still null, those methods derive the range only from the records.
		this.records = records;

		String newFilename = Utilities.getUniqueString();
		// path must be set before getDatasetXML runs, because the template embeds it in
		// gt:filename.
		path = new StringBuilder(newFilename).append(".gtm").toString();

		// replaceKey[i] pairs with replace[i] by index, so both arrays must keep the same length
		// and order. The keys contain no regex metacharacters, so compiling them matches them
		// literally.
		String[] replaceKey = new String[] { "-T2MAP_TITLE-", "-T2MAP_DESC-",
				"-T2MAP_DATE-", "-T2MAP_FORMAT-", "-T2MAP_EARLY-",
				"-T2MAP_LATE-", "-T2MAP_LAYERTYPE-" };
		// Date format
		String sDate = JulianGregorianDate.toGregorian(getStartDatetime(), "Z");
		String eDate = JulianGregorianDate.toGregorian(getEndDatetime(), "Z");
		String[] replace = new String[] { title, title, newFilename,
				dataFormat, sDate, eDate, layerType, };

		String gtmXml = getDatasetXML();
		Pattern pattern = null;
		Matcher m = null;
		for (int i = 0; i < replace.length; i++) {
			pattern = Pattern.compile(replaceKey[i]);
			m = pattern.matcher(gtmXml);
			// Keys that do not occur in the template are skipped by the find check. replaceFirst
			// changes only the first occurrence, which is enough because each placeholder that is
			// present appears once.
			if (m.find()) {
				// Escaping keeps the value well-formed as element text, and quoteReplacement stops
				// $ and \ from being read as group references. For example, "A&B $1" is inserted
				// literally as "A&amp;B $1".
				gtmXml = m.replaceFirst(Matcher.quoteReplacement(escapeXml(replace[i])));
			}
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required because getElement's XPath expressions select by the gt
		// and hgis namespace URIs.
		dbf.setNamespaceAware(true);
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new DatasetException(rmgr.format(
					"error.parser.configuration", rmgr
							.getString("word.kensaku")), e);
		}

		// read xml
		try {
			// doc is assigned only after a successful parse. A failure leaves it null and reports
			// the error through DatasetException.
			doc = db.parse(new InputSource(new StringReader(gtmXml)));
		} catch (SAXException e) {
			throw new DatasetException(rmgr.format("error.sax", rmgr
					.getString("word.kensaku")), e);
		} catch (IOException e) {
			throw new DatasetException(rmgr.format("error.io", rmgr
					.getString("word.kensaku")), e);
		}
		return;
	}

	/**
	 * XMLのテキストとして埋め込めるよう特殊文字をエスケープします。
	 * 
	 * @param str 対象文字列
	 * @return エスケープした文字列（nullの場合はnull）
	 */
	private static String escapeXml(String str) {
		if (str == null) {
			return null;
		}
		// & is replaced first so the & produced for &lt; and &gt; is not escaped again. For
		// example, "<a&b>" becomes "&lt;a&amp;b&gt;". Quotes are left as they are.
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * テンプレートXMLを返します。
	 * 
	 * @return テンプレートXML
	 */
	private String getDatasetXML() {
		// The -T2MAP_…- tokens are the placeholders replaced by the constructor. The hgis:time
		// block has the structure that setProperties(Element) reads.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<gt:gtm version=\"1.0\" xmlns:gt=\"http://www.h-gis.org/gt\" xmlns:hgis=\"http://www.h-gis.org/hgis\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
		sb.append("<gt:metadata>\n");
		sb.append("<gt:spatial>\n");
		sb.append("<gt:westBoundLongitude></gt:westBoundLongitude>\n");
		sb.append("<gt:eastBoundLongitude></gt:eastBoundLongitude>\n");
		sb.append("<gt:southBoundLatitude></gt:southBoundLatitude>\n");
		sb.append("<gt:northBoundLatitude></gt:northBoundLatitude>\n");
		sb.append("</gt:spatial>\n");
		sb.append("<gt:temporal>\n");
		sb.append("<gt:begin>-T2MAP_EARLY-</gt:begin>\n");
		sb.append("<gt:end>-T2MAP_LATE-</gt:end>\n");
		sb.append("</gt:temporal>\n");
		sb.append("<hgis:hgisMetadata version=\"1.0\">\n");
		sb.append("<hgis:title>-T2MAP_TITLE-</hgis:title>\n");
		sb.append("<hgis:identifier></hgis:identifier>\n");
		sb.append("<hgis:creater></hgis:creater>\n");
		sb.append("<hgis:description>-T2MAP_DESC-</hgis:description>\n");
		sb.append("</hgis:hgisMetadata>\n");
		sb.append("</gt:metadata>\n");
		sb.append("<gt:resource>\n");
		// path is appended without escaping. If it were still null, StringBuffer would write the
		// text "null".
		sb.append("<gt:filename>").append(path).append("</gt:filename>\n");
		sb.append("<gt:type>application/xml</gt:type>\n");
		sb.append("<gt:detaDefinition>-T2MAP_FORMAT-</gt:detaDefinition>\n");
		sb.append("<gt:spatial type=\"\">\n");
		sb.append("<gt:name></gt:name>\n");
		sb.append("<gt:projection></gt:projection>\n");
		sb.append("<gt:coordinate></gt:coordinate>\n");
		sb.append("<gt:latitudeField>location/x</gt:latitudeField>\n");
		sb.append("<gt:longitudeField>location/y</gt:longitudeField>\n");
		sb.append("</gt:spatial>\n");
		sb.append("<gt:temporal type=\"Term\">\n");
		sb.append("<gt:name></gt:name>\n");
		sb.append("<gt:calendar>Gregorian</gt:calendar>\n");
		sb.append("<gt:beginField>datetime/from</gt:beginField>\n");
		sb.append("<gt:endField>datetime/from</gt:endField>\n");
		sb.append("</gt:temporal>\n");
		sb.append("<gt:record>/records/record</gt:record>\n");
		sb.append("</gt:resource>\n");
		sb.append("<gt:application>\n");
		sb.append("<hgis:hgisApplications version=\"1.0\">\n");
		sb.append("<hgis:common>\n");
		sb.append("</hgis:common>\n");
		sb.append("<hgis:time version=\"1.0\">\n");
		sb.append("<hgis:layerType>-T2MAP_LAYERTYPE-</hgis:layerType>\n");
		sb.append("<hgis:polygon>\n");
		sb.append("<hgis:fillColor>255,200,0,255</hgis:fillColor>\n");
		sb.append("<hgis:thin>1</hgis:thin>\n");
		sb.append("<hgis:lineColor>0,0,0,255</hgis:lineColor>\n");
		sb.append("</hgis:polygon>\n");
		sb.append("<hgis:font>\n");
		sb.append("<hgis:font-family>sans-serif</hgis:font-family>\n");
		sb.append("<hgis:font-name>MS-ゴシック</hgis:font-name>\n");
		sb.append("<hgis:font-size>10pt</hgis:font-size>\n");
		sb.append("<hgis:font-color>0,0,0,255</hgis:font-color>\n");
		sb.append("<hgis:font-style>normal</hgis:font-style>\n");
		sb.append("</hgis:font>\n");
		sb.append("<hgis:selectedColor>255,0,0,255</hgis:selectedColor>\n");
		sb.append("<hgis:layerHight>100</hgis:layerHight>\n");
		sb.append("<hgis:dataReduction>false</hgis:dataReduction>\n");
		sb.append("</hgis:time>\n");
		sb.append("</hgis:hgisApplications>\n");
		sb.append("</gt:application>\n");
		sb.append("</gt:gtm>\n");
		return sb.toString();
	}

	/**
	 * このデータセットのDOMデータを返します。
	 * 
	 * @return データセットDOMデータ
	 */
	public Document getDomDataset() {
		return doc;
	}

	/**
	 * データセットに割り当てられた時間の終了日時表現を取得します。
	 * 
	 * @return 時間終了日時ティック
	 * @throws DatasetException
	 *             時間値の計算に失敗した場合に発生します。
	 */
	public BigDecimal getEndDatetime() throws DatasetException {
		// Computed once and cached. A null result, meaning no metadata end and no records, is not
		// cached and is recomputed on the next call.
		if (endDate == null) {
			BigDecimal jdate = null;
			try {
				// A non-empty gt:end is the first candidate, and any later record end replaces it.
				// For example, a metadata end of 100 and record ends of 90 and 120 yield 120.
				if (doc != null) {
					String date = this.getEndDateNode().getTextContent();
					if (date != null && date.length() > 0) {
						jdate = JulianGregorianDate.toJulian(date);
					}
				}
				Record[] records = this.getRecords();
				if (records != null) {
					BigDecimal rdate = null;
					for (int i = 0; i < records.length; i++) {
						rdate = records[i].getEndDatetime().getDatetime();
						// BigDecimal.compareTo returns only -1, 0 or 1, so this test means
						// strictly later. An equal value keeps the current candidate.
						if (jdate == null || rdate.compareTo(jdate) == 1) {
							jdate = rdate;
						}
					}
				}
			} catch (ISO8601Exception e) {
				throw new DatasetException(e.getMessage(), e);
			}
			endDate = jdate;
		}
		return endDate;
	}

	/**
	 * レイヤ種類を取得します。
	 * 
	 * <p>
	 * レイヤ種類が定義されていない場合は<code>DefaultLayer</code>を返します。
	 * 
	 * @return レイヤ種類
	 */
	public String getLayerType() {
		// Returns a value set by setLayerType or cached earlier. Otherwise it reads
		// hgis:layerType, and an existing but empty element gives an empty string, not
		// DefaultLayer.
		if (layerType != null) {
			return layerType;
		}
		String layer = null;

		Element elem = getLayerTypeNode();
    if(elem != null){
      layer = elem.getTextContent();
    }else{
      layer = "DefaultLayer";
    }
    this.layerType = layer;
		return layer;
	}

	/** レイヤー種類 */
	private String layerType = null;

	/**
	 * このデータセットの参照元ファイルへのパスを取得します。
	 * 
	 * @return データセットへのパス
	 */
	public String getPath() {
		return path;
	}

	/**
	 * 系列記録データの配列を返します。
	 * 
	 * @return 記録データ組み
	 */
	public Record[] getRecords() {
		return records;
	}

	/**
	 * このデータセットが保有する時間の範囲から指定の範囲で切り取った記録データの配列を返します。
	 * 
	 * @param s
	 *            時間開始ティック
	 * @param e
	 *            時間終端ティック
	 * @return 記録データ組み
	 */
	public Record[] getRecords(BigDecimal s, BigDecimal e) {
		// Keeps records whose span overlaps [s, e], with inclusive bounds. For s=10 and e=20, a
		// record 5–10 is kept because it touches at 10, while 21–30 is dropped.
		ArrayList<Record> v = new ArrayList<Record>();
		// Requires records to be non-null. Matching records keep their original array order.
		int al = records.length;

		Record[] rs;
		BigDecimal sdate, edate;
		for (int i = 0; i < al; i++) {
			sdate = records[i].getStartDatetime().getDatetime();
			edate = records[i].getEndDatetime().getDatetime();
			if (s.compareTo(edate) <= 0 && e.compareTo(sdate) >= 0) {
				v.add(records[i]);
			}
		}
		rs = new Record[v.size()];
		rs = v.toArray(rs);

		return rs;
	}

	/**
	 * データセットに割り当てられた時間の開始日時表現を取得します。
	 * 
	 * @return 時間開始日時ティック
	 */
	public BigDecimal getStartDatetime() throws DatasetException {
		// Mirrors getEndDatetime but takes the minimum: a metadata begin of 50 with record starts
		// of 60 and 40 yields 40. A null result is recomputed on the next call.
		if (startDate == null) {
			BigDecimal jdate = null;
			try {
				if (doc != null) {
					String date = this.getBeginDateNode().getTextContent();
					if (date != null && date.length() > 0) {
						jdate = JulianGregorianDate.toJulian(date);
					}
				}
				Record[] records = this.getRecords();
				if (records != null) {
					BigDecimal rdate = null;
					for (int i = 0; i < records.length; i++) {
						rdate = records[i].getStartDatetime().getDatetime();
						// == -1 means strictly earlier, so ties keep the current candidate.
						if (jdate == null || rdate.compareTo(jdate) == -1) {
							jdate = rdate;
						}
					}
				}
			} catch (ISO8601Exception e) {
				throw new DatasetException(e.getMessage(), e);
			}
			startDate = jdate;
		}
		return startDate;
	}

	/**
	 * このデータセットの表示タイトルを取得します。
	 * 
	 * @return 表示タイトル
	 */
	public String getTitle() {
		// Reads the title node only on the first call. setTitle updates both this cache and the
		// DOM.
		if (title == null) {
			title = getTitleNode().getTextContent();
		}
		return title;
	}

	/**
	 * このデータセットが時系列記録を保有しているかを判定します。
	 * 
	 * @return 保有している場合true、保有していない場合はfalse
	 */
	public boolean hasRecords() {
		if (records != null && records.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 資源を読み込みます。
	 * 
	 * <p>
	 * 新しく指定の参照資源へのパスを元にXMLのDOMデータ構造を作成します。
	 * </p>
	 * 
	 * @param op
	 *            プラグイン
	 * @param path
	 *            新しく参照する資源へのパス
	 * @param base
	 *            基準ディレクトリ
	 * @throws DatasetException
	 *             資源の読み込みに失敗した場合に発生します。
	 */
	public void loadDataset(OpenPlugin op, String path, String base)
			throws DatasetException {
		// Uses the given path as the unique path too, so getPath afterwards returns exactly this
		// string.
		this.loadDataset(op, path, base, path);
	}

	/**
	 * 資源を読み込みます。
	 * 
	 * <p>
	 * 新しく指定の参照資源へのパスを元にXMLのDOMデータ構造を作成します。
	 * </p>
	 * 
	 * @param op
	 *            プラグイン
	 * @param filePath
	 *            新しく参照する資源へのパス
	 * @param base
	 *            参照資源の基準ディレクトリ
	 * @param uniquePath
	 *            このデータセットに割り当てられるユニークなパス表現
	 * @throws DatasetException
	 *             資源の読み込みに失敗した場合に発生します。
	 */
	public void loadDataset(OpenPlugin op, String filePath, String base,
			String uniquePath) throws DatasetException {
	  log.debug("loadDataset");
		// 相対パスの場合を考慮して、読み込み用の実パスを作成
		this.path = uniquePath;
		String realPath = op.getAbsolutePath(filePath, base);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);

		DocumentBuilder builder = null;
		try {
			// 外部エンティティを読み込まない
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new DatasetException(rmgr.format(
					"error.parser.configuration", ""), e);
		}

		// read xml
		try {
			// Replacing doc does not clear the cached title, layerType, startDate or endDate, so
			// values read before this load remain in effect.
			this.doc = builder.parse(op.getDatasetInputStream(realPath));
			NodeList time = this.doc.getElementsByTagNameNS("http://www.h-gis.org/hgis", "time");
			// Properties are initialised only from the first hgis:time element, and only when none
			// exist yet. Properties set earlier through setProperties(PropertiesIF) therefore
			// survive a load.
			if(this.getProperties() == null && time.getLength() > 0){
				this.setProperties((Element)time.item(0));
			}
		} catch (SAXException e) {
			throw new DatasetException(rmgr.format("error.sax", realPath), e);
		} catch (IOException e) {
			throw new DatasetException(rmgr.format("error.io", realPath), e);
		} catch (OpenPluginException e) {
			throw new DatasetException(e.getMessage(), e);
		}

		// 記録データ読み込み
		if (base == null) {
			// With no base, the record file is resolved against the dataset file's directory. For
			// example, "/data/a/x.gtm" gives "/data/a". A path without File.separator makes
			// substring(0, -1) throw StringIndexOutOfBoundsException.
			base = realPath.substring(0, realPath
					.lastIndexOf(File.separator));
		}
		log.debug(op + " :: " + this.getFileNameNode() + " :: " + base);
		// The gt:filename text names the record file relative to base.
		String recordFilePath = op.getAbsolutePath(this
				.getFileNameNode().getTextContent(), base);
		this.setRecords(op, recordFilePath);
	}

	/**
	 * resourceのdataDefinitionから記録データを読み出します。
	 * 
	 * @param op
	 *            プラグイン
	 * @param realPath
	 *            記録資源の絶対パス
	 * @throws DatasetException
	 *             記録資源の読み取りに失敗すると発生します。
	 */
	private void setRecords(OpenPlugin op, String realPath)
			throws DatasetException {
	  log.debug(realPath);
		try {
			// gt:detaDefinition is spelled this way in the XML; its text is the format name the
			// plugin uses to parse the record file. The previous records array is replaced.
			String format = this.getRecordFormatNode().getTextContent();
			this.records = op.getRecords(realPath, format);
		} catch (OpenPluginException e) {
			throw new DatasetException(e.getMessage(), e);
		}
	}

	/**
	 * データセットのDOMデータをセットします。
	 * 
	 * @param doc
	 *            データセットDOMデータ
	 */
	public void setDomDataset(Document doc) {
		this.doc = doc;
	}

	/**
	 * このデータセットにレイヤ種類をセットします。
	 * 
	 * @param layerType
	 *            レイヤ種類
	 * */
	public void setLayerType(String layerType) {
		this.layerType = layerType;
	}

	/**
	 * このデータセットにタイトルをセットします。
	 * 
	 * @param title
	 *            表示タイトル
	 */
	public void setTitle(String title) {
		this.title = title;
		// Writes the title both to the cache and into the DOM, so a document containing the title
		// element must already exist.
		this.getTitleNode().setTextContent(title);
	}

	/**
	 * このデータセットの文字列表現を返します。
	 * 
	 * <p>
	 * データセットの表示タイトル文字列を返します。
	 * </p>
	 * 
	 * @return 表示タイトル
	 */
	@Override
	public String toString() {
		// The first call may read the title from the DOM and cache it.
		return this.getTitle();
	}

	/**
	 * These helpers use absolute paths from the gt:gtm root and are evaluated against the current
	 * doc. XPathConstants.NODE yields null when nothing matches.
	 */
	private Element getTitleNode() {
		return this
				.getElement("/gt:gtm/gt:metadata/hgis:hgisMetadata/hgis:title");
	}

	private Element getLayerTypeNode() {
		return this
				.getElement("/gt:gtm/gt:application/hgis:hgisApplications/hgis:time/hgis:layerType");
	}

	private Element getBeginDateNode() {
		return this.getElement("/gt:gtm/gt:metadata/gt:temporal/gt:begin");
	}

	private Element getEndDateNode() {
		return this.getElement("/gt:gtm/gt:metadata/gt:temporal/gt:end");
	}

	private Element getRecordFormatNode() {
		return this.getElement("/gt:gtm/gt:resource/gt:detaDefinition");
	}

	private Element getFileNameNode() {
		return this.getElement("/gt:gtm/gt:resource/gt:filename");
	}

	/** DOMデータからXPathで指定された要素を返します。 */
	private Element getElement(String xpathStr) {
		// A new XPath is created and the expression compiled on every call. An invalid expression
		// is only logged and results in null.
		Element elem = null;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(new GtmNamespaceContext());
			XPathExpression expr = xpath.compile(xpathStr);
			elem = (Element) expr.evaluate(doc, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.", e);
		}
		return elem;
	}

	/** 指定要素からXPathで指定された内容を文字列で返します。 */
	private String getElementContent(Element elem, String xpathStr) {
		String str = null;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(new GtmNamespaceContext());
			XPathExpression expr = xpath.compile(xpathStr);
			// XPathConstants.STRING gives the string value of the first match, or the empty string
			// when nothing matches. setProperties relies on this empty-string behaviour.
			str = (String) expr.evaluate(elem, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.", e);
		}
		return str;
	}

	/** gtmのXPath評価に用いる名前空間コンテキスト */
	private class GtmNamespaceContext implements NamespaceContext {

		/**
		 * Only gt, hgis and xml resolve to URIs. The gt and hgis URIs must equal those declared in
		 * the template and in loaded files for any XPath here to match.
		 */
		public String getNamespaceURI(String prefix) {
			if (prefix == null)
				throw new NullPointerException("Null prefix");
			else if ("gt".equals(prefix))
				return "http://www.h-gis.org/gt";
			else if ("hgis".equals(prefix))
				return "http://www.h-gis.org/hgis";
			else if ("xml".equals(prefix))
				return XMLConstants.XML_NS_URI;
			return "";
		}

		// Dummy implementation - not used!
		public String getPrefix(String namespaceURI) {
			throw new UnsupportedOperationException();
		}

		// Dummy implemenation - not used!
		public Iterator<String> getPrefixes(String namespaceURI) {
			throw new UnsupportedOperationException();
		}

	}
	
	/**
	 * The visibility flag defaults to true and is kept only in this field, not in the DOM.
	 */
	public boolean isVisible(){
		return visible;
	}
	
	public void setVisible(boolean visible){
		this.visible = visible;
	}
}
