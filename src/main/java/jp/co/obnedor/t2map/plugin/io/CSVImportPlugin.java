/*
 * Imports a CSV file as one dataset into the map application. The no-argument open shows a file
 * chooser with an accessory panel for the dataset name, layer type and character encoding. It then
 * hands those choices to open(File, ...), which loads the file on a worker, through LoadProject,
 * behind a progress dialog. The loaded dataset is added to the current project, or wrapped in a
 * new project of the current project type. The layers map is shared state: building the layer
 * combo box fills it, and LoadProject reads it to turn the chosen display name into a layer plugin
 * name, so the panel must be built before a load.
 */
package jp.co.obnedor.t2map.plugin.io;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapFileChooser;
import jp.co.obnedor.t2map.T2MapProgressBarDialog;
import jp.co.obnedor.t2map.data.DatasetException;
import jp.co.obnedor.t2map.data.DatasetGtm;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.DatasetTmm;
import jp.co.obnedor.t2map.data.ProjectException;
import jp.co.obnedor.t2map.data.ProjectGts;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.ProjectTms;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.ImportPlugin;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.OpenPluginException;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginManagerException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.utility.ExtensionFileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVImportPlugin extends ImportPlugin {
  /** Log */
  private static Log log = LogFactory.getLog(CSVImportPlugin.class);

  /** Resource Manager */
  private static PluginResourceManager rmgr = PluginResourceManager.getManager(
      CSVImportPlugin.class, T2Map.LOCALE);

  /** JPanel */
  private JPanel jPanel = null;

  /** JLabel */
  private JLabel datasetLabel = null;

  /** JTextField */
  private JTextField datasetNameField = null;

  /** JLabel */
  private JLabel layerTypeLabel = null;

  /** JLabel */
  private JLabel encodeLabel = null;

  /** JComboBox */
  private JComboBox layerComboBox = null;

  /** JComboBox */
  private JComboBox encodeComboBox = null;

  /**
   * Open Files
   * 
   * @see jp.co.obnedor.t2map.plugin.ImportPlugin#open()
   */
  @Override
  public ProjectIF open() throws OpenPluginException {
    log.debug("Import Records from CSV file.");

    ProjectIF project = null;

    // Getting the file.
    UIManager.put("FileChooser.readOnly", Boolean.TRUE);
    // The chooser is created after FileChooser.readOnly is set so that it picks up the flag; the
    // finally below resets the flag to FALSE once the chosen file has been handled.
    JFileChooser chooser = new T2MapFileChooser();
    // Filter
    ExtensionFileFilter filter = new ExtensionFileFilter(rmgr
        .getString("file.filter"));
    chooser.setFileFilter(filter);
    // set the extra dialog
    JPanel jpanel = getJPanel();
    // getJPanel builds the accessory only once and then reuses it, and building it fills the
    // layers map that LoadProject reads later.
    chooser.setAccessory(jpanel);

    // Action
    int returnVal = chooser.showOpenDialog(getParentComponent());
    try {
      // Any other return value, such as a cancel, skips the import and the method returns null.
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        // The layer type is passed as the selected combo item, which is a display name from
        // layer.getName(); the selected encoding item is turned into a string.
        project = open(chooser.getSelectedFile(), datasetNameField.getText(),
            layerComboBox.getSelectedItem(), encodeComboBox.getSelectedItem()
                .toString());
      }
    } finally {
      UIManager.put("FileChooser.readOnly", Boolean.FALSE);
    }

    return project;
  }

  /**
   * Open CSV Import
   * 
   * @param file
   * @param title
   * @param layertype
   * @param code
   * @return
   */
  public ProjectIF open(final File file, String title, Object layertype,
      String code) throws OpenPluginException {
    // A value of -1 means no project type has been set yet; it is then fixed to 1, the type that
    // builds DatasetGtm and ProjectGts here and in LoadProject.
    int ptype = T2Map.getProjectType();
    if (ptype == -1) {
      T2Map.setProjectType(1);
      ptype = 1;

    }
    Frame frame = (Frame) (SwingUtilities.getRoot(getParentComponent()));
    final String dtitle = rmgr.getString("progress.title");
    String dmessage = rmgr.format("progress.message", file.getAbsolutePath());
    // The worker is submitted before the dialog is shown, and f.get() is called only after
    // setVisible returns.
    T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(
        frame, true, dtitle, dmessage);
    Callable<Object> c = new LoadProject(file, title, layertype, code);
    FutureTask<Object> f = (FutureTask<Object>) progress.submit(c);
    progress.setVisible(true);
    T2Map tmap = getParentComponent();
    DatasetIF ds = null;
    ProjectIF project = null;
    try {
      // Blocks until LoadProject finishes; an exception thrown inside it arrives here as
      // ExecutionException and is rethrown as OpenPluginException.
      ds = (DatasetIF) f.get();

      // With a project already open, the dataset is appended to it. A ProjectException ends the
      // import with an error.
      if (tmap.getProject() != null) {
        project = tmap.getProject();
        try {
          project.addDataset(ds);
        } catch (ProjectException e) {
          throw new OpenPluginException(e.getMessage(), e);
        }
        tmap.updateProject(project);
      } else {
        DatasetIF[] datasets = null;
        // ptype is the value read on entry. Type 0 wraps the dataset in a one-element DatasetTmm
        // array for ProjectTms, and type 1 in a DatasetGtm array for ProjectGts. The runtime class
        // of ds must match the array type, or the store throws ArrayStoreException.
        if (ptype == 0) {
          datasets = new DatasetTmm[1];
          datasets[0] = ds;
          project = new ProjectTms(datasets);
        } else if (ptype == 1) {
          datasets = new DatasetGtm[1];
          datasets[0] = ds;
          project = new ProjectGts(datasets);
        }
        tmap.setProject(project);
      }
    } catch (InterruptedException e) {
      throw new OpenPluginException(e.getMessage(), e);
    } catch (ExecutionException e) {
      throw new OpenPluginException(e.getMessage(), e);
    } catch (CancellationException e) {
      // A cancelled load leaves project null, so the caller gets null and the open project is left
      // untouched.
      ;
    }
    return project;
  }

  /**
   * Loads the CSV file into a dataset
   */
  private class LoadProject implements Callable<Object> {
    private File file;

    private String title;

    /**
     * Combo item whose toString() is a key of the layers map.
     */
    private Object layertype;

    /**
     * Character encoding name passed to getRecords.
     */
    private String code;

    public LoadProject(File file, String title, Object layertype, String code) {
      super();
      this.file = file;
      this.title = title;
      this.layertype = layertype;
      this.code = code;
    }

    public Object call() throws Exception {
      // Parsing is done by the inherited getRecords, using the NIHU TIMESPACE CSV format name and
      // the chosen encoding.
      Record[] records = getRecords(file.getPath(), "NIHU TIMESPACE CSV", code);
      DatasetIF ds = null;
      try {
        // The project type is read again here, on the worker thread; a type other than 0 or 1
        // builds no dataset, and null is returned.
        int ptype = T2Map.getProjectType();
        if (ptype == 0) {
          // layers.get turns the chosen display name into the layer plugin's registry name; a name
          // not in the map yields null.
          ds = new DatasetTmm(title, layers.get(layertype.toString()),
              "NIHU TIMESPACE CSV", records);
        } else if (ptype == 1) {
          ds = new DatasetGtm(title, layers.get(layertype.toString()),
              "NIHU TIMESPACE CSV", records);
        }
      } catch (DatasetException e) {
        // The error is logged and rethrown; FutureTask wraps it, so open(File, ...) sees it as an
        // ExecutionException.
        log.fatal("File Import Error", e);
        throw new OpenPluginException("File Import Error", e);
      }
      return ds;
    }
  }

  /**
   * Get Records Input Stream
   * 
   * @see jp.co.obnedor.t2map.plugin.ImportPlugin#getRecordsInputStream(java.lang.String)
   */
  @Override
  public InputStream getRecordsInputStream(String path)
      throws OpenPluginException {
    // The path is opened as a plain file; a missing file becomes an OpenPluginException that
    // carries the original message.
    return getFileInputStream(path);
  }

  /**
   * Get File Input Stream
   * 
   * @param path
   * @return
   * @throws OpenPluginException
   */
  private InputStream getFileInputStream(String path)
      throws OpenPluginException {
    InputStream is = null;
    try {
      is = new FileInputStream(path);
    } catch (FileNotFoundException e) {
      throw new OpenPluginException(e.getMessage(), e);
    }
    return is;
  }

  /**
   * This method initializes jPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanel() {
    if (jPanel == null) {
      // The panel is a single column: dataset label at row 0, name field at row 1, layer label at
      // row 2, layer combo at row 3, encoding label at row 4 and encoding combo at row 5. The
      // 20-pixel top insets separate the three groups.
      GridBagConstraints encodeComboConstraints = new GridBagConstraints();
      encodeComboConstraints.fill = GridBagConstraints.VERTICAL;
      encodeComboConstraints.gridy = 5;
      encodeComboConstraints.weightx = 1.0;
      encodeComboConstraints.insets = new Insets(0, 5, 0, 0);
      encodeComboConstraints.anchor = GridBagConstraints.WEST;
      encodeComboConstraints.ipadx = 30;
      encodeComboConstraints.gridx = 0;
      GridBagConstraints layerComboConstraints = new GridBagConstraints();
      layerComboConstraints.fill = GridBagConstraints.VERTICAL;
      layerComboConstraints.gridy = 3;
      layerComboConstraints.weightx = 1.0;
      layerComboConstraints.insets = new Insets(0, 5, 0, 0);
      layerComboConstraints.anchor = GridBagConstraints.WEST;
      layerComboConstraints.ipadx = 30;
      layerComboConstraints.gridx = 0;
      GridBagConstraints encodeLabelConstraints = new GridBagConstraints();
      encodeLabelConstraints.gridx = 0;
      encodeLabelConstraints.anchor = GridBagConstraints.WEST;
      encodeLabelConstraints.insets = new Insets(20, 5, 0, 0);
      encodeLabelConstraints.gridy = 4;
      encodeLabel = new JLabel();
      encodeLabel.setText(rmgr.getString("char.encode.title"));
      GridBagConstraints layerTypeLabelConstraints = new GridBagConstraints();
      layerTypeLabelConstraints.gridx = 0;
      layerTypeLabelConstraints.anchor = GridBagConstraints.SOUTHWEST;
      layerTypeLabelConstraints.ipadx = 0;
      layerTypeLabelConstraints.ipady = 0;
      layerTypeLabelConstraints.weighty = 0.0D;
      layerTypeLabelConstraints.insets = new Insets(20, 5, 0, 0);
      layerTypeLabelConstraints.gridy = 2;
      layerTypeLabel = new JLabel();
      layerTypeLabel.setText(rmgr.getString("layer.type.title"));
      GridBagConstraints datasetNameConstraints = new GridBagConstraints();
      datasetNameConstraints.fill = GridBagConstraints.VERTICAL;
      datasetNameConstraints.gridy = 1;
      datasetNameConstraints.weightx = 1.0;
      datasetNameConstraints.gridwidth = 2;
      datasetNameConstraints.ipadx = 30;
      datasetNameConstraints.insets = new Insets(0, 5, 0, 0);
      datasetNameConstraints.anchor = GridBagConstraints.WEST;
      datasetNameConstraints.gridx = 0;
      GridBagConstraints datasetLabelConstraints = new GridBagConstraints();
      datasetLabelConstraints.gridx = 0;
      datasetLabelConstraints.insets = new Insets(0, 5, 0, 0);
      datasetLabelConstraints.anchor = GridBagConstraints.WEST;
      datasetLabelConstraints.gridy = 0;
      datasetLabel = new JLabel();
      datasetLabel.setText(rmgr.getString("dataset.title"));
      jPanel = new JPanel();
      jPanel.setLayout(new GridBagLayout());
      jPanel.setSize(new Dimension(190, 187));
      jPanel.add(datasetLabel, datasetLabelConstraints);
      jPanel.add(getJTextField(), datasetNameConstraints);
      jPanel.add(layerTypeLabel, layerTypeLabelConstraints);
      jPanel.add(encodeLabel, encodeLabelConstraints);
      jPanel.add(getJComboBox(), layerComboConstraints);
      jPanel.add(getJComboBox1(), encodeComboConstraints);
      
    }
    return jPanel;
  }

  /**
   * This method initializes datasetNameField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getJTextField() {
    if (datasetNameField == null) {
      datasetNameField = new JTextField();
      // The default dataset name comes from the resource bundle.
      datasetNameField.setText(rmgr.getString("dataset.name"));
    }
    return datasetNameField;
  }

  /**
   * This method initializes layerComboBox
   * 
   * @return javax.swing.JComboBox
   */
  private JComboBox getJComboBox() {
    // Each call asks the plugin manager for every registered LayerPlugin and instantiates it. It
    // maps the plugin's display name to its registry name in layers, so a later plugin with the
    // same display name overwrites the earlier entry. A plugin that fails to instantiate is
    // skipped after its stack trace is printed.
    ArrayList<String> combodata = new ArrayList<String>();
    PluginManager pm = this.getPlugins();
    ArrayList<Hashtable<String, String>> plugins = pm.getPlugins("LayerPlugin");
    for (int j = 0; j < plugins.size(); j++) {
      LayerPlugin layer;
      try {
        layer = (LayerPlugin) pm.newInstance(plugins.get(j).get("class"));
        layers.put(layer.getName(), plugins.get(j).get("name"));
        combodata.add(layer.getName());
      } catch (PluginManagerException e) {
        e.printStackTrace();
      }
    }
    DefaultComboBoxModel model = new DefaultComboBoxModel(combodata.toArray());
    // The combo box is created only once, holding the model built on the first call.
    if (layerComboBox == null) {
      layerComboBox = new JComboBox(model);
    }
    return layerComboBox;
  }

  /**
   * Maps a layer display name to its plugin registry name, kept sorted by display name as a
   * TreeMap; getJComboBox fills it and LoadProject reads it.
   */
  private Map<String, String> layers = new TreeMap<String, String>();

  /**
   * This method initializes encodeComboBox
   * 
   * @return javax.swing.JComboBox
   */
  private JComboBox getJComboBox1() {
    ArrayList combodata = new ArrayList();
    // こちらは設定ファイルから取得。
    String[] encodings = rmgr.getString("char.encodings").split(",", -2);
    // split with a negative limit keeps trailing empty entries, so "UTF-8,EUC-JP," yields three
    // items, the last one empty.
    for (int i = 0; i < encodings.length; i++) {
       combodata.add(encodings[i]);
    }
    DefaultComboBoxModel model = new DefaultComboBoxModel(combodata.toArray());
    if (encodeComboBox == null) {
      encodeComboBox = new JComboBox(model);
    }
    return encodeComboBox;
  }
}
