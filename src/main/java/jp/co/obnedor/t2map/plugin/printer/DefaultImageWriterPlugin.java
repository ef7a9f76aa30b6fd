/*
 * Writes rendered layer images with ImageIO. A static block collects the lower-cased ImageIO
 * writer format names once, then narrows them to the suffixes listed under a resource key and
 * warns about any that are not supported. Without that key, every ImageIO format is offered.
 * Aliases and descriptions for the file chooser come from per-suffix resource keys.
 */
package jp.co.obnedor.t2map.plugin.printer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.ImageWriterPlugin;
import jp.co.obnedor.t2map.plugin.LayerPainter;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultImageWriterPlugin implements ImageWriterPlugin {

  private static Log log = LogFactory.getLog(DefaultImageWriterPlugin.class);

  private static PluginResourceManager rmgr = PluginResourceManager.getManager(DefaultImageWriterPlugin.class, T2Map.LOCALE);

  /**
   * Suffixes offered to callers; without the resource list this is the same list object as
   * supportSuffixList.
   */
  private static List<String> fileSuffixList;

  /**
   * Each lower-cased ImageIO writer format name, once.
   */
  private static List<String> supportSuffixList;

  static {
    fileSuffixList = new ArrayList<String>();
    supportSuffixList = new ArrayList<String>();
    for (String suffix : ImageIO.getWriterFormatNames()) {
      suffix = suffix.toLowerCase();
      if (supportSuffixList.contains(suffix) == false) {
        supportSuffixList.add(suffix);
      }
    }
    if (rmgr.hasResource("writable.file.suffixes")) {
      for (String suffix : rmgr.getStrings("writable.file.suffixes")) {
        suffix = suffix.toLowerCase();
        if (supportSuffixList.contains(suffix)) {
          if (fileSuffixList.contains(suffix) == false) {
            fileSuffixList.add(suffix);
          }
        }
        else {
          log.warn("'" + suffix + "' not supported.");
        }
      }
    }
    else {
      fileSuffixList = supportSuffixList;
    }
  }

  public String[] getWriterFileSuffixes() {
    return fileSuffixList.toArray(new String[0]);
  }

  /**
   * The suffix itself comes first, followed by any aliases from resources, so the result is never
   * empty.
   */
  public String[] getWriterFileSuffixAliases(String suffix) {
    String key = "file.suffix.alias." + suffix;
    List<String> list = new ArrayList<String>();
    list.add(suffix);
    if (rmgr.hasResource(key)) {
      for (String alias : rmgr.getStrings(key)) {
        list.add(alias);
      }
    }
    return list.toArray(new String[0]);
  }

  /**
   * Null when no description resource exists for the suffix.
   */
  public String getWriterFileDescription(String suffix) {
    String key = "file.description." + suffix;
    String description = null;
    if (rmgr.hasResource(key)) {
      description = rmgr.getString(key);
    }
    return description;
  }

  /**
   * Checks against all ImageIO formats, not just the offered ones, ignoring case.
   */
  public boolean isWritableFileFormat(String suffix) {
    return supportSuffixList.contains(suffix.toLowerCase());
  }

  /**
   * Returns ImageIO.write's result, which is false when no writer handles the format.
   */
  public boolean write(LayerPainter p, String suffix, File file) throws IOException {
    return ImageIO.write(p.getImage(), suffix, file);
  }
}
