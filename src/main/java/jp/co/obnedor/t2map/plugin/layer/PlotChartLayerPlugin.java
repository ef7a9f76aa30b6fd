/*
 * Draws each record of a numeric layer as a small oval marker at the midpoint of its time span,
 * and can skip markers that overlap the last one drawn. paintLayer keeps two cached marker images,
 * a normal one and a highlight one, and rebuilds them when they are missing or when the layer's
 * properties report a change. It then clears the shared prevPlotShape and hands drawing to the
 * base class, which works through the RecordPlot objects made by createRecordPlot. Each RecordPlot
 * finds its point, asks isIntersect whether it overlaps the last accepted marker, and draws itself
 * through paintPlot. setLayerProperties fills the layer's properties and symbol from the
 * application preferences, using the constants here when no preference is stored.
 */
package jp.co.obnedor.t2map.plugin.layer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.math.BigDecimal;

import javax.swing.ImageIcon;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.data.property.PropertiesIF;
import jp.co.obnedor.t2map.data.property.PropertiesTms;
import jp.co.obnedor.t2map.data.property.SymbolIF;
import jp.co.obnedor.t2map.data.property.SymbolTms;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;

/**
 * プロットチャートレイヤープラグイン
 */
public class PlotChartLayerPlugin extends NumericLayerPlugin {

    /**
     * Localized strings for this plugin, looked up for T2Map.LOCALE; getName reads its "name"
     * entry.
     */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(PlotChartLayerPlugin.class, T2Map.LOCALE);

	/** Serial Version */
	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
        return rmgr.getString("name");
	}

    /** デフォルトプロット外枠線色 */
    public static final Color DEFAULT_PLOT_COLOR_OUT = Color.RED;
    /** デフォルトプロット内フィル色 */
    public static final Color DEFAULT_PLOT_COLOR_IN = Color.yellow;
    /**
     * Reduction limit used when no PLOT_REDUCE_NUMBER_STR preference is stored; doReduce thins
     * only when the record count is strictly above the limit in effect.
     */
    public static final int REDUCE_PLOT_NUMBER = 10000;

    /** プロット外枠  色 キー */
    public static final String PLOT_COLOR_OUT = "jp.co.obnedor.t2map.plugin.standard.PlotChartLayerPluginPreferences.PLOT_COLOR_OUT";
    /** プロット 塗り潰し 色 キー */
    public static final String PLOT_COLOR_IN = "jp.co.obnedor.t2map.plugin.standard.PlotChartLayerPluginPreferences.PLOT_COLOR_IN";
    /** プロット 表示サイズ　キー */
    public static final String PLOT_SIZE = "jp.co.obnedor.t2map.plugin.standard.PlotChartLayerPluginPreferences.PLOT_SIZE";
    /** プロット 間引数 キー */
    public static final String PLOT_REDUCE_NUMBER_STR = "jp.co.obnedor.t2map.plugin.standard.PlotChartLayerPluginPreferences.PLOT_REDUCE_NUMBER";
    /** プロット 間引 キー */
    public static final String PLOT_REDUCE_STR = "jp.co.obnedor.t2map.plugin.standard.PlotChartLayerPluginPreferences.PLOT_REDUCE";

    /** プロット 表示サイズ 初期値 */
    public final static int DEFAULT_PLOT_SIZE = 3;

    /**
     * Rebuilt by paintLayer and drawn by paintPlot for records that are neither hit nor clicked.
     */
    protected Image normalPlotImage;//通常時プロットイメージ(透過背景)

    public void paintLayer(Graphics g) {
        // 通常時プロットイメージ(透過背景)を設定する。

        // プロットイメージサイズを取得する。
		int plotSize = dataset.getProperties().getSymbol().getSize();

		//（１）ハイライトイメージ
		if(highLightImage==null||
				dataset.getProperties().isChanged()){//　初回描画時・プロットオプション変更時
			//ハイライトイメージ作成
			highLightImage = createImage((plotSize+2),(plotSize+2));
			Graphics2D gh = (Graphics2D)(highLightImage.getGraphics());
			//アンチエイリアシングを設定
			gh.setRenderingHint(RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON);
			//ハイライト用マーカー生成
			gh.setColor(getHighLightColor());
			// drawOval with width plotSize covers plotSize+1 pixels, so the image is made
			// plotSize+2 square to keep the outline inside it.
			gh.fillOval(0, 0, plotSize, plotSize);
			gh.drawOval(0, 0, plotSize, plotSize);
			// Disposing frees only the drawing context; the cached image keeps what was painted on
			// it.
			gh.dispose();
		}

		//（２）通常時プロットイメージ(透過背景)
		if(normalPlotImage==null||
				dataset.getProperties().isChanged()){//　初回描画時・プロットオプション変更時
		    //　プロットマーカーの色を取得して設定する。
		    Color plotColorIn = dataset.getProperties().getSymbol().getFillColor();
            Color plotColorOut = dataset.getProperties().getSymbol().getLineColor();
			//通常イメージ作成
            normalPlotImage = createImage((plotSize+2),(plotSize+2));
			Graphics2D gn = (Graphics2D)(normalPlotImage.getGraphics());
			//アンチエイリアシングを設定
			gn.setRenderingHint(RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON);
			//通常時マーカー生成
			gn.setColor(plotColorIn);
			gn.fillOval(0, 0, plotSize, plotSize);
			gn.setColor(plotColorOut);
			gn.drawOval(0, 0, plotSize, plotSize);
			gn.dispose();
		}

		// Both marker images must be rebuilt before this call, because RecordPlot.paintPlot draws
		// normalPlotImage. Thinning starts afresh on every paint.
		prevPlotShape = null;
		super.paintLayer(g);
	}

	/**
	 * Example: with reduction on and a limit of 10000, 10001 records gives true and exactly 10000
	 * gives false; with reduction off the result is false for any count.
	 */
	protected boolean doReduce(int numberOfData) {
		if(
				dataset.getProperties().getDataReductionNum() <numberOfData &&
				dataset.getProperties().isDataReduction()
		){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 基底クラスメソッドのオーバーライド。
	 * レイヤ用のプロパティを作成し、間引き設定とシンボル（色・サイズ）を初期設定します。
	 */
	protected void setLayerProperties(){
		// Properties already on the dataset are kept as they are; reduction preferences are read
		// only when a new PropertiesTms has to be made.
		PropertiesIF properties = dataset.getProperties();
		if(properties==null){
			properties = new PropertiesTms(); //Propertiesクラスの実装
			dataset.setProperties(properties);
			int reduceNumber = T2Map.properties.getInt(PLOT_REDUCE_NUMBER_STR, REDUCE_PLOT_NUMBER);
			if(reduceNumber !=properties.getDataReductionNum()){
				properties.setDataReductionNum(reduceNumber);
			}
			boolean reduce = T2Map.properties.getBoolean(PLOT_REDUCE_STR);
			if(reduce!=properties.isDataReduction()){
				properties.setDataReduction(reduce);
			}
		}
		// The symbol is checked on its own, so existing properties that have no symbol still get
		// one filled from the colour and size preferences.
		SymbolIF symbol = properties.getSymbol();
		if(symbol==null){
			symbol = new SymbolTms();
			properties.setSymbol(symbol);
			properties.getSymbol().setFillColor(getColor(T2Map.properties.getColor(PLOT_COLOR_IN), DEFAULT_PLOT_COLOR_IN));
			properties.getSymbol().setLineColor(getColor(T2Map.properties.getColor(PLOT_COLOR_OUT), DEFAULT_PLOT_COLOR_OUT));
			properties.getSymbol().setSize(getSize(T2Map.properties.getProperty(PLOT_SIZE), DEFAULT_PLOT_SIZE));
		}
	}

	protected Color getColor(Color color, Color defaultColor){
		if(color != null){
			return color;
		}
		return defaultColor;
	}
	/**
	 * Null or empty text gives defaultSize; any other text goes to Integer.parseInt, so "3" gives
	 * 3 while "3px" throws NumberFormatException.
	 */
	protected int getSize(String str, int defaultSize){
		if(str != null && str.length() >0){
			return Integer.parseInt(str);
		}
		return defaultSize;
	}

	/**
	 * プロットの大きさを返します。
	 *
	 * @return プロットサイズ
	 */
    protected int getPlotSize() {
        //　プロットマーカーの大きさを取得する。
		return dataset.getProperties().getSymbol().getSize();
    }
    /**
     * レコードごとのRecordPlotを作成します。
     *
     */
    protected RecordPlot createRecordPlot(Record r,TimeAxisIF d) {
        return new RecordPlot(r, d);

    }

    /**
     * Shared by every RecordPlot of this layer, so overlap thinning runs across records in paint
     * order; paintLayer clears it.
     */
    private Shape prevPlotShape = null;

    /**
     * 個々のレコードごとに作成されるプロット情報オブジェクトのクラスです。
     */
    public class RecordPlot extends NumericRecordPlot {
        /**
         * コンストラクタ
         * @param r 対応づけられたレコード
         * @param d 対応づけられた時間軸データ
         */
        public RecordPlot(Record r,TimeAxisIF d) {
            super(r,d);
        }

        /**
         * プロットの描画を行います。
         *
         * @param g
         * @param minH
         * @param maxH
         */
        public void paint(Graphics g, float  minH , float maxH){
            // y値を取得する。
            // ピクセル位置に換算する。ただし、Ｙ値が最大：上下マージン、最小値：高さ-上下マージン　となるようにする。
            int y = getPositionY(numberVal, minH, maxH, getHeightInsets() , getHeight() - getHeightInsets() );
            // x値（開始値と終了値の中間点）
            BigDecimal sd = jdStart.getDatetime();
            BigDecimal ed = jdEnd.getDatetime();
            BigDecimal csd = data.getCurrentMin();
            BigDecimal ced = data.getCurrentMax();

            // Midpoint of the record's start and end dates, e.g. 10 and 11 give 10.5; halving
            // always has an exact decimal result, so the unscaled divide cannot throw.
            BigDecimal plotPoint = sd.add(ed).divide(new BigDecimal(2.0));
            int x = julianToPixel(plotPoint,csd ,ced);
            // Hit and clicked records are always drawn. Other records need a non-negative x and no
            // overlap. Because || and && short-circuit, isIntersect runs, and so updates
            // prevPlotShape, only for those other records.
            if(isClicked() || record.isHit() || (x>=0 && !isIntersect(x, y))){
            	paintPlot(g, x, y);
            }
		}

        protected void paintPlot(Graphics g, int x, int y) {
        	int plotSize = dataset.getProperties().getSymbol().getSize();
        	// Integer halving centres the marker on (x, y) to within a pixel, e.g. size 3 gives
        	// half 1 and a box from x-1 to x+2.
        	int half = plotSize/2;
            //プロットを描画する。レコードがハイライトされている場合は、ハイライト色で描画する。
        	if(!record.isHit() && !isClicked()){
        		g.drawImage(normalPlotImage,x-half , y-half, PlotChartLayerPlugin.this);
        	}else{
    			// Highlighted markers are drawn directly in highlightColorx rather than copied
    			// from a cached image.
    			g.setColor(highlightColorx);
    			g.fillOval(x-half, y-half, plotSize, plotSize);
    			g.drawOval(x-half, y-half, plotSize, plotSize);
        	}
            // Every drawn marker, highlighted or not, has its bounding box passed to addShape.
            addShape(new Rectangle(x-half,y-half,plotSize,plotSize));

		}

		/**
		 * Compares only with the last accepted marker, not with all earlier ones, so the result
		 * depends on paint order. With size 3, a marker accepted at (10,10) covers 9..12. One at
		 * (11,10) covers 10..13, overlaps and is skipped. One at (13,10) covers 12..15, only
		 * touches the edge, and becomes the new reference.
		 */
		protected boolean isIntersect(int x, int y) {
        	// With reduce off every marker passes and prevPlotShape is left unchanged.
        	if(!reduce){
        		return false;
        	}
        	int plotSize = dataset.getProperties().getSymbol().getSize();
        	int half = plotSize/2;
        	boolean intersect = false;
            Rectangle plotArea = new Rectangle(x-half,y-half,plotSize,plotSize);
        	if(reduce && prevPlotShape != null){
            	intersect = prevPlotShape.intersects(plotArea);
        	}
        	if(!intersect){
        		prevPlotShape = plotArea;
        	}
        	return intersect;
		}
    }
	/**
	 * Loaded through the class loader from the resource PlotChartLayer.gif when the plugin is
	 * constructed.
	 */
	private ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("PlotChartLayer.gif"));

	public ImageIcon getIcon() {
		return icon;
	}

}
