/*
 * Parses an XML string into a DOM Document, which the instance holds for later reads through
 * getDocument. parse2 reports its outcome as an int code and sets the parsed flag on success,
 * calling reset when parsing fails.
 */
package jp.co.garleren.rightsmanagement.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XML文字列をパースし、<BR>
 * 解析結果のDocumentを保持します。<BR>
 * 
 */
public class XmlParser extends AbstractResult<Object,Object> {

	private Document		document = null;	// 解析データ

	private String			xmlText  = null;	// 解析用XMLデータ

	// パース状態
	private boolean			parsed   = false;

	/**
	 * パースを行う。<BR>
	 *
	 * @return 0:成功／-1:入力が空／-196608:パース失敗
	 */
	public int parse2(String val) {

	    // Starts as the failure code, so any path that does not reach the document-element check
	    // returns it.
	    int ret = -196608;

		try {
		    if ((val == null) || val.equals("")) {
		        return -1;
		    } else {
		        InputSource source = new InputSource(new StringReader(val));
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        // 外部エンティティを解決しない
		        try {
		            // Turns off external general and parameter entities; a factory that rejects
		            // these features is used as it is.
		            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        } catch (ParserConfigurationException ignored) {
		        }
		        document = factory.newDocumentBuilder().parse(source);

				if (document.getDocumentElement() != null) {
				    ret = 0;
				}
		    }

		} catch (Exception e) {
			// パース失敗
			ret = -196608;
		}

		if (ret == 0) {
			parsed = true;
		} else {
			// reset clears only the flag; document is not touched.
			reset();
		}

		return ret;
	}

    /**
     * DocModelを返す。<BR>
     * @return Document
     */
    public Document getDocument() {
        return document;
	}

    /**
     * パース済みフラグをクリアする。<BR>
     *
     * @return 0
     */
    public int reset() {
    	parsed = false;
        return 0;
    }
}
