/*
 * Builds the preferences panel for the mask layer: two grid rows, each with a label, a color
 * swatch and a change button, for the fill (IN) and line (OUT) colors. init lays out the rows.
 * initValue loads the stored colors, or the plugin defaults, into the swatches and the inColor and
 * outColor fields. Each button opens a chooser on its swatch and copies the result back into the
 * field. save writes both fields as "r g b" text under MaskLayerPlugin's keys, so initValue must
 * run before save.
 */
package jp.co.obnedor.t2map.plugin.layer;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;

import jp.co.obnedor.t2map.ColorBox;
import jp.co.obnedor.t2map.NColorChooser;
import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.PluginPreferences;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

public class MaskLayerPluginPreferences extends PluginPreferences {

    /** リソースマネージャ */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(MaskLayerPluginPreferences.class, T2Map.LOCALE);

    private static final long serialVersionUID = 1L;

    /** プロット色表示 */
    private ColorBox inColorP;
    /**
     * The chosen fill color kept apart from the swatch; it is set by initValue and by the change
     * button, and read by save.
     */
    private Color inColor;
    /** プロット色表示 */
    private ColorBox outColorP;
    private Color outColor;

    /**
     * 初期化
     */
    protected void init() {
        setName(rmgr.getString("layer.title"));
        setLayout(new GridBagLayout());
        inColorProp();
        outColorProp();
    }
    
    /**
     * Row 0 puts the right-aligned label in column 0, the swatch in column 1 and the button in
     * column 2.
     */
    protected void inColorProp() {
        // プロット色ボタン
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonConstraints.gridx = 2;
        buttonConstraints.gridy = 0;
        // プロット色表示
        GridBagConstraints fieldConstraints = new GridBagConstraints();
        // Filling both directions with weightx 1.0 lets the swatch column take any extra width.
        fieldConstraints.fill = GridBagConstraints.BOTH;
        fieldConstraints.gridy = 0; // ラベルと同じ行
        fieldConstraints.weightx = 1.0;
        fieldConstraints.anchor = GridBagConstraints.CENTER;
        fieldConstraints.gridwidth = 1; // 1カラムに収める
        fieldConstraints.gridx = 1;

        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 0;
        labelConstraints.anchor = GridBagConstraints.EAST;

        JLabel jLabel = new JLabel();
        jLabel.setText(rmgr.getString("plot.in.color"));
        this.add(jLabel, labelConstraints);
        
        inColorP = new ColorBox();
        add(inColorP, fieldConstraints);

        // 変更ボタン
        JButton jButton = new JButton(rmgr.getString("color.change"));
        jButton.addActionListener(new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                NColorChooser ncc = new NColorChooser(inColorP);
                ncc.setVisible(true);
                // The color is read from the swatch as soon as setVisible returns, so inColor
                // takes whatever the chooser left in inColorP.
                inColor = inColorP.getColor();
            }
        });
        add(jButton, buttonConstraints);
    }

    /**
     * Same layout as inColorProp, but on row 1 for the line color.
     */
    protected void outColorProp() {
        // プロット色ボタン
        GridBagConstraints buttonConstraints = new GridBagConstraints();
        buttonConstraints.gridx = 2;
        buttonConstraints.gridy = 1;

        // プロット色表示
        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.fill = GridBagConstraints.BOTH;
        fieldConstraints.gridy = 1; // ラベルと同じ行
        fieldConstraints.weightx = 1.0;
        fieldConstraints.anchor = GridBagConstraints.CENTER;
        fieldConstraints.gridwidth = 1; // 1カラムに収める
        fieldConstraints.gridx = 1;

        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 1;
        labelConstraints.anchor = GridBagConstraints.EAST;

        JLabel jLabel = new JLabel();
        jLabel.setText(rmgr.getString("plot.out.color"));
        this.add(jLabel, labelConstraints);
        
        outColorP = new ColorBox();
        add(outColorP, fieldConstraints);

        // 変更ボタン
        JButton jButton = new JButton(rmgr.getString("color.change"));
        jButton.addActionListener(new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                NColorChooser ncc = new NColorChooser(outColorP);
                ncc.setVisible(true);
                // Copies the swatch color into outColor, as the fill button does for inColor.
                outColor = outColorP.getColor();
            }
        });
        add(jButton, buttonConstraints);
    }


    public void save() {
        // Each color becomes three space-separated components; for example, Color.blue is stored
        // as "0 0 255".
        T2Map.properties.put(MaskLayerPlugin.PLOT_COLOR_IN, inColor.getRed() + " "
                + inColor.getGreen() + " " + inColor.getBlue());
        T2Map.properties.put(MaskLayerPlugin.PLOT_COLOR_OUT, outColor.getRed() + " "
                + outColor.getGreen() + " " + outColor.getBlue());
    }
    
    public void initValue() {
        // A null result means nothing is stored, so the default is both shown and held, which
        // gives save a color to write.
        inColor = T2Map.properties.getColor(MaskLayerPlugin.PLOT_COLOR_IN);
        if (inColor != null) {
            inColorP.changeColor(inColor);
        } else {
            inColorP.changeColor(MaskLayerPlugin.DEFAULT_PLOT_COLOR_IN);
            inColor = MaskLayerPlugin.DEFAULT_PLOT_COLOR_IN;
        }
        // Same fallback as above, applied to the line color.
        outColor = T2Map.properties.getColor(MaskLayerPlugin.PLOT_COLOR_OUT);
        if (outColor != null) {
            outColorP.changeColor(outColor);
        } else {
            outColorP.changeColor(MaskLayerPlugin.DEFAULT_PLOT_COLOR_OUT);
            outColor = MaskLayerPlugin.DEFAULT_PLOT_COLOR_OUT;
        }
    }
}
