/*
 * Collects the settings of one record search: layers, two corner points, time ranges, three event
 * conditions and output options. SearchService reads them through the getters. getQuery turns the
 * same settings into a text label built from resource formats, and that label becomes the title of
 * any dataset the search creates. Time ranges are stored as Julian-day pairs that setTime converts
 * from text fields.
 */
package jp.co.obnedor.t2map.plugin.analyzer.searchrecord;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;

public class Query implements Serializable{
	
	private static final long serialVersionUID = 1L;

	/**
	 * checkTime uses these in place of a null end or start bound of a range.
	 */
	public final static BigDecimal DATE_MAX = new BigDecimal(Double.MAX_VALUE);
	public final static BigDecimal DATE_MIN = new BigDecimal(Double.MIN_VALUE);

	protected static PluginResourceManager rmgr = PluginResourceManager.getManager(SearchRecordPlugin.class, T2Map.LOCALE);

	private List<LayerData> layerList = new ArrayList<LayerData>();
	private Point2D p1 = null;
	private Point2D p2 = null;
	/**
	 * Each element holds a start and an end Julian value, and the code that reads it treats a null
	 * item as an open bound.
	 */
	protected List<BigDecimal[]> times = new ArrayList<BigDecimal[]>();
	/**
	 * These start as empty conditions, so the getters return null only after a setter passes null.
	 */
	private EventQuery eq1 = new EventQuery();
	private EventQuery eq2 = new EventQuery();
	private EventQuery eq3 = new EventQuery();

	private boolean isHighlight = true;
	private String createLayer = null;
	private boolean createMask = false;

	public LayerData[] getLayers() {
		return layerList.toArray(new LayerData[0]);
	}

	/**
	 * Replaces the current layers, dropping non-LayerData elements; a null array leaves the list
	 * empty.
	 */
	public void setLayers(Object[] layers) {
		layerList.clear();
		if(layers!=null){
			for (Object o : layers) {
				if(o instanceof LayerData){
					layerList.add((LayerData) o);
				}
			}
		}
	}

	public void setPoint1(double x, double y) {
		p1 = new Point2D.Double(x,y);
	}

	public Point2D getPoint1(){
		return p1;
	}

	public void setPoint2(double x, double y) {
		p2 = new Point2D.Double(x,y);
	}

	public Point2D getPoint2() {
		return p2;
	}
	public void setEventQuery1(EventQuery eq) {
		eq1 = eq;
	}

	public EventQuery getEventQuery1() {
		return eq1;
	}

	public void setEventQuery2(EventQuery eq) {
		eq2 = eq;
	}

	public EventQuery getEventQuery2() {
		return eq2;
	}

	public void setEventQuery3(EventQuery eq) {
		eq3 = eq;
	}

	public EventQuery getEventQuery3() {
		return eq3;
	}

	public void setHighlight(boolean b) {
		isHighlight = b;
	}

	public boolean isHighlight() {
		return isHighlight;
	}
	public void setCreateLayer(String layer) {
		this.createLayer = layer;
	}

	public String getCreateLayer() {
		return createLayer;
	}

	public boolean isCreateMask(){
		return createMask;
	}

	public void setCreateMask(boolean b){
		createMask = b;
	}

	/**
	 * Joins the layer names, the point part, one part per time range and the event part. Each
	 * later part starts with the delimiter only when it is non-empty, so absent settings add no
	 * separators.
	 */
	public String getQuery(){
		StringBuffer buf = new StringBuffer();
		buf.append(getQuery(getLayers()));
		buf.append(getQuery(p1, p2));
		for (BigDecimal[] n : times) {
			buf.append(getQuery(n[0], n[1]));
		}
		buf.append(getQuery(eq1, eq2, eq3));
		return buf.toString();
	}

	private String getQuery(LayerData[] layers){
		StringBuffer buf = new StringBuffer();
		String delm = rmgr.getString("query.format.delm");
		for (LayerData l : getLayers()) {
			if(buf.length()>0){
				buf.append(delm);
			}
			buf.append(l.getName());
		}
		return buf.toString();
	}

	private String getQuery(Point2D p1, Point2D p2){
		StringBuffer buf = new StringBuffer();
		String delm = rmgr.getString("query.format.delm");
		// Each point prints y before x; a missing point prints empty while the other still shows.
		String s1 = (p1!=null?""+p1.getY()+delm+p1.getX():"");
		String s2 = (p2!=null?""+p2.getY()+delm+p2.getX():"");
		if(s1.length()>0||s2.length()>0){
			buf.append(delm);
			buf.append(rmgr.format("query.format.point", s1, s2));
		}
		return buf.toString();
	}

	private String getQuery(BigDecimal n1, BigDecimal n2){
		StringBuffer buf = new StringBuffer();
		String s1 = "";
		String s2 = "";
		if(n1!=null){
			// Rounds half up to a whole day before converting, so 2451545.5 becomes 2451546.
			s1 = JulianGregorianDate.toGregorian(n1.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger());
		}
		if(n2!=null){
			s2 = JulianGregorianDate.toGregorian(n2.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger());
		}
		if(s1.length()>0||s2.length()>0){
			buf.append(rmgr.getString("query.format.delm"));
			buf.append(rmgr.format("query.format.date", s1, s2));
		}
		return buf.toString();
	}

	private String getQuery(EventQuery... events){
		StringBuffer buf = new StringBuffer();
		for (EventQuery evt : events) {
			if(evt==null){
				continue;
			}
			String type = evt.getType();
			String key = evt.getKey();
			AnalyzeConstants.Operator ope = evt.getAssign();
			// Conditions with a blank key are left out of the label, matching SearchService, where
			// such a condition passes any event.
			if(key==null||key.trim().length()==0){
				continue;
			}
			if(buf.length()>0){
				buf.append(rmgr.getString("query.format.delm"));
			}
			if(ope!=null){
				buf.append(rmgr.format("query.format.item.number", type, ope, key));
			}else{
				buf.append(rmgr.format("query.format.item.other", type, key));
			}
		}
		// Wraps the kept conditions once in the item format behind the delimiter; with none kept
		// the part is empty.
		if(buf.length()>0){
			String s = buf.toString();
			buf = new StringBuffer(rmgr.getString("query.format.delm"));
			buf.append(rmgr.format("query.format.item", s));
		}
		return buf.toString();
	}

	/**
	 * Appends without clearing earlier ranges; if a conversion throws, the pairs before it stay
	 * added.
	 */
	public void setTime(List<JTextField[]> timeTF) throws ISO8601Exception {
		for (JTextField[] n : timeTF) {
			BigDecimal[] x = new BigDecimal[]{
				JulianGregorianDate.toJulian(n[0].getText()),
				JulianGregorianDate.toJulian(n[1].getText())
			};
			times.add(x);
		}
	}

	public List<BigDecimal[]> getTime(){
		return times;
	}
}
