package jp.co.obnedor.t2map.data;

import java.math.BigDecimal;

import jp.co.obnedor.t2map.data.property.PropertiesIF;
import jp.co.obnedor.t2map.plugin.OpenPlugin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * データセットのインターフェースです。
 */
public interface DatasetIF {

    /** Datasetプロパティを取得します。
     * @return Datasetプロパティ */
	public PropertiesIF getProperties();

	/** Datasetプロパティを設定します。
     * 指定されたDatasetプロパティを設定します。
     * @param properties Datasetプロパティ */
	public void setProperties(PropertiesIF properties);
	
    /** Datasetプロパティを設定します。
     * メタデータを元に、Datasetプロパティの初期値を設定します。
     * @param time メタデータ */
	public void setProperties(Element time);


	/**
	 * この時間範囲が提供するデータセットのDOMデータを返します。
	 * 
	 * @return XML形式のデータセット
	 */
	public Document getDomDataset();
	
	/**
	 * Replaces the DOM data. In DatasetGtm, values already cached from the previous document
	 * (title, layer type, start and end datetimes) are not read again afterwards, and the records
	 * and path are left unchanged. Lookups such as getTitle, setTitle and getLayerType then work
	 * against the new document only for values not yet cached.
	 */
	public void setDomDataset(Document doc);

	/**
	 * この時間範囲が表すデータセットを読み込みます。
	 * 
	 * @param op プラグイン
	 * @param path データセットへの実パス
	 * @param base
	 *            データセット記録系列に対して定義される基本パス表現
	 * @throws DatasetException データセットの読み込みに失敗した場合に発生します。
	 */
	public void loadDataset(OpenPlugin op, String path, String base)
			throws DatasetException;

	/**
	 * この時間範囲が表すデータセットを読み込みます。
	 * 
	 * @param op プラグイン
	 * @param path データセットへの実パス
	 * @param base
	 *            データセット記録系列に対して定義される基本パス表現
	 * @param uniquePath
	 *            このデータセットに割り当てられるユニークなパス表現
	 * @throws DatasetException データセットの読み込みに失敗した場合に発生します。
	 */
	public void loadDataset(OpenPlugin op, String path, String base,
			String uniquePath) throws DatasetException;

	/**
	 * 記録データを保有しているかを判定します。
	 * 
	 * @return 記録データを保有している場合true、保有していない場合はfalse
	 */
	public boolean hasRecords();

	/**
	 * このデータセットの記録データ配列を返します。
	 * 
	 * @return 記録データ配列
	 */
	public Record[] getRecords();

	/**
	 * このデータセットの記録データ配列を返します。
	 * 
	 * 全記録データのうち、指定の時間開始ティックから終了ティックの範囲に属するものだけを返します。
	 * 
	 * @param s
	 *            時間開始ティック
	 * @param e
	 *            時間終了ティック
	 * @return 全記録データのうち、指定の時間開始ティックから終了ティックの範囲に属する記録データの配列
	 */
	public Record[] getRecords(BigDecimal s, BigDecimal e);

	/**
	 * このデータセットにレイヤ種類をセットします。
	 * 
	 * @param layerType
	 *            レイヤ種類
	 */
	public void setLayerType(String layerType);

	/**
	 * このデータセットのレイヤ種類を取得します。
	 * 
	 * @return レイヤ種類
	 */
	public String getLayerType();

	/**
	 * このデータセットの表示処理に利用するタイトルを取得します。
	 * 
	 * @return タイトル
	 */
	public String getTitle();

	/**
	 * このデータセットの表示処理に利用するタイトルを設定します。
	 * 
	 * @param title
	 *            表示タイトル
	 */
	public void setTitle(String title);

	/**
	 * このデータセットが得た時系列データの基準パスを取得します。
	 * 
	 * @return 時系列データの基準パス
	 */
	public String getPath();

	/**
	 * このデータセットが提供する記録データの開始日時を返します。
	 * 
	 * @return 記録データの開始日時
	 * @throws DatasetException 時間値の計算に失敗した場合に発生します。
	 */
	public BigDecimal getStartDatetime() throws DatasetException;

	/**
	 * このデータセットが提供する記録データの終了日時表現を返します。
	 * 
	 * @return 終了日時ティック
	 * @throws DatasetException 時間値の計算に失敗した場合に発生します。
	 */
	public BigDecimal getEndDatetime() throws DatasetException;

	/**
	 * データセットの名前を返します。
	 * 
	 * @return データセット表示名
	 */
	public String toString();
	
	/**
	 * 可視属性の取得。
	 * 
	 * @return 可視属性
	 */
	public boolean isVisible();
	
	/**
	 * 可視属性を設定。
	 * 
	 * @param visible 可視属性
	 */
	public void setVisible(boolean visible);

}
