package jp.co.obnedor.t2map.utility;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XPath で DOM の値を取得する。
 */
public final class XPath {

	private XPath() {
	}

	/**
	 * 式が選ぶ最初のノード (attribute or element) のテキストを返す。
	 * @param doc DOM(ドキュメント)
	 * @param expression XPath 式, e.g. <tt>/METADATA/META[@NAME='dc.title']/@CONTENT</tt>
	 * @return テキスト, or null when nothing is selected
	 * @throws XPathExpressionException 式が不正な場合
	 */
	public static String getValueByXPath(Document doc, String expression)
			throws XPathExpressionException {
		Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(expression, doc,
				XPathConstants.NODE);
		return node == null ? null : node.getTextContent();
	}
}
