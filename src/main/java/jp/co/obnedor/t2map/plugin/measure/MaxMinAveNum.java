/*
 * Extends Max to show the maximum, minimum, average and count for the main range, plus the same
 * four values for the extra durations when the counts differ. It reuses Max.measure unchanged, so
 * the accumulation there fills the inherited fields. The overridden init and setResultToPanel,
 * reached through that call, retitle the dialog, make it taller and build four-line panels from
 * those fields.
 */
package jp.co.obnedor.t2map.plugin.measure;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * 時刻プロット情報のイベントで値が設定したイベントの
 * 最大値、最小値、平均値、個数を求めるプラグインです。
 */
public class MaxMinAveNum extends Max{
	/** プラグイン用のリソースバンドルのマネージャです。 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(MaxMinAveNum.class,
			T2Map.LOCALE);

	/**
	 * 初期化を行います。
	 */
	@Override
	protected void init(){
		dialog.setResizable(false);
		dialog.setTitle(rmgr.getString("measure.title"));
	}

	@Override
	protected void setResultToPanel() {
		// Two panels appear only when the counts differ, as in Max. Each panel here is 100 high
		// instead of 45, so both dialog heights are larger.
		if(numberNum != anumberNum){
			dialog.setSize(200, 270);
			setResultToPanel1(rmgr.getString("measure.title.part1"));
			setResultToPanel2(rmgr.getString("measure.title.part2"));
		}else{
			dialog.setSize(200, 170);
			setResultToPanel1(rmgr.getString("measure.title.part1"));
		}
	}
	/**
	 * 計算結果をセットします。
	 * パネルを設定します。
	 */
	private void setResultToPanel1(String title){
		// Max's builders of the same name are private and not visible here, so the overriding
		// setResultToPanel calls these four-line versions.
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		// The four labels go in rows 0 to 3 of a single left-aligned column: maximum, minimum,
		// average, count.
		GridBagConstraints maxConstraints = new GridBagConstraints();
		maxConstraints.gridx = 0;
		maxConstraints.gridy = 0;
		maxConstraints.anchor=GridBagConstraints.WEST;
		GridBagConstraints minConstraints = new GridBagConstraints();
		minConstraints.gridx = 0;
		minConstraints.gridy = 1;
		minConstraints.anchor=GridBagConstraints.WEST;
		GridBagConstraints aveConstraints = new GridBagConstraints();
		aveConstraints.gridx = 0;
		aveConstraints.gridy = 2;
		aveConstraints.anchor=GridBagConstraints.WEST;
		GridBagConstraints countConstraints = new GridBagConstraints();
		countConstraints.gridx = 0;
		countConstraints.gridy = 3;
		countConstraints.anchor=GridBagConstraints.WEST;
		p.setBorder(new TitledBorder(title));
		JLabel maxName = new JLabel(rmgr.getString("max.value") + selectMax);
		p.add(maxName, maxConstraints);
		JLabel minName = new JLabel(rmgr.getString("min.value") + selectMin);
		p.add(minName, minConstraints);
		// The sum and the count are both scaled by 1000, so the quotient is still sum divided by
		// count. For example, a sum of 7.5 over 3 records gives 7500 / 3000 = 2.5. The scaled count
		// leaves int range above 2,147,483 records.
		average = Math.round(average * 1000.0);
		numberNum = numberNum * 1000;
		JLabel aveName  = null;
		if(numberNum != 0){
			aveName = new JLabel(rmgr.getString("ave.value") + average/numberNum);
		}else{
			// With no matching records, the average line shows selectMin instead, which no value
			// has set during this pass.
			aveName = new JLabel(rmgr.getString("ave.value") + selectMin);
		}
		p.add(aveName, aveConstraints);
		// Dividing back restores the real count before it is shown, so 3000 becomes 3 again.
		numberNum = numberNum / 1000;
		JLabel num = new JLabel(rmgr.getString("record.count") + numberNum);
		p.add(num, countConstraints);
		p.setPreferredSize(new Dimension(dialog.getWidth()-20,100));
		// The panel is added with 0.5f as its constraint for resultPanel, whereas Max adds its
		// panels with none.
		resultPanel.add(p, 0.5f);
	}

	/**
	 * 計算結果をセットします。
	 * パネルを設定します。
	 */
	private void setResultToPanel2(String title){
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		GridBagConstraints maxConstraints = new GridBagConstraints();
		maxConstraints.gridx = 0;
		maxConstraints.gridy = 0;
		maxConstraints.anchor=GridBagConstraints.WEST;
		GridBagConstraints minConstraints = new GridBagConstraints();
		minConstraints.gridx = 0;
		minConstraints.gridy = 1;
		minConstraints.anchor=GridBagConstraints.WEST;
		GridBagConstraints aveConstraints = new GridBagConstraints();
		aveConstraints.gridx = 0;
		aveConstraints.gridy = 2;
		aveConstraints.anchor=GridBagConstraints.WEST;
		GridBagConstraints countConstraints = new GridBagConstraints();
		countConstraints.gridx = 0;
		countConstraints.gridy = 3;
		countConstraints.anchor=GridBagConstraints.WEST;
		p.setBorder(new TitledBorder(title));
		JLabel maxName = new JLabel(rmgr.getString("max.value") + aselectMax);
		p.add(maxName, maxConstraints);
		JLabel minName = new JLabel(rmgr.getString("min.value") + aselectMin);
		p.add(minName, minConstraints);
		// The duration figures use the same scaling as the main range. The rounded sum and the
		// count are both multiplied by 1000, so a sum of 4.5 over 2 records gives 4500 / 2000 =
		// 2.25.
		aaverage = Math.round(aaverage * 1000.0);
		anumberNum = anumberNum * 1000;
		JLabel aveName = null;
		if(anumberNum != 0){
			aveName = new JLabel(rmgr.getString("ave.value") + aaverage/anumberNum);
		}else{
			aveName = new JLabel(rmgr.getString("ave.value") + aselectMin);
		}
		p.add(aveName, aveConstraints);
		anumberNum = anumberNum / 1000;
		JLabel num = new JLabel(rmgr.getString("record.count") + anumberNum);
		p.add(num, countConstraints);
		p.setPreferredSize(new Dimension(dialog.getWidth()-20,100));
		resultPanel.add(p, 0.5f);
	}

}
