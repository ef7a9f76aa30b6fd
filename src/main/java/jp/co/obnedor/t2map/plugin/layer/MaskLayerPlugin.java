/*
 * Draws a fixed-height timeline layer where each record appears as a filled, outlined bar from its
 * start time to its end time, shown only when it overlaps the visible range. init pins the layer
 * to 60 pixels and turns data reduction off. setLayerProperties seeds the fill and line colors
 * from the preference keys only when the polygon settings are new. createRecordPlot makes every
 * record a MaskPlot, so paintLayer can cast each plot and pass it one shared vertical position.
 */
package jp.co.obnedor.t2map.plugin.layer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.math.BigDecimal;
import java.util.Iterator;

import javax.swing.ImageIcon;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.tree.TreeCheckNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MaskLayerPlugin extends DefaultLayerPlugin {

    /** リソースマネージャ */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(MaskLayerPlugin.class, T2Map.LOCALE);

    private static final long serialVersionUID = 1L;

    public String getName() {
        return rmgr.getString("name");
    }

    private static Log log = LogFactory.getLog(MaskLayerPlugin.class);

    /** ラインの色 */
    public static final Color DEFAULT_PLOT_COLOR_IN = Color.blue;
    public static final Color DEFAULT_PLOT_COLOR_OUT = Color.blue;

    /**
     * Keys under which the preferences panel stores the fill (IN) and line (OUT) colors as "r g b"
     * text; setLayerProperties reads them back.
     */
    public static final String PLOT_COLOR_IN = "jp.co.obnedor.t2map.plugin.standard.MaskLayerPluginPreferences.PLOT_COLOR_IN";
    public static final String PLOT_COLOR_OUT = "jp.co.obnedor.t2map.plugin.standard.MaskLayerPluginPreferences.PLOT_COLOR_OUT";
    
    public void init(TimeAxisIF data, TreeCheckNode node) {
        log.debug("Initialize MaskLayerPlugin.");

        // Must run before the lines below, which read dataset properties the superclass sets up.
        super.init(data, node);

        // 60ピクセル固定
        dataset.getProperties().setLayerHeight(60);
        // Height is fixed to the layer height for both maximum and preferred size, while width may
        // stretch up to 20000 pixels.
        setMaximumSize(new Dimension(20000, dataset.getProperties().getLayerHeight()));
        setPreferredSize(new Dimension(getWidth(), dataset.getProperties().getLayerHeight()));
        // データ値処理は行わない
        dataset.getProperties().setDataReduction(false);
        // Both the stored setting and the reduce field are cleared so no record is dropped before
        // plotting.
        reduce = false;
    }
    
    /**
     * 新しく作る塗りの色はMaskLayerPluginPreferencesの設定から取る。
     */
    protected void setLayerProperties() {
        // Captured before the superclass call, which fills in the polygon, so stored colors are
        // applied only to newly created settings and never overwrite colors already set.
        boolean newPolygon = dataset.getProperties() == null || dataset.getProperties().getPolygon() == null;
        super.setLayerProperties();
        if (newPolygon) {
            dataset.getProperties().getPolygon().setFillColor(getColor(T2Map.properties.getColor(PLOT_COLOR_IN), DEFAULT_PLOT_COLOR_IN));
            dataset.getProperties().getPolygon().setLineColor(getColor(T2Map.properties.getColor(PLOT_COLOR_OUT), DEFAULT_PLOT_COLOR_OUT));
        }
    }

    /**
     * レイヤの大きさ変更は出来ない。
     */
    protected boolean isResizable() {
        return false;
    }
    
    /**
     * 描画する。
     * @param g
     */
    public void paintLayer(Graphics g) {

        // With the fixed 60-pixel height, y is 40 and each bar spans pixels 35 to 50.
        int y = this.getHeight() / 2 + 10;

        g.setColor(Color.LIGHT_GRAY);

        // The iterator may be null when there is nothing to plot, so the loop guards it.
        Iterator<RecordPlot> it = getProcRecordPlot();
        while (it != null && it.hasNext()) {
            // The cast holds because createRecordPlot creates every plot as a MaskPlot.
            MaskPlot plot = (MaskPlot)it.next();
            plot.paint(g, y);
        }
    }
    
    /**
     * 新規のRecordPlot作成する。
     * @param record
     * @param data
     * @return
     */
    protected RecordPlot createRecordPlot(Record record, TimeAxisIF data) {
        return new MaskPlot(record, data);
    }
    
    public class MaskPlot extends DefaultRecordPlot {

        private static final long serialVersionUID = 1L;

        public MaskPlot(Record record, TimeAxisIF data) {
            super(record, data);
        }

        public void paint(Graphics g, int y) {

            BigDecimal sd = jdStart.getDatetime();
            BigDecimal ed = jdEnd.getDatetime();
            BigDecimal csd = data.getCurrentMin();
            BigDecimal ced = data.getCurrentMax();
            // Both ends are mapped with the current visible minimum and maximum, so they can fall
            // outside the layer's width.
            int xStart = MaskLayerPlugin.this.julianToPixel(sd, csd, ced);
            int xEnd = MaskLayerPlugin.this.julianToPixel(ed, csd, ced);
            // Drawn only if the record overlaps the visible range, with both tests strict. For a
            // visible range of 10 to 20, a record from 5 to 12 is drawn, but one from 20 to 25 is
            // skipped because its start equals the visible maximum.
            if (sd.compareTo(ced) == -1 
                    && ed.compareTo(csd) == 1) {
                g.setColor(MaskLayerPlugin.this.dataset.getProperties().getPolygon().getFillColor());
                // 縦15ピクセル、横xEnd-xStartピクセル
                g.fillRect(xStart, y - 5, xEnd - xStart, 15);
                g.setColor(MaskLayerPlugin.this.dataset.getProperties().getPolygon().getLineColor());
                g.drawRect(xStart, y - 5, xEnd - xStart, 15);
            }
        }
    }
    
    /**
     * Loaded from the classpath root by the class's loader.
     */
    private ImageIcon icon = new ImageIcon(
            getClass().getClassLoader().getResource("MaskLayer.gif"));
    
    public ImageIcon getIcon() {
        return icon;
    }
}
