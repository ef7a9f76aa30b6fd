/*
 * Runs a Query over the records of its layers and keeps each record that passes a spatial test,
 * then a time test, then an event test. Matches are either flagged as hits in place or passed into
 * a new dataset, plus an optional mask dataset, which getResult returns after search has run. The
 * spatial test compares bounding boxes with latitude negated. A search area that wraps past the
 * ±180 or ±90 edges is split into several rectangles. Static helpers list a project's layer names,
 * event names, operators and layers.
 */
package jp.co.obnedor.t2map.plugin.analyzer.searchrecord;

import hgis.timemap.geom.TimeMapGeograhicCoordinates;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetException;
import jp.co.obnedor.t2map.data.DatasetGtm;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.DatasetTmm;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Location;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginManagerException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants;
import jp.co.obnedor.t2map.plugin.analyzer.DatasetList;
import jp.co.obnedor.t2map.plugin.analyzer.LogicalMaskAnalyzePlugin;
import jp.co.obnedor.t2map.plugin.analyzer.RecordCloner;
import jp.co.obnedor.t2map.plugin.analyzer.RecordComparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchService {

	private static Log logger = LogFactory.getLog(SearchService.class);

	protected static PluginResourceManager rmgr = PluginResourceManager.getManager(SearchRecordPlugin.class, T2Map.LOCALE);

	/**
	 * 抽出結果データセット
	 */
	private List<DatasetIF> resultList = new ArrayList<DatasetIF>();

	/**
	 * 世界座標系の変換(y軸)
	 */
	private AffineTransform geoAf = AffineTransform.getScaleInstance(1,-1); 

	/**
	 * 抽出結果を取得
	 * @return 抽出結果リスト
	 */
	public DatasetIF[] getResult(){
		// Stored datasets must be of the class matching the project type for toArray to succeed;
		// no results or an unknown type gives null.
		int ptype = T2Map.getProjectType();
		if (ptype == 0){
			return (!resultList.isEmpty()?resultList.toArray(new DatasetTmm[0]):null);
		} else if (ptype == 1) {
			return (!resultList.isEmpty()?resultList.toArray(new DatasetGtm[0]):null);
		}
		return null;
	}

	/**
	 * 抽出結果の設定
	 * @param c 設定セット
	 */
	private void setResult(Collection<DatasetIF> c){
		resultList.clear();
		if(c!=null && !c.isEmpty()){
			resultList.addAll(c);
		}
	}

	/**
	 * 検索処理
	 * @param query 検索条件
	 * @return 抽出件数
	 */
	public int search(Query query){
		// Matches accumulate across all layers, so the count and each created dataset include
		// earlier layers' records.
		List<Record> list = new ArrayList<Record>();

		//空間検索
		Rectangle2D[] rects = getSearchArea(query);

		LayerData[] layers = query.getLayers();
		if(layers!=null){
			for (LayerData layer : layers) {
				Record[] records = layer.getDataset().getRecords();
				if(records!=null){
					for(Record r:records){
						r.setHit(false);
						if(checkSpace(r, rects)){
							if(checkTime(r, query)){
								if(checkEvent(r, query)){
									list.add(r);
								}
							}
						}
					}
					// Highlight mode only sets hit flags. Otherwise the matches go through
					// RecordCloner into a dataset titled with the query text and typed by
					// getCreateLayer.
					if(query.isHighlight()){
						for(Record r:list){
							r.setHit(true);
						}
					}else{
						// Each layer that has records replaces the stored result, so the dataset
						// built at the last such layer wins.
						List<DatasetIF> dataList = new ArrayList<DatasetIF>();
						Record[] results = RecordCloner.clone(list);
						dataList.add(
							createDataset(
								query.getQuery(),
								query.getCreateLayer(),
								results
							)
						);
						// The mask uses the same array that createDataset has already sorted in
						// place.
						if(query.isCreateMask()){
							dataList.add(createMask(query.getQuery(), results));
							logger.debug("query.isCreated == true");
						}
						//データセット抽出
						setResult(dataList);
					}
				}	
			}
		}
		return list.size();
	}

	/**
	 * 空間検索
	 * @param record
	 * @param rects
	 * @return true/false
	 */
	private boolean checkSpace(Record record, Rectangle2D[] rects){
		// getSearchArea never returns null. A query with no points (an empty array) or a record
		// with no location therefore passes. Otherwise the record passes if it overlaps any
		// rectangle or holds its corner.
		boolean b = false;
		if(b = (rects!=null)){
			Shape s = getRecordArea(record);
			if(s!=null){
				for (Rectangle2D r : rects) {
					//範囲関係の重なりを判定
					if(b = s.intersects(r)){
						break;
					}
					//1点から範囲に座標があることを判定
					if(b = s.contains(r.getX(),r.getY())){
						break;
					}
				}
			}
		}
		return b;
	}

	/**
	 * 検索領域（緯度/経度）を取得
	 * @param query 検索条件
	 * @return 検索矩形
	 */
	private Rectangle2D[] getSearchArea(Query query){
		List<Rectangle2D> list = new ArrayList<Rectangle2D>();
		Point2D p1 = query.getPoint1();//左下点
		Point2D p2 = query.getPoint2();//右上点
		// With only one point set, both corners become that point.
		if(p1!=null||p2!=null){
			Point2D orgP1 = p1;
			p1 = geoAf.transform((p1!=null?p1:p2), new Point2D.Double());//左下点（世界座標系）
			p2 = geoAf.transform((p2!=null?p2:orgP1), new Point2D.Double());//右上点（世界座標系）
			boolean b1 = p1.getX()<=p2.getX();//p2がp1より右方向にあること
			boolean b2 = p1.getY()<=p2.getY();//p2がp1より上方向にあること
			Rectangle2D r = new Rectangle2D.Double(p1.getX(), p1.getY(), 0,  0);//左下点の矩形
			// Example in flipped coordinates: p1 (130,-40) and p2 (140,-30) make b1 and b2 true,
			// so only the rectangle 130..140 by -40..-30 is added.
			if(b1&&b2){//右上にある

			}else{
				// Example: p1.x 170 and p2.x -170 with b2 true give x 170..180 and then x
				// -180..-170.
				r.add((b1?p2.getX():180),(b2?p2.getY():90));//左下点から右上点の矩形（左上と右下にあるように矩形を拡張する）
				list.add(r);
				r = new Rectangle2D.Double(
						(b1?p1.getX():-180)
						, (b2?p1.getY():-90)
						, 0
						,  0);//新しい左下点（左下点が180/-90にあり、各座標点が矩形の起点にあるようにする）
					}
			r.add(p2);
			list.add(r);
			if(b1){//左上にある
			}else{
				if(b2){//左下にある
				}else{//右下にある
					// With both axes wrapped, these add p1.x..180 by -90..p2.y and -180..p2.x by
					// p1.y..90, four rectangles in all.
					r = new Rectangle2D.Double(p1.getX(), p2.getY(), 0,  0);//左下から右下点の矩形
					r.add(180,-90);//左下点から右下点の矩形（左上と右下にあるように矩形を拡張する）
					list.add(r);
					r = new Rectangle2D.Double(p2.getX(), p1.getY(), 0,  0);//左下から右上点の矩形
					r.add(-180,90);//左上から右下点の矩形（左下と右上にあるように矩形を拡張する）
					list.add(r);
				}
			}
		}
		return list.toArray(new Rectangle2D[0]);
	}

	/**
	 * レコードの領域を取得
	 * @param record データ
	 * @return レコード領域情報
	 */
	private Shape getRecordArea(Record record){
		// Builds the bounding box of the location points, with longitude as x and negated latitude
		// as y; it is null without a location or points.
		Rectangle2D r2d = null;
		Location loc = record.getLocation();
		if(loc!=null){
			TimeMapGeograhicCoordinates[] tmgs = loc.getPointsLongLaties();
			if(tmgs!=null){
				for (TimeMapGeograhicCoordinates tmg : tmgs) {
					Point2D p = new Point2D.Double(tmg.getLongitude(), tmg.getLatitude());
					p = geoAf.transform(p, new Point2D.Double());
					if(r2d==null){
						r2d = new Rectangle2D.Double(p.getX(), p.getY(), 0,  0);
					}else{
						r2d.add(p);
					}
				}
			}
		}
		if(r2d!=null){
			// Rectangle2D.intersects and contains treat a zero width or height as empty, so a
			// single point is padded to a 0.1 by 0.1 box.
			if(r2d.getWidth()==0){
				r2d.add(r2d.getX()+0.1, r2d.getY());
			}
			if(r2d.getHeight()==0){
				r2d.add(r2d.getX(), r2d.getY()+0.1);
			}
		}
		return r2d;
	}

	/**
	 * 時間判定
	 * @param record データセット
	 * @param query 検索条件
	 * @return true/false
	 */
	private boolean checkTime(Record record, Query query){
		// An empty range list fails every record. A range with both bounds null passes every
		// record.
		boolean b = false;
		for (BigDecimal[] x : query.getTime()) {
			BigDecimal qs = x[0];
			BigDecimal qe = x[1];
			if(!(b = (qs==null&&qe==null))){
				JulianDate rs = record.getStartDatetime();
				JulianDate re = record.getEndDatetime();
				if(rs!=null&&re!=null){
					qs = (qs!=null?qs:Query.DATE_MIN);
					qe = (qe!=null?qe:Query.DATE_MAX);
					// Overlap with exclusive ends: for range 10..20, record 20..30 fails because
					// 20 is not after 20. Record 5..15 passes because 10 is before 15.
					if(qs.compareTo(rs.getDatetime())<=0){
						b = qe.compareTo(rs.getDatetime())>0;
					}else{
						b = qs.compareTo(re.getDatetime())<0;
					}
				}
			}
			if(b){
				break;
			}
		}
		return b;
	}

	/**
	 * イベント判定
	 * @param record データセット
	 * @param query 検索条件
	 * @return true/false
	 */
	private boolean checkEvent(Record record, Query query){
		Event[] events = record.getEvents();
		// A record with no events fails even when all three conditions are blank.
		if(events==null){
			return false;
		}
		// Each condition may be met by a different event; an empty events array fails even blank
		// conditions.
		return (checkHitString(events, query.getEventQuery1())&&
				checkHitString(events, query.getEventQuery2())&&
				checkHitString(events, query.getEventQuery3()));
	}

	/**
	 * イベント判定
	 * @param events イベント配列
	 * @param eq	判定条件
	 * @return true/false
	 */
	private boolean checkHitString(Event[] events, EventQuery eq){
		boolean b = false;
		if(events!=null){
			for (Event evt : events) {
				if(b = checkHitString(evt, eq)){
					break;
				}
			}
		}
		return b;
	}

	/**
	 * イベント判定
	 * @param event イベント
	 * @param eq	判定条件
	 * @return true/false
	 */
	private boolean checkHitString(Event event, EventQuery eq){
		String eventName = event.getName();
		String eventData = event.getData();
		String type = eq.getType();
		String key = eq.getKey();
		AnalyzeConstants.Operator ope = eq.getAssign();
		// A blank key passes any event, whatever its type or operator.
		boolean b = (key==null||key.trim().length()==0);
		if(!b){
			if(type.equals("all")||type.equals(eventName)){
				if(ope!=null){
					try{
						// The event data and the key must both parse as floats, or the event does
						// not match.
						float num = Float.parseFloat(eventData);
						float val = Float.parseFloat(key);
						b = AnalyzeConstants.compare(ope, num, val);
					}catch (Exception e) {
					}
				}else{
					try{
						// A key that is no regular expression, or an event without data, counts as
						// no match.
						//	正規表現
						Pattern p = Pattern.compile(key);
						Matcher m = p.matcher(eventData);
						// find accepts a match anywhere, so key abc matches data xabcx.
						b = m.find();
					}catch (Exception e) {
					}
				}
			}
		}
		return b;
	}

	/**
	 * レイヤ名の取得
	 * @param srp
	 * @return
	 */
	public static Map<String,String> getLayerNames(SearchRecordPlugin srp){
		// Keys are the plugins' getName values in sorted order, and a duplicate name overwrites
		// the earlier entry. A plugin that fails to instantiate is skipped.
		Map<String,String> layerNames = new TreeMap<String,String>();
		PluginManager pm = srp.getPluginManager();
		ArrayList<Hashtable<String,String>> plugins = pm.getPlugins("LayerPlugin");
		Iterator<Hashtable<String,String>> iter = plugins.iterator();
		while(iter.hasNext()){
			Hashtable<String,String> m = iter.next();
			String cname = m.get("class");
			try {
				LayerPlugin lyr = (LayerPlugin) pm.newInstance(cname);
				layerNames.put(lyr.getName(), m.get("name"));
			} catch (PluginManagerException e) {
				e.printStackTrace();
			} 
		}
		return layerNames;
	}

	/**
	 * イベント名を取得
	 * @param project
	 * @return
	 */
	public static Set<String> getEventNames(ProjectIF project){
		// Always includes all, plus every event name in this project and, recursively, its
		// sub-projects.
		Set<String> attributes = new TreeSet<String>();
		DatasetIF[] sets = project.getDatasets();
		attributes.add("all");
		for (DatasetIF s : sets) {
			Record[] rs = s.getRecords();
			for (Record r : rs) {
				Event[] es = r.getEvents();
				if(es!=null){
					for (Event e : es) {
						attributes.add(e.getName());
					}
				}
			}
		}
		ProjectIF[] ps = project.getProjects();
		if(ps!=null){
			for (ProjectIF p : ps) {
				attributes.addAll(getEventNames(p));
			}
		}
		return attributes;
	}

	/**
	 * Operatorを取得
	 * @return
	 */
	public static List<AnalyzeConstants.Operator> getNumberAssigns(){
		return Arrays.asList(AnalyzeConstants.Operator.values());
	}

	/**
	 * レイヤ配列を取得
	 * @param project
	 * @return
	 */
	public static LayerData[] getLayerDatas(ProjectIF project){
		return DatasetList.getArray(project);
	}

	/**
	 * データセット生成
	 * 
	 * @param title 生成タイトル
	 * @param type　生成種別
	 * @param rs　対象レコード
	 * @return
	 */
	private DatasetIF createDataset(String title, String type, Record[] rs){
		DatasetIF dataset = null;
		try{
			Arrays.sort(rs, new RecordComparator());
			int ptype = T2Map.getProjectType();
			// An unknown project type or a DatasetException yields null.
			if(ptype == 0){
				dataset = new DatasetTmm(title, type, rs);

			}else if(ptype == 1){
				dataset = new DatasetGtm(title, type, rs);
			}
		} catch(DatasetException de){
			logger.error("Dataset ["+title+":"+type+"] create error.", de);
		}
		return dataset;
	}

	/**
	 *	マスクデータセット生成
	 *
	 * @param title 生成タイトル
	 * @param records　対象レコード
	 * @return
	 */
	private DatasetIF createMask(String title, Record[] records){
		// Titles the mask with the mask format around the query text and fills it from
		// analyzeOrMask over the matches and an empty array.
		LogicalMaskAnalyzePlugin lm = new LogicalMaskAnalyzePlugin();
		return createDataset(
			rmgr.format("query.format.mask", title),
			lm.getMaskLayerType(), 
			lm.analyzeOrMask(records,new Record[0])
		);
	}
}
