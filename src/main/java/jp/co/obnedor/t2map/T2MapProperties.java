/*
 * Loads the user's settings from a file under the home directory and keeps that File so store()
 * writes back to the same place. When the file does not exist, a bundled "t2map.properties"
 * classpath resource is first copied there. The typed getters read the shared T2Map.properties
 * instance rather than this object, and getInt writes a default back and persists it.
 */
package jp.co.obnedor.t2map;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import jp.co.obnedor.t2map.plugin.PluginResourceManager;

public class T2MapProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private static PluginResourceManager rmgr = null;

    static {
        rmgr = PluginResourceManager.getManager(T2MapProperties.class, T2Map.LOCALE);
    }

    /**
     * Appended to the user.home system property; for a home of "/home/u" the file is
     * "/home/u/.T2Map/t2map.properties".
     */
    private static final String fname = "/.T2Map/t2map.properties";

    private File file;

    /**
     * コンストラクタ
     * 
     * @throws T2MapPropertiesException
     */
    public T2MapProperties() throws T2MapPropertiesException {
        try {
            // get property
            // load (c/.T2Map)
            file = new File(System.getProperty("user.home")+fname);
            if(!file.exists()) {
                // If the directory cannot be created, nothing is copied and the FileInputStream
                // below throws FileNotFoundException, which the catch turns into
                // T2MapPropertiesException.
                if(file.getParentFile().exists() || file.getParentFile().mkdirs()) {
                    InputStream in = getClass().getClassLoader().getResourceAsStream("t2map.properties");
                    FileOutputStream out = new FileOutputStream(file);
                    int read = 0, pos = 0, len = 36;
                    byte[] buf = new byte[len];
                    while((read=in.read(buf, 0, len))!=-1) {
                        // Writes only the bytes actually read on each pass, so a final partial
                        // chunk of fewer than 36 bytes is copied exactly.
                        out.write(buf, 0, read);
                        pos += read;
                    }
                    in.close();
                    out.flush();
                    out.close();
                }
            }
            InputStream fin = new FileInputStream(file);
            try {
                load(fin);
            } finally {
                fin.close();
            }
        } catch (IOException e) {
            // format message properties
            // build exception
            throw new T2MapPropertiesException(rmgr.format("error.message", fname), e);
        }
    }

    public void setLocale(Locale locale) {
        // Replaces the static resource manager, so the change applies to every instance's later
        // messages.
        rmgr = PluginResourceManager.getManager(T2MapProperties.class, locale);
    }
    
    /**
     * 情報保存処理
     * 
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void store() throws FileNotFoundException, IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            super.store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * プロパティ値取得処理
     * 
     * @param name キー
     */
    public String[] getProperties(String name) {
        String value = getProperty(name);
        // Example: "a;;b;" gives ["a", "", "b"], because String.split drops trailing empty
        // strings.
        return value.split(";");
    }

    public Color getColor(String key) {
        Color color = null;

        String value = T2Map.properties.getProperty(key);
        if (value != null) {
            // Example: "255 0 0" gives an opaque colour and "255 0 0 128" gives alpha 128. Any
            // other token count returns null, and non-numeric tokens throw NumberFormatException.
            String[] vals = value.split(" ");
            int n = vals.length;

            if (n == 3) {
                color = new Color(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]), Integer.parseInt(vals[2]));
            } else if (n == 4) {
                color = new Color(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]), Integer.parseInt(vals[2]), Integer.parseInt(vals[3]));
            }
        }

        return color;
    }

    public int getInt(String key, int defaultValue) throws NumberFormatException {
        String value = T2Map.properties.getProperty(key);
        int n = 0;
        try {
            // Integer.parseInt also throws on null. Example: for an absent key with default 10,
            // the method returns 10, sets the property to "10" and saves; a failed save is
            // silently ignored.
            n = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            n = defaultValue;
            T2Map.properties.setProperty(key, Integer.toString(defaultValue));
            try {
                store();
            } catch (FileNotFoundException e1) {
            } catch (IOException e1) {
            }
        }
        return n;
    }

    public boolean getBoolean(String key) throws NumberFormatException {
        String value = T2Map.properties.getProperty(key);
        // True only for "true" in any letter case; null or any other text gives false.
        return Boolean.valueOf(value);
    }

    /*
     * (非 Javadoc)
     * @see java.util.Hashtable#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        return super.equals(o);
    }
}
