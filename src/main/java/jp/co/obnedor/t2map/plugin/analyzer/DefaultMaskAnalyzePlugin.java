/*
 * Counts and copies the records of a target layer whose time span lies within, or optionally
 * overlaps, a record of a mask layer. analyzeMask sorts both record arrays with the shared
 * comparator, tests each target record against the mask records through contains and intersects,
 * and gathers matches in a set. Matches are cloned into a new dataset titled by getTitle, and the
 * match count is returned.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * デフォルトのマスク解析プラグインです。
 */
public class DefaultMaskAnalyzePlugin
		extends AbstractMaskAnalyzePlugin {

    private static PluginResourceManager rmgr = PluginResourceManager
            .getManager(DefaultMaskAnalyzePlugin.class, T2Map.LOCALE);

    /** マスクレコード比較オブジェクト情報  */
    private RecordComparator comparator = new RecordComparator();
	
	/**
	 * Creates a new dialog on each call, in its DEFAULT variant, tied to this plugin.
	 */
	protected JDialog getDialog() {
		return new MaskAnalyzeDialog(getT2Map(), this, MaskAnalyzeDialog.Type.DEFAULT);
	}

	/**
	 * Expects target layer, mask layer and intersect flag in that order; extra arguments are
	 * ignored, and a short array, a wrong type or a null in any of the three slots raises
	 * IllegalArgumentException.
	 */
	@Override
	public int analyze(Object... args) {
    	LayerData           layer      = null;
    	LayerData           mask       = null;
    	Boolean             intersect  = null;
    	if (args.length >= 3) {
    		if (args[0] instanceof LayerData) {
    			layer = (LayerData) args[0];
    		}
    		if (args[1] instanceof LayerData) {
    			mask = (LayerData) args[1];
    		}
    		if (args[2] instanceof Boolean) {
    			intersect = (Boolean) args[2];
    		}
    	}
    	if (layer != null && mask != null && intersect != null) {
    		return analyzeMask(layer, mask, intersect);
    	}
    	throw new IllegalArgumentException("Argument mismatched analyzeMask(LayerData, LayerData, Boolean) .");
    }

    /**
     * マスク解析をします。
     *
     * @param target 集計対象レイヤデータ
     * @param mask マスクレイヤデータ
     * @param intersect 内部に全体が含まれていなくても集計する場合は、true
     *
     * @return 集計件数を返します。
     */
    public int analyzeMask(LayerData target, LayerData mask, Boolean intersect) {
        Set<Record> set = new HashSet<Record>();
        Record[] rs1 = null;
        Record[] rs2 = null;

        //////////////////////////////////////////
        // 対象が存在するかをチェックします。
        if (target != null && target.getDataset().hasRecords()) {
            rs1 = target.getDataset().getRecords();
            Arrays.sort(rs1, comparator);
        }

        //////////////////////////////////////////
        // マスクレイヤが存在するかをチェックします。
        if (mask != null && mask.getDataset().hasRecords()) {
            rs2 = mask.getDataset().getRecords();
            Arrays.sort(rs2, comparator);
        }
        // If either layer is null or has no records, no dataset is created and zero is returned.
        if (rs1 != null && rs2 != null) {
            // 対象がマスクレイヤの場合は、境界を含まない包含判定を行う。
            String type = target.getType();
            // A target of the configured mask layer type, matched case-insensitively, must lie
            // strictly inside, so touching boundaries do not count.
            boolean isMask = getMaskLayerType().equalsIgnoreCase(type);

            for (Record r1 : rs1) {
                for (Record r2 : rs2) {
                    // The mask record is passed first as the container: target [10,15] in mask
                    // [10,20] matches inclusively, but fails the strict test because the starts
                    // are equal.
                    boolean judge = contains(r2, r1, !isMask);
                    if (!judge && intersect) {
                        // 範囲内に範囲が含まれていなくても集計する。
                        judge = intersects(r2, r1);
                    }
                    if (judge) {
                        set.add(r1);
                        // One matching mask record is enough, so the rest are skipped for this
                        // target record.
                        break;
                    }
                }
            }
            // データセットを生成する。
            if (set.size() > 0) {
                // The dataset gets copies of the matched records and the target's type.
                createDataset(getTitle(target, mask, intersect), type, RecordCloner.clone(set));
            }
        }
        return set.size();
    }
    
    /**
     * Tests whether r1's span encloses r2's; with inclusive, equal starts or ends still count,
     * otherwise r1 must start strictly earlier and end strictly later.
     */
    private boolean contains(Record r1, Record r2, boolean inclusive) {
        // 時刻データを取得する。
        JulianDate ds1 = r1.getStartDatetime();
        JulianDate de1 = r1.getEndDatetime();
        JulianDate ds2 = r2.getStartDatetime();
        JulianDate de2 = r2.getEndDatetime();
        // 時刻比較
        int c1 = comparator.compare(ds1, ds2);
        int c2 = comparator.compare(de1, de2);
        
        return inclusive ? (c1 <= 0 && c2 >= 0) : (c1 < 0 && c2 > 0);
    }

    /**
     * Reports a strict overlap: [5,10] and [8,12] overlap since 10 is after 8, while [5,8] and
     * [8,12] only touch and return false.
     */
    private boolean intersects(Record r1, Record r2) {
        boolean overlap = false;
        // 時刻データを取得する。
        JulianDate ds1 = r1.getStartDatetime();
        JulianDate de1 = r1.getEndDatetime();
        JulianDate ds2 = r2.getStartDatetime();
        JulianDate de2 = r2.getEndDatetime();
        // 時刻比較
        if (comparator.compare(ds1, ds2) > 0) {
            // マスクの始まりが対象の終わりよりも早い時には、オーバラップする。
            overlap = (comparator.compare(ds1, de2) < 0);
        } else {
            // マスクの終りが対象の始めよりも遅い時には、オーバラップする。
            overlap = (comparator.compare(de1, ds2) > 0);
        }
        return overlap;
    }

    /**
     * タイトル名を返します。
     *
     * @param target 集計対象レイヤデータ
     * @param mask マスクレイヤデータ
     * @param intersect 内部に全体が含まれていなくても集計する場合は、true
     *
     * @return データセット名を返します。
     */
    private String getTitle(LayerData target, LayerData mask, Boolean intersect) {
        // The note text enters the title only when partial overlaps were counted.
        String note = intersect.booleanValue() ? rmgr.getString("title.format.note") : "";
        return rmgr.format("title.format", target.getName(), mask.getName(), note);
    }

}
