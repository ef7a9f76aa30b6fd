/*
 * Builds the preferences panel for the bar chart layer: two color rows, a reduction checkbox and a
 * reduction-count spinner in a GridBagLayout. init creates the controls, initValue loads stored
 * values or the plugin's defaults into them, and save writes them back under the keys
 * BarChartLayerPlugin reads in setLayerProperties. The chosen colors are kept in inColorBar and
 * outColorBar, separate from their ColorBox panels. Those fields are set by initValue and after
 * each color chooser returns. save reads both of them, so initValue must run after init and before
 * save.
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
 * 
 * BarChartLayerPlugin 環境設定クラス
 * 
 */
public class BarChartLayerPluginPreferences extends PluginPreferences {

    /** 国際化対応 */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(BarChartLayerPluginPreferences.class,
            T2Map.LOCALE);

    private static final long serialVersionUID = 1L;

    /** カラー　バー中枠　Panel */
    private ColorBox inColorBarP;

    /** カラー　バー中枠 */
    private Color inColorBar;

    /** カラー　バー枠 Panel */
    private ColorBox outColorBarP;

    /** カラー　バー枠 */
    private Color outColorBar;

    /** 間引き数設定 */
    private JSpinner reduceNumSpinner;

    /** 間引き設定 */
    private JCheckBox reduceCheckBox;

    /**
     * Rows 1 to 4 are built in this order. Labels go in column 0, controls in column 1 (which
     * takes spare width), and buttons in column 2. The checkbox row is built before
     * reduceNumSpinner exists, but its listener reads reduceNumSpinner only when clicked, after
     * init has finished.
     */
    protected void init() {
        // The tab title comes from the resource key "layer.title".
        setName(rmgr.getString("layer.title"));
        setLayout(new GridBagLayout());

        /* 棒グラフバー中(高さを示す)の色を選択するパネル */
        inColorBar(1);

        /* 棒グラフバーの枠線の色を選択するパネル */
        outColorBar(2);

        /* 間引き設定 */
        reducePanel(3);

        /* 間引き数 */
        reduceNumPanel(4);
    }

    /** 中枠の色を選択するパネル */
    protected void inColorBar(int pos) {
        // c puts the button in column 2. c1 puts the control in column 1, filling the cell and
        // taking spare width through weightx 1.0. c_l puts the label in column 0, aligned right.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = pos;

        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.BOTH;
        c1.gridy = pos;
        c1.weightx = 1.0;
        c1.anchor = GridBagConstraints.CENTER;
        c1.gridwidth = 1;
        c1.gridx = 1;

        GridBagConstraints c_l = new GridBagConstraints();
        c_l.gridx = 0;
        c_l.gridy = pos;
        c_l.anchor = GridBagConstraints.EAST;

        JLabel label = new JLabel();
        label.setText(rmgr.getString("record.color"));

        add(label, c_l);

        inColorBarP = new ColorBox();
        add(inColorBarP, c1);

        JButton button = new JButton(rmgr.getString("color.change"));
        // After setVisible returns, the ColorBox's current color is copied into inColorBar; save
        // writes this field, not the ColorBox.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                NColorChooser ncc = new NColorChooser(inColorBarP);
                ncc.setVisible(true);
                inColorBar = inColorBarP.getColor();
            }
        });
        add(button, c);
    }

    /** 枠線の色を設定するパネル */
    protected void outColorBar(int pos) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = pos;

        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.BOTH;
        c1.gridy = pos;
        c1.weightx = 1.0;
        c1.anchor = GridBagConstraints.CENTER;
        c1.gridwidth = 1;
        c1.gridx = 1;

        GridBagConstraints c_l = new GridBagConstraints();
        c_l.gridx = 0;
        c_l.gridy = pos;
        c_l.anchor = GridBagConstraints.EAST;

        JLabel label = new JLabel();
        label.setText(rmgr.getString("border.color"));

        add(label, c_l);

        outColorBarP = new ColorBox();
        add(outColorBarP, c1);

        JButton button = new JButton(rmgr.getString("color.change"));
        // AbstractAction is used here only as an ActionListener; just actionPerformed is used.
        button.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                NColorChooser ncc = new NColorChooser(outColorBarP);
                ncc.setVisible(true);
                // Copies the ColorBox's color into the field that save writes as the outline
                // color.
                outColorBar = outColorBarP.getColor();
            }
        });
        add(button, c);

    }

    private void reduceNumPanel(int pos) {
        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.BOTH;
        c1.gridy = pos;
        c1.weightx = 1.0;
        c1.anchor = GridBagConstraints.CENTER;
        c1.gridwidth = 1;
        c1.gridx = 1;

        GridBagConstraints c_l = new GridBagConstraints();
        c_l.gridx = 0;
        c_l.gridy = pos;
        c_l.anchor = GridBagConstraints.EAST;

        JLabel label = new JLabel();
        label.setText(rmgr.getString("reduce.plot.num"));
        add(label, c_l);

        // The stored count, or 10000 if none is stored, becomes the spinner's start value.
        int num = T2Map.properties.getInt(BarChartLayerPlugin.PLOT_REDUCE_NUMBER_STR,
                BarChartLayerPlugin.REDUCE_PLOT_NUMBER);
        // The range is 0 to 1,000,000 in steps of 100. SpinnerNumberModel throws
        // IllegalArgumentException if the stored count lies outside that range.
        reduceNumSpinner = new JSpinner(new SpinnerNumberModel(num, 0, 1000000, 100));
        ((JSpinner.NumberEditor) reduceNumSpinner.getEditor()).getTextField().setEditable(false);
        // The spinner starts enabled only when reduction is stored as on; the checkbox listener
        // keeps it in step after that.
        reduceNumSpinner.setEnabled(T2Map.properties.getBoolean(BarChartLayerPlugin.PLOT_REDUCE_STR));
        add(reduceNumSpinner, c1);
    }

    private void reducePanel(int pos) {
        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.BOTH;
        c1.gridy = pos;
        c1.weightx = 1.0;
        c1.anchor = GridBagConstraints.CENTER;
        c1.gridwidth = 1;
        c1.gridx = 1;

        /** ラベルを貼り付けるGridBag */
        GridBagConstraints c_l = new GridBagConstraints();
        c_l.gridx = 0;
        c_l.gridy = pos;
        c_l.anchor = GridBagConstraints.EAST;

        JLabel label = new JLabel();
        label.setText(rmgr.getString("reduce.plot"));
        add(label, c_l);

        // The checkbox starts from the same stored flag that decides whether the spinner is
        // enabled.
        boolean b = T2Map.properties.getBoolean(BarChartLayerPlugin.PLOT_REDUCE_STR);
        reduceCheckBox = new JCheckBox();
        reduceCheckBox.setSelected(b);
        reduceCheckBox.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Enables the spinner only while reduction is ticked. The count can still be saved
                // while the spinner is disabled.
                reduceNumSpinner.setEnabled(reduceCheckBox.isSelected());
            }
        });
        add(reduceCheckBox, c1);
    }

    /**
     * 設定を保存する
     */
    public void save() {
        // The fill color is written as four space-separated numbers (red, green, blue, alpha), so
        // its transparency is kept.
        T2Map.properties.put(BarChartLayerPlugin.BAR_COLOR_IN, String.valueOf(inColorBar.getRed()) + " "
                + inColorBar.getGreen() + " " + inColorBar.getBlue() + " " + inColorBar.getAlpha());
        // The outline color is written as red, green and blue only, so any alpha chosen for it is
        // not stored.
        T2Map.properties.put(BarChartLayerPlugin.BAR_COLOR_OUT, String.valueOf(outColorBar.getRed()) + " "
                + outColorBar.getGreen() + " " + outColorBar.getBlue());
        // The cast holds because the model was built from int values, so the spinner holds Integer
        // objects.
        T2Map.properties.put(BarChartLayerPlugin.PLOT_REDUCE_NUMBER_STR, Integer.toString(((Integer) reduceNumSpinner.getValue()).intValue()));
        T2Map.properties.put(BarChartLayerPlugin.PLOT_REDUCE_STR, Boolean.toString(reduceCheckBox.isSelected()));
    }

    /**
     * 初期値の設定する
     */
    public void initValue() {
        // For each color, a stored preference is shown if present, otherwise the plugin default;
        // both the ColorBox and the field are set, so save always has a color to write.
        this.inColorBar = T2Map.properties.getColor(BarChartLayerPlugin.BAR_COLOR_IN);
        if (inColorBar != null) {
            inColorBarP.changeColor(inColorBar);
        } else {
            inColorBarP.changeColor(BarChartLayerPlugin.DEFAULT_BAR_COLOR_IN);
            inColorBar = BarChartLayerPlugin.DEFAULT_BAR_COLOR_IN;
        }
        this.outColorBar = T2Map.properties.getColor(BarChartLayerPlugin.BAR_COLOR_OUT);
        if (outColorBar != null) {
            outColorBarP.changeColor(outColorBar);
        } else {
            outColorBarP.changeColor(BarChartLayerPlugin.DEFAULT_BAR_COLOR_OUT);
            outColorBar = BarChartLayerPlugin.DEFAULT_BAR_COLOR_OUT;
        }
        int num = T2Map.properties.getInt(BarChartLayerPlugin.PLOT_REDUCE_NUMBER_STR,
                BarChartLayerPlugin.REDUCE_PLOT_NUMBER);
        // The spinner is reset to the stored count, so changes that were not saved are discarded.
        reduceNumSpinner.setValue(num);
        boolean b = T2Map.properties.getBoolean(BarChartLayerPlugin.PLOT_REDUCE_STR);
        reduceCheckBox.setSelected(b);
        // setSelected fires no action event, so the spinner follows here
        reduceNumSpinner.setEnabled(b);
    }
}
