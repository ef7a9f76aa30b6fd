/*
 * Writes a title, data format, start and end time, file name and layer type into the metadata
 * document held by a dataset, and returns that document.
 */
package jp.co.obnedor.t2map.utility;

import jp.co.obnedor.t2map.data.DatasetException;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GTM {
	private static Log log = LogFactory.getLog(GTM.class);

	/**
	 * DatasetIF の DOM の各要素に値を設定して返す。
	 *
	 * @param title
	 * @param layertype
	 * @param dataset
	 * @param format
	 * @param fileName
	 * @return
	 */
	public static Document create(String title, String layertype,
			DatasetIF dataset, String format, String fileName) {
		String sDate = null;
		String eDate = null;
		Document domGtm = null;
		try {
			// Both times are converted before the document is touched, so a DatasetException from
			// them returns null with no element changed.
			sDate = JulianGregorianDate.toGregorian(dataset.getStartDatetime(),
					"Z");
			eDate = JulianGregorianDate.toGregorian(dataset.getEndDatetime(),
					"Z");
			Document mdom = dataset.getDomDataset();
			// Each value goes into the first element with that namespace and local name; title and
			// layer type use the hgis namespace, the rest the gt namespace.
			Node n = mdom.getElementsByTagNameNS(
					"http://www.h-gis.org/hgis", "title").item(0);
			n.setTextContent(title);
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt",
					"detaDefinition").item(0);
			n.setTextContent(format);
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt",
					"begin").item(0);
			n.setTextContent(sDate);
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt",
					"end").item(0);
			n.setTextContent(eDate);
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt",
					"filename").item(0);
			n.setTextContent(fileName);
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/hgis",
					"layerType").item(0);
			n.setTextContent(layertype);
			// The same document obtained from getDomDataset is returned after the edits.
			domGtm = mdom;
		} catch (DatasetException e) {
			// On failure the error is logged and null is returned.
			log.fatal(e.getMessage(), e);
		}
		return domGtm;
	}

}
