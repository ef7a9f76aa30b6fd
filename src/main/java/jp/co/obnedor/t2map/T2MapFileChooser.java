/*
 * Provides a file chooser that opens in the directory remembered under the CURRENT_DIR property
 * and saves the directory of each non-null selection back to the properties file. It reads
 * T2Map.properties and T2Map.LOCALE, so the main frame must already be initialized.
 */
package jp.co.obnedor.t2map;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFileChooser;

public class T2MapFileChooser extends JFileChooser {
    /** SVUID */
    private static final long serialVersionUID = 1L;
    
    public T2MapFileChooser() {
        super();
        setLocale(T2Map.LOCALE);
        File dir = null;
        String dirPath = T2Map.properties.getProperty("jp.co.obnedor.t2map.T2Map.CURRENT_DIR");
        if ( dirPath != null && dirPath.length() > 0 ) {
            dir = new File( dirPath );
            // If the saved path names a file, or no longer exists, its parent directory is used
            // instead. For example, "/data/a.csv" becomes "/data".
            if ( !dir.isDirectory() ) {
                dir = dir.getParentFile();
            }
        } else {
            dir = new File( "." );
        }
        super.setCurrentDirectory( dir );
    }
    
    public File getSelectedFile() {
        // Each call that returns a non-null file writes and stores the property again, not only
        // the first call.
        File selectedFile = super.getSelectedFile();
        if ( selectedFile != null ) {
            File dir = super.getSelectedFile();
            if ( !dir.isDirectory() ) {
                dir = dir.getParentFile();
            }
            T2Map.properties.setProperty( "jp.co.obnedor.t2map.T2Map.CURRENT_DIR", dir.getAbsolutePath() );
            try {
                // A failure to store is only printed; the selection is still returned.
                T2Map.properties.store();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return selectedFile;
    }
    
}
