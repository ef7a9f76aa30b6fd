package jp.co.obnedor.t2map.utility;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import jp.co.obnedor.t2map.data.DatasetException;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TMM {
	private static Log log = LogFactory.getLog(TMM.class);

	/**
	 * DataSetIFから"<?xml version="1.0" encoding="UTF-8"?>
	 * <tt><METADATA></tt>から<tt></METADATA></tt>を出力する。
	 *
	 * @param title
	 *            タイトル
	 * @param layertype
	 *            レイヤータイプ
	 * @param dataset
	 *            DatasetIF
	 * @param format
	 *            フォーマット
	 * @return Document
	 */
	public static Document create(String title, String layertype,
			DatasetIF dataset, String format) {
		StringBuffer sb = new StringBuffer();
		// create date
		Date date = new Date();
		// This 17-digit stamp is written as dc.date in place of the source value.
		SimpleDateFormat uniqName = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String sDate = null;
		String eDate = null;
		Document domTmm = null;
		try {
			sDate = JulianGregorianDate.toGregorian(dataset.getStartDatetime(),
					"Z");
			eDate = JulianGregorianDate.toGregorian(dataset.getEndDatetime(),
					"Z");

			// TMCODE and SCHEMECODE for each entry are copied from the META with the same NAME in
			// this document. CONTENT is copied too unless a value is passed.
			Document mdom = dataset.getDomDataset();
			// create metadata transformed
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<METADATA>\n");
			// -- metadata common
			sb.append(getMETA(mdom, "dc.title", title));
			sb.append(getMETA(mdom, "dc.description"));
			sb.append(getMETA(mdom, "dc.pulisher"));
			sb.append(getMETA(mdom, "dc.date", uniqName.format(date)));
			sb.append(getMETA(mdom, "dc.type"));
			sb.append(getMETA(mdom, "dc.format", format));
			sb.append(getMETA(mdom, "dc.language"));
			sb.append(getMETA(mdom, "dc.coverage.x.min"));
			sb.append(getMETA(mdom, "dc.coverage.x.max"));
			sb.append(getMETA(mdom, "dc.coverage.y.min"));
			sb.append(getMETA(mdom, "dc.coverage.y.max"));
			sb.append(getMETA(mdom, "dc.coverage.t.early", sDate));
			sb.append(getMETA(mdom, "dc.coverage.t.late", eDate));
			sb.append(getMETA(mdom, "dc.rights"));
			sb.append(getMETA(mdom, "dc.subject.domain"));
			sb.append(getMETA(mdom, "ecai.team"));
			sb.append(getMETA(mdom, "tm.Server.Type"));
			sb.append(getMETA(mdom, "tm.Spatial.MapObjType"));
			sb.append(getMETA(mdom, "tm.Time.TimeVarying"));
			sb.append(getMETA(mdom, "tm.Filter.AccessibleFields"));
			sb.append(getMETA(mdom, "tm.TableData.TableName"));
			sb.append(getMETA(mdom, "tm.TableData.KeyIDfield"));
			sb.append(getMETA(mdom, "tm.TableData.Labelfield"));
			sb.append(getMETA(mdom, "tm.sys.Local.GISType"));
			// -- metadata extension
			sb.append(getMETA("t2map.layertype", null, null, layertype));
			sb.append("</METADATA>\n");
			// create document DOM
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The text is parsed back so callers get a DOM. Any parse, XPath or dataset failure is
			// logged and null is returned.
			domTmm = db.parse(new InputSource(new StringReader(sb.toString())));
		} catch (DatasetException e) {
			log.fatal(e.getMessage(), e);
		} catch (XPathExpressionException e) {
			log.fatal(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			log.fatal(e.getMessage(), e);
		} catch (SAXException e) {
			log.fatal(e.getMessage(), e);
		} catch (IOException e) {
			log.fatal(e.getMessage(), e);
		}
		return domTmm;
	}

	/**
	 * (例) <META NAME="hgis:title" CONTENT="sample data"/>
	 *
	 * @param mdom
	 * @param name
	 * @param content
	 * @return String
	 */
	private static String getMETA(Document mdom, String name, String content)
			throws XPathExpressionException {
		return getMETA(name, getTMCODE(mdom, name), getSCHEMECODE(mdom, name),
				content);
	}

	private static String getMETA(Document mdom, String name)
			throws XPathExpressionException {
		return getMETA(name, getTMCODE(mdom, name), getSCHEMECODE(mdom, name),
				getCONTENT(mdom, name));
	}

	/**
	 * Property用METADATAタグを出力する。
	 *
	 * @param name
	 * @param tmcode
	 * @param schemecode
	 * @param content
	 * @return
	 */
	private static String getMETA(String name, String tmcode,
			String schemecode, String content) {
		StringBuffer sb = new StringBuffer();
		sb.append("<META NAME=\"").append(name).append("\" ");
		// TMCODE and SCHEMECODE are omitted when null. CONTENT is always written, and a null
		// content is written as empty text.
		if (tmcode != null) {
			sb.append("TMCODE=\"").append(escape(tmcode)).append("\" ");
		}
		if (schemecode != null) {
			sb.append("SCHEMECODE=\"").append(escape(schemecode)).append("\" ");
		}
		sb.append("CONTENT=\"").append(escape(content)).append("\"/>\n");
		return sb.toString();
	}

	/**
	 * 属性値として埋め込めるよう XML の特殊文字をエスケープする。
	 */
	private static String escape(String value) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again, e.g. a<b gives a&lt;b. Values sit in double-quoted attributes, so > and ' are
		// left as they are.
		return (value == null ? "" : value).replace("&", "&amp;")
				.replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * XPath(<tt>/METADATA/META[@NAME='title']/@TMCODE</tt>)を取得する。
	 *
	 * @param mdom
	 *            DOM(ドキュメント)
	 * @param name
	 *            "<tt>/METADATA/META[@NAME='</tt>"から"<tt>']/@TMCODE</tt>"ま での文字列
	 * @return String
	 */
	private static String getTMCODE(Document mdom, String name)
			throws XPathExpressionException {
		// name is placed inside single quotes in the expression, so a name must not contain a
		// single quote.
		return XPath.getValueByXPath(mdom, "/METADATA/META[@NAME='" + name
				+ "']/@TMCODE");
	}

	/**
	 * XPath(<tt>/METADATA/META[@NAME='title']/@SCHEMECODE</tt>)を取得する。
	 *
	 * @param mdom
	 *            DOM(ドキュメント)
	 * @param name
	 *            "<tt>/METADATA/META[@NAME='</tt>"から"<tt>']/@SCHEMECODE</tt>"
	 *            までの文字列
	 * @return String
	 */
	private static String getSCHEMECODE(Document mdom, String name)
			throws XPathExpressionException {
		return XPath.getValueByXPath(mdom, "/METADATA/META[@NAME='" + name
				+ "']/@SCHEMECODE");
	}

	/**
	 * XPath(<tt>/METADATA/META[@NAME='title']/@CONTENT</tt>)を取得する。
	 *
	 * @param mdom
	 *            DOM(ドキュメント)
	 * @param name
	 *            "<tt>/METADATA/META[@NAME='</tt>"から"<tt>']/@CONTENT</tt>"
	 *            までの文字列
	 * @return String
	 */
	private static String getCONTENT(Document mdom, String name)
			throws XPathExpressionException {
		return XPath.getValueByXPath(mdom, "/METADATA/META[@NAME='" + name
				+ "']/@CONTENT");
	}

}
