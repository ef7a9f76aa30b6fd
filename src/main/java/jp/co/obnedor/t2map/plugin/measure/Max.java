/*
 * Finds the largest "number" event value among records whose plotted midpoint falls inside the
 * measured range, and separately inside any of the extra durations, then shows the result in the
 * dialog. measure walks the records and takes the first event named "number" in each. It tests
 * that record with isContain against the main range and every duration. Matching values go to
 * setSelectMaxMinH or setASelectMaxMinH and are also summed and counted. These sums and counts are
 * protected fields, so MaxMinAveNum can override init and setResultToPanel and show more
 * statistics from the same pass.
 */
package jp.co.obnedor.t2map.plugin.measure;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.NumericMeasurePlugin;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * 時刻プロット情報のイベントで値が設定したイベントの最大値を求めるプラグインです。
 */
public class Max extends NumericMeasurePlugin{
	/** プラグイン用のリソースバンドルのマネージャです。 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(Max.class,
			T2Map.LOCALE);

	/**
	 * Maxを実行します。
	 * <p>
	 * DialogにMaxの処理結果を表示します。
	 * </p>
	 * @param records TimeDataStoreの中に存在するすべてのRecord型データの配列です。
	 * @param startPoint 計測開始時の時刻です。
	 * @param endPoint 計測終了時の時刻です。
	 * @param durations 追加で計測する区間の開始時刻と終了時刻の配列です。
	 */
	@Override
	public void measure(Record[] records, BigDecimal startPoint, BigDecimal endPoint, BigDecimal[][] durations){
		init();
		for(int i = 0; i < records.length; i++){
			Event[] events = records[i].getEvents();
			// イベントの数だけループ
			for(int j = 0; j < events.length ; j++){
				// "number"をtitleにもつ時だけ
				if(events[j].getName().equals("number")){
					if(isContain(records[i], startPoint, endPoint)){
						// Float.valueOf parses the event's data string; text that is not a number
						// throws NumberFormatException and ends the measurement.
						float cnum = Float.valueOf(events[j].getData());
						// The count before the increment is passed, so the first matching value
						// (count 0) sets both the maximum and the minimum.
						setSelectMaxMinH(numberNum, cnum);
						average = average + cnum;
						// The running sum is rounded to three decimals after every addition. For
						// example, 1.2 + 0.0004 gives 1200.4 after scaling, which rounds to 1200,
						// so the sum stays 1.2.
						average = Math.round(average * 1000.0);
						average = average / 1000;
						numberNum++;
					}
					
					// A record is added once for each duration that contains its midpoint, so
					// overlapping durations count it more than once.
					for(int k = 0; k < durations.length; k++){
						if(isContain(records[i], durations[k][0], durations[k][1])){
							float cnum = Float.valueOf(events[j].getData());
							setASelectMaxMinH(anumberNum, cnum);
							aaverage = aaverage + cnum;
							aaverage = Math.round(aaverage * 1000.0);
							aaverage = aaverage / 1000;
							anumberNum++;
						}
					}
					// Only the first "number" event of a record is used; the break skips any later
					// ones.
					break;
				}
			}
		}
		setResultToPanel();
	}
	
	/**
	 * 初期化を行います。
	 */
	protected void init(){
		dialog.setResizable(false);
		dialog.setTitle(rmgr.getString("measure.title"));
	}

	/**
	 * 計測結果をダイアログに表示します。
	 */
	protected void setResultToPanel() {
		// The second panel appears only when the two counts differ. With equal counts, including
		// both zero, the dialog is shorter and shows the main range alone.
		if(numberNum != anumberNum){
			dialog.setSize(200, 170);
			setResultToPanel1(rmgr.getString("measure.title.part1"));
			setResultToPanel2(rmgr.getString("measure.title.part2"));
		}else{
			dialog.setSize(200, 120);
			setResultToPanel1(rmgr.getString("measure.title.part1"));
		}
	}
	/**
	 * 計算結果をセットします。
	 * パネルを設定します。
	 */
	private void setResultToPanel1(String title){
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor=GridBagConstraints.WEST;
		p.setBorder(new TitledBorder(title));
		JLabel maxName = new JLabel(rmgr.getString("max.value") + selectMax);
		p.add(maxName, constraints);
		p.setPreferredSize(new Dimension(dialog.getWidth()-20,45));
		resultPanel.add(p);
	}

	/**
	 * 計算結果をセットします。
	 * パネルを設定します。
	 */
	private void setResultToPanel2(String title){
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor=GridBagConstraints.WEST;
		p.setBorder(new TitledBorder(title));
		JLabel maxName = new JLabel(rmgr.getString("max.value") + aselectMax);
		p.add(maxName, constraints);
		p.setPreferredSize(new Dimension(dialog.getWidth()-20,45));
		resultPanel.add(p);
	}
	

	/**
	 * 時刻プロット情報の始点と終点の中点が、指定された区間の間にあるかを調べます。
	 * @param record TimeDateStore内のイベント情報
	 * @param startPoint 区間の開始時刻です。
	 * @param endPoint 区間の終了時刻です。
	 */
	protected boolean isContain(Record record, BigDecimal startPoint, BigDecimal endPoint){
		JulianDate jdStart = record.getStartDatetime();
		JulianDate jdEnd = record.getEndDatetime();
		BigDecimal sdpoint = jdStart.getDatetime();
		BigDecimal edpoint = jdEnd.getDatetime();
		BigInteger sPoint = startPoint.toBigInteger();
		BigInteger ePoint = endPoint.toBigInteger();
		// The midpoint of the record's start and end is truncated to a whole number, as are both
		// bounds, and both comparisons are strict. For example, start 10 and end 13 give 11.5,
		// truncated to 11. That lies inside 10.7 to 20 (bounds 10 and 20) but not inside 11.2 to
		// 20 (bound 11).
		BigInteger plotPoint = (edpoint.add(sdpoint)).divide(new BigDecimal(2.0)).toBigInteger();
		if( sPoint.compareTo(plotPoint) < 0 && ePoint.compareTo(plotPoint) > 0){
			return true;
		}else{
			return false;
		}
	}

	// 計測区間内のイベントの個数
	protected int numberNum = 0;
	protected float average = 0;
	protected float selectMax = 0;
	protected float selectMin = 0;
	/**
	 * numberPos is the count of values seen so far. At 0 the value becomes both extremes;
	 * otherwise it replaces the maximum when larger or the minimum when smaller.
	 */
	public void setSelectMaxMinH(int numberPos, float value){
		if(numberPos == 0){
			selectMin = value;
			selectMax = value;
		}else if(value > selectMax){
			selectMax = value;
		}else if(value < selectMin){
			selectMin = value;
		}else if(value == selectMax && value == selectMin){
			selectMin = value;
			selectMax = selectMin;
		}
	}

	protected int anumberNum = 0;
	protected float aaverage = 0;
	protected float aselectMax = 0;
	protected float aselectMin = 0;
	public void setASelectMaxMinH(int numberPos, float value){
		if(numberPos == 0){
			aselectMin = value;
			aselectMax = value;
		}else if(value > aselectMax){
			aselectMax = value;
		}else if(value < aselectMin){
			aselectMin = value;
		}else if(value == aselectMax && value == aselectMin){
			aselectMin = value;
			aselectMax = aselectMin;
		}
	}
}
