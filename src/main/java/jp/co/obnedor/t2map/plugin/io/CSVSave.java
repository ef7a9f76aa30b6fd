/*
 * Saves one dataset to disk as CSV, optionally with a tmm or gtm XML description, all from within
 * the constructor. The constructor shows a save chooser seeded from the remembered current
 * directory and the dataset path, with yes/no radio buttons for the XML file. It then runs
 * SaveProject on a worker behind a progress dialog. SaveProject calls saveDataset, which builds
 * the XML document, writes it through saveTmm when asked, and writes the records through
 * NIHUTimeSpaceCSVIOFilter and saveBytedata. The properties are stored whichever way the dialog
 * ends.
 */
package jp.co.obnedor.t2map.plugin.io;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapProgressBarDialog;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.RecordIOFilterException;
import jp.co.obnedor.t2map.utility.ExtensionFileFilter;
import jp.co.obnedor.t2map.utility.ExtensionFileSaveChooser;
import jp.co.obnedor.t2map.utility.GTM;
import jp.co.obnedor.t2map.utility.TMM;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class CSVSave {
	private static final long serialVersionUID = 1L;

	/** Log */
  private static Log log = LogFactory.getLog(CSVSave.class);

  /** Resource Manager */
  private static PluginResourceManager rmgr = PluginResourceManager.getManager(
      CSVSave.class, T2Map.LOCALE);

  /** JPanel */
  private JPanel jPanel = null;

  /** JLabel */
  private JLabel titleLabel = null;

  /** JRadioButton */
  private JRadioButton yesButton = null;

  /** JRadioButton */
  private JRadioButton noButton = null;

  
  /**
   * Save Dataset
   * 
   * @param dataset
   * @param t2map
   */
  public CSVSave(DatasetIF dataset, T2Map t2map) {
	  String currentDirPath = T2Map.properties
		.getProperty("jp.co.obnedor.t2map.T2Map.CURRENT_DIR");
    // The initial name is the dataset path minus its last four characters, so data.csv becomes
    // data inside the remembered directory; a path shorter than four characters makes substring
    // throw.
    String path = currentDirPath + File.separator + dataset.getPath().substring(0, dataset.getPath().length()-4);
    ExtensionFileSaveChooser chooser = new ExtensionFileSaveChooser(path);
    // Filter
    ExtensionFileFilter filter = new ExtensionFileFilter(rmgr
        .getString("file.filter"));
    chooser.addChoosableFileFilter(filter);
    // set the extra dialog
    JPanel jpanel = getJPanel();
    chooser.setAccessory(jpanel);
    int returnVal = chooser.showSaveDialog(SwingUtilities.getRoot(t2map));
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      Frame frame = (Frame) (SwingUtilities.getRoot(t2map));
      String title = rmgr.getString("progress.title");
      String message = rmgr
          .format("progress.message", file.getAbsolutePath());
      T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(
          frame, true, title, message);
      // The yes button's state decides whether the XML file is written; the chosen file's parent
      // directory and name are passed separately and joined again in saveDataset.
      Callable<Object> c = new SaveProject(dataset, file.getParentFile(), file
          .getName(), yesButton.isSelected());
      FutureTask<Object> f = (FutureTask<Object>) progress.submit(c);
      progress.setVisible(true);

      try {
        // A failure inside the task is logged there and shown in the error dialog here. A cancel
        // is ignored.
        f.get();
      } catch (CancellationException e) {
        ;
      } catch (InterruptedException e) {
        log.fatal(e.getMessage(), e);
      } catch (ExecutionException e) {
        log.fatal(e.getMessage(), e);
        // Only execution failures reach the user, through procError; an interrupt is only logged.
        t2map.procError(e);
      }

    } else {
      // The chooser's current directory is remembered only when the dialog is cancelled.
      T2Map.properties.setProperty(
          "jp.co.obnedor.t2map.T2Map.CURRENT_DIR", chooser
              .getCurrentDirectory().toString());
    }

    try {
      // Runs after both branches, so the properties are stored on every call; store failures are
      // only logged.
      T2Map.properties.store();
    } catch (FileNotFoundException e) {
      log.fatal(e.getMessage(), e);
    } catch (IOException e) {
      log.fatal(e.getMessage(), e);
    }
  }

  /**
   * Saves the dataset in the background
   */
  private class SaveProject implements Callable<Object> {
    private DatasetIF dataset;

    private File base;

    private String relative;

    /**
     * True when the yes button was selected.
     */
    private boolean saveTmm;

    public SaveProject(DatasetIF dataset, File base, String relative,
        boolean saveTmm) {
      super();
      this.dataset = dataset;
      this.base = base;
      this.relative = relative;
      this.saveTmm = saveTmm;
    }

    public Object call() throws Exception {
      saveDataset(dataset, base, relative, saveTmm);
      // The dataset is returned only to give the future a value; the constructor ignores it.
      return dataset;
    }
  }

  /**
   * Save Dataset
   * 
   * @param dataset
   * @param base
   * @param relative
   * @param saveTmm
   */
  private void saveDataset(DatasetIF dataset, File base, String relative,
      boolean saveTmm) throws IOException, RecordIOFilterException {
    boolean doit = true;	
    if (doit) {
      // The XML name is the chosen name with .csv replaced, so out.csv gives out.tmm; replace
      // changes every occurrence, and a name without .csv is used as it is.
      String tmmPath = relative.replace(".csv", ".tmm");
      Document doc = TMM.create(dataset.getTitle(), dataset.getLayerType(),
          dataset, "NIHU TIMESPACE CSV");
      // Project type 1 switches to a gtm name and a GTM document, which also receives that
      // relative name.
      if(T2Map.getProjectType()==1){
    	 tmmPath = relative.replace(".csv", ".gtm");
    	 doc = GTM.create(dataset.getTitle(), dataset.getLayerType(),
        	      dataset, "NIHU TIMESPACE CSV",tmmPath);
      }
      File file = new File(base, tmmPath);
      log.info("SAVE : " + file.getAbsolutePath());
      try {
        // Save TMM
        if (saveTmm) {
          // Written only when yes was chosen, although the document is built in both cases.
          saveTmm(doc, file);
        }
        Record[] records = dataset.getRecords();
        // Save CSV
       
        NIHUTimeSpaceCSVIOFilter filter = new NIHUTimeSpaceCSVIOFilter();
        // The filter derives the CSV file's path from the XML file's absolute path.
        file = new File(filter.getPath(file.getAbsolutePath()));
        if (doit) {
          log.info("SAVE : " + file.getAbsolutePath());
          // The whole CSV is built in memory as bytes and then written in a single call.
          byte[] csv = filter.write(records);
          saveBytedata(csv, file);
        }
      } catch (IOException e) {
        // Both exception types are logged here and rethrown, so the FutureTask reports them to the
        // constructor as ExecutionException.
        log.fatal(e.getMessage(), e);
        throw e;
      } catch (RecordIOFilterException e) {
        log.fatal(e.getMessage(), e);
        throw e;
      }
    }
  }

  /**
   * Save Byte Data
   * 
   * @param data
   * @param file
   * @throws IOException
   */
  private void saveBytedata(byte[] data, File file) throws IOException {
    // Creates or truncates the file; the stream is closed even if the write fails.
    FileOutputStream out = new FileOutputStream(file);
    try {
      out.write(data);
    } finally {
      out.close();
    }
  }

  /**
   * Save TMM
   * 
   * @param doc
   * @param file
   * @throws IOException
   */
  private void saveTmm(final Document doc, File file) throws IOException {
    File parent = file.getParentFile();
    // When the parent directory neither exists nor can be created, nothing is written and no error
    // is raised.
    if (parent.exists() || parent.mkdirs()) {
      DOMImplementation domImpl = new DOMImplementationImpl();
      // Asks the Xerces DOM implementation for the Load and Save 3.0 feature to get a serializer
      // that writes the document to the byte stream.
      DOMImplementationLS domImplLS = (DOMImplementationLS) domImpl.getFeature(
          "LS", "3.0");
      LSOutput lsOutput = domImplLS.createLSOutput();
      LSSerializer lsSerializer = domImplLS.createLSSerializer();
      FileOutputStream fos = new FileOutputStream(file);
      try {
        lsOutput.setByteStream(fos);
        lsSerializer.write(doc, lsOutput);
      } finally {
        fos.close();
      }
    }
  }

  /**
   * This method initializes jPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanel() {
    // Built once; the label spans both columns of row 0, and the yes and no buttons sit side by
    // side in row 1.
    if (jPanel == null) {
      GridBagConstraints noButtonConstraints = new GridBagConstraints();
      noButtonConstraints.gridx = 1;
      noButtonConstraints.gridy = 1;
      GridBagConstraints yesButtonConstraints = new GridBagConstraints();
      yesButtonConstraints.gridx = 0;
      yesButtonConstraints.ipadx = 15;
      yesButtonConstraints.fill = GridBagConstraints.BOTH;
      yesButtonConstraints.gridy = 1;
      GridBagConstraints titleConstraints = new GridBagConstraints();
      titleConstraints.fill = GridBagConstraints.BOTH;
      titleConstraints.gridy = 0;
      titleConstraints.gridwidth = 2;
      titleConstraints.gridx = 0;
      jPanel = new JPanel();
      jPanel.setLayout(new GridBagLayout());
      jPanel.add(getJLabel(), titleConstraints);
      jPanel.add(getJRadioButton(), yesButtonConstraints);
      jPanel.add(getJRadioButton1(), noButtonConstraints);
      ButtonGroup group = new ButtonGroup();
      // No is selected in advance, so the XML file is skipped unless the user picks yes.
      getJRadioButton1().setSelected(true);
      group.add(getJRadioButton());
      group.add(getJRadioButton1());
    }
    return jPanel;
  }

  /**
   * This method initializes titleLabel
   * 
   * @return javax.swing.JLabel
   */
  private JLabel getJLabel() {
    if (titleLabel == null) {
      titleLabel = new JLabel();
  	// The label names the file kind, gtm for project type 1 and tmm otherwise, through the
  	// resource pattern.
  	String datasetType = "tmm";
  	if(T2Map.getProjectType()==1){
  		datasetType = "gtm";
  	}
      titleLabel.setText(rmgr.format("tmmfile.output.title",datasetType));
      // The background colour has zero alpha, so it is fully transparent.
      titleLabel.setBackground(new Color(0, 0, 0, 0));
    }
    return titleLabel;
  }

  /**
   * This method initializes yesButton
   * 
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJRadioButton() {
    if (yesButton == null) {
      yesButton = new JRadioButton();
      yesButton.setText(rmgr.getString("tmmfile.output.yes"));
    }
    return yesButton;
  }

  /**
   * This method initializes noButton
   * 
   * @return javax.swing.JRadioButton
   */
  private JRadioButton getJRadioButton1() {
    if (noButton == null) {
      noButton = new JRadioButton();
      noButton.setText(rmgr.getString("tmmfile.output.no"));
    }
    return noButton;
  }
}
