/*
 * Copies values from a parsed license response into public string fields. parse looks among the
 * document's direct children for the first <response> element and reads five of its attributes. It
 * then scans that element's direct children for the first <url> and <timeout> elements to fill the
 * signup URL and both timeouts. Values stay as raw attribute strings: an absent attribute gives
 * null, while an absent <url> or <timeout> element leaves its fields untouched. Only a missing
 * <response> raises ParseException.
 */
package jp.co.garleren.rightsmanagement.xml;

import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * レスポンスXMLの解析に使用します。<BR>
 * DOMの各タグを解析し、返却値を指定した領域に保持します。<BR>
 *
 */
public class LicenseResponse {

	/** 戻りコード */
	public String returnCode;

	/** 次回認証時刻 */
	public String nextAuthDate;

	/** ライセンス種別ID */
	public String licenseTypeId;

	/** リポジトリフラグ */
	public String repositoryFlag;

	/** 強制種別 */
	public String forceType;

	/** サインアップURL */
	public String signupUrl;

	/** 接続タイムアウト */
	public String connectTimeout;

	/** 受信タイムアウト */
	public String receiveTimeout;


	/**
	 * String属性値を取得します。<BR>
	 * 属性名が空、または対象属性が存在しない場合は、nullを返却します。<BR>
	 *
	 * @param node ノード
	 * @param name 属性名
	 * @return 属性値
	 */
	private static String getAttribute(Node node, String name) {
	    String value = null;
	    // A null or empty name returns null without reading the node, e.g. getAttribute(elm, "")
	    // is null.
	    if (name != null && !name.equals("")) {
	    	// All callers pass Element nodes, whose attribute map is non-null.
	    	Node attr = node.getAttributes().getNamedItem(name);
		    if (attr != null) {
		    	value = attr.getNodeValue();
		    }
	    }
		return value;
	}

	/**
	 * レスポンスXMLをパースし、値を保持する。<BR>
	 * 不正な場合は、ParseExceptionをThrowします。<BR>
	 * 
	 * @param configDoc レスポンスのDocumentインスタンス
	 * @throws ParseException パース状態が不正
	 */
	public void parse(Document configDoc)
					throws ParseException {
		// <response>を取得
		Element rootElm = null;
		// Only top-level nodes are searched, so <response> must be the document element; the first
		// match wins.
		NodeList children = configDoc.getChildNodes();
		for (int i=0; children != null && i<children.getLength(); i++) {
			Node node = children.item(i);
			if (node != null && "response".equals(node.getNodeName())) {
				rootElm = (Element)node;
				break;
			}
		}
		if (rootElm != null) {
			// <response>属性
			returnCode     = getAttribute(rootElm, "returnCode");
            nextAuthDate   = getAttribute(rootElm, "nextAuthDate");
            licenseTypeId  = getAttribute(rootElm, "licenseTypeId");
            repositoryFlag = getAttribute(rootElm, "repositoryFlag");
            forceType      = getAttribute(rootElm, "forceType");
		}
		if (rootElm == null) {
			throw new ParseException("<response> is nothing or invalid.", 0);
		}

    	// url
    	Element urlElm = null;
    	children = rootElm.getChildNodes();
		for (int i=0; children != null && i<children.getLength(); i++) {
			Node node = children.item(i);
			if (node != null && "url".equals(node.getNodeName())) {
				urlElm = (Element)node;
				break;
			}
		}
		if (urlElm != null) {
            signupUrl = getAttribute(urlElm, "signupUrl");
		}

    	// timeout
    	Element timeoutElm = null;
    	// Rescans from the first child, so <url> and <timeout> may appear in either order.
    	children = rootElm.getChildNodes();
		for (int i=0; children != null && i<children.getLength(); i++) {
			Node node = children.item(i);
			if (node != null && "timeout".equals(node.getNodeName())) {
				timeoutElm = (Element)node;
				break;
			}
		}
		if (timeoutElm != null) {
			connectTimeout = getAttribute(timeoutElm, "connectTimeout");
			receiveTimeout = getAttribute(timeoutElm, "receiveTimeout");
		}
	}
}
