/*
 * Opens a project file chosen by the user and provides the path and stream methods a project uses
 * while it loads. The no-argument open shows a read-only chooser limited by ProjectFileFilter to
 * tms and gts files, then passes the choice to open(File). open(File) runs LoadProject on the
 * progress dialog's task and waits for its result. LoadProject sets T2Map's static project type
 * from the file suffix, builds the matching project and loads it with this plugin, so the methods
 * below serve that load. The project type set here stays in T2Map and is read again later, for
 * example by the save plugin when it picks a format.
 */
package jp.co.obnedor.t2map.plugin.io;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapFileChooser;
import jp.co.obnedor.t2map.T2MapProgressBarDialog;
import jp.co.obnedor.t2map.data.ProjectGts;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.ProjectTms;
import jp.co.obnedor.t2map.plugin.OpenPlugin;
import jp.co.obnedor.t2map.plugin.OpenPluginException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ProjectFileOpenクラス.<br>
 * 
 * @see jp.co.obnedor.t2map.plugin.OpenPlugin
 */
public class FileOpenPlugin extends OpenPlugin {
    /** Logger */
    private static Log log = LogFactory.getLog(FileOpenPlugin.class);

    /** リソースマネージャ **/
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(FileOpenPlugin.class, T2Map.LOCALE);

    /**
     * オープン処理 ファイル選択ダイアログを表示後、ファイル展開処理を行う
     * 
     * @exception OpenPluginException
     *                オープンプラグイン例外
     * @see jp.co.obnedor.t2map.plugin.OpenPlugin#open()
     */
    public ProjectIF open() throws OpenPluginException {
        ProjectIF project = null;

        // The flag is put into UIManager before the chooser is created, and the finally block
        // below puts it back.
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);

        T2MapFileChooser chooser = new T2MapFileChooser();
        ProjectFileFilter filter = new ProjectFileFilter();
        chooser.setFileFilter(filter);

        // Only APPROVE_OPTION leads to a load, so cancelling or closing the chooser leaves project
        // null.
        int returnVal = chooser.showOpenDialog(getParentComponent());
        try {
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                project = open(chooser.getSelectedFile());
            }
        } finally {
            // Restores the default for later choosers, also when the open fails. Cancelling the
            // dialog returns null here.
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
    public ProjectIF open(File file) throws OpenPluginException {
        log.info("open project file: " + file.getName());

        ProjectIF project = null;

        // The path is made absolute first so that getParentFile below has a folder to return. A
        // bare name such as "a.tms" would otherwise give null.
        file = file.getAbsoluteFile();
        Frame frame = (Frame) SwingUtilities.getRoot(getParentComponent());
        String title = rmgr.getString("progress.title");
        String message = rmgr.format("progress.message", file.getAbsolutePath());
        // The dialog title comes from the resources, and its message shows the absolute path being
        // opened.
        T2MapProgressBarDialog<Object> progressDialog = new T2MapProgressBarDialog<Object>(frame, true, title, message);
        
        // The load task gets the full path and the file's folder, and the folder becomes the base
        // path for the project's relative resources.
        Callable<Object> callable = new LoadProject(file.getPath(), file.getParentFile().getPath());
        // submit passes the task to the dialog, and the cast assumes it returns a FutureTask.
        FutureTask<Object> f = (FutureTask<Object>) progressDialog.submit(callable);
        // After the dialog closes, f.get below waits for the task if it has not finished.
        progressDialog.setVisible(true);
        try {
            // The task's result is the loaded project, cast back from Object.
            project = (ProjectIF) f.get();
        } catch (InterruptedException e) {
            throw new OpenPluginException(e.getMessage(), e);
        } catch (ExecutionException e) {
            e.printStackTrace();
            throw new OpenPluginException(e.getMessage(), e);
        } catch (CancellationException e) {
        }

        // A cancelled load falls through with project still null, so the caller gets null, just as
        // for a cancelled chooser.
        return project;
    }
 
    /**
     * ファイルとして開くtask
     */
    private class LoadProject implements Callable<Object> {
        private String filePath;
        private String parentFilePath;

        public LoadProject(String filePath, String parentFilePath) {
            this.filePath = filePath;
            this.parentFilePath = parentFilePath;
        }

        public ProjectIF call() throws Exception {
            // open project
            ProjectIF project = null;
            // The check has no dot and, like the dialog filter, ignores case. A path ending in
            // neither suffix keeps the project type T2Map already holds.
            if (filePath.toLowerCase().endsWith("tms")) {
                // become tms project
                T2Map.setProjectType(0);
            } else if (filePath.toLowerCase().endsWith("gts")) {
                // become gts project
                T2Map.setProjectType(1);
            }
            int type = T2Map.getProjectType();
            if (type == 0) {
                project = new ProjectTms();
            } else if (type == 1) {
                project = new ProjectGts();
            }
            // The loader receives this outer plugin, which gives it FileOpenPlugin's path
            // resolution and stream methods, together with the file's folder as the base path.
            project.loadProject(FileOpenPlugin.this, filePath, parentFilePath);
            return project;
        }
    }

    /**
     * 絶対パス取得処理
     * 
     * @param resource
     *            プロジェクトリソースパス
     * @param basePath
     *            ベースとなる絶対パス
     * @return 絶対パス
     * @see jp.co.obnedor.t2map.plugin.OpenPlugin#getAbsolutePath(java.lang.String,
     *      java.lang.String)
     */
    public String getAbsolutePath(String resource, String basePath) {
        // A relative resource is joined to basePath. For example, "data/a.gtm" with base "/home/x"
        // gives "/home/x/data/a.gtm", while an absolute resource is returned with only
        // getAbsolutePath applied.
        File file = new File(resource);
        if (!file.isAbsolute()) {
            // 相対パス
            file = new File(basePath, resource);
        }
        return file.getAbsolutePath();
    }

    /**
     * ベースパス取得処理
     * 
     * @param absPath
     *            絶対パス
     * @return ベースパス
     * @see jp.co.obnedor.t2map.plugin.OpenPlugin#getBasePath(java.lang.String)
     */
    public String getBasePath(String absPath) {
        // The base path is the parent folder of the given path, so "/home/x/p.tms" gives
        // "/home/x".
        return new File(absPath).getParentFile().getPath();
    }

    /**
     * 実データセットを取得するための処理
     * 
     * @param absPath
     *            絶対パス
     * @return InputStream
     * @exception OpenPluginException
     *                オープンプラグイン例外
     * @see jp.co.obnedor.t2map.plugin.OpenPlugin#getDatasetInputStream(java.lang.String)
     */
    public InputStream getDatasetInputStream(String absPath) throws OpenPluginException {
        // All three stream methods open a plain file at the given path, so each one delegates to
        // getFileInputStream.
        return getFileInputStream(absPath);
    }

    /**
     * プロジェクト設定情報を取得するための処理
     * 
     * @param absPath
     *            絶対パス
     * @return InputStream
     * @exception OpenPluginException
     *                オープンプラグイン例外
     * @see jp.co.obnedor.t2map.plugin.OpenPlugin#getProjectInputStream(java.lang.String)
     */
    public InputStream getProjectInputStream(String absPath) throws OpenPluginException {
        return getFileInputStream(absPath);
    }

    /**
     * 実データセットを取得するための処理
     * 
     * @param absPath
     *            絶対パス
     * @return InputStream
     * @exception OpenPluginException
     *                オープンプラグイン例外
     * @see jp.co.obnedor.t2map.plugin.OpenPlugin#getRecordsInputStream(java.lang.String)
     */
    public InputStream getRecordsInputStream(String absPath) throws OpenPluginException {
        return getFileInputStream(absPath);
    }

    /**
     * ファイルを開く処理
     * 
     * @param path
     *            ファイルパス
     * @return InputStream
     * @exception OpenPluginException
     *                オープンプラグイン例外
     */
    private InputStream getFileInputStream(String path) throws OpenPluginException {
        // The caller owns the returned stream and must close it. A missing or unreadable file
        // becomes OpenPluginException.
        InputStream is = null;
        try {
            is = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new OpenPluginException(e.getMessage(), e);
        }

        return is;
    }

    /**
     * Project file filter
     */
    static class ProjectFileFilter extends FileFilter {

        public boolean accept(File file) {

            // Directories are always shown.
            if (file.isDirectory()) {
                return true;
            }

            // Get current files's extension.
            String extension = getExtension(file.getName()).toLowerCase();

            // For example, "Map.GTS" yields "gts" and is accepted, while "readme" yields "readme"
            // and is rejected.
            if (extension != null) {
                if (extension.equals("tms")) {
                    return true;
                }
                if (extension.equals("gts")) {
                    return true;
                }
            }

            return false;
        }

        /**
         * file description
         * 
         * @return 説明文
         */
        public String getDescription() {
            return "GTS / ECAI Project file";
        }

        /**
         * 拡張子取得処理
         * 
         * @param name
         *            ファイル名
         * @return 拡張子
         */
        private String getExtension(String name) {
            // lastIndexOf gives -1 when there is no dot, so x is 0 and the whole name is returned.
            // For "a.b.tms", x points just after the last dot and "tms" is returned.
            int x = name.lastIndexOf('.') + 1;
            return name.substring(x);
        }
    }
}
