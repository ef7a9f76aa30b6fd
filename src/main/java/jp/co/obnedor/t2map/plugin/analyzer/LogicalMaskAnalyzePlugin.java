/*
 * Builds a new dataset of time spans from one or two mask layers by a logical operator.
 * analyzeMask sorts each layer's records with the shared comparator, then AND keeps pairwise
 * intersections, OR merges overlapping spans of both layers, and NOT returns the gaps of the first
 * layer within the project's start and end time. The result becomes a dataset titled by getTitle,
 * and its record count is returned.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants.Query;

/**
 * 論理マスク解析プラグインです。
 */
public class LogicalMaskAnalyzePlugin
		extends AbstractMaskAnalyzePlugin {

    private static PluginResourceManager rmgr = PluginResourceManager
            .getManager(LogicalMaskAnalyzePlugin.class, T2Map.LOCALE);

    /** マスクレコード比較オブジェクト情報  */
    private RecordComparator comparator = new RecordComparator();
    
	protected JDialog getDialog() {
		return new MaskAnalyzeDialog(getT2Map(), this, MaskAnalyzeDialog.Type.LOGICAL);
	}

	/**
	 * A missing or non-layer second argument just leaves mask2 null; only a missing first layer or
	 * operator raises IllegalArgumentException.
	 */
	@Override
	public int analyze(Object... args) {
    	LayerData           mask1      = null;
    	LayerData           mask2      = null;
    	Query               query      = null;
    	if (args.length >= 3) {
    		if (args[0] instanceof LayerData) {
    			mask1 = (LayerData) args[0];
    		}
    		if (args[1] instanceof LayerData) {
    			mask2 = (LayerData) args[1];
    		}
    		if (args[2] instanceof Query) {
    			query = (Query) args[2];
    		}
    	}
    	if (mask1 != null && query != null) {
    		return analyzeMask(mask1, mask2, query);
    	}
    	throw new IllegalArgumentException("Argument mismatched analyzeMask(LayerData, LayerData, Query) .");
    }

    /**
     * 論理マスク解析をします。
     *
     * @param mask1 マスク定義１レイヤデータ
     * @param mask2 マスク定義２レイヤデータ
     * @param query 論理演算子
     *
     * @return 集計件数を返します。
     */
	public int analyzeMask(LayerData mask1, LayerData mask2, Query query) {
		Record[] records = null;
        Record[] rs1 = null;
        Record[] rs2 = null;
        
        //////////////////////////////////////////
        // マスク１レイヤが存在するかをチェックします。
        if (mask1 != null && mask1.getDataset().hasRecords()) {
            rs1 = mask1.getDataset().getRecords();
            Arrays.sort(rs1, comparator);
        }
        //////////////////////////////////////////
        // マスク２レイヤが存在するかをチェックします。
        if (mask2 != null && mask2.getDataset().hasRecords()) {
            rs2 = mask2.getDataset().getRecords();
            Arrays.sort(rs2, comparator);
        }

        // AND and OR produce nothing unless both layers have records; NOT uses only the first
        // layer.
        switch (query) {
        case AND :
            if (rs1 != null && rs2 != null) {
                records = analyzeAndMask(rs1, rs2);
            }
            break;
        case OR :
            if (rs1 != null && rs2 != null) {
                records = analyzeOrMask(rs1, rs2);
            }
            break;
        case NOT :
            if (rs1 != null) {
                records = analyzeNotMask(rs1);
            }
            break;
        default :
            break;
        }
        
        // データセットを生成する。
        if (records != null) {
        	// An empty array, such as AND with no overlapping pairs, still reaches createDataset;
        	// only a skipped operation leaves records null.
        	createDataset(getTitle(mask1, mask2, query), records);
        }
        return ( records != null ? records.length : 0);
    }

    /**
     * 論理積 : AND の計算をします。
     *
     * @param rs1 マスク定義１のレコード群
     * @param rs2 マスク定義２のレコード群
     *
     * @return 集計結果のレコード群を返します。
     */
    public Record[] analyzeAndMask(Record[] rs1, Record[] rs2) {
        Set<Record> set = new HashSet<Record>();

        for (Record r1 : rs1) {
            JulianDate ds1 = r1.getStartDatetime();
            JulianDate de1 = r1.getEndDatetime();

            for (Record r2 : rs2) {
            	JulianDate ds = comparator.max(ds1, r2.getStartDatetime());
            	JulianDate de = comparator.min(de1, r2.getEndDatetime());
            	// Each pair yields latest start to earliest end: [1,5] and [3,8] give [3,5], while
            	// [1,3] and [3,8] give an empty span at 3, dropped by the strict comparison.
            	if (comparator.compare(ds, de) < 0) {
                    Record r = new Record();
                    r.setStartDatetime(ds);
                    r.setEndDatetime(de);
                    set.add(r);
            	}
            }
        }
        // Result order follows the hash set, so it is not sorted.
        return set.toArray(new Record[0]);
    }

    /**
     * 論理和 : OR の計算をします。
     *
     * @param rs1 マスク定義１のレコード群
     * @param rs2 マスク定義２のレコード群
     *
     * @return 集計結果のレコード群を返します。
     */
    public Record[] analyzeOrMask(Record[] rs1, Record[] rs2) {
        Set<Record> set = new HashSet<Record>();
    	
    	for (Record r : rs1) {
            set.add(r);
    	}
    	for (Record r : rs2) {
            set.add(r);
    	}
        Record current = null;
        Record[] sorted = set.toArray(new Record[0]);
        Arrays.sort(sorted, comparator);
    	set.clear();

    	// The merge needs sorted in ascending start order: [1,4],[3,6],[7,9] yields [1,6], then
    	// after the break at start 7, [7,9]; a start equal to the current end still merges.
    	for (int i = 0; i < sorted.length; i++) {
    		if (current == null) {
    			// A fresh record is built so extending its end never alters an input record.
    			current = new Record();
    			current.setStartDatetime(sorted[i].getStartDatetime());
    			current.setEndDatetime(sorted[i].getEndDatetime());
    			set.add(current);
    		}
    		for (int j = i + 1; j < sorted.length; j++) {
    			JulianDate de1 = current.getEndDatetime();
    			JulianDate ds2 = sorted[j].getStartDatetime();
    			JulianDate de2 = sorted[j].getEndDatetime();
    			if (comparator.compare(de1, ds2) < 0) {
    				// 後のレコードの開始時刻が現在の終了時刻よりも遅い場合、マージ終了。
    				break;
    			}

    			// Each merge advances i, so after the inner loop the outer increment lands on the
    			// first record not yet merged.
    			current.setEndDatetime(comparator.max(de1, de2));
        		// マージしたレコードは読み飛ばす。
        		i++;
    		}
    		current = null;
    	}
        return set.toArray(new Record[0]);
    }

    /**
     * 否定 : NOT の計算をします。
     *
     * @param rs レコード群
     *
     * @return 集計結果のレコード群を返します。
     */
    public Record[] analyzeNotMask(Record[] rs) {
        Set<Record> set = new HashSet<Record>();
        Record current = null;

        JulianDate ds = null;
        JulianDate de = null;

    	// Emits each gap before a record's start: with project [0,100] and records
    	// [10,20],[15,18],[30,40], it yields [0,10], skips [15,18] because the gap start stays 20,
    	// yields [20,30], and the tail adds [40,100].
    	for (Record r : rs) {
    		if (current == null) {
    			current = new Record();
    			current.setStartDatetime(getStartDatetime());
    		}
    		ds = current.getStartDatetime();
    		de = r.getStartDatetime();
			if (comparator.compare(ds, de) < 0) {
				current.setEndDatetime(de);
				set.add(current);
			}
			current = new Record();
			// A record inside an earlier, longer one does not move the gap start back.
			current.setStartDatetime(comparator.max(ds, r.getEndDatetime()));
    	}
    	// current is null only for an empty input, which then yields no span at all rather than
    	// the whole project range.
    	if (current != null) {
    		ds = current.getStartDatetime();
    		de = getEndDatetime();
			if (comparator.compare(ds, de) < 0) {
				current.setEndDatetime(de);
				set.add(current);
			}
    	}
    	return set.toArray(new Record[0]);
    }

    /**
     * 開始日時を取得します。
     *
     * @return 開始日時を返します。
     */
    private JulianDate getStartDatetime() {
    	// Falls back to a fixed lower bound when there is no project, it has no start, or reading
    	// it throws; the exception is discarded.
    	JulianDate d = new JulianDate();
    	try {
    		if (getT2Map().getProject() != null) {
                d.setDatetime(getT2Map().getProject().getStartDatetime());
           }
        } catch (Exception e) {
        }
        if (d.getDatetime() == null) {
            d.setDatetime(BigDecimal.valueOf(Double.MIN_VALUE));
        }
        return d;
    }

    /**
     * 終了日時を取得します。
     *
     * @return 終了日時を返します。
     */
    private JulianDate getEndDatetime() {
    	// Mirrors getStartDatetime with a fixed upper bound, so the last NOT gap runs to that
    	// bound when no project end is available.
    	JulianDate d = new JulianDate();
    	try {
    		if (getT2Map().getProject() != null) {
                d.setDatetime(getT2Map().getProject().getEndDatetime());
           }
        } catch (Exception e) {
        }
        if (d.getDatetime() == null) {
            d.setDatetime(BigDecimal.valueOf(Double.MAX_VALUE));
        }
        return d;
    }

    /**
     * タイトル名を返します。
     *
     * @param mask1 マスク定義１レイヤデータ
     * @param mask2 マスク定義２レイヤデータ
     * @param query 論理演算子
     *
     * @return データセット名を返します。
     */
    private String getTitle(LayerData mask1, LayerData mask2, Query query) {
    	// NOT may run without a second layer, so its name is left blank in the title.
    	String s = (mask2 != null ? mask2.getName() : "");
        return rmgr.format("title.format", mask1.getName(), s, query);
    }

}
