/*
 * Provides the preferences panel for the line-chart layer, with seven labelled rows: symbol fill
 * colour, symbol border colour, symbol size, line colour, line thickness, the data-reduction
 * switch and the reduction count. All values are stored in T2Map.properties under the key
 * constants of LineChartLayerPlugin. init builds the widgets, initValue loads stored values or
 * defaults into them and into the three colour fields, and save writes everything back as strings.
 * init must run before initValue and save, since both use the widgets it creates. The colour rows
 * keep their choice in a field updated through a chooser dialog, while save reads the spinners and
 * the checkbox directly.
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

public class LineChartLayerPluginPreferences extends PluginPreferences
{
  /* プロパティ設定画面の名前をセットする */
  private static PluginResourceManager rmgr   = PluginResourceManager.getManager(LineChartLayerPluginPreferences.class, T2Map.LOCALE);

  private static final long serialVersionUID = 1L;

  @Override
  protected void init()
  {
    setName(rmgr.getString("layer.title"));

    // Every row uses the same grid: label in column 0 aligned right, widget in column 1 stretching
    // across the spare width, and a change button in column 2 on colour rows. The number passed to
    // each builder is its gridy, so the order of these calls is the order on screen.
    setLayout(new GridBagLayout());
    
    inColorPanel(1);
    outColorPanel(2);
    plotSizePanel(3);
    lineColorPanel(4);
    lineThickPanel(5);
    // reducePanel runs before reduceNumPanel creates reduceNumSpinner; this works only because the
    // checkbox listener reads that field when clicked, after init has finished.
    reducePanel(6);
    reduceNumPanel(7);
  }

  /**
   * Fill colour for the symbol, set by initValue or the change button and written by save, which
   * needs it to be non-null.
   */
  private Color inColor;
  private ColorBox inColorBox;
  private void inColorPanel(int pos)
  { 
    GridBagConstraints buttonConstraints = new GridBagConstraints();
    buttonConstraints.gridx = 2;
    buttonConstraints.gridy = pos;
    GridBagConstraints fieldConstraints = new GridBagConstraints();
    fieldConstraints.fill = GridBagConstraints.BOTH;
    fieldConstraints.gridy = pos;
    fieldConstraints.weightx = 1;//*このweightxを変えると幅が変わる
    fieldConstraints.anchor = GridBagConstraints.CENTER;
    fieldConstraints.gridwidth = 1;
    fieldConstraints.gridx = 1;
    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.gridx = 0;
    labelConstraints.gridy = pos;
    labelConstraints.anchor = GridBagConstraints.EAST;
    
    JLabel label = new JLabel();
    label.setText(rmgr.getString("record.color"));
    add(label,labelConstraints);

    // Shows the current colour and is the object the chooser edits.
    inColorBox = new ColorBox();    
    add(inColorBox,fieldConstraints);
    
    JButton button = new JButton(rmgr.getString("color.change"));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The chooser receives the box itself; the box's colour is copied into inColor after
        // setVisible returns, and save stores that copy rather than reading the box.
        NColorChooser ncc = new NColorChooser(inColorBox);
        ncc.setVisible(true);

        inColor = inColorBox.getColor();
      }
    });
    add(button,buttonConstraints);
  }

  private Color outColor;
  private ColorBox outColorBox;
  private void outColorPanel(int pos)
  {
    GridBagConstraints buttonConstraints = new GridBagConstraints();
    buttonConstraints.gridx = 2;
    buttonConstraints.gridy = pos;
    GridBagConstraints fieldConstraints = new GridBagConstraints();
    fieldConstraints.fill = GridBagConstraints.BOTH;
    fieldConstraints.gridy = pos;
    fieldConstraints.weightx = 1;//*このweightxを変えると幅が変わる
    fieldConstraints.anchor = GridBagConstraints.CENTER;
    fieldConstraints.gridwidth = 1;
    fieldConstraints.gridx = 1;
    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.gridx = 0;
    labelConstraints.gridy = pos;
    labelConstraints.anchor = GridBagConstraints.EAST;
    
    JLabel label = new JLabel();
    label.setText(rmgr.getString("border.color"));
    add(label,labelConstraints);

    outColorBox = new ColorBox();    
    add(outColorBox,fieldConstraints);
    
    JButton button = new JButton(rmgr.getString("color.change"));
    // AbstractAction is used here only as an ActionListener, so only actionPerformed matters; the
    // row otherwise matches the fill-colour row, bound to outColorBox and outColor.
    button.addActionListener(new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e)
      {
        NColorChooser ncc = new NColorChooser(outColorBox);
        ncc.setVisible(true);

        outColor = outColorBox.getColor();
      }
    });
    add(button,buttonConstraints);
  }

  private Color lineColor;
  private ColorBox lineColorBox;
  /**
   * Same layout and chooser flow as the two colour rows above, bound to lineColorBox and
   * lineColor.
   */
  private void lineColorPanel(int pos)
  { 
    GridBagConstraints buttonConstraints = new GridBagConstraints();
    buttonConstraints.gridx = 2;
    buttonConstraints.gridy = pos;
    GridBagConstraints fieldConstraints = new GridBagConstraints();
    fieldConstraints.fill = GridBagConstraints.BOTH;
    fieldConstraints.gridy = pos;
    fieldConstraints.weightx = 1;//*このweightxを変えると幅が変わる
    fieldConstraints.anchor = GridBagConstraints.CENTER;
    fieldConstraints.gridwidth = 1;
    fieldConstraints.gridx = 1;
    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.gridx = 0;
    labelConstraints.gridy = pos;
    labelConstraints.anchor = GridBagConstraints.EAST;
    
    JLabel label = new JLabel();
    label.setText(rmgr.getString("line.color"));
    add(label,labelConstraints);

    lineColorBox = new ColorBox();    
    add(lineColorBox,fieldConstraints);
    
    JButton button = new JButton(rmgr.getString("color.change"));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        NColorChooser ncc = new NColorChooser(lineColorBox);
        ncc.setVisible(true);

        lineColor = lineColorBox.getColor();
      }
    });
    add(button,buttonConstraints);
  }

  JSpinner lineThickSpinner;
  private void lineThickPanel(int pos)
  {
    GridBagConstraints fieldConstraints = new GridBagConstraints();
    fieldConstraints.fill = GridBagConstraints.BOTH;
    fieldConstraints.gridy = pos;
    fieldConstraints.weightx = 1;//*このweightxを変えると幅が変わる
    fieldConstraints.anchor = GridBagConstraints.CENTER;
    fieldConstraints.gridwidth = 1;
    fieldConstraints.gridx = 1;
    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.gridx = 0;
    labelConstraints.gridy = pos;
    labelConstraints.anchor = GridBagConstraints.EAST;
    
    JLabel label = new JLabel();
    label.setText(rmgr.getString("line.thick"));    
    add(label,labelConstraints);

    // An absent or empty preference falls back to DEFAULT_LINE_THICK; a non-numeric value makes
    // Integer.parseInt throw NumberFormatException.
    String t = T2Map.properties.getProperty(LineChartLayerPlugin.LINE_THICK);
    int num = -1;
    if( t != null && t.length() > 0 )
    {
        num = Integer.parseInt(t);
    }
    else
    {
        num = LineChartLayerPlugin.DEFAULT_LINE_THICK;
    }

    // Thickness is limited to 1 through 5 in steps of 1, and SpinnerNumberModel throws
    // IllegalArgumentException for a starting value outside that range, such as a stored 8.
    lineThickSpinner = new JSpinner( new SpinnerNumberModel(num, 1, 5, 1) );
    // 直接テキストを編集できないようにする
    ( (JSpinner.NumberEditor)lineThickSpinner.getEditor()).getTextField().setEditable(false);        
    
    add(lineThickSpinner,fieldConstraints);
  }

  JSpinner plotSizeSpinner;
  private void plotSizePanel(int pos)
  {
    GridBagConstraints fieldConstraints = new GridBagConstraints();
    fieldConstraints.fill = GridBagConstraints.BOTH;
    fieldConstraints.gridy = pos;
    fieldConstraints.weightx = 1;//*このweightxを変えると幅が変わる
    fieldConstraints.anchor = GridBagConstraints.CENTER;
    fieldConstraints.gridwidth = 1;
    fieldConstraints.gridx = 1;
    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.gridx = 0;
    labelConstraints.gridy = pos;
    labelConstraints.anchor = GridBagConstraints.EAST;
    
    JLabel label = new JLabel();
    label.setText(rmgr.getString("record.size"));    
    add(label,labelConstraints);

    String t = T2Map.properties.getProperty(LineChartLayerPlugin.PLOT_SIZE);
    int num = -1;
    if( t != null && t.length() > 0 )
    {
        num = Integer.parseInt(t);
    }
    else
    {
        num = LineChartLayerPlugin.DEFAULT_PLOT_SIZE;
    }

    // Symbol size allows 1 through 10; the value is read and defaulted exactly as on the thickness
    // row.
    plotSizeSpinner = new JSpinner( new SpinnerNumberModel(num, 1, 10, 1) );
    // 直接テキストを編集できないようにする
    ( (JSpinner.NumberEditor)plotSizeSpinner.getEditor()).getTextField().setEditable(false);        
    
    add(plotSizeSpinner,fieldConstraints);
  }
  
  private JSpinner reduceNumSpinner;
  private void reduceNumPanel(int pos)
  {
    GridBagConstraints fieldConstraints = new GridBagConstraints();
    fieldConstraints.fill = GridBagConstraints.BOTH;
    fieldConstraints.gridy = pos;
    fieldConstraints.weightx = 1;//*このweightxを変えると幅が変わる
    fieldConstraints.anchor = GridBagConstraints.CENTER;
    fieldConstraints.gridwidth = 1;
    fieldConstraints.gridx = 1;
    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.gridx = 0;
    labelConstraints.gridy = pos;
    labelConstraints.anchor = GridBagConstraints.EAST;
    
    JLabel label = new JLabel();
    label.setText(rmgr.getString("reduce.plot.num"));    
    add(label,labelConstraints);

    // REDUCE_PLOT_NUMBER (10000) is the fallback when no count is stored.
    int num = T2Map.properties.getInt(LineChartLayerPlugin.PLOT_REDUCE_NUMBER_STR,LineChartLayerPlugin.REDUCE_PLOT_NUMBER);

    // Range 0 to 1,000,000 in steps of 100, so from the default of 10000 the arrows give 10100 or
    // 9900; with the text field read-only, the arrows are the only way to change it.
    reduceNumSpinner = new JSpinner( new SpinnerNumberModel(num, 0, 1000000, 100) );
    // 直接テキストを編集できないようにする
    ( (JSpinner.NumberEditor)reduceNumSpinner.getEditor()).getTextField().setEditable(false);        
    // The count can be edited only while reduction is on; the stored flag sets the first state,
    // and the checkbox listener keeps the two in step afterwards.
    boolean b = T2Map.properties.getBoolean(LineChartLayerPlugin.PLOT_REDUCE_STR);
    reduceNumSpinner.setEnabled(b);
    
    add(reduceNumSpinner,fieldConstraints);
  }

  private JCheckBox reduceCheckBox;
  private void reducePanel(int pos)
  {
    GridBagConstraints fieldConstraints = new GridBagConstraints();
    fieldConstraints.fill = GridBagConstraints.BOTH;
    fieldConstraints.gridy = pos;
    fieldConstraints.weightx = 1;//*このweightxを変えると幅が変わる
    fieldConstraints.anchor = GridBagConstraints.CENTER;
    fieldConstraints.gridwidth = 1;
    fieldConstraints.gridx = 1;
    GridBagConstraints labelConstraints = new GridBagConstraints();
    labelConstraints.gridx = 0;
    labelConstraints.gridy = pos;
    labelConstraints.anchor = GridBagConstraints.EAST;
    
    JLabel label = new JLabel();
    label.setText(rmgr.getString("reduce.plot"));    
    add(label,labelConstraints);

    boolean b = T2Map.properties.getBoolean(LineChartLayerPlugin.PLOT_REDUCE_STR);
    reduceCheckBox = new JCheckBox();
    reduceCheckBox.setSelected(b);    
    reduceCheckBox.addActionListener(new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e)
      {
        // Runs on each user click and mirrors the checkbox state onto the count spinner.
        reduceNumSpinner.setEnabled( reduceCheckBox.isSelected() );
      }
     }); 
    add(reduceCheckBox,fieldConstraints);
  }
  
  @Override
  public void save()
  {
    // Colours are stored as red, green, blue and alpha separated by spaces, so opaque black
    // becomes "0 0 0 255"; a null colour field throws NullPointerException here.
    T2Map.properties.put(LineChartLayerPlugin.PLOT_COLOR_IN  , ""+inColor.getRed()+" "+inColor.getGreen()+" "+inColor.getBlue()+" "+inColor.getAlpha());
    T2Map.properties.put(LineChartLayerPlugin.PLOT_COLOR_OUT , ""+outColor.getRed()+" "+outColor.getGreen()+" "+outColor.getBlue()+" "+outColor.getAlpha());
    T2Map.properties.put(LineChartLayerPlugin.LINE_COLOR     , ""+lineColor.getRed()+" "+lineColor.getGreen()+" "+lineColor.getBlue()+" "+lineColor.getAlpha());
    // The casts hold because each SpinnerNumberModel was built from int arguments and therefore
    // holds Integer values.
    T2Map.properties.put(LineChartLayerPlugin.LINE_THICK ,Integer.toString((Integer) lineThickSpinner.getValue()));
    T2Map.properties.put(LineChartLayerPlugin.PLOT_SIZE    ,Integer.toString((Integer)   plotSizeSpinner.getValue()));
    T2Map.properties.put(LineChartLayerPlugin.PLOT_REDUCE_NUMBER_STR,Integer.toString((Integer)reduceNumSpinner.getValue()));
    // Stored as "true" or "false", the same key the plugin and this panel read back with
    // getBoolean.
    T2Map.properties.put(LineChartLayerPlugin.PLOT_REDUCE_STR,Boolean.toString(reduceCheckBox.isSelected()));
  }

  @Override
  public void initValue()
  {
    // Each colour uses the stored value when present and the plugin default otherwise, setting
    // both the visible box and the field that save reads.
    inColor = T2Map.properties.getColor(LineChartLayerPlugin.PLOT_COLOR_IN);
    if(inColor!=null)
    {
      inColorBox.changeColor(inColor);
    }
    else
    {
      inColorBox.changeColor(LineChartLayerPlugin.DEFAULT_PLOT_COLOR_IN);
      inColor = LineChartLayerPlugin.DEFAULT_PLOT_COLOR_IN;
    }
    outColor = T2Map.properties.getColor(LineChartLayerPlugin.PLOT_COLOR_OUT);
    if(outColor!=null)
    {
      outColorBox.changeColor(outColor);
    }
    else
    {
      outColorBox.changeColor(LineChartLayerPlugin.DEFAULT_PLOT_COLOR_OUT);
      outColor = LineChartLayerPlugin.DEFAULT_PLOT_COLOR_OUT;
    }
    lineColor = T2Map.properties.getColor(LineChartLayerPlugin.LINE_COLOR);
    if(lineColor!=null)
    {
      lineColorBox.changeColor(lineColor);
    }
    else
    {
      lineColorBox.changeColor(LineChartLayerPlugin.DEFAULT_LINE_COLOR);
      lineColor = LineChartLayerPlugin.DEFAULT_LINE_COLOR;
    }
    {
      // Thickness and size are parsed again with the same rules as in their row builders, so the
      // spinners show values stored after init rather than those read at construction.
      String t = T2Map.properties.getProperty(LineChartLayerPlugin.LINE_THICK);
      int num = -1;
      if( t != null && t.length() > 0 )
      {
          num = Integer.parseInt(t);
      }
      else
      {
          num = LineChartLayerPlugin.DEFAULT_LINE_THICK;
      }
      lineThickSpinner.setValue(num);
    }
    {
      String t = T2Map.properties.getProperty(LineChartLayerPlugin.PLOT_SIZE);
      int num = -1;
      if( t != null && t.length() > 0 )
      {
          num = Integer.parseInt(t);
      }
      else
      {
          num = LineChartLayerPlugin.DEFAULT_PLOT_SIZE;
      }
      plotSizeSpinner.setValue(num);
    }
    {
      // Reloaded with the same 10000 fallback as in reduceNumPanel.
      int reduceNum = T2Map.properties.getInt(LineChartLayerPlugin.PLOT_REDUCE_NUMBER_STR,LineChartLayerPlugin.REDUCE_PLOT_NUMBER);
      reduceNumSpinner.setValue(reduceNum);
    }
    {
      boolean b = T2Map.properties.getBoolean(LineChartLayerPlugin.PLOT_REDUCE_STR);
      // setSelected fires no ActionEvent, so the checkbox listener does not run here and the
      // spinner follows the checkbox directly.
      reduceCheckBox.setSelected(b);
      reduceNumSpinner.setEnabled(b);
    }
  }
}
