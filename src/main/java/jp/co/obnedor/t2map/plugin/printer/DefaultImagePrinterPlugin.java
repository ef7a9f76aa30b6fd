/*
 * Prints a rendered layer image through the Java Print Service, splitting it over as many pages as
 * needed. print(LayerPainter) stores the image, lets the user pick a service in a dialog and
 * submits this object as a Printable document. The print system then calls print(Graphics,
 * PageFormat, int) page by page; on the first call it cuts the image into page-sized tiles, and
 * once an index runs past the last tile it clears them. Job events are only logged.
 */
package jp.co.obnedor.t2map.plugin.printer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.ImagePrinterPlugin;
import jp.co.obnedor.t2map.plugin.LayerPainter;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultImagePrinterPlugin implements ImagePrinterPlugin, Printable, PrintJobListener {

  private static Log log = LogFactory.getLog(DefaultImagePrinterPlugin.class);

  private static PluginResourceManager rmgr = PluginResourceManager.getManager(DefaultImagePrinterPlugin.class, T2Map.LOCALE);

  /**
   * Documents are submitted as a Printable, so services are looked up for this flavor.
   */
  public static final DocFlavor DEFAULT_FLAVOR = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

  /**
   * Image for the current job, replaced by each print(LayerPainter) call.
   */
  private BufferedImage layerImage = null;

  /**
   * Page tiles in page index order, built from the first PageFormat seen; an empty list means they
   * are not yet computed.
   */
  private List<Rectangle> clipList = new ArrayList<Rectangle>();

  /**
   * Returns false when the user cancels the service dialog, and true once the job is submitted,
   * which does not mean printing has finished. setLayerImage clears old tiles, so page calls
   * recompute them for the new image and paper.
   */
  public boolean print(LayerPainter p) throws PrintException {
    boolean result = false;
    setLayerImage(p.getImage());
    PrintRequestAttributeSet attr = getAttributeSet();
    PrintService service = setUp(attr);
    if (service != null) {
      DocPrintJob job = service.createPrintJob();
      Doc doc = new SimpleDoc(this, getFlavor(), new HashDocAttributeSet());
      job.addPrintJobListener(this);
      job.print(doc, attr);
      result = true;
    }
    return result;
  }

  /**
   * True only if at least one service supports the Printable flavor and each of them supports page
   * orientation; the loop stops at the first that does not.
   */
  public boolean isPrintEnabled() {
    boolean result = false;
    DocFlavor flv = getFlavor();
    PrintRequestAttributeSet attr = getAttributeSet();
    PrintService[] services = PrintServiceLookup.lookupPrintServices(flv, attr);
    if ((services != null) && (services.length > 0)) {
      result = true;
      // every service must support page orientation
      for (PrintService service : services) {
        result = service.isAttributeCategorySupported(OrientationRequested.class);
        if (result == false) {
          log.warn("Printer not support attribute.");
          break;
        }
      }
    }
    return result;
  }

  /**
   * Centre of the screen shifted by offsets read from resources; used as the print dialog's
   * position.
   */
  private Point getDialogLocation() {
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    Point p = new Point(d.width / 2, d.height / 2);
    p.translate(rmgr.getInt("location.translate.x"), rmgr.getInt("location.translate.y"));
    return p;
  }

  private DocFlavor getFlavor() {
    return DEFAULT_FLAVOR;
  }

  private PrintRequestAttributeSet getAttributeSet() {
    return new HashPrintRequestAttributeSet();
  }

  /**
   * Offers the services sorted by name, with the platform default preselected; returns null if the
   * user cancels. Services with the same name collapse into one, and the last one found wins.
   */
  private PrintService setUp(PrintRequestAttributeSet attr) {
    Point p = getDialogLocation();
    DocFlavor flv = getFlavor();
    PrintService[] services = PrintServiceLookup.lookupPrintServices(flv, attr);
    if (services != null) {
      // sort services by name
      TreeMap<String, PrintService> map = new TreeMap<String, PrintService>();
      for (PrintService s : services) {
        map.put(s.getName(), s);
      }
      services = map.values().toArray(new PrintService[0]);
    }
    return ServiceUI.printDialog(null, p.x, p.y, services, PrintServiceLookup.lookupDefaultPrintService(), flv, attr);
  }

  /**
   * The tile layout comes from the imageable area of the first PageFormat, and each tile is drawn
   * at the imageable origin. An index past the last tile clears the tiles and returns
   * NO_SUCH_PAGE, which ends the job.
   */
  @Override
  public int print(Graphics g, PageFormat format, int index) throws PrinterException {
    int sts = Printable.NO_SUCH_PAGE;
    if (isEmptyClipImage()) {
      Dimension d = new Dimension();
      d.setSize(format.getImageableWidth(), format.getImageableHeight());
      setClipImage(d);
    }
    if (index < getClipImageSize()) {
      BufferedImage img = getClipImage(index);
      if (img != null) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.translate(format.getImageableX(), format.getImageableY());
        g2d.drawImage(img, 0, 0, null);
        sts = Printable.PAGE_EXISTS;
      }
    }
    else {
      clearClipImage();
    }
    return sts;
  }

  private void setLayerImage(BufferedImage img) {
    clearClipImage();
    this.layerImage = img;
  }

  /**
   * getSubimage shares the layer image's pixels rather than copying them.
   */
  private BufferedImage getClipImage(int pageIndex) {
    BufferedImage img = null;
    if (pageIndex < this.clipList.size()) {
      Rectangle r = this.clipList.get(pageIndex);
      if (r != null) {
        img = this.layerImage.getSubimage(r.x, r.y, r.width, r.height);
      }
    }
    return img;
  }

  // splits the layer image into page-sized tiles, column by column
  private void setClipImage(Dimension d) {
    // Runs once per image, while the list is empty. The inner loop walks down one column of
    // page-high tiles, clipping each to the image, and the outer loop moves one page width right
    // and back to the top. Example: a 1000x700 image with a 600x500 page gives (0,0,600,500),
    // (0,500,600,200), (600,0,400,500), (600,500,400,200).
    if ((this.layerImage != null) && this.clipList.isEmpty()) {
      Point p = new Point();
      Rectangle clip = new Rectangle(p, d);
      Rectangle rect = new Rectangle(0, 0, this.layerImage.getWidth(), this.layerImage.getHeight());
      while (rect.contains(p)) {
        while (rect.contains(p)) {
          this.clipList.add(clip.intersection(rect));
          p.setLocation(clip.getX(), p.getY() + clip.getHeight());
          clip.setLocation(p);
        }
        p.setLocation(p.getX() + clip.getWidth(), 0);
        clip.setLocation(p);
      }
      log.debug("PaperArea=" + d + " : PrintArea=" + this.clipList);
    }
  }

  private int getClipImageSize() {
    return this.clipList.size();
  }

  private boolean isEmptyClipImage() {
    return this.clipList.isEmpty();
  }

  private void clearClipImage() {
    this.clipList.clear();
  }

  /**
   * Listener callbacks only log; they leave the stored image and tiles unchanged.
   */
  @Override
  public void printDataTransferCompleted(PrintJobEvent pje) {
    log.info("Print data transfer conpleted.");
  }

  @Override
  public void printJobCanceled(PrintJobEvent pje) {
    log.warn("Print job canceled.");
  }

  @Override
  public void printJobCompleted(PrintJobEvent pje) {
    log.info("Print job completed.");
  }

  @Override
  public void printJobFailed(PrintJobEvent pje) {
    log.error("Print job failed.");
  }

  @Override
  public void printJobNoMoreEvents(PrintJobEvent pje) {
    log.debug("Print job no more events.");
  }

  @Override
  public void printJobRequiresAttention(PrintJobEvent pje) {
    log.warn("Print job requires attention.");
  }
}
