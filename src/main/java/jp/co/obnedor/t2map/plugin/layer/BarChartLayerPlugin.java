/*
 * Provides a numeric layer that draws each record as a filled, outlined rectangle from its start
 * time to its end time, standing on a zero baseline. createRecordPlot wraps a record in the inner
 * RecordPlot, which reads this layer's dataset and properties. setMinHandMaxH builds a vertical
 * range that is widened to include zero. setLayerProperties fills in missing dataset properties
 * from stored preferences or the class defaults. RecordPlot.paint turns times into x pixels and
 * the value into a y pixel within that range, draws the rectangle and passes it to addShape.
 */
package jp.co.obnedor.t2map.plugin.layer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.math.BigDecimal;

import javax.swing.ImageIcon;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.data.property.PolygonIF;
import jp.co.obnedor.t2map.data.property.PolygonTms;
import jp.co.obnedor.t2map.data.property.PropertiesIF;
import jp.co.obnedor.t2map.data.property.PropertiesTms;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;

/**
 * 
 * BarChartLayer Plugin
 * 
 */
public class BarChartLayerPlugin extends NumericLayerPlugin {

    /**
     * Resource lookup for this class under T2Map.LOCALE; the display name is read from it under
     * the key "name".
     */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(BarChartLayerPlugin.class, T2Map.LOCALE);

    protected ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("BarChartLayer.gif"));

    protected String name = rmgr.getString("name");

    @Override
    public ImageIcon getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        return name;
    }

    private static final long serialVersionUID = 1L;

    /** デフォルトの枠線の色 定数 **/
    public static final Color DEFAULT_BAR_COLOR_OUT = Color.BLACK;

    /** デフォルトの塗りつぶし色 定数 **/
    public static final Color DEFAULT_BAR_COLOR_IN = new Color(255, 255, 0, 50);

    /** デフォルトのデータ間引き数 **/
    public final static int REDUCE_PLOT_NUMBER = 10000;

    /** 環境設定のキー */
    public static final String BAR_COLOR_OUT = "jp.co.obnedor.t2map.plugin.standard.BarChartLayerPluginPreferences.BAR_COLOR_OUT";
    public static final String BAR_COLOR_IN = "jp.co.obnedor.t2map.plugin.standard.BarChartLayerPluginPreferences.BAR_COLOR_IN";
    final public static String PLOT_REDUCE_NUMBER_STR = "jp.co.obnedor.t2map.plugin.standard.BarChartLayerPluginPreferences.PLOT_REDUCE_NUMBER";
    final public static String PLOT_REDUCE_STR = "jp.co.obnedor.t2map.plugin.standard.BarChartLayerPluginPreferences.PLOT_REDUCE";

    /**
     * RecordPlot is a non-static inner class, so each plot created here reads this layer's dataset
     * and its polygon colors when painting.
     */
    protected RecordPlot createRecordPlot(Record record, TimeAxisIF data) {
        return new RecordPlot(record, data);
    }

    protected int getPlotSize() {
        return 0;
    }

    /**
     * Call with numberPos 0 first, because that call resets both bounds to the value and later
     * calls only widen them. For values 3 then -2: the first call sets min=max=3 and the clamp
     * lowers minH to 0; the second call lowers minH to -2. The equal branch is reached only when
     * both bounds already equal the value: for values 0 then 0, the second call sets maxH to 1.1.
     * A value equal to maxH but not minH changes nothing.
     */
    protected void setMinHandMaxH(int numberPos, float value) {
        if (numberPos == 0) {
            minH = value;
            maxH = value;
        } else if (value > maxH) {
            maxH = value;
        } else if (value < minH) {
            minH = value;
        } else if (value == maxH && value == minH) {
            minH = value;
            /** データが同じ値なら maxH をずらす */
            maxH = minH + 1.1f;
        }

        /** バーグラフなのでmaxHは必ず0以上、minHは必ず0以下になる */
        if (maxH < 0) {
            maxH = 0;
        }
        if (minH > 0) {
            minH = 0;
        }
    }

    /**
     * Only missing pieces are created, so existing properties keep their reduction settings and
     * existing polygons keep their colors.
     */
    protected void setLayerProperties() {
        PropertiesIF properties = dataset.getProperties();
        if (properties == null) {
            /** プロパティの生成 **/
            properties = new PropertiesTms();
            dataset.setProperties(properties);
            /** 間引差分の設定 **/
            int num = T2Map.properties.getInt(PLOT_REDUCE_NUMBER_STR, REDUCE_PLOT_NUMBER);
            if (num != properties.getDataReductionNum()) {
                properties.setDataReductionNum(num);
            }
            /** 間引有無の設定 **/
            boolean reduce = T2Map.properties.getBoolean(PLOT_REDUCE_STR);
            if (reduce != properties.isDataReduction()) {
                properties.setDataReduction(reduce);
            }
        }
        PolygonIF polygon = properties.getPolygon();
        if (polygon == null) {
            polygon = new PolygonTms();
            properties.setPolygon(polygon);
            /** バーの中の色の設定 **/
            properties.getPolygon().setFillColor(getColor(T2Map.properties.getColor(BAR_COLOR_IN), DEFAULT_BAR_COLOR_IN));
            /** バーの外側の線の色の設定 **/
            properties.getPolygon().setLineColor(getColor(T2Map.properties.getColor(BAR_COLOR_OUT), DEFAULT_BAR_COLOR_OUT));
        }
    }

    /**
     * Returns color unless it is null, otherwise defaultColor.
     */
    protected Color getColor(Color color, Color defaultColor) {
        if (color != null) {
            return color;
        } else {
            return defaultColor;
        }
    }

    protected boolean doReduce(int ps) {
        return false;
    }

    public class RecordPlot extends NumericRecordPlot {

        public RecordPlot(Record record, TimeAxisIF data) {
            super(record, data);
        }

        /**
         * Always returns true.
         */
        protected boolean doPaint() {
            return true;
        }

        public void paint(Graphics g, float minH, float maxH) {

            // y is the pixel row of this record's value, placed between the top and bottom insets.
            int y = getPositionY(numberVal, minH, maxH, getHeightInsets(), getHeight() - getHeightInsets());

            BigDecimal sd = jdStart.getDatetime();
            BigDecimal ed = jdEnd.getDatetime();
            BigDecimal csd = data.getCurrentMin();
            BigDecimal ced = data.getCurrentMax();

            /** 描画開始位置の計算 **/
            int xStart = julianToPixel(sd, csd, ced);

            /** 表示画面左端をマイナスで初期化させないためのチェック */
            if (xStart >= 0) {

                // Reached only when the bar starts at or right of pixel 0. A bar starting left of
                // the edge is neither drawn nor added as a shape.
                int xEndX = julianToPixel(ed, csd, ced);

                /** 値1あたりのピクセル数を求める */
                int screenRange = getHeight() - getHeightInsets() - getHeightInsets();
                // Example: height 220 and insets of 10 give screenRange 200; with minH -2 and maxH
                // 3, valueRange is 5, giving 40 pixels per unit.
                float valueRange = maxH - minH;
                float pixelsPerUnit = (float) screenRange / valueRange;

                /** 0の位置と最小値の位置の計算(Pixel単位) */
                int mainasu = (int) ((maxH - 0) * pixelsPerUnit + 0.5) + getHeightInsets();
                // With the numbers above, mainasu (the row of zero) is 3*40 + 0.5 truncated, plus
                // 10, which is 130, and purasu (the row of minH) is 5*40 + 10, which is 210.
                // Because minH is at most 0, mainasu is less than purasu only when minH is far
                // enough below zero to change the rounded row.
                int purasu = (int) ((maxH - minH) * pixelsPerUnit + 0.5) + getHeightInsets();

                int ax = xStart;
                int ay = y;
                int aw = xEndX - xStart;

                /** 棒グラフの高さの計算を行う */
                int ah = getHeight() - (y + getHeightInsets());

                /** マイナスデータ表示時 */
                if (mainasu < purasu) {
                    /** プラスデータ表示の場合、下辺は0の位置で固定 */
                    if (this.numberVal >= 0) {
                        // A non-negative bar runs from y down to the zero row, so in the example
                        // ah is 130 - y.
                        ah = mainasu - y;
                    } else {
                        // A negative value lies below zero, so the rectangle starts at the zero
                        // row and reaches down to y.
                        ay = mainasu;
                        ah = y - mainasu;
                    }
                }
                /** ヒットしたポイントは特別な色で表示する */
                if (this.record.isHit() || this.isClicked()) {
                    // Hit or clicked records use highlightColorx for both fill and outline, which
                    // hides the polygon line color.
                    g.setColor(this.highlightColorx);
                    g.fillRect(ax, ay, aw, ah);
                    g.drawRect(ax, ay, aw, ah);
                } else {
                    /** 指定カラーにて描画する */
                    g.setColor(dataset.getProperties().getPolygon().getFillColor());
                    g.fillRect(ax, ay, aw, ah);
                    g.setColor(dataset.getProperties().getPolygon().getLineColor());
                    g.drawRect(ax, ay, aw, ah);
                }
                // The rectangle passed here is the one just drawn, with the same origin and size.
                addShape(new Rectangle(ax, ay, aw, ah));
            }
        }
    }
}
