/*
 * Builds the preferences panel for the bar layer and moves its values between the Swing controls
 * and T2Map.properties, under the same keys that DefaultLayerPlugin reads when it sets up a
 * dataset. The calls run in a fixed order: init creates every control, initValue fills them from
 * the stored properties, and save writes their current state back. The fields inColor and outColor
 * mirror the two color boxes, and save reads those fields rather than the boxes. The spinner and
 * checkbox are read directly at save time.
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
 * Preferences panel for this layer, in four rows: fill color, line color, the reduction switch and
 * the reduction threshold. Labels go in column 0, controls in column 1 and buttons in column 2.
 */
public class DefaultLayerPluginPreferences extends PluginPreferences {
    /**
     * Resolves the label, title and button texts by key for T2Map.LOCALE.
     */
    private static PluginResourceManager rmgr = PluginResourceManager
            .getManager(DefaultLayerPluginPreferences.class, T2Map.LOCALE);

    private static final long serialVersionUID = 1L;


    // 塗りつぶし色
    private ColorBox inColorP;
    /**
     * Fill color that save writes. It stays null until initValue runs, then changes again each
     * time the fill chooser closes.
     */
    private Color inColor;
    // 境界色
    private ColorBox outColorP;
    /**
     * Outline color that save writes, kept in step with outColorP in the same way that inColor
     * follows inColorP.
     */
    private Color outColor;

    /**
     * Threshold control whose current value save stores as PLOT_REDUCE_NUMBER_STR.
     */
    private JSpinner reduceNumSpinner;

    /**
     * Reduction switch whose selection save stores as PLOT_REDUCE_STR and which also gates whether
     * the spinner is enabled.
     */
    private JCheckBox reduceCheckBox;

    /**
     * initValue and save use the components created here, so this must run first. The checkbox
     * listener refers to reduceNumSpinner, but it only runs after both rows exist.
     */
    protected void init(){
        this.setName(rmgr.getString("layer.title"));
        // The layout has to be set before the rows are added, since every add call passes
        // GridBagConstraints.
        setLayout(new GridBagLayout());

        // The numbers are only GridBag row indices, so this order places the rows from top to
        // bottom. Row 0 is left empty, and the checkbox row sits above the threshold row.
        inColorProp(1);
        outColorProp(2);
        reducePanel(3);
        reduceNumPanel(4);
    }

    /**
     * Places a label, a ColorBox and a change button on row pos. The box column has weightx 1.0,
     * so it takes any extra width, while the label and button keep their preferred widths. The
     * EAST anchor right-aligns each label against its control.
     */
    protected void inColorProp(int pos){
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonConstraints.gridx = 2;
        buttonConstraints.gridy = pos;

        GridBagConstraints colorConstraints = new GridBagConstraints();
        colorConstraints.fill = GridBagConstraints.BOTH;
        colorConstraints.gridy = pos;
        colorConstraints.weightx = 1.0;
        colorConstraints.anchor = GridBagConstraints.CENTER;
        colorConstraints.gridwidth = 1;
        colorConstraints.gridx = 1;

        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = pos;
        labelConstraints.anchor = GridBagConstraints.EAST;

        JLabel jl = new JLabel();
        jl.setText(rmgr.getString("plot.in.color"));
        add(jl, labelConstraints);

        inColorP = new ColorBox();
        add(inColorP, colorConstraints);

        JButton button0 = new JButton(rmgr.getString("color.change"));
        button0.addActionListener(new AbstractAction(){
            /**
             * SerialField
             */
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e){
                // The chosen color is read back from the box as soon as setVisible returns.
                NColorChooser ncc = new NColorChooser(inColorP);
                ncc.setVisible(true);
                // inColor follows the box so that save() writes the chosen color.
                inColor = inColorP.getColor();
            }
        });
        this.add(button0, buttonConstraints);
    }

    /**
     * Same layout and behaviour as inColorProp, but bound to outColorP and outColor, with its own
     * label key.
     */
    protected void outColorProp(int pos){
        GridBagConstraints buttonConstraints0 = new GridBagConstraints();
        buttonConstraints0.gridx = 2;
        buttonConstraints0.gridy = pos;

        GridBagConstraints colorConstraints0 = new GridBagConstraints();
        colorConstraints0.fill = GridBagConstraints.BOTH;
        colorConstraints0.gridy = pos;
        colorConstraints0.weightx = 1.0;
        colorConstraints0.anchor = GridBagConstraints.CENTER;
        colorConstraints0.gridwidth = 1;
        colorConstraints0.gridx = 1;

        GridBagConstraints labelConstraints0 = new GridBagConstraints();
        labelConstraints0.gridx = 0;
        labelConstraints0.gridy = pos;
        labelConstraints0.anchor = GridBagConstraints.EAST;

        JLabel jl0 = new JLabel();
        jl0.setText(rmgr.getString("plot.out.color"));
        add(jl0, labelConstraints0);

        outColorP = new ColorBox();
        add(outColorP, colorConstraints0);

        JButton button1 = new JButton(rmgr.getString("color.change"));
        button1.addActionListener(new AbstractAction(){
            /**
             * SerialField
             */
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e){
                NColorChooser ncc = new NColorChooser(outColorP);
                ncc.setVisible(true);
                // outColor follows the box so that save() writes the chosen color.
                outColor = outColorP.getColor();
            }
        });
        this.add(button1, buttonConstraints0);
    }

    /**
     * Builds the threshold row. The spinner takes only column 1, and column 2 stays empty on this
     * row.
     */
    private void reduceNumPanel(int pos){

        GridBagConstraints spinnerConstraints = new GridBagConstraints();
        spinnerConstraints.fill = GridBagConstraints.BOTH;
        spinnerConstraints.gridy = pos;
        spinnerConstraints.weightx = 1.0;
        spinnerConstraints.anchor = GridBagConstraints.CENTER;
        spinnerConstraints.gridwidth = 1;
        spinnerConstraints.gridx = 1;

        GridBagConstraints labelConstraints0 = new GridBagConstraints();
        labelConstraints0.gridx = 0;
        labelConstraints0.gridy = pos;
        labelConstraints0.anchor = GridBagConstraints.EAST;

        JLabel jl0 = new JLabel();
        jl0.setText(rmgr.getString("reduce.plot.num"));
        add(jl0, labelConstraints0);

        // The stored value must lie between 0 and 1000000, or SpinnerNumberModel throws
        // IllegalArgumentException.
        int num = T2Map.properties.getInt(DefaultLayerPlugin.PLOT_REDUCE_NUMBER_STR, DefaultLayerPlugin.REDUCE_PLOT_NUMBER);

        // The text field is made read-only, so the value changes only through the arrows, one step
        // of 100 at a time. From 1000, one click gives 1100 or 900, and the value is clamped to
        // the 0 to 1000000 bounds.
        reduceNumSpinner = new JSpinner(new SpinnerNumberModel(num, 0, 1000000, 100));
        ((JSpinner.NumberEditor)reduceNumSpinner .getEditor()).getTextField().setEditable(false);
        // The spinner is enabled only while reduction is on; the checkbox listener keeps the two
        // in step.
        reduceNumSpinner.setEnabled(T2Map.properties.getBoolean(DefaultLayerPlugin.PLOT_REDUCE_STR));
        add(reduceNumSpinner, spinnerConstraints);
    }


    /**
     * Builds the reduction switch row. Its initial selection comes from the stored PLOT_REDUCE_STR
     * value, which getBoolean reads without an explicit default here.
     */
    private void reducePanel(int pos){

        GridBagConstraints checkBoxConstraints = new GridBagConstraints();
        checkBoxConstraints.fill = GridBagConstraints.BOTH;
        checkBoxConstraints.gridy = pos;
        checkBoxConstraints.weightx = 1.0;
        checkBoxConstraints.anchor = GridBagConstraints.CENTER;
        checkBoxConstraints.gridwidth = 1;
        checkBoxConstraints.gridx = 1;

        GridBagConstraints labelConstraints0 = new GridBagConstraints();
        labelConstraints0.gridx = 0;
        labelConstraints0.gridy = pos;
        labelConstraints0.anchor = GridBagConstraints.EAST;

        JLabel jl0 = new JLabel();
        jl0.setText(rmgr.getString("reduce.plot"));
        add(jl0, labelConstraints0);

        boolean reduce = T2Map.properties.getBoolean(DefaultLayerPlugin.PLOT_REDUCE_STR);

        reduceCheckBox = new JCheckBox();
        reduceCheckBox.setSelected(reduce);
        reduceCheckBox.addActionListener(new AbstractAction(){
            /**
             * SerialField
             */
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e){
                // Disabling the spinner only blocks edits. It keeps its value, and save still
                // writes that value whether or not reduction is on.
                reduceNumSpinner.setEnabled(reduceCheckBox.isSelected());
            }
        });

        add(reduceCheckBox, checkBoxConstraints);
    }

	/**
	 * Requires initValue to have run, since inColor and outColor are null before it. Colors are
	 * stored as decimal "R G B A" separated by spaces; orange is written as "255 200 0 255".
	 */
	@Override
    public void save() {
        // Each of the four keys is overwritten on every call, even when its value has not changed.
        T2Map.properties.put(DefaultLayerPlugin.PLOT_COLOR_IN_STR,
                new StringBuilder().append(inColor.getRed()).append(" ")
                .append(inColor.getGreen()).append(" ")
                .append(inColor.getBlue()).append(" ")
                .append(inColor.getAlpha())
                .toString());
        T2Map.properties.put(DefaultLayerPlugin.PLOT_COLOR_OUT_STR,
                new StringBuilder().append(outColor.getRed()).append(" ")
                .append(outColor.getGreen()).append(" ")
                .append(outColor.getBlue()).append(" ")
                .append(outColor.getAlpha())
                .toString());
        // The cast holds because the model was built from int arguments and stepping yields
        // Integer values. A threshold of 1000 is written as "1000".
        T2Map.properties.put(DefaultLayerPlugin.PLOT_REDUCE_NUMBER_STR,
                Integer.toString((Integer)reduceNumSpinner.getValue()));
        // Writes "true" or "false", the form that getBoolean reads back both here and in
        // DefaultLayerPlugin.
        T2Map.properties.put(DefaultLayerPlugin.PLOT_REDUCE_STR,
                Boolean.toString(reduceCheckBox.isSelected()));
    }

    /**
     * Replaces whatever is shown in the controls with the stored values, so any edits made since
     * the last save are discarded.
     */
    @Override
    public void initValue() {
        // A missing color property falls back to the layer's default, and the field is set as well
        // so save() never sees null.
        inColor = T2Map.properties.getColor(DefaultLayerPlugin.PLOT_COLOR_IN_STR);
        // A stored color updates both the box and the field.
        if(inColor != null){
            inColorP.changeColor(inColor);
        }else{
            inColorP.changeColor(DefaultLayerPlugin.DEFAULT_PLOT_COLOR_IN);
            inColor = DefaultLayerPlugin.DEFAULT_PLOT_COLOR_IN;
        }
        outColor = T2Map.properties.getColor(DefaultLayerPlugin.PLOT_COLOR_OUT_STR);
        if(outColor != null){
            outColorP.changeColor(outColor);
        }else{
            outColorP.changeColor(DefaultLayerPlugin.DEFAULT_PLOT_COLOR_OUT);
            outColor = DefaultLayerPlugin.DEFAULT_PLOT_COLOR_OUT;
        }
        // The default threshold is 1000, the same default DefaultLayerPlugin uses.
        int num = T2Map.properties.getInt(DefaultLayerPlugin.PLOT_REDUCE_NUMBER_STR, DefaultLayerPlugin.REDUCE_PLOT_NUMBER);
        // Uses the same default of 1000 as reduceNumPanel, so the control shows the same threshold
        // that the layer applies when nothing is stored.
        reduceNumSpinner.setValue(num);
        boolean reduce = T2Map.properties.getBoolean(DefaultLayerPlugin.PLOT_REDUCE_STR);
        // Restores the checkbox state from the stored reduction setting.
        reduceCheckBox.setSelected(reduce);
        // setSelected fires no action event, so the spinner follows here
        reduceNumSpinner.setEnabled(reduce);
    }
}
