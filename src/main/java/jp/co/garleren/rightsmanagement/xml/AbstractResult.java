package jp.co.garleren.rightsmanagement.xml;

/**
 * XMLデータ解析クラスの基底クラスです。<BR>
 *
 */
public abstract class AbstractResult<TYPE,DATA> {
}
