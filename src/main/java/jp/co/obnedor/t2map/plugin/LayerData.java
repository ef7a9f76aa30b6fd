package jp.co.obnedor.t2map.plugin;

import java.awt.Dimension;

import jp.co.obnedor.t2map.data.DatasetIF;

/**
 * レイヤーデータのインターフェース 
 *
 */
public interface LayerData {
	
	/**
	 * 名前を取得します。
	 * @return
	 */
	String getName();
	
	/**
	 * 型を取得します。
	 * @return
	 */
	String getType();
	
	/**
	 * データセットを取得します。
	 * @return
	 */
	DatasetIF getDataset();
	
	/**
	 * レイヤーサイズを取得します。
	 * @return
	 */
	Dimension getSize();
	
	/**
	 * レイヤーサイズを設定します。
	 * @param size
	 */
	void setSize(Dimension size);
	
	/**
	 * レイヤーの幅を取得します。
	 * @return
	 */
	int getWidth();
	
	/**
	 * レイヤーの幅を設定します。
	 * @param width
	 */
	void setWidth(int width);
	
	/**
	 * レイヤーの高さを取得します。
	 * @return
	 */
	int getHeight();
	
	/**
	 * レイヤーの高さを設定します。
	 * @param height
	 */
	void setHeight(int height);
	
	/**
	 * レイヤーの表示状態を取得します。
	 * @return
	 */
	boolean isVisible();
	
	/**
	 * レイヤーの表示／非表示を設定します。
	 * @param b
	 */
	void setVisible(boolean b);
	
	/**
	 * 時間軸を表示するかを取得します。
	 * @return
	 */
	boolean isDrawTimeAxis();
	
	/**
	 * 時間軸の表示有無を設定します。
	 * @param b
	 */
	void setDrawTimeAxis(boolean b);
}
