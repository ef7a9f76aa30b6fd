/*
 * Base for image output plugins: it keeps the application window passed in at start-up and leaves
 * every output operation abstract. initPlugin(T2Map) must run before getT2Map is used, because the
 * field stays null until then.
 */
package jp.co.obnedor.t2map.plugin.printer;

import java.awt.Dimension;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.ImageOutputPlugin;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.time.TimeAxisIF;

public abstract class AbstractImageOutputPlugin implements ImageOutputPlugin {

  private T2Map t2map;

  public void initPlugin(T2Map t2map) {
    this.t2map = t2map;
    initPlugin();
  }

  /**
   * Subclass set-up hook, called only after the window field is stored, so implementations may
   * already use getT2Map.
   */
  protected abstract void initPlugin();

  protected T2Map getT2Map() {
    return this.t2map;
  }

  public abstract void output();

  public abstract LayerData[] getLayerDatas();

  public abstract TimeAxisIF getTimeAxisData();

  public abstract String[] getWriterFileSuffixes();

  public abstract Dimension getLayerViewSize();

  public abstract boolean printImage(TimeAxisIF time, LayerData[] layers);

  public abstract boolean writeImageFile(TimeAxisIF time, LayerData[] layers, String fileType);

  public abstract boolean copyToClipboard(TimeAxisIF time, LayerData[] layers);

  public abstract void previewImage(TimeAxisIF time, LayerData[] layers);
}
