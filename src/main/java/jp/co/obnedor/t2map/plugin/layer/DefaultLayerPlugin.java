/*
 * Draws each record of a dataset as a horizontal bar on a time axis, labelled with its title, and
 * builds an HTML summary of a record. initLayer turns every record into a numbered
 * DefaultRecordPlot and adds it to both treeSetMin and treeSetMax. paintLayer walks the plots from
 * getProcRecordPlot, picks a row from each plot's number and lets the plot paint itself.
 * setLayerProperties gives the dataset properties and a polygon from the preferences only when
 * they are missing. The bar colors are read from that polygon each time a plot is painted.
 */
package jp.co.obnedor.t2map.plugin.layer;

import hgis.timemap.geom.TimeMapGeograhicCoordinates;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.Iterator;

import javax.swing.ImageIcon;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.data.UTMPoint;
import jp.co.obnedor.t2map.data.property.PolygonIF;
import jp.co.obnedor.t2map.data.property.PolygonTms;
import jp.co.obnedor.t2map.data.property.PropertiesIF;
import jp.co.obnedor.t2map.data.property.PropertiesTms;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultLayerPlugin extends LayerPlugin {
    /**
     * Shared by all instances; getName looks up its "name" key for T2Map.LOCALE.
     */
    private static PluginResourceManager rmgr = PluginResourceManager
            .getManager(DefaultLayerPlugin.class, T2Map.LOCALE);

    private static final long serialVersionUID = 1L;

    public String getName() {
        return rmgr.getString("name");
    }

    // logger
    private static Log log = LogFactory.getLog(DefaultLayerPlugin.class);
    /**
     * Default plot color.
     */
    public final static Color DEFAULT_PLOT_COLOR_IN = Color.orange;
    public final static Color DEFAULT_PLOT_COLOR_OUT = Color.red;
    /**
     * Reduction threshold used when the preferences hold no value under PLOT_REDUCE_NUMBER_STR.
     */
    public final static int REDUCE_PLOT_NUMBER = 1000;
    public final static boolean REDUCE_PLOT = true;

    /**
     * Property name about DefaultLayerPlugin inner color.
     */
    public static final String PLOT_COLOR_IN_STR = "jp.co.obnedor.t2map.plugin.standard.DefaultLayerPluginPreferences.PLOT_COLOR_IN";

    /**
     * Property name about DefaultLayerPlugin out color.
     */
    public static final String PLOT_COLOR_OUT_STR = "jp.co.obnedor.t2map.plugin.standard.DefaultLayerPluginPreferences.PLOT_COLOR_OUT";
    /**
     * Property name about DefaultLayerPlugin REDUCE_PLOT_NUMBER.
     */
    public static final String PLOT_REDUCE_NUMBER_STR = "jp.co.obnedor.t2map.plugin.standard.DefaultLayerPluginPreferences.PLOT_REDUCE_NUMBER";
    /**
     * Property name about DefaultLayerPlugin REDUCE_PLOT.
     */
    public static final String PLOT_REDUCE_STR = "jp.co.obnedor.t2map.plugin.standard.DefaultLayerPluginPreferences.PLOT_REDUCE";

    /**
     * 初期化。<br>
     * レコードからプロットを生成し、ポップアップメニューを設定
     */
    @Override
    public void initLayer(){
        log.debug("Init Default Layer.");
        // Plots are built from the inherited dataset and data fields, so those must be set before
        // initLayer runs.
        parseRecord(dataset, data);
        popupMenu = getMenu();
    }

    /**
     * レイヤーの属性を設定します。
     * @return なし
     */
    @Override
    protected void setLayerProperties(){
        PropertiesIF properties = dataset.getProperties();
        // Reduction settings come from the preferences only for properties created here;
        // properties the dataset already carries keep their own reduction values.
        if(properties == null){
            properties = new PropertiesTms();
            dataset.setProperties(properties);

            // For example, with no stored preference num is 1000. The setter is called only when
            // the value differs from what the new properties hold.
            int num = T2Map.properties.getInt(PLOT_REDUCE_NUMBER_STR, REDUCE_PLOT_NUMBER);
            if(num != properties.getDataReductionNum()){
                properties.setDataReductionNum(num);
            }
            boolean dataReduction = T2Map.properties.getBoolean(PLOT_REDUCE_STR); 
            if(dataReduction != properties.isDataReduction()){
                properties.setDataReduction(dataReduction);
            }
        }
        PolygonIF polygon = properties.getPolygon();
        // Fill and line colors come from the preferences only when the polygon is created here, so
        // later preference changes do not reach an existing polygon. A color missing there falls
        // back to the default.
        if(polygon == null){
            polygon = new PolygonTms();
            properties.setPolygon(polygon);
            properties.getPolygon().setFillColor(getColor(T2Map.properties.getColor(PLOT_COLOR_IN_STR), DEFAULT_PLOT_COLOR_IN));
            properties.getPolygon().setLineColor(getColor(T2Map.properties.getColor(PLOT_COLOR_OUT_STR), DEFAULT_PLOT_COLOR_OUT));
        }
    }

    /**
     * The color from the preferences, or defaultColor when none is stored.
     */
    protected Color getColor(Color color, Color defaultColor) {
        return color != null ? color : defaultColor;
    }

    /* (非 Javadoc)
     * @see jp.co.obnedor.t2map.plugin.LayerPlugin#paintLayer(java.awt.Graphics)
     */
    public void paintLayer(Graphics g) {
        Iterator<RecordPlot> it = getProcRecordPlot();
        while(it.hasNext()){
            DefaultRecordPlot plot = (DefaultRecordPlot) it.next();
            // Rows come from the plot's record number, not from the order in which the iterator
            // returns the plots.
            if(isPaintResolution(plot.record)){
                int y = getPositionY(plot.getNumber());
                plot.paint(g, y);
            }
        }
    }

    protected boolean doReduce(int ps){
        // Reduction applies only when it is enabled and ps is strictly above the threshold: with a
        // threshold of 1000, ps 1000 gives false and ps 1001 gives true.
        if(dataset.getProperties().getDataReductionNum() < ps
                && dataset.getProperties().isDataReduction()){
            return true;
        }
        return false;
    }

    /**
     * レコードごとにRecordPlotを生成し、番号を付けて<br>
     * 最小値・最大値の集合に追加
     * @param dataset データセット
     * @param data 時間情報
     */
    protected void parseRecord(DatasetIF dataset, TimeAxisIF data){
        Record[] records = dataset.getRecords();
        int rl = records.length;
        // The loop index becomes the plot number, so rows follow the order of the records array
        // and duplicate records still get distinct numbers.
        for(int i = 0; i < rl; i++){
            DefaultRecordPlot rp = (DefaultRecordPlot) createRecordPlot(records[i], data);
            rp.setNumber(i);
            treeSetMin.add(rp);
            treeSetMax.add(rp);
        }
    }

    /**
     * RecordPlotを生成します。
     * レイヤーごとにRecordPlotのサブクラスを作成して、
     * このメソッドをオーバーライドします。
     * @param record 記録
     * @param data 時間情報
     * @return RecordPlot
     */
    protected RecordPlot createRecordPlot(Record record, TimeAxisIF data){
        // Overrides must return a DefaultRecordPlot or a subclass, because parseRecord and
        // paintLayer cast the result to it.
        return new DefaultRecordPlot(record, data);
    }

    /**
     * 対応表示Y軸の決定
     * @param position プロットの番号
     * @return int Y軸
     */
    protected int getPositionY(int position){
        // 40 pixels are reserved and the rest is split into 30-pixel rows. The height must be at
        // least 70 so that itemCnt is positive; otherwise the modulo below divides by zero.
        int itemCnt = (getHeight() - 40) / 30;

        // Numbers wrap around the rows. With height 340, itemCnt is 10: number 0 gives y 30,
        // number 9 gives 10 % 10 = 0, which becomes row 10 and y 300, and number 10 wraps back to
        // y 30.
        int ypos = ((position+1) % itemCnt);
        if(ypos == 0){
            ypos = itemCnt;
        }
        return (ypos) * 30;
    }

    public class DefaultRecordPlot extends RecordPlot{
        private static final long serialVersionUID = 1L;

        /**
         * Stays -1 until parseRecord assigns the record's index.
         */
        private int number = -1;
        /**
         * Extra height added above the bar; any nonzero value also switches the fill to a
         * translucent blue.
         */
        protected int fSize = 0;

        public void setNumber(int number){
            this.number = number;
        }

        public int getNumber(){
            return number;
        }

        /**
         * コンストラクタ
         * @param record プロット対象記録
         * @param data 時間情報
         */
        public DefaultRecordPlot(Record record, TimeAxisIF data) {
            super(record, data);
        }

        /**
         * プロットの持つデータからHTMLを生成。
         * サブクラスで必要な情報をオーバーライドして実装する。
         * @return HTML文
         */
        @Override
        public String getHtml(){
            // Header with the start and end of the record, each converted to a Gregorian date
            // using its own time zone.
            String htmlLi = new StringBuilder().append("<b>")
                    .append(JulianGregorianDate.toGregorian(jdStart.getDatetime(), jdStart.getTimezone())).append(" - ")
                    .append(JulianGregorianDate.toGregorian(jdEnd.getDatetime(), jdEnd.getTimezone()))
                    .append("</b><br>").toString();

            //UTMの選択時
            UTMPoint[] utmP = getUTMpoint();
            if(utmP != null){
                // One zone/x/y block per UTM point, in array order.
                for(int i=0; i<utmP.length; i++){
                    htmlLi += "zone: "+ utmP[i].getZone() + "<br>";
                    htmlLi += "x: "+ utmP[i].getX() + "<br>";
                    htmlLi += "y: "+ utmP[i].getY() + "<br>";
                }
            }
            //緯度経度表示の選択時
            if(record.getLocation() != null){
                // Each coordinate pair is listed latitude first.
                TimeMapGeograhicCoordinates[] pointsLongLati = record.getLocation().getPointsLongLaties();
                if(pointsLongLati != null){
	                for(int i=0; i<pointsLongLati.length; i++){
	                    htmlLi += "Latitude: " + pointsLongLati[i].getLatitude() + "<br>";
	                    htmlLi += "Longitude: " + pointsLongLati[i].getLongitude() + "<br>";
	                }
                }
            }

            Event[] events = getEvents();
            if(events != null){
            	htmlLi += "<ul>";
                for(int i=0; i<events.length; i++){
                    // Only an event whose name is exactly "url" becomes a link, with its data used
                    // as both the target and the text; other data has its newlines turned into
                    // line breaks.
                    if(events[i].getName().equals("url")){
                    	htmlLi += "<li>" + events[i].getName() + "）" + "<a href=\"" +
                        events[i].getData() + "\">" + events[i].getData() +
                        "</a></li>";
                    }else{
                    	htmlLi += "<li>" + events[i].getName() + "）" +
                        events[i].getData().replaceAll("\n", "<br>") + "</li>";
                    }
                }
                htmlLi += "</ul>";
                return htmlLi;
            }
            return htmlLi;
        }
        /**
         * プロットを描画する。
         * @param g プロットの描画に使うGraphics
         * @param y 描画するY座標
         */
        public void paint(Graphics g, int y) {
            PropertiesIF properties = dataset.getProperties();
            //スタートタイム
            BigDecimal sd = jdStart.getDatetime();
            //エンドタイム
            BigDecimal ed = jdEnd.getDatetime();

            BigDecimal csd = data.getCurrentMin();
            BigDecimal ced = data.getCurrentMax();

            // Both ends are mapped to pixels against the currently visible range [csd, ced] of the
            // time axis.
            int xStart = julianToPixel(sd, csd, ced);
            int xEnd = julianToPixel(ed, csd, ced);
            boolean paintIt = true;
            // When reduce is set, a bar one pixel wide or less (or with its end before its start)
            // is skipped completely: it gets no label and no registered shape.
            if(reduce
                    && (xEnd - xStart) <= 1){
                paintIt = false;
            }
            if(paintIt){

            	int rx = xStart;
            	// The bar runs from y - fSize down to y + 5, so with fSize 0 it is a 5-pixel band
            	// starting at y.
            	int ry = y - fSize;
            	int rw = xEnd - xStart;
            	int rh = 5 + fSize;
            	// A hit or clicked plot uses highlightColorx for both fill and outline instead of
            	// the polygon colors.
            	if(record.isHit() || isClicked()){
            		g.setColor(highlightColorx);
            		g.fillRect(rx, ry, rw, rh);
            		g.drawRect(rx, ry, rw, rh);
            	}else{
                    if(fSize == 0){
                        g.setColor(properties.getPolygon().getFillColor());
                    } else {
                        Color blueColor = new Color(Color.blue.getRed(),
                                Color.blue.getGreen(),
                                Color.blue.getBlue(),
                                100);
                        g.setColor(blueColor);
                    }
                    g.fillRect(rx, ry, rw, rh);
                    g.setColor(properties.getPolygon().getLineColor());
                    g.drawRect(rx, ry, rw, rh);
                }
                int strPos = xStart;
                // A bar that starts left of the view has its label pinned to x 0 so the label
                // stays visible; the label sits 20 pixels below y.
                if(xStart < 0){
                    strPos = 0;
                }
                if(title != null){
                    Font pfont = properties.getFont();
                    Font prevFont = null;
                    // The Graphics font is swapped and restored only when the properties supply
                    // one. The color set here is left on g, so the next plot sets its own.
                    if(pfont != null){
                        prevFont = g.getFont();
                        g.setFont(pfont);
                    }
                    Color pfclor = properties.getFontColor();
                    if(pfclor != null){
                        g.setColor(pfclor);
                    }else{
                        g.setColor(Color.black);
                    }
                    g.drawString(title, strPos, y+20 );
                    if(pfont != null){
                        g.setFont(prevFont);
                    }
                }
                //描画した矩形を登録する
                addShape(new Rectangle(rx, ry, rw, rh));
            }
        }
    }

    private ImageIcon icon;
    {
    	// Runs for each new instance and loads the icon from the root of the class loader's
    	// resources.
    	icon = new ImageIcon(this.getClass().getClassLoader().getResource("DefaultLayer.gif"));
    }

	@Override
	public ImageIcon getIcon() {
		return icon;
	}

}
