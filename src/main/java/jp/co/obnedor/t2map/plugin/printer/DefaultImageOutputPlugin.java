/*
 * Drives image export from the application window: output() opens a dialog that is given this
 * plugin, and the dialog's actions land in printImage, writeImageFile, copyToClipboard or
 * previewImage. Printer and writer plugins are loaded once in initPlugin from the plugin manager's
 * entries. Each action renders the chosen time and layers through a new DefaultLayerPainter and
 * hands the picture to a printer, a writer, the system clipboard or a preview window. Problems are
 * reported to the user in message boxes built from localized resource keys.
 */
package jp.co.obnedor.t2map.plugin.printer;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.print.PrintException;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapFileChooser;
import jp.co.obnedor.t2map.plugin.ImagePrinterPlugin;
import jp.co.obnedor.t2map.plugin.ImageWriterPlugin;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.LayerPainter;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginManagerException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.analyzer.DatasetList;
import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.utility.ExtensionFileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultImageOutputPlugin extends AbstractImageOutputPlugin {

  private static Log log = LogFactory.getLog(DefaultImageOutputPlugin.class);

  private static PluginResourceManager rmgr = PluginResourceManager.getManager(DefaultImageOutputPlugin.class, T2Map.LOCALE);

  /**
   * Printer plugins in the plugin manager's order; printImage uses only the first.
   */
  private List<ImagePrinterPlugin> printerList;

  /**
   * Writer plugins; writeImageFile picks the first that accepts the requested format, and
   * getWriterFileSuffixes merges the suffixes of all of them.
   */
  private List<ImageWriterPlugin> writerList;

  /**
   * Last dialog opened by output(); previewImage uses it as the preview's owner, so it is still
   * null if no output dialog has been opened.
   */
  private JDialog dialog;

  protected void initPlugin() {
    this.printerList = loadPlugin(ImagePrinterPlugin.class, rmgr.getString("plugin.printer.type"));
    this.writerList = loadPlugin(ImageWriterPlugin.class, rmgr.getString("plugin.writer.type"));
  }

  /**
   * Instantiates each entry of the given plugin type whose "class" value is set and keeps only
   * objects of the requested interface. An entry that fails to instantiate is logged and skipped,
   * and an object of another type is dropped without a message, so the result may be empty.
   */
  private <T> List<T> loadPlugin(Class<T> clazz, String pluginType) {
    PluginManager pm = T2Map.getPluginManager();
    List<T> list = new ArrayList<T>();
    for (Hashtable<String, String> entry : pm.getPlugins(pluginType)) {
      Object classvalue = entry.get("class");
      if (classvalue != null) {
        try {
          Object plugin = pm.newInstance(classvalue.toString());
          if (clazz.isInstance(plugin)) {
            list.add(clazz.cast(plugin));
          }
        }
        catch (PluginManagerException e) {
          log.error(e, e);
        }
      }
    }
    return list;
  }

  /**
   * With no open project, only a warning is shown and no dialog is created.
   */
  public void output() {
    if (getT2Map().getProject() != null) {
      // the dialog reads the project's layers and range, so it is built here
      this.dialog = new ImageOutputDialog(getT2Map(), this);
      this.dialog.setVisible(true);
    }
    else {
      showDialog(JOptionPane.WARNING_MESSAGE, "output.title", "output.noproject.message");
    }
  }

  public LayerData[] getLayerDatas() {
    return DatasetList.getArray(getT2Map().getProject(), getT2Map().getLayerPanel());
  }

  public TimeAxisIF getTimeAxisData() {
    return getT2Map().getTimeAxisData();
  }

  /**
   * Concatenates the suffixes of all writers in list order; a writer returning null adds nothing,
   * and duplicates across writers are kept.
   */
  public String[] getWriterFileSuffixes() {
    List<String> list = new ArrayList<String>();
    for (ImageWriterPlugin writer : this.writerList) {
      String[] strs = writer.getWriterFileSuffixes();
      if (strs != null) {
        for (String suffix : strs) {
          list.add(suffix);
        }
      }
    }
    return list.toArray(new String[0]);
  }

  public Dimension getLayerViewSize() {
    return getT2Map().getLayerPanel().getSize();
  }

  /**
   * Returns the printer's own result. A PrintException, a printer with no usable service and a
   * missing printer plugin each show their own error message and return false.
   */
  public boolean printImage(TimeAxisIF time, LayerData[] layers) {
    boolean result = false;
    ImagePrinterPlugin printer = null;
    // only the first registered printer is used
    for (ImagePrinterPlugin entry : this.printerList) {
      printer = entry;
      break;
    }
    if (printer != null) {
      if (printer.isPrintEnabled()) {
        LayerPainter painter = new DefaultLayerPainter(time, layers, T2Map.getPluginManager());
        try {
          result = printer.print(painter);
        }
        catch (PrintException e) {
          showDialog("print.title", "print.error.message", e);
          log.error(e, e);
        }
      }
      else {
        showDialog("print.title", "print.noservice.message");
      }
    }
    else {
      showDialog("print.title", "print.noplugin.message");
    }
    return result;
  }

  /**
   * Finds the first writer that accepts fileType, asks for a target file, then renders and writes.
   * A cancelled file chooser returns false with no message, while an IOException or a false write
   * result both end in the file error message naming the file.
   */
  public boolean writeImageFile(TimeAxisIF time, LayerData[] layers, String fileType) {
    boolean result = false;
    ImageWriterPlugin writer = null;
    for (ImageWriterPlugin entry : this.writerList) {
      if (entry.isWritableFileFormat(fileType)) {
        writer = entry;
        break;
      }
    }
    if (writer != null) {
      File file = getSaveFile(writer, fileType);
      if (file != null) {
        LayerPainter painter = new DefaultLayerPainter(time, layers, T2Map.getPluginManager());
        try {
          result = writer.write(painter, fileType, file);
        }
        catch (IOException e) {
          log.error(e, e);
        }
        if (result == false) {
          showDialog("file.title", "file.error.message", file);
        }
      }
    }
    else {
      showDialog("file.title", "file.noplugin.message");
      log.warn("Can't get " + fileType + " writer plugin.");
    }
    return result;
  }

  /**
   * Always returns true; the rendered image is wrapped by TransferableDataHandler, and the
   * application window is passed as the clipboard owner.
   */
  public boolean copyToClipboard(TimeAxisIF time, LayerData[] layers) {
    LayerPainter p = new DefaultLayerPainter(time, layers, T2Map.getPluginManager());
    Toolkit.getDefaultToolkit()
        .getSystemClipboard()
        .setContents(TransferableDataHandler.getImage(p.getImage()), getT2Map());
    return true;
  }

  /**
   * The preview dialog is sized to the current layer view, not to the image.
   */
  public void previewImage(TimeAxisIF time, LayerData[] layers) {
    LayerPainter p = new DefaultLayerPainter(time, layers, T2Map.getPluginManager());
    JDialog d = new ImagePreviewDialog(this.dialog, p.getImage());
    d.setSize(getLayerViewSize());
    d.setVisible(true);
  }

  /**
   * Shows the save dialog repeatedly until the user accepts a file or cancels; returns null on
   * cancel.
   */
  private File getSaveFile(ImageWriterPlugin writer, String fileType) {
    File saveFile = null;
    JFileChooser fc = new T2MapFileChooser();
    String[] suffixs = writer.getWriterFileSuffixAliases(fileType);
    String description = writer.getWriterFileDescription(fileType);
    fc.setFileFilter(new ExtensionFileFilter(suffixs, description));
    while ((saveFile == null) && (fc.showSaveDialog(getT2Map()) == JFileChooser.APPROVE_OPTION)) {
      saveFile = fc.getSelectedFile();
      // append the format suffix when the name has no extension
      if (saveFile.getName().lastIndexOf('.') <= 0) {
        // For a bare name getParent() is null, and File(String, String) then resolves the child
        // name alone.
        saveFile = new File(saveFile.getParent(), saveFile.getName() + "." + fileType);
      }
      if (saveFile.exists()) {
        int rval = JOptionPane.showConfirmDialog(getT2Map(), rmgr.format("file.overwrite.message", saveFile),
            rmgr.getString("file.title"), JOptionPane.YES_NO_OPTION);
        // Declining the overwrite clears saveFile, so the loop shows the chooser again.
        if (rval != JOptionPane.YES_OPTION) {
          saveFile = null;
        }
      }
    }
    return saveFile;
  }

  private void showDialog(String titlekey, String messagekey, Object... args) {
    showDialog(JOptionPane.ERROR_MESSAGE, titlekey, messagekey, args);
  }

  /**
   * The title is looked up by key and the message key is formatted with args before a modal box is
   * shown over the main window.
   */
  private void showDialog(int messageType, String titlekey, String messagekey, Object... args) {
    String title = rmgr.getString(titlekey);
    String message = rmgr.format(messagekey, args);
    JOptionPane.showMessageDialog(getT2Map(), message, title, messageType);
  }
}
