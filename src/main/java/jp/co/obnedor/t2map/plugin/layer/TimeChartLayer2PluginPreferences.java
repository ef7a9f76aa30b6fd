/*
 * Builds the settings panel for the time-chart layer and moves its four values between the panel
 * and the application preferences. init lays out four GridBagLayout rows, each with a label in
 * column 0 and a control in column 1, plus a change button in column 2 for the two colour rows.
 * initValue then loads the stored values into the controls, and save writes them back under the
 * keys declared by TimeChartLayer2Plugin. save dereferences inColor and outColor, so initValue has
 * to run before it to make them non-null.
 */
package jp.co.obnedor.t2map.plugin.layer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import jp.co.obnedor.t2map.ColorBox;
import jp.co.obnedor.t2map.NColorChooser;
import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.PluginPreferences;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * タイムチャートプリファレンスクラス
 * 
 * @see jp.co.obnedor.t2map.plugin.PluginPreferences
 */
public class TimeChartLayer2PluginPreferences extends PluginPreferences {
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(TimeChartLayer2PluginPreferences.class, T2Map.LOCALE);
	private static final long serialVersionUID = 1;
	// プロットの色
	private ColorBox inColorP;
	/**
	 * Mirrors of the colours shown in the two ColorBox widgets: initValue sets them, each change
	 * button updates its own one, and save serialises them.
	 */
	private Color inColor;
	private ColorBox outColorP;
	private Color outColor;
	// 間引きデータ数
	private JSpinner reduceNumSpinner;
	// 間引きフラグ
	private JCheckBox reduceCheckBox;

	/* (non-Javadoc)
	 * @see jp.co.obnedor.t2map.plugin.PluginPreferences#init()
	 */
	protected void init() {
		setName(rmgr.getString("layer.title"));
		setLayout(new GridBagLayout());
		inColorProp(1);
		outColorProp(2);
		// The checkbox row is built before the spinner row, yet the checkbox listener uses
		// reduceNumSpinner; this works because the listener only runs on a user click, after both
		// rows exist.
		reducePanel(3);
		reduceNumPanel(4);
	}

	/**
	 * 中の色をセット
	 * 
	 * @param i 表示位置
	 */
	protected void inColorProp(int i) {
		GridBagConstraints c1 = new GridBagConstraints();
		// Row layout shared by all rows: the control in column 1 fills its cell and takes all
		// extra width through weightx 1.0, while the label in column 0 stays right-aligned against
		// it.
		c1.gridx = 2;
		c1.gridy = i;
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.BOTH;
		c2.gridy = i;
		c2.weightx = 1.0;
		c2.anchor = GridBagConstraints.CENTER;
		c2.gridwidth = 1;
		c2.gridx = 1;
		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 0;
		c3.gridy = i;
		c3.anchor = GridBagConstraints.EAST;
		JLabel l = new JLabel();
		l.setText(rmgr.getString("plot.in.color"));
		this.add(l, c3);
		this.inColorP = new ColorBox();
		this.add(this.inColorP, c2);
		// ボタン
		JButton b = new JButton(rmgr.getString("color.change"));
		b.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1;
			public void actionPerformed(ActionEvent e) {
				NColorChooser ncc = new NColorChooser(inColorP);
				ncc.setVisible(true);
				// The chosen colour is read back from the box once setVisible returns, so the
				// field matches whatever NColorChooser left in inColorP.
				inColor = inColorP.getColor();
			}
		});
		this.add(b, c1);
	}

	/**
	 * 「線」の色をセット
	 * 
	 * @param i 表示位置
	 */
	protected void outColorProp(int i) {
		GridBagConstraints c1 = new GridBagConstraints();
		c1.gridx = 2;
		c1.gridy = i;
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.BOTH;
		c2.gridy = i;
		c2.weightx = 1.0;
		c2.anchor = GridBagConstraints.CENTER;
		c2.gridwidth = 1;
		c2.gridx = 1;
		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 0;
		c3.gridy = i;
		c3.anchor = GridBagConstraints.EAST;
		JLabel l = new JLabel();
		l.setText(rmgr.getString("plot.out.color"));
		this.add(l, c3);
		this.outColorP = new ColorBox();
		this.add(this.outColorP, c2);
		// ボタン
		JButton b = new JButton(rmgr.getString("color.change"));
		b.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1;

			public void actionPerformed(ActionEvent e) {
				NColorChooser ncc = new NColorChooser(outColorP);
				ncc.setVisible(true);
				// Same read-back as the fill colour button, here for the line colour.
				outColor = outColorP.getColor();
			}
		});
		this.add(b, c1);
	}

	/**
	 * 間引きデータ数をセット
	 * 
	 * @param i 表示位置
	 */
	private void reduceNumPanel(int i) {
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.BOTH;
		c2.gridy = i;
		c2.weightx = 1.0;
		c2.anchor = GridBagConstraints.CENTER;
		c2.gridwidth = 1;
		c2.gridx = 1;
		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 0;
		c3.gridy = i;
		c3.anchor = GridBagConstraints.EAST;
		JLabel l = new JLabel();
		l.setText(rmgr.getString("reduce.plot.num"));
		this.add(l, c3);
		int prNum = T2Map.properties.getInt(TimeChartLayer2Plugin.PLOT_REDUCE_NUMBER_STR, TimeChartLayer2Plugin.REDUCE_PLOT_NUMBER);
		// The model starts at the stored count and allows 0 to 1000000 in steps of 100; a stored
		// value outside that range makes the SpinnerNumberModel constructor throw
		// IllegalArgumentException. With the text field read-only, the count can only change
		// through the arrows, e.g. 100 to 200 to 300.
		this.reduceNumSpinner = new JSpinner(new SpinnerNumberModel(prNum, 0, 1000000, 100));
		((JSpinner.NumberEditor) this.reduceNumSpinner.getEditor()).getTextField().setEditable(false);
		// The spinner is usable only while reduction is switched on in the stored preferences; the
		// checkbox listener keeps it in step after that.
		this.reduceNumSpinner.setEnabled(T2Map.properties.getBoolean(TimeChartLayer2Plugin.PLOT_REDUCE_STR));
		this.add(this.reduceNumSpinner, c2);
	}

	/**
	 * 間引きフラグをセット
	 * 
	 * @param i 表示位置
	 */
	private void reducePanel(int i) {
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.BOTH;
		c2.gridy = i;
		c2.weightx = 1.0;
		c2.anchor = GridBagConstraints.CENTER;
		c2.gridwidth = 1;
		c2.gridx = 1;
		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 0;
		c3.gridy = i;
		c3.anchor = GridBagConstraints.EAST;
		JLabel l = new JLabel();
		l.setText(rmgr.getString("reduce.plot"));
		this.add(l, c3);
		// 「設定」の「レイヤのプロパティ」の「間引き表示」
		boolean pr = T2Map.properties.getBoolean(TimeChartLayer2Plugin.PLOT_REDUCE_STR);
		this.reduceCheckBox = new JCheckBox();
		this.reduceCheckBox.setSelected(pr);
		this.reduceCheckBox.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1;

			public void actionPerformed(ActionEvent e) {
				// Enables the count spinner exactly when the checkbox is ticked, so a count is
				// offered only while reduction is on.
				reduceNumSpinner.setEnabled(reduceCheckBox.isSelected());
			}
		});
		this.add(this.reduceCheckBox, c2);
	}

	/* (non-Javadoc)
	 * @see jp.co.obnedor.t2map.plugin.PluginPreferences#save()
	 */
	public void save() {
		// Colours are stored as four space-separated integers in red, green, blue, alpha order,
		// e.g. an opaque red becomes "255 0 0 255".
		T2Map.properties.put(TimeChartLayer2Plugin.PLOT_COLOR_IN_STR, inColor.getRed() + " " + inColor.getGreen() + " " + inColor.getBlue() + " "
			+ inColor.getAlpha());
		T2Map.properties.put(TimeChartLayer2Plugin.PLOT_COLOR_OUT_STR, outColor.getRed() + " " + outColor.getGreen() + " " + outColor.getBlue() + " "
			+ outColor.getAlpha());
		// The cast holds because a model built from ints holds Integer values; the count is saved
		// even while the spinner is disabled.
		T2Map.properties.put(TimeChartLayer2Plugin.PLOT_REDUCE_NUMBER_STR, Integer.toString(((Integer) this.reduceNumSpinner.getValue()).intValue()));
		T2Map.properties.put(TimeChartLayer2Plugin.PLOT_REDUCE_STR, Boolean.toString(this.reduceCheckBox.isSelected()));
	}

	/* (non-Javadoc)
	 * @see jp.co.obnedor.t2map.plugin.PluginPreferences#initValue()
	 */
	public void initValue() {
		// A missing stored colour falls back to the plugin default, and the field is set in both
		// branches, so save never sees a null colour after this runs.
		inColor = T2Map.properties.getColor(TimeChartLayer2Plugin.PLOT_COLOR_IN_STR);
		if (inColor != null) {
			this.inColorP.changeColor(inColor);
		} else {
			this.inColorP.changeColor(TimeChartLayer2Plugin.DEFAULT_PLOT_COLOR_IN);
			inColor = TimeChartLayer2Plugin.DEFAULT_PLOT_COLOR_IN;
		}
		outColor = T2Map.properties.getColor(TimeChartLayer2Plugin.PLOT_COLOR_OUT_STR);
		if (outColor != null) {
			this.outColorP.changeColor(outColor);
		} else {
			this.outColorP.changeColor(TimeChartLayer2Plugin.DEFAULT_PLOT_COLOR_OUT);
			outColor = TimeChartLayer2Plugin.DEFAULT_PLOT_COLOR_OUT;
		}
		int prNum =
			T2Map.properties.getInt(TimeChartLayer2Plugin.PLOT_REDUCE_NUMBER_STR, TimeChartLayer2Plugin.REDUCE_PLOT_NUMBER);
		this.reduceNumSpinner.setValue(prNum);
		boolean pr = T2Map.properties.getBoolean(TimeChartLayer2Plugin.PLOT_REDUCE_STR);
		// setSelected fires no ActionEvent, so the listener does not run here and the spinner
		// follows the checkbox directly.
		this.reduceCheckBox.setSelected(pr);
		this.reduceNumSpinner.setEnabled(pr);
	}
}
