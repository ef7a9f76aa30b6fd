/*
 * Imports a GTM file as a dataset, and either adds it to the open project or starts a new GTS
 * project with it. open shows a read-only chooser with an extension filter read from the
 * resources, and open(File) runs LoadProject on a modal progress dialog. LoadProject builds an
 * empty dataset with newDataset, names it with newDatasetName, and loads it through a new
 * FileOpenPlugin, so that plugin's stream methods read the file. Once the task returns, open(File)
 * adds the dataset to the current project or builds a new one with newProject, and passes the
 * result to T2Map.
 */
package jp.co.obnedor.t2map.plugin.io;

import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapFileChooser;
import jp.co.obnedor.t2map.T2MapProgressBarDialog;
import jp.co.obnedor.t2map.data.DatasetException;
import jp.co.obnedor.t2map.data.DatasetGtm;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectException;
import jp.co.obnedor.t2map.data.ProjectGts;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.plugin.ImportPlugin;
import jp.co.obnedor.t2map.plugin.OpenPlugin;
import jp.co.obnedor.t2map.plugin.OpenPluginException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.utility.ExtensionFileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ImportGeographicalTimespaceデータ
 */
public class GTMImportPlugin extends ImportPlugin {
    /** Logger */
    private static Log log = LogFactory.getLog(GTMImportPlugin.class);
    /** リソースマネージャ **/
    private PluginResourceManager rmgr = PluginResourceManager.getManager(getClass(), T2Map.LOCALE);
    
    /**
     * オープン処理 ファイル選択ダイアログを表示後、ファイル展開処理を行う
     * 
     * @exception OpenPluginException
     *                オープンプラグイン例外
     * @see jp.co.obnedor.t2map.plugin.OpenPlugin#open()
     */
    public ProjectIF open() throws OpenPluginException {
    	log.debug("Import Records from GTM file.");

        ProjectIF project = null;
    	
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);

	    T2MapFileChooser chooser = new T2MapFileChooser();
        // The extension accepted by the filter is read from the plugin resources.
        ExtensionFileFilter filter = new ExtensionFileFilter(rmgr.getString("file.filter"));
        chooser.setFileFilter(filter);

        int returnVal = chooser.showOpenDialog(getParentComponent());
        try {
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                project = open(chooser.getSelectedFile());
            }
        } finally {
            UIManager.put("FileChooser.readOnly", Boolean.FALSE);
        }
        return project;
    }

    /**
     * オープン処理 ファイル展開処理を行う
     * 
     * @exception OpenPluginException
     *                オープンプラグイン例外
     * @see jp.co.obnedor.t2map.plugin.OpenPlugin#open()
     */
    public ProjectIF open(File file) throws OpenPluginException{

    	
        Frame frame = (Frame) SwingUtilities.getRoot(getParentComponent());
        String dtitle = rmgr.getString("progress.title");
        String dmessage = rmgr.format("progress.message", file.getAbsolutePath());
        T2MapProgressBarDialog<Object> progressDialog = new T2MapProgressBarDialog<Object>(frame, true, dtitle, dmessage);
        
        Callable<Object> callable = new LoadProject(file);
        FutureTask<Object> f = (FutureTask<Object>) progressDialog.submit(callable);
        progressDialog.setVisible(true);
        
        DatasetIF ds = null;
        ProjectIF project=null;
        // The parent component is the T2Map window, which holds the current project.
        T2Map tmap = getParentComponent();
        try {
            // get returns the loaded dataset or rethrows the task's failure, so nothing is added
            // to any project when the load fails.
            ds = (DatasetIF) f.get();  // to throw exception
            if (tmap.getProject() != null) {
            	project = tmap.getProject();
            	try {
					// A failure to add ends the import with an error.
					project.addDataset(ds);
				} catch (ProjectException e) {
					throw new OpenPluginException(e.getMessage(), e);
				}
				// The same project object, now holding the dataset, is passed back through
				// updateProject. When there is no project, setProject installs a new one instead.
				tmap.updateProject(project);
            }else{
		        project = newProject(ds);
            	tmap.setProject(project);
            }
		} catch (InterruptedException e) {
            throw new OpenPluginException(e.getMessage(), e);
		} catch (ExecutionException e) {
            throw new OpenPluginException(e.getMessage(), e);
		} catch (CancellationException e) {
		}

        // A cancelled load returns null and leaves the current project unchanged.
        return project;
    }
    /** 取り込むデータセットを生成します。 */
    protected DatasetIF newDataset() {
        return new DatasetGtm();
    }

    /** 取り込むデータセットの名前を生成します。 */
    protected String newDatasetName() {
        // For a clock value of 123 the name is "TG123.gtm", and the suffix matches the dataset
        // type built by newDataset.
        return "TG" + System.currentTimeMillis() + ".gtm";
    }

    /** 取り込んだデータセットだけを持つ新しいプロジェクトを生成します。 */
    protected ProjectIF newProject(DatasetIF ds) {
        // The array is typed DatasetGtm, so ds must be a DatasetGtm. newDataset always builds one.
        DatasetIF[] datasets = new DatasetGtm[1];
        datasets[0] = ds;
        return new ProjectGts(datasets);
    }

    private class LoadProject implements Callable<Object> {
        private File file;
        public LoadProject(File file) {
            this.file = file;
        }
        public Object call() throws Exception {
            DatasetIF ds = newDataset();
            try {
				// プラグインの流れも作る
				OpenPlugin fileOpenPlugin = new FileOpenPlugin();
				// The helper plugin shares this plugin's parent and plugin list, so the dataset
				// loads as if it were opened through FileOpenPlugin.
				fileOpenPlugin.init(getParentComponent(), getPlugins());
		        // The dataset is given the absolute file path and the generated name.
		        ds.loadDataset(fileOpenPlugin, file.getAbsolutePath(), null,
		        		newDatasetName());
	            // processError runs on the helper only after a load that did not throw.
	            fileOpenPlugin.processError();
	            return ds;
			} catch (DatasetException e) {
				// エラーログ出力
				log.fatal("File Import Error", e);
	            // The error is wrapped as OpenPluginException. open(File) then receives it inside
	            // an ExecutionException and wraps it once more.
	            throw new OpenPluginException("File Import Error", e);
			}
        }
    }
    
	/**
	 * Records are not read through this plugin.
	 * 
	 * @return always null
	 * @throws OpenPluginException
	 */
	public InputStream getRecordsInputStream(String source) throws OpenPluginException {
        return null;
    }
}
