/*
 * Draws each record series as a polyline, with a symbol at every point, on top of the plot-chart
 * layer it extends. RecordPlot.paintPlot is called once per point with screen coordinates. It
 * joins that point to the previous one, which is held in the layer-wide gx/gy fields, and then
 * lets the parent draw the symbol. paintLayer clears gx/gy after each full pass. Line colour,
 * thickness and symbol size are read from the dataset's properties, and setLayerProperties fills
 * those in lazily from the preference keys that the matching preferences panel writes.
 */
package jp.co.obnedor.t2map.plugin.layer;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.ImageIcon;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.data.property.LineIF;
import jp.co.obnedor.t2map.data.property.LineTms;
import jp.co.obnedor.t2map.data.property.PropertiesIF;
import jp.co.obnedor.t2map.data.property.PropertiesTms;
import jp.co.obnedor.t2map.data.property.SymbolIF;
import jp.co.obnedor.t2map.data.property.SymbolTms;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;

public class LineChartLayerPlugin extends PlotChartLayerPlugin
{
  /* プラグイン名を返す */
  private static PluginResourceManager rmgr   = PluginResourceManager.getManager(LineChartLayerPlugin.class, T2Map.LOCALE);
  @Override
  public String getName() { return rmgr.getString("name"); }

  private static final long serialVersionUID = 1L;
  
  /* *************************************************************************
   * プロパティ設定用
   * ************************************************************************/
  public static final Color DEFAULT_LINE_COLOR          = Color.BLACK;
  public static final int   DEFAULT_LINE_THICK          = 1;
  public static final int   REDUCE_PLOT_NUMBER          = 10000;
  
  /**
   * These keys are shared with LineChartLayerPluginPreferences, which reads and writes the same
   * constants, so changing a string makes values already stored under the old key unreachable.
   */
  public static final String PLOT_COLOR_OUT         = "jp.co.obnedor.t2map.plugin.standard.LineChartLayerPluginPreferences.PLOT_COLOR_OUT";
  public static final String PLOT_COLOR_IN          = "jp.co.obnedor.t2map.plugin.standard.LineChartLayerPluginPreferences.PLOT_COLOR_IN";
  public static final String LINE_COLOR             = "jp.co.obnedor.t2map.plugin.standard.LineChartLayerPluginPreferences.LINE_COLOR";
  public static final String LINE_THICK             = "jp.co.obnedor.t2map.plugin.standard.LineChartLayerPluginPreferences.LINE_THICK";
  public static final String PLOT_SIZE              = "jp.co.obnedor.t2map.plugin.standard.LineChartLayerPluginPreferences.PLOT_SIZE";
  public static final String PLOT_REDUCE_NUMBER_STR = "jp.co.obnedor.t2map.plugin.standard.LineChartLayerPluginPreferences.PLOT_REDUCE_NUMBER";
  public static final String PLOT_REDUCE_STR        = "jp.co.obnedor.t2map.plugin.standard.LineChartLayerPluginPreferences.PLOT_REDUCE";
  /* *************************************************************************
   * 
   * ここから下の変数＆クラスは純粋にLineChartLayerの実装
   * 
   * ************************************************************************/

  @Override
  protected RecordPlot createRecordPlot(Record record,TimeAxisIF data) {
      // Each record gets the line-drawing RecordPlot below, so points of a series are joined by
      // segments.
      return new RecordPlot(record,data); 
  }  
  
  public class RecordPlot extends PlotChartLayerPlugin.RecordPlot
  {
    public RecordPlot(Record record,TimeAxisIF data) { super(record,data); }
    
    @Override
    protected void paintPlot(Graphics g, int x, int y)
    {
      /* 線を書く */
      if(LineChartLayerPlugin.this.gx   == 0
      || LineChartLayerPlugin.this.gy == 0)
        ;
      else
      {
        Color lineColor = null;
        // With no properties or no line object yet, this chain throws NullPointerException;
        // setLayerProperties then creates the missing parts and the read is repeated.
        try
        {
          lineColor = LineChartLayerPlugin.this.dataset.getProperties().getLine().getLineColor(); 
        }
        catch(NullPointerException npe)
        {
          LineChartLayerPlugin.this.setLayerProperties();
          lineColor = LineChartLayerPlugin.this.dataset.getProperties().getLine().getLineColor();
        }
        int lineThick  = LineChartLayerPlugin.this.dataset.getProperties().getLine().getThin();

        g.setColor(lineColor);

        // Thickness is drawn as lineThick one-pixel lines stacked vertically around the centre,
        // with offset cal - i; thickness 3 gives offsets 1, 0, -1.
        int cal = lineThick/2;
        // Half the symbol size; each segment is shortened by this much at both ends so it does not
        // run under the symbols.
        int calx = LineChartLayerPlugin.this.dataset.getProperties().getSymbol().getSize() / 2;
        for(int i=0; i<lineThick; i++)
        {
          // Points more than a symbol apart horizontally are trimmed along x; for example, size 6
          // gives calx 3, and previous x 10 with current x 30 gives 27 > 13, so the line runs from
          // x 27 to x 13. Otherwise the ends are trimmed along y.
          if(x - calx > LineChartLayerPlugin.this.gx + calx)
            g.drawLine(x-calx,                   y                                      + cal - i, LineChartLayerPlugin.this.gx + calx,                   LineChartLayerPlugin.this.gy                                      + cal - i);
          else if(y > LineChartLayerPlugin.this.gy)
            g.drawLine(x,                   y                                      + cal - i - calx, LineChartLayerPlugin.this.gx,                   LineChartLayerPlugin.this.gy                                      + cal - i + calx);
          else
            g.drawLine(x,                   y                                      + cal - i + calx, LineChartLayerPlugin.this.gx,                   LineChartLayerPlugin.this.gy                                      + cal - i - calx);
        }
      }
      // Stored whether or not a segment was drawn, so the next call can join to this point.
      LineChartLayerPlugin.this.gx = x;
      LineChartLayerPlugin.this.gy = y;

      /* 点を書く */
      super.paintPlot(g,x,y);
    }
  }
  
  /**
   * Position of the last point painted in the current pass, shared by every RecordPlot of this
   * layer; 0 means there is no previous point.
   */
  private int gx = 0, gy = 0;
  private void initXY()
  {
    gx = 0;
    gy = 0;
  }
  
  /*
   * 画像の取得
   */
  @Override
  public ImageIcon getIcon()
  {
    return icon;
  }
  private ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().getResource("LineChartLayer.gif"));
  
  @Override
  public void paintLayer(Graphics g){
      // Resetting after the pass stops the next repaint from joining its first point to this
      // pass's last point.
      super.paintLayer(g);
      initXY();
  }

  @Override
  protected void setLayerProperties() 
  {
    // Only missing parts are created, so values already present on the dataset are kept.
    PropertiesIF properties = dataset.getProperties();
    if(properties==null)
    {
      properties = new PropertiesTms();
      dataset.setProperties(properties);
      
      // The reduction count and flag are copied only when the properties object is new, and a
      // setter is called only when the preference differs from that new object's value.
      int num = T2Map.properties.getInt(PLOT_REDUCE_NUMBER_STR,REDUCE_PLOT_NUMBER);
      if(num == properties.getDataReductionNum()){}
      else
      {
        properties.setDataReductionNum(num);
      }      
      boolean b = T2Map.properties.getBoolean(PLOT_REDUCE_STR);
      if(b == properties.isDataReduction()){}
      else
      {
        properties.setDataReduction(b);
      }      
      
    }
    SymbolIF symbol = properties.getSymbol();
    if(symbol==null)
    {
      symbol = new SymbolTms();
      properties.setSymbol(symbol);
      
      // Symbol fill, border and size are read from the preferences, with the class defaults passed
      // to getColor and getSize as the second argument.
      properties.getSymbol().setFillColor(getColor(T2Map.properties.getColor(PLOT_COLOR_IN), DEFAULT_PLOT_COLOR_IN));
      properties.getSymbol().setLineColor(getColor(T2Map.properties.getColor(PLOT_COLOR_OUT), DEFAULT_PLOT_COLOR_OUT));
      properties.getSymbol().setSize(getSize(T2Map.properties.getProperty(PLOT_SIZE),DEFAULT_PLOT_SIZE));
    }
    LineIF line = properties.getLine();
    if(line==null)
    {
      line = new LineTms();
      properties.setLine(line);

      properties.getLine().setThin(getSize(T2Map.properties.getProperty(LINE_THICK),DEFAULT_LINE_THICK));
      properties.getLine().setLineColor(getColor(T2Map.properties.getColor(LINE_COLOR), DEFAULT_LINE_COLOR));
    }
  }
}
