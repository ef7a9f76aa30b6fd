/*
 * Builds a four-row settings panel for the time chart layer and moves its values between the
 * widgets and T2Map.properties. init lays out the main plot color, the sub plot color, the
 * thinning checkbox and the thinning count spinner in rows 1 to 4. initValue then loads stored
 * values into those widgets, and save writes them back. The fields mainColor and subColor are what
 * save reads, so they are kept in step with their ColorBox both on load and after each color
 * chooser closes. The checkbox controls whether the spinner is enabled, both on load and on every
 * click.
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
 * 時刻グラフレイヤの設定を行うPluginPreferencesの実装です。
 */
public class TimeChartLayerPluginPreferences extends PluginPreferences{
	/** プラグイン用のリソースバンドルのマネージャです。 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(TimeChartLayerPluginPreferences.class, T2Map.LOCALE);

	/** シリアルバージョンIDです。 */
	private static final long serialVersionUID = 1L;

	/** 主プロットの色を表示するボックスです。 */
	private ColorBox mainColorP;
	/** 主プロットの色です。 */
	private Color mainColor;
	/** 副プロットの色を表示するボックスです。 */
	private ColorBox subColorP;
	/** 副プロットの色です。 */
	private Color subColor;

	/** プロットの間引きを行う個数を指定します。 */
	private JSpinner reduceNumSpinner;

	/** プロットの間引きをするかどうかを指定します。 */
	private JCheckBox reduceCheckBox;

	/**
	 * PluginPreferencesの初期化処理を行います。
	 */
	@Override
	protected void init() {
		// Each builder is given its grid row, so call order does not decide placement. The
		// checkbox in row 3 refers to the spinner created in row 4 only inside its listener, which
		// reads the field when clicked rather than when built.
		setName(rmgr.getString("layer.title"));
		setLayout(new GridBagLayout());
		inColorProp(1);
		outColorProp(2);
		reducePanel(3);
		reduceNumPanel(4);
	}

	/**
	 * 主プロット色指定パネルです。
	 * @param pos 配置する行
	 */
	protected void inColorProp(int pos){
		// The row has three columns. The label in column 0 is right-aligned, the color box in
		// column 1 takes all spare width (weightx 1.0, fill BOTH), and the button in column 2
		// keeps its natural size.
		GridBagConstraints buttonConstraints = new GridBagConstraints();
		buttonConstraints.gridx = 2;
		buttonConstraints.gridy = pos;

		GridBagConstraints colorConstraints = new GridBagConstraints();
		colorConstraints.fill = GridBagConstraints.BOTH;
		colorConstraints.gridy = pos;
		colorConstraints.weightx = 1.0;
		colorConstraints.anchor = GridBagConstraints.CENTER;
		colorConstraints.gridwidth=1;
		colorConstraints.gridx=1;

		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridx=0;
		labelConstraints.gridy=pos;
		labelConstraints.anchor=GridBagConstraints.EAST;

		JLabel label = new JLabel();
		label.setText(rmgr.getString("plot.main.color"));
		add(label,labelConstraints);

		mainColorP = new ColorBox();
		add(mainColorP, colorConstraints);

		JButton button = new JButton(rmgr.getString("color.change"));
		// ボタンの動作
		button.addActionListener(new AbstractAction(){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				// The field is read back from the box after setVisible returns, so mainColor holds
				// whatever the box shows at that point, and save writes that value later.
				NColorChooser ncc = new NColorChooser(mainColorP);
				ncc.setVisible(true);
				mainColor = mainColorP.getColor();
			}});
		add(button,buttonConstraints);
	}

	/**
	 * 副プロット色指定パネルです。
	 * @param pos 配置する行
	 */
	protected void outColorProp(int pos){
		// Works like inColorProp, with the same three-column row, but for the sub plot color,
		// using subColorP and subColor.
		GridBagConstraints buttonConstraints = new GridBagConstraints();
		buttonConstraints.gridx = 2;
		buttonConstraints.gridy = pos;

		GridBagConstraints colorConstraints = new GridBagConstraints();
		colorConstraints.fill = GridBagConstraints.BOTH;
		colorConstraints.gridy = pos;
		colorConstraints.weightx = 1.0;
		colorConstraints.anchor = GridBagConstraints.CENTER;
		colorConstraints.gridwidth=1;
		colorConstraints.gridx=1;

		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridx=0;
		labelConstraints.gridy=pos;
		labelConstraints.anchor=GridBagConstraints.EAST;

		JLabel label = new JLabel();
		label.setText(rmgr.getString("plot.sub.color"));
		add(label,labelConstraints);

		subColorP = new ColorBox();
		add(subColorP, colorConstraints);

		JButton button = new JButton(rmgr.getString("color.change"));
		// ボタンの動作
		button.addActionListener(new AbstractAction(){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				NColorChooser ncc = new NColorChooser(subColorP);
				ncc.setVisible(true);
				subColor=subColorP.getColor();
			}});
		add(button,buttonConstraints);
	}
	
	/**
	 * プロットの間引き数を設定するパネルを作成します。
	 * @param pos 配置する行
	 */
	private void reduceNumPanel(int pos){
		GridBagConstraints fieldConstraints = new GridBagConstraints();
		fieldConstraints.fill = GridBagConstraints.BOTH;
		fieldConstraints.gridy = pos;
		fieldConstraints.weightx = 1.0;
		fieldConstraints.anchor = GridBagConstraints.CENTER;
		fieldConstraints.gridwidth=1;
		fieldConstraints.gridx=1;

		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridx=0;
		labelConstraints.gridy=pos;
		labelConstraints.anchor=GridBagConstraints.EAST;

		JLabel label = new JLabel();
		label.setText(rmgr.getString("reduce.plot.num"));
		add(label,labelConstraints);
		
		// The stored count, read with REDUCE_PLOT_NUMBER as the fallback argument, seeds the
		// model. The SpinnerNumberModel constructor throws IllegalArgumentException if this value
		// lies outside 0 to 1,000,000, and the arrows step by 100, so 500 goes to 600 or 400.
		int num = T2Map.properties.getInt(TimeChartLayerPlugin.PLOT_REDUCE_NUMBER_STR, TimeChartLayerPlugin.REDUCE_PLOT_NUMBER);
		reduceNumSpinner = new JSpinner(new SpinnerNumberModel(num, 0, 1000000, 100));
		((JSpinner.NumberEditor)reduceNumSpinner.getEditor()).getTextField().setEditable(false);
		// The spinner starts enabled only when the stored thinning flag is true.
		reduceNumSpinner.setEnabled(T2Map.properties.getBoolean(TimeChartLayerPlugin.PLOT_REDUCE_STR));
		add(reduceNumSpinner, fieldConstraints);
	}

	/**
	 * プロットの間引きをするかどうかを指定する選択肢を作成します。
	 * @param pos 配置する行
	 */
	private void reducePanel(int pos){
		GridBagConstraints fieldConstraints = new GridBagConstraints();
		fieldConstraints.fill = GridBagConstraints.BOTH;
		fieldConstraints.gridy = pos;
		fieldConstraints.weightx = 1.0;
		fieldConstraints.anchor = GridBagConstraints.CENTER;
		fieldConstraints.gridwidth=1;
		fieldConstraints.gridx=1;

		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridx=0;
		labelConstraints.gridy=pos;
		labelConstraints.anchor=GridBagConstraints.EAST;

		JLabel label = new JLabel();
		label.setText(rmgr.getString("reduce.plot"));
		add(label,labelConstraints);
		
		boolean reduce = T2Map.properties.getBoolean(TimeChartLayerPlugin.PLOT_REDUCE_STR);
		reduceCheckBox = new JCheckBox();
		reduceCheckBox.setSelected(reduce);
		// On every click, the spinner is enabled or disabled to match the checkbox. Its value is
		// kept either way and is saved regardless.
		reduceCheckBox.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				reduceNumSpinner.setEnabled(reduceCheckBox.isSelected());
			}
		});
		add(reduceCheckBox,fieldConstraints);
	}

	/**
	 * 設定される各項目の値をT2Map.propertiesに保存します。
	 */
	@Override
	public void save() {
		// Each color is stored as four space-separated integers: red, green, blue and alpha. For
		// example, opaque red becomes "255 0 0 255". Both color fields must be non-null here,
		// which initValue ensures by falling back to the defaults.
		T2Map.properties.put(TimeChartLayerPlugin.PLOT_COLOR_MAIN,
				new StringBuilder()
					.append(mainColor.getRed()).append(" ")
					.append(mainColor.getGreen()).append(" ")
					.append(mainColor.getBlue()).append(" ")
					.append(mainColor.getAlpha()).toString());
		T2Map.properties.put(TimeChartLayerPlugin.PLOT_COLOR_SUB,
				new StringBuilder()
					.append(subColor.getRed()).append(" ")
					.append(subColor.getGreen()).append(" ")
					.append(subColor.getBlue()).append(" ")
					.append(subColor.getAlpha()).toString());
		// The cast holds because the model was built from int arguments, so its values are
		// Integer. The count is written even when thinning is off.
		T2Map.properties.put(TimeChartLayerPlugin.PLOT_REDUCE_NUMBER_STR, Integer.toString((Integer)reduceNumSpinner.getValue()));
		T2Map.properties.put(TimeChartLayerPlugin.PLOT_REDUCE_STR, Boolean.toString(reduceCheckBox.isSelected()));
	}

	@Override
	public void initValue() {
		// This uses the widgets built by init, so init must have run first. When getColor yields
		// null, the default is put into both the box and the field, so save never meets a missing
		// color after this method runs.
		mainColor = T2Map.properties.getColor(TimeChartLayerPlugin.PLOT_COLOR_MAIN);
		if(mainColor != null)
			mainColorP.changeColor(mainColor);
		else{
			mainColorP.changeColor(TimeChartLayerPlugin.DEFAULT_PLOT_COLOR_MAIN);
			mainColor = TimeChartLayerPlugin.DEFAULT_PLOT_COLOR_MAIN;
		}
		
		subColor = T2Map.properties.getColor(TimeChartLayerPlugin.PLOT_COLOR_SUB);
		if(subColor != null)
			subColorP.changeColor(subColor);
		else{
			subColorP.changeColor(TimeChartLayerPlugin.DEFAULT_PLOT_COLOR_SUB);
			subColor = TimeChartLayerPlugin.DEFAULT_PLOT_COLOR_SUB;
		}
		
		int num = T2Map.properties.getInt(TimeChartLayerPlugin.PLOT_REDUCE_NUMBER_STR, TimeChartLayerPlugin.REDUCE_PLOT_NUMBER);
		reduceNumSpinner.setValue(num);
		
		boolean reduce = T2Map.properties.getBoolean(TimeChartLayerPlugin.PLOT_REDUCE_STR);
		reduceCheckBox.setSelected(reduce);
		// setSelected fires no action event, so the spinner follows here
		reduceNumSpinner.setEnabled(reduce);
	}
}
