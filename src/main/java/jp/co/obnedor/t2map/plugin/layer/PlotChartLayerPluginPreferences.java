/*
 * Builds the settings panel for the plot chart layer and moves its values to and from
 * T2Map.properties under the keys defined on PlotChartLayerPlugin. init lays out five rows on a
 * GridBagLayout: fill colour, outline colour, marker size, a reduction checkbox and a reduction
 * count. initValue then loads the stored values into those widgets, falling back to the plugin's
 * defaults, and save writes the widget values back, so both need init to have run first. save also
 * reads the two colour fields, which initValue or the colour buttons set.
 */
package jp.co.obnedor.t2map.plugin.layer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
 * プロットチャートレイヤープラグインプロパティ
 */
public class PlotChartLayerPluginPreferences extends PluginPreferences {

    private static PluginResourceManager rmgr = PluginResourceManager.getManager(PlotChartLayerPluginPreferences.class, T2Map.LOCALE);

	private static final long serialVersionUID = 1L;

	/**
	 * Each row helper is given its grid row; labels go in column 0, the stretching field in column
	 * 1 and any button in column 2.
	 */
	protected void init() {
		setName(rmgr.getString("layer.title"));
		setLayout(new GridBagLayout());
		inColorPanel(1); //グリッド縦位置：１
		outColorPanel(2); //グリッド縦位置：２
		plotSizePanel(3); //グリッド縦位置：３
		// reducePanel runs before reduceNumSpinner is created. Its listener reads reduceNumSpinner
		// only when the box is clicked, after init has finished.
		reducePanel(4); //グリッド縦位置：４
		reduceNumPanel(5); //グリッド縦位置：５
	}

	/**
	 * The box shows the fill colour, while inColorBar holds the colour that save will store;
	 * initValue and the button keep the two in step.
	 */
	private ColorBox inColorBarP; //色表示バーパネル
	private Color inColorBar; //色表示バーパネル色
	private void inColorPanel(int pos){

		//各ボタン制約条件
		GridBagConstraints gridBagBtn = new GridBagConstraints();
		gridBagBtn.gridx = 2;
		gridBagBtn.gridy = pos;

		//各テキストフィールド制約条件
		GridBagConstraints gridBagFld = new GridBagConstraints();
		gridBagFld.fill = GridBagConstraints.BOTH;
		gridBagFld.gridy = pos;
		// weightx 1.0 gives this column the panel's extra width, so the colour box stretches.
		gridBagFld.weightx = 1.0;
		gridBagFld.anchor = GridBagConstraints.CENTER;
		gridBagFld.gridwidth = 1;		//グリッド幅：１
		gridBagFld.gridx = 1;

		//各ラベル
		GridBagConstraints gridBagLabel = new GridBagConstraints();
		gridBagLabel.gridx = 0;
		gridBagLabel.gridy = pos;
		// Anchored east so the label sits against its field.
		gridBagLabel.anchor = GridBagConstraints.EAST;
		JLabel ldstLabel = new JLabel();
        ldstLabel.setText(rmgr.getString("record.color"));
		add(ldstLabel,gridBagLabel);
		inColorBarP = new ColorBox();
		add(inColorBarP,gridBagFld);

		//[色変更]ボタン
		JButton btn = new JButton(rmgr.getString("color.change"));
		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				NColorChooser ncc = new NColorChooser(inColorBarP);
				ncc.setVisible(true);
				// The box colour is copied once setVisible returns; save writes inColorBar, not
				// the box itself.
				inColorBar = inColorBarP.getColor();
			}
		});
		add(btn,gridBagBtn);
	}

	private ColorBox outColorBarP; //色表示バーパネル
	private Color outColorBar; //色表示バーパネル色
	private void outColorPanel(int pos){

		//各ボタン制約条件
		GridBagConstraints gridBagBtn = new GridBagConstraints();
		gridBagBtn.gridx = 2;
		gridBagBtn.gridy = pos;

		//各テキストフィールド制約条件
		GridBagConstraints gridBagFld = new GridBagConstraints();
		gridBagFld.fill = GridBagConstraints.BOTH;
		gridBagFld.gridy = pos;
		gridBagFld.weightx = 1.0;
		gridBagFld.anchor = GridBagConstraints.CENTER;
		gridBagFld.gridwidth = 1;		//グリッド幅：１
		gridBagFld.gridx = 1;

		//各ラベル
		GridBagConstraints gridBagLabel = new GridBagConstraints();
		gridBagLabel.gridx = 0;
		gridBagLabel.gridy = pos;
		gridBagLabel.anchor = GridBagConstraints.EAST;
		JLabel ldstLabel = new JLabel();
        ldstLabel.setText(rmgr.getString("border.color"));
		add(ldstLabel,gridBagLabel);
		outColorBarP = new ColorBox();
		add(outColorBarP,gridBagFld);

		//[色変更]ボタン
		JButton btn = new JButton(rmgr.getString("color.change"));
		btn.addActionListener(new AbstractAction(){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent ae){
				NColorChooser ncc = new NColorChooser(outColorBarP);
				ncc.setVisible(true);
				// The same copy for the outline colour, which save stores under PLOT_COLOR_OUT.
				outColorBar = outColorBarP.getColor();
			}
		});
		add(btn,gridBagBtn);
	}

	private JSpinner plotSizeSpinner; //スピナー
	private void plotSizePanel(int pos){

		//各テキストフィールド制約条件
		GridBagConstraints gridBagFld = new GridBagConstraints();
		gridBagFld.fill = GridBagConstraints.BOTH;
		gridBagFld.gridy = pos;
		gridBagFld.weightx = 1.0;
		gridBagFld.anchor = GridBagConstraints.CENTER;
		gridBagFld.gridwidth = 1;		//グリッド幅：１
		gridBagFld.gridx = 1;

		//各ラベル
		GridBagConstraints gridBagLabel = new GridBagConstraints();
		gridBagLabel.gridx = 0;
		gridBagLabel.gridy = pos;
		gridBagLabel.anchor = GridBagConstraints.EAST;
		JLabel ldstLabel = new JLabel();
        ldstLabel.setText(rmgr.getString("record.size"));
		add(ldstLabel,gridBagLabel);
        // Same parsing as PlotChartLayerPlugin.getSize: missing or empty text gives
        // DEFAULT_PLOT_SIZE, and non-numeric text makes parseInt throw NumberFormatException.
        String str = T2Map.properties.getProperty(PlotChartLayerPlugin.PLOT_SIZE);
        int num = -1;
        if(str != null && str.length() >0){
            num = Integer.parseInt(str);
        }else{
            num = PlotChartLayerPlugin.DEFAULT_PLOT_SIZE;
        }
        // Sizes run from 1 to 10 in steps of 1; the SpinnerNumberModel constructor throws
        // IllegalArgumentException if the stored size lies outside that range, e.g. 12.
        plotSizeSpinner = new JSpinner(new SpinnerNumberModel(num,1,10,1));
        (((JSpinner.NumberEditor)plotSizeSpinner.getEditor())).getTextField().setEditable(false);
		add(plotSizeSpinner,gridBagFld);
	}

	private JSpinner reduceNumSpinner; //スピナー
	private void reduceNumPanel(int pos){

		//各テキストフィールド制約条件
		GridBagConstraints gridBagFld = new GridBagConstraints();
		gridBagFld.fill = GridBagConstraints.BOTH;
		gridBagFld.gridy = pos;
		gridBagFld.weightx = 1.0;
		gridBagFld.anchor = GridBagConstraints.CENTER;
		gridBagFld.gridwidth = 1;		//グリッド幅：１
		gridBagFld.gridx = 1;

		//各ラベル
		GridBagConstraints gridBagLabel = new GridBagConstraints();
		gridBagLabel.gridx = 0;
		gridBagLabel.gridy = pos;
		gridBagLabel.anchor = GridBagConstraints.EAST;
		JLabel ldstLabel = new JLabel();
        ldstLabel.setText(rmgr.getString("reduce.plot.num"));
		add(ldstLabel,gridBagLabel);
        int num = T2Map.properties.getInt(PlotChartLayerPlugin.PLOT_REDUCE_NUMBER_STR, PlotChartLayerPlugin.REDUCE_PLOT_NUMBER);

        // Counts run from 0 to 1,000,000 in steps of 100; a stored count outside that range makes
        // the constructor throw IllegalArgumentException.
        reduceNumSpinner = new JSpinner(new SpinnerNumberModel(num,0,1000000,100));
        (((JSpinner.NumberEditor)reduceNumSpinner.getEditor())).getTextField().setEditable(false);
        // The spinner starts enabled only when the stored reduction flag is true, matching the
        // checkbox built in the row above.
        reduceNumSpinner.setEnabled(T2Map.properties.getBoolean(PlotChartLayerPlugin.PLOT_REDUCE_STR));
		add(reduceNumSpinner,gridBagFld);
	}

	private JCheckBox reduceCheckBox; //チェックボックス
	private void reducePanel(int pos){

		//各テキストフィールド制約条件
		GridBagConstraints gridBagFld = new GridBagConstraints();
		gridBagFld.fill = GridBagConstraints.BOTH;
		gridBagFld.gridy = pos;
		gridBagFld.weightx = 1.0;
		gridBagFld.anchor = GridBagConstraints.CENTER;
		gridBagFld.gridwidth = 1;		//グリッド幅：１
		gridBagFld.gridx = 1;

		//各ラベル
		GridBagConstraints gridBagLabel = new GridBagConstraints();
		gridBagLabel.gridx = 0;
		gridBagLabel.gridy = pos;
		gridBagLabel.anchor = GridBagConstraints.EAST;
		JLabel ldstLabel = new JLabel();
        ldstLabel.setText(rmgr.getString("reduce.plot"));
		add(ldstLabel,gridBagLabel);
        boolean reduce = T2Map.properties.getBoolean(PlotChartLayerPlugin.PLOT_REDUCE_STR);
        reduceCheckBox = new JCheckBox();
        reduceCheckBox.setSelected(reduce);
        reduceCheckBox.addActionListener(new AbstractAction(){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent ae){
				// Keeps the count spinner usable only while reduction is ticked; the count itself
				// is saved either way.
				reduceNumSpinner.setEnabled(reduceCheckBox.isSelected());
			}
		});

		add(reduceCheckBox,gridBagFld);
	}

	public void save() {
		// Colours are saved as red, green, blue and alpha separated by spaces, e.g. Color.RED
		// becomes "255 0 0 255". inColorBar and outColorBar must already be set, which initValue
		// does.
		T2Map.properties.put(PlotChartLayerPlugin.PLOT_COLOR_IN, inColorBar.getRed()+" "+inColorBar.getGreen()+" "+inColorBar.getBlue()+" "+inColorBar.getAlpha());
		T2Map.properties.put(PlotChartLayerPlugin.PLOT_COLOR_OUT, outColorBar.getRed()+" "+outColorBar.getGreen()+" "+outColorBar.getBlue()+" "+outColorBar.getAlpha());
        // Both spinner values are written as decimal text of their Integer values.
        T2Map.properties.put(PlotChartLayerPlugin.PLOT_SIZE, Integer.toString(((Integer)plotSizeSpinner.getValue()).intValue()));
        T2Map.properties.put(PlotChartLayerPlugin.PLOT_REDUCE_NUMBER_STR, Integer.toString(((Integer)reduceNumSpinner.getValue()).intValue()));
        T2Map.properties.put(PlotChartLayerPlugin.PLOT_REDUCE_STR, Boolean.toString(reduceCheckBox.isSelected()));
	}

	/**
	 * Loads each widget from T2Map.properties, so it must follow init. A missing colour preference
	 * falls back to the plugin default for both the box and the field, so a later save has colours
	 * to write.
	 */
	public void initValue() {

		//色反映 ： 表示色の初期化。
		inColorBar = T2Map.properties.getColor(PlotChartLayerPlugin.PLOT_COLOR_IN);
		if(inColorBar != null){
			inColorBarP.changeColor(inColorBar);
		}else{
			inColorBarP.changeColor(PlotChartLayerPlugin.DEFAULT_PLOT_COLOR_IN);
			inColorBar = PlotChartLayerPlugin.DEFAULT_PLOT_COLOR_IN;
		}
		//色反映 ： 線の色の初期化。
		outColorBar = T2Map.properties.getColor(PlotChartLayerPlugin.PLOT_COLOR_OUT);
		if(outColorBar != null){
			outColorBarP.changeColor(outColorBar);
		}else{
			outColorBarP.changeColor(PlotChartLayerPlugin.DEFAULT_PLOT_COLOR_OUT);
			outColorBar = PlotChartLayerPlugin.DEFAULT_PLOT_COLOR_OUT;
		}
        String str = T2Map.properties.getProperty(PlotChartLayerPlugin.PLOT_SIZE);
        int num = -1;
        if(str != null && str.length() >0){
            num = Integer.parseInt(str);
        }else{
            num = PlotChartLayerPlugin.DEFAULT_PLOT_SIZE;
        }
        // SpinnerNumberModel.setValue does no bounds check, so a stored size outside 1..10 is
        // shown as it is here.
        plotSizeSpinner.setValue(num);

        num = T2Map.properties.getInt(PlotChartLayerPlugin.PLOT_REDUCE_NUMBER_STR, PlotChartLayerPlugin.REDUCE_PLOT_NUMBER);
        reduceNumSpinner.setValue(num);

        boolean reduce = T2Map.properties.getBoolean(PlotChartLayerPlugin.PLOT_REDUCE_STR);
        // setSelected does not fire the checkbox's ActionListener, so reduceNumSpinner follows it
        // here.
        reduceCheckBox.setSelected(reduce);
        reduceNumSpinner.setEnabled(reduce);

	}
}
