/*
 * Saves an open project, and every child project and dataset it refers to, each as its own file.
 * save asks for the target through a save chooser filtered by the current project type, then runs
 * SaveProject on a modal progress dialog, and SaveProject calls saveProject. saveProject writes
 * the project XML and recurses into the child projects and datasets. saveDataset writes a dataset
 * descriptor in TMM or GTM form and a separate records file. The done list and the yesAll flag
 * hold the state of one save: save resets both, done stops any file being written twice, and
 * yesAll carries an overwrite answer from one file to the next.
 */
package jp.co.obnedor.t2map.plugin.io;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapProgressBarDialog;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.RecordIOFilterException;
import jp.co.obnedor.t2map.plugin.SavePlugin;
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

/**
 * ExportProjectFile Class
 */
public class FileSavePlugin extends SavePlugin {
    /** Logger */
    private static Log log = LogFactory.getLog(FileSavePlugin.class);
    /** リソースマネージャ **/
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(FileSavePlugin.class, T2Map.LOCALE);
    
    /**
     * Kept so that doOverWrite can use the main window as the parent of its prompt.
     */
    private T2Map t2map=null;
    
    
    /**
     * A null project does nothing, and even the properties are not stored.
     */
    public void save(T2Map t2map, ProjectIF project) {
        if (project != null) {
        	this.t2map=t2map;
        	// Each save starts with no files handled and asks again before overwriting.
        	done.clear();
        	yesAll=false;
            // Strips the last four characters, e.g. "city.tms" to "city", so the suggested name
            // has no extension. The chooser adds its own folder, so only the file name is given.
            String name = new File(project.getPath()).getName();
            ExtensionFileSaveChooser fileChooser = new ExtensionFileSaveChooser(
                	name.substring(0, name.length() - 4));
            ExtensionFileFilter filter = null;
            // Type 0 saves as tms and type 1 as gts, which matches the suffixes FileOpenPlugin
            // maps to those types.
            int ptype = T2Map.getProjectType();
            if (ptype == 0) {
            	filter = new ExtensionFileFilter("tms");
            } else if (ptype == 1) {
            	filter = new ExtensionFileFilter("gts");
            }
            fileChooser.addChoosableFileFilter(filter);
            int returnVal = fileChooser.showSaveDialog(SwingUtilities.getRoot(t2map));
            if (returnVal == JFileChooser.APPROVE_OPTION) {   
                File file = fileChooser.getSelectedFile();
                /*大量のファイル処理なのでスレッドで行う*/
                Frame frame = (Frame) SwingUtilities.getRoot(t2map);
                String title = rmgr.getString("progress.title");
                String message = rmgr.format("progress.message", file.getAbsolutePath());
                T2MapProgressBarDialog<Object> progressDialog = new T2MapProgressBarDialog<Object>(frame, true, title, message);
                
                // The chosen file's folder and name become the base and relative path of the top
                // project, so relative child paths are resolved against that folder.
                Callable<Object> callable = new SaveProject(project, file.getParentFile(), file.getName());
                // The dialog is modal, so the save runs while setVisible blocks. A failure is logged
                // and shown in the error dialog.
                FutureTask<Object> f = (FutureTask<Object>) progressDialog.submit(callable);
                progressDialog.setVisible(true);
                
                try {
                    // The result is not used, and get is called for the exceptions it rethrows
                    // from the task.
                    f.get();
                } catch (CancellationException ce) {
                } catch (InterruptedException e) {
                	// FATLログ出力
                    log.fatal(e.getMessage(), e);
                } catch (ExecutionException e) {
                	// FATLログ出力
                    log.fatal(e.getMessage(), e);
                    t2map.procError(e);
                }
                
            }else{
            	// On cancel, the folder the chooser was showing is remembered in the CURRENT_DIR
            	// property.
            	T2Map.properties.setProperty("jp.co.obnedor.t2map.T2Map.CURRENT_DIR",
            			fileChooser.getCurrentDirectory().toString());
            }
            try {
				// The properties are stored whatever the dialog returned, and a failure to store
				// them is only logged.
				T2Map.properties.store();
			} catch (FileNotFoundException e) {
            	// FATLログ出力
                log.fatal(e.getMessage(), e);
			} catch (IOException e) {
            	// FATLログ出力
                log.fatal(e.getMessage(), e);
			}
        }
    }

    
    /**
     * Absolute paths already handled by the current save. A path in the list is skipped, so each
     * file is written at most once and a project reached twice is not walked again.
     */
    private ArrayList<String> done = new ArrayList<String>();
    
    /**
     * Writes one project file and then saves its child projects and datasets recursively. All
     * paths are checked against done, so a project reached twice is written and walked only once.
     */
    private void saveProject(ProjectIF project, File base, String relative)
            throws IOException, RecordIOFilterException {

    	File file = new File(base, relative);
		if (done.contains(file.getAbsolutePath())){
			return;
		}
		boolean doit = true;
    	done.add(file.getAbsolutePath());
    	// The first path added in a save is the file picked in the save dialog, so it is written
    	// without this prompt. Any later project file that already exists asks first.
    	if (done.size() > 1 && file.exists()){
    		doit = doOverWrite(file);
    	}else{
    		doit=true;
    	}
		// A declined overwrite skips this project and everything under it. Its path stays in done,
		// so it is not asked about again.
		if (doit){

		log.info("SAVE : " + file.getAbsolutePath());
		
    	// The project supplies its own DOM, which saveXml writes unchanged.
    	Document doc = project.getDomProject();

		try{
    		saveXml(doc, file);
    		ProjectIF[] cproject=project.getProjects();
    		if(cproject!=null){
    			for(int i=0;i<cproject.length;i++){
    				String path=cproject[i].getPath();
    				File cpfile= new File(path);
    				// An absolute child path keeps its own folder, while a relative one is
    				// resolved against the folder of the file just written. For example, child
    				// "sub/a.tms" under "/out/main.tms" is saved as "/out/sub/a.tms".
    				if(cpfile.isAbsolute()){
    					base=cpfile.getParentFile();
    					relative=cpfile.getName();
    				}else{
    					base=file.getParentFile();
    					relative=path;
    				}
    				saveProject(cproject[i], base, relative);
    			}
    		}
    		// Dataset paths follow the same absolute-or-relative rule as child projects.
    		DatasetIF[] cdataset=project.getDatasets();
    		if(cdataset!=null){
    			for(int i=0;i<cdataset.length;i++){
    				String path=cdataset[i].getPath();
    				File cdfile= new File(path);
    				if(cdfile.isAbsolute()){
    					base=cdfile.getParentFile();
    					relative=cdfile.getName();
    				}else{
    					base=file.getParentFile();
    					relative=path;
    				}
    				saveDataset(cdataset[i], base, relative);
    			}
    		}
		}catch (IOException e){
        	// FATLログ出力
            log.fatal(e.getMessage(), e);
            // The exception is rethrown after logging so that the task fails and save reports it
            // through procError.
            throw e;
		}
		}
    }

    /**
     * Runs the whole recursive save as the dialog's task. The project it returns is not used by
     * save.
     */
    private class SaveProject implements Callable<Object> {
        private ProjectIF project;
        private File base;
        private String relative;

        public SaveProject(ProjectIF project, File base, String relative) {
            this.project = project;
            this.base = base;
            this.relative = relative;
        }
        public Object call() throws Exception {
        	saveProject(project, base, relative);
        	return project;
        }
    }

    /**
     * After "yes to all" is chosen, every later overwrite check of the current save returns true
     * without asking.
     */
    private boolean yesAll=false;
    private boolean doOverWrite(File file){
    	if(!yesAll){
    		int choice;
    		String title1=rmgr.getString("superscription.message1");
    		String title2 = rmgr.getString("superscription.message2");
    		String yes=rmgr.getString("progress.yes");
    		String no=rmgr.getString("progress.no");
    		// This local holds the button label and hides the field, which is why the field below
    		// is set through this.
    		String yesAll=rmgr.getString("progress.yes.all");
    		String message = title1+file.getAbsolutePath();
    		// showOptionDialog returns the chosen index. 0 (yes) is YES_OPTION, 1 (no) is
    		// NO_OPTION, and 2 (yes to all) is CANCEL_OPTION. Closing the prompt counts as no.
    		Object[] options = {yes, no, yesAll}; 
    		choice=JOptionPane.showOptionDialog(t2map,
    				   message,
    				   title2,
    				   JOptionPane.YES_NO_CANCEL_OPTION,
    				   JOptionPane.QUESTION_MESSAGE,
    				   null,
    				   options,
    				   options[0]);
    		// Yes and yes-to-all both return true, and only yes-to-all also stops later prompts.
    		if(choice==JOptionPane.YES_OPTION){
        		log.debug("JOptionPane.YES_OPTION");
    		}else if(choice==JOptionPane.NO_OPTION || choice==JOptionPane.CLOSED_OPTION){
        		log.debug("JOptionPane.NO_OPTION");
        		return false;
    		}else if(choice==JOptionPane.CANCEL_OPTION){
        		log.debug("JOptionPane.CANCEL_OPTION");
    			this.yesAll=true;
    		}
    		return true;
    	}else{
    		return true;
    	}
    }
    
    /**
     * Writes a dataset descriptor and its records file. Unlike project files, every existing
     * dataset file gets the overwrite prompt, including the first one.
     */
    private void saveDataset(DatasetIF dataset, File base, String relative)
            throws IOException, RecordIOFilterException {

    	File file = new File(base, relative);
		if (done.contains(file.getAbsolutePath())){
			return;
		}
		boolean doit=true;
    	done.add(file.getAbsolutePath());
    	if (file.exists()){
    		doit = doOverWrite(file);
    	}
		if (doit){

		try{
			log.info("SAVE : " + file.getAbsolutePath());
        /*TMM or GTM書式でTimespaceXmlデータを作成*/    	
	    	Document doc = null;
	    	NIHUTimeSpaceXmlIOFilter filter = new NIHUTimeSpaceXmlIOFilter();
	        // The filter derives the records file path from the descriptor path, and the GTM
	        // descriptor stores the bare name of that file.
	        File recordsFile = new File(filter.getPath(file.getAbsolutePath()));
		    int ptype = T2Map.getProjectType();
		    if (ptype == 0) {
		    	doc = TMM.create(dataset.getTitle(), dataset.getLayerType(), dataset, "NIHU TIMESPACE XML");
		    } else if (ptype == 1) {
		    	doc = GTM.create(dataset.getTitle(), dataset.getLayerType(), dataset, "XML for HuTime", recordsFile.getName());
		    }
    		saveXml(doc, file);
        /*NIHUTimeSpaceXml形式でTimespaceXml実データを作成*/    	
	        Record records[] = dataset.getRecords();
	        // Records get their own done entry, so datasets that share one records file write it
	        // only once.
	        if(!done.contains(recordsFile.getAbsolutePath())){
	        	done.add(recordsFile.getAbsolutePath());
	        	if(recordsFile.exists()){
	        		doit=doOverWrite(recordsFile);
	        	}
	        	// doit is still true when this block starts, because the block only runs once the
	        	// descriptor was approved. It becomes false only if an existing records file is
	        	// declined.
	        	if(doit){
	        		log.info("SAVE : " + recordsFile.getAbsolutePath());
	        		byte xml[] = filter.write(records);
	        		saveBytedata(xml, recordsFile);
	        	}
	        }
		}catch (IOException e){
        	// FATLログ出力
            log.fatal(e.getMessage(), e);
            throw e;
		}catch (RecordIOFilterException e){
        	// FATLログ出力
            log.fatal(e.getMessage(), e);
            throw e;
		}
		}
    }
    
    /**
     * The stream is closed in finally even when write fails, and the exception still propagates.
     */
    private void saveBytedata(byte[] data, File file) throws IOException{
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }

    }
    private void saveXml(Document doc, File file) throws IOException{
        File parent = file.getParentFile();
        // Missing folders are created first. If the folder neither exists nor can be made, nothing
        // is written and no exception is raised.
        if (parent.exists() || parent.mkdirs()) {
	        DOMImplementation domImpl = new DOMImplementationImpl();
	        // The Xerces DOM implementation provides the Load and Save feature, and its serializer
	        // writes the document to the file stream.
	        DOMImplementationLS domImplLS = (DOMImplementationLS) domImpl.getFeature("LS", "3.0");
	        LSOutput lsOutput =domImplLS.createLSOutput();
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
}
