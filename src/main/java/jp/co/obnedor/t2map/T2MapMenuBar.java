/*
 * Builds the application's menu bar from plugins registered with the shared plugin manager: File
 * holds Open, Import and Save submenus, image-output items and Exit, Edit holds search and
 * analysis submenus plus a preferences dialog, and Help shows an about box. Each plugin entry is a
 * table whose "name" becomes the item label and whose "class" is kept by a listener. On every
 * click that listener creates a fresh plugin instance through the manager and hands it the owning
 * frame. Labels come from a resource manager loaded once for T2Map.LOCALE. Every submenu builder
 * queries the manager, so it must be available when the bar is constructed.
 */
package jp.co.obnedor.t2map;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.plugin.AnalizePlugin;
import jp.co.obnedor.t2map.plugin.ImageOutputPlugin;
import jp.co.obnedor.t2map.plugin.ImportPlugin;
import jp.co.obnedor.t2map.plugin.MaskAnalyzePlugin;
import jp.co.obnedor.t2map.plugin.OpenPlugin;
import jp.co.obnedor.t2map.plugin.OpenPluginException;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginManagerException;
import jp.co.obnedor.t2map.plugin.PluginPreferences;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.SavePlugin;
import jp.co.obnedor.t2map.plugin.SearchPlugin;
import jp.co.obnedor.t2map.preferences.PreferencesDialog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class T2MapMenuBar extends JMenuBar {

    private static final long serialVersionUID = 0L;

    /**
     * Shared by every instance and fixed to T2Map.LOCALE when the class loads, so menu labels
     * built here do not follow a later locale change.
     */
    private static PluginResourceManager rmgr = null;

    static {
        rmgr = PluginResourceManager.getManager(T2MapMenuBar.class, T2Map.LOCALE);
    }

    private static Log log = LogFactory.getLog(T2MapMenuBar.class);

    private PluginManager pluginManager = null;

    private T2Map t2map = null;

    public T2MapMenuBar(T2Map parent) {
        log.debug(T2Map.LOCALE);
        this.t2map = parent;
        // Must be assigned before the menu builders below run, because each of them calls
        // pluginManager.getPlugins.
        pluginManager = T2Map.getPluginManager();
        // The order of these adds gives the left-to-right order File, Edit, Help.
        super.add(getFileMenu());
        super.add(getEditMenu());
        super.add(getHelpMenuButton());
    }

    /**
     * An overload taking a component, not JComponent.setFont(Font): it changes the argument's font
     * to plain style, keeping its family name and size, and leaves this menu bar untouched.
     */
    public void setFont(Component parent) {
        Font cf = parent.getFont();
        parent.setFont(new Font(cf.getName(), Font.PLAIN, cf.getSize()));
    }

    public JMenu getHelpMenuButton() {
        JMenu helpMenu = null;
        JMenuItem item = null;
        helpMenu = new JMenu();
        helpMenu.setText(rmgr.getString("menu.help"));
        item = new JMenuItem(rmgr.getString("menu.help.about"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                StringBuffer sb = new StringBuffer(rmgr.getString("help.word1")
                        + rmgr.getString("version") + rmgr.getString("changing.line"));
                sb.append(rmgr.getString("help.copy") + rmgr.getString("changing.line"));
                sb.append(rmgr.getString("changing.line"));
                sb.append(rmgr.getString("help.othercopy") + rmgr.getString("changing.line"));

                // DEFAULT_OPTION gives a single button, and the returned choice is ignored, so the
                // dialog is only informational.
                JOptionPane.showConfirmDialog(t2map, sb.toString(), rmgr.getString("help.title"), JOptionPane.DEFAULT_OPTION);
            }
        });
        helpMenu.add(item);

        return helpMenu;
    }

    /**
     * 編集メニュー作成
     */
    private JMenu getEditMenu() {
        JMenu editMenu = null;
        JMenuItem item = null;
        editMenu = new JMenu();
        // Holds the search submenu, the analysis submenu, then a separator and the settings item.
        editMenu.setText(rmgr.getString("menu.henshu"));
        editMenu.add(getSearchMenu());

        editMenu.add(getAnalizeMenu());

        // Setting(PreferencesPlugin)
        editMenu.addSeparator();
        item = new JMenuItem(rmgr.getString("menu.henshu.setei"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // A new dialog is built on each click, and initValue is called on every registered
                // preference before it is added, so each opening starts from the values those
                // objects load at that moment.
                PreferencesDialog preferences = new PreferencesDialog();
                preferences.setT2Map(t2map);
                int n = T2Map.preferences.size();
                for (int i = 0; i < n; i++) {
                    PluginPreferences pref = T2Map.preferences.get(i);
                    pref.initValue();
                    preferences.addPreference(pref);
                }
                preferences.setVisible(true);
                // Runs as soon as setVisible returns; the local is then cleared so nothing here
                // keeps the dialog.
                preferences.dispose();
                preferences = null;
            }
        });
        editMenu.add(item);

        return editMenu;
    }

    /**
     * ファイルメニュー作成
     */
    private JMenu getFileMenu() {
        JMenu fileMenu = null;
        JMenuItem item = null;
        fileMenu = new JMenu();
        fileMenu.setText(rmgr.getString("menu.file"));
        fileMenu.add(getOpenMenu());
        fileMenu.add(getImportMenu());
        fileMenu.add(getSaveMenu());

        /* add ImageOutputPlugin */
        fileMenu.addSeparator();
        // Read defensively: a null or empty list, entries that are not tables, and entries missing
        // "name" or "class" are all skipped. No placeholder is added, so with no usable entries
        // nothing appears between the two separators.
        ArrayList<?> v = pluginManager.getPlugins("ImageOutputPlugin");
        if (v != null && !v.isEmpty()) {
            for (final Iterator<?> it = v.iterator(); it.hasNext();) {
                final Object obj = it.next();
                if (obj instanceof Hashtable<?, ?>) {
                    Object name = ((Hashtable<?, ?>)obj).get("name");
                    Object clazz = ((Hashtable<?, ?>)obj).get("class");
                    if (name != null && clazz != null) {
                        item = new JMenuItem(name.toString());
                        item.addActionListener(new ImageOutputActionListener(clazz.toString()));
                        fileMenu.add(item);
                    }
                }
            }
        }

        fileMenu.addSeparator();
        item = new JMenuItem(rmgr.getString("menu.file.exit"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Ends the JVM at once with status 0; nothing in this listener saves the project
                // or the properties first.
                System.exit(0);
            }
        });
        fileMenu.add(item);

        return fileMenu;
    }

    /**
     * 開くメニュー作成
     */
    private JMenu getOpenMenu() {
        JMenu menu = null;
        JMenuItem item = null;

        menu = new JMenu(rmgr.getString("menu.file.open"));

        // Unlike the image-output list, entries are used without null checks, so the manager must
        // return a non-null list whose tables hold both keys.
        ArrayList<Hashtable<String, String>> plugins = pluginManager.getPlugins("OpenPlugin");

        for (int i = 0; i < plugins.size(); i++ ) {
            item = new JMenuItem(plugins.get(i).get("name"));
            item.addActionListener(new OpenActionListener(plugins.get(i).get("class")));
            menu.add(item);
        }

        // The placeholder item gets no listener, so clicking it does nothing.
        if (menu.getItemCount() < 1) {
            item = new JMenuItem(rmgr.getString("no.item"));
            menu.add(item);
        }

        return menu;
    }

    /**
     * 開くメニュークリック動作
     */
    class OpenActionListener implements ActionListener {

        /**
         * Fully qualified class name given to pluginManager.newInstance on each click, so no
         * plugin state survives between clicks.
         */
        private String clazz = null;

        /**
         * コンストラクタ
         * 
         * @param clazz クラス名
         */
        public OpenActionListener(String clazz) {
            this.clazz = clazz;
        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent event) {
            ProjectIF project = null;
            OpenPlugin plugin = null;

            log.debug(this.clazz);
            try {
                // init must precede open. The current project is replaced only when open returns
                // non-null, processError is called in both cases, and either exception type is
                // routed to t2map.procError.
                plugin = (OpenPlugin)pluginManager.newInstance(this.clazz);
                plugin.init(t2map, pluginManager);
                project = plugin.open();
                if (project != null) {
                    t2map.setProject(project);
                }
                plugin.processError();
            } catch (PluginManagerException e) {
                t2map.procError(e);
            } catch (OpenPluginException e) {
                t2map.procError(e);
            }
        }
    }

    /**
     * Searches the top-level menus in order and returns the first item whose component name equals
     * name, or null. In this class only import items are given a name (their plugin class name),
     * so lookups by that class name find them.
     */
    public JMenuItem getMenuItem(String name) {
        JMenuItem item = null;
        for (int i = 0; i < getMenuCount(); i++ ) {
            JMenu m = getMenu(i);
            item = getMenuItem(m, name);
            if (item != null) {
                return item;
            }
        }
        return item;
    }

    /**
     * @param menu
     * @param name
     */
    public JMenuItem getMenuItem(JMenu menu, String name) {
        // Depth-first search. getItem returns null for separators, so those are skipped. A
        // component's own name is checked before descending, so a submenu whose name matches is
        // returned itself.
        for (int i = 0; i < menu.getItemCount(); i++ ) {

            JMenuItem m = menu.getItem(i);
            // セパレータは null として返される
            if (m == null) {
                continue;
            }
            if (m.getName() != null && m.getName().equals(name)) {
                return m;
            } else if (m instanceof JMenu) {
                JMenuItem found = getMenuItem((JMenu)m, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 読み込みメニュー作成
     */
    private JMenu getImportMenu() {
        JMenu menu = null;
        JMenuItem item = null;
        menu = new JMenu(rmgr.getString("menu.file.import"));
        // Same contract as the open list: the list must be non-null, and each table needs "name"
        // and "class".
        ArrayList<Hashtable<String, String>> plugins = pluginManager.getPlugins("ImportPlugin");

        for (int i = 0; i < plugins.size(); i++ ) {
            item = new JMenuItem(plugins.get(i).get("name"));
            // The class name is stored as the component name so that getMenuItem and
            // ImportMouseListener can identify this item later.
            item.setName(plugins.get(i).get("class"));
            item.addActionListener(new ImportActionListener(plugins.get(i).get("class")));
            menu.add(item);
            // The listener is attached to the Import submenu, not to the item, so each plugin adds
            // one listener there; with two import plugins, entering the submenu runs two
            // listeners, each updating its own item.
            menu.addMouseListener(new ImportMouseListener(item));
        }

        if (menu.getItemCount() < 1) {
            item = new JMenuItem(rmgr.getString("no.item"));
            menu.add(item);
        }

        return menu;
    }

    class ImportMouseListener implements MouseListener {

        /**
         * Only mouseEntered acts; it re-evaluates whether this item is enabled each time the mouse
         * enters the Import submenu.
         */
        private JMenuItem item = null;

        /**
         * コンストラクタ
         * 
         * @param item メニュー項目
         */
        public ImportMouseListener(JMenuItem item) {
            this.item = item;
        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
         */
        public void mouseClicked(MouseEvent e) {

        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
         */
        public void mouseEntered(MouseEvent e) {
            // プロジェクト種別に応じて読み込みプラグインの有効/無効を切り替える
            if ("jp.co.obnedor.t2map.plugin.io.TMMImportPlugin".equals(item.getName())) {
                // Example: project type 1 disables the TMM import and enables the GTM import; type
                // 0 does the reverse; any other type enables both. Items with other class names
                // are never changed.
                if (T2Map.getProjectType() == 1) {
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                }
            } else if ("jp.co.obnedor.t2map.plugin.io.GTMImportPlugin".equals(item.getName())) {
                if (T2Map.getProjectType() == 0) {
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                }
            }
        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
         */
        public void mouseExited(MouseEvent e) {

        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
         */
        public void mousePressed(MouseEvent e) {

        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
         */
        public void mouseReleased(MouseEvent e) {

        }

    }

    /**
     * 読み込みメニュークリック動作
     */
    class ImportActionListener implements ActionListener {

        /**
         * Fully qualified class name of the import plugin, instantiated afresh on each click.
         */
        private String clazz = null;

        /**
         * コンストラクタ
         * 
         * @param clazz クラス名
         */
        public ImportActionListener(String clazz) {
            this.clazz = clazz;
        }

        public void actionPerformed(ActionEvent event) {
            ImportPlugin plugin = null;

            log.debug(this.clazz);
            try {
                plugin = (ImportPlugin)pluginManager.newInstance(this.clazz);
                plugin.init(t2map, pluginManager);
                // The value returned by open is discarded and this listener never calls
                // setProject; any effect on the project is left to the plugin, which received the
                // frame in init.
                plugin.open();
                plugin.processError();

            } catch (PluginManagerException e) {
                t2map.procError(e);
            } catch (OpenPluginException e) {
                t2map.procError(e);
            }
        }
    }

    /**
     * 保存メニュー作成
     */
    private JMenu getSaveMenu() {
        JMenu menu = null;
        JMenuItem item = null;

        menu = new JMenu(rmgr.getString("menu.file.save"));

        ArrayList<Hashtable<String, String>> plugins = pluginManager.getPlugins("SavePlugin");
        for (int i = 0; i < plugins.size(); i++ ) {
            item = new JMenuItem(plugins.get(i).get("name"));
            item.addActionListener(new SaveActionListener(plugins.get(i).get("class")));
            menu.add(item);
        }

        if (menu.getItemCount() < 1) {
            item = new JMenuItem(rmgr.getString("no.item"));
            menu.add(item);
        }

        return menu;
    }

    /**
     * 保存メニュークリック動作
     */
    class SaveActionListener implements ActionListener {

        private String clazz = null;

        /**
         * コンストラクタ
         * 
         * @param clazz クラス名
         */
        public SaveActionListener(String clazz) {
            this.clazz = clazz;
        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent event) {
            SavePlugin plugin = null;

            log.debug(this.clazz);
            try {
                // No init call; save gets the frame and current project directly. A manager
                // failure is shown in the error dialog.
                plugin = (SavePlugin)pluginManager.newInstance(this.clazz);
                // Only PluginManagerException is caught here; anything else thrown by save leaves
                // this listener.
                plugin.save(t2map, t2map.getProject());
            } catch (PluginManagerException e) {
                t2map.procError(e);
            }
        }
    }

    /**
     * 画面外検索メニュー作成
     */
    private JMenu getSearchMenu() {
        JMenu menu = null;
        JMenuItem item = null;

        menu = new JMenu(rmgr.getString("menu.henshu.out.retrieval"));

        // Same contract as the other plugin lists: non-null, and each table holds "name" and
        // "class".
        ArrayList<Hashtable<String, String>> plugins = pluginManager.getPlugins("SearchPlugin");

        for (int i = 0; i < plugins.size(); i++ ) {
            item = new JMenuItem(plugins.get(i).get("name"));
            item.addActionListener(new SearchActionListener(plugins.get(i).get("class")));
            menu.add(item);
        }

        if (menu.getItemCount() < 1) {
            item = new JMenuItem(rmgr.getString("no.item"));
            menu.add(item);
        }

        return menu;
    }

    /**
     * 検索クリック動作
     */
    class SearchActionListener implements ActionListener {

        private String clazz = null;

        /**
         * コンストラクタ
         * 
         * @param clazz クラス名
         */
        public SearchActionListener(String clazz) {
            this.clazz = clazz;
        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent event) {
            SearchPlugin plugin = null;
            DatasetIF[] datasets = null;

            log.debug(this.clazz);
            try {
                plugin = (SearchPlugin)pluginManager.newInstance(this.clazz);
                plugin.init(t2map);
                // The datasets found are passed straight back to the same plugin instance; this
                // listener itself does not touch the project.
                datasets = plugin.search();
                plugin.setDatasets2Project(datasets);
            } catch (PluginManagerException e) {
                t2map.procError(e);
            }
        }
    }

    /**
     * Both analysis plugin kinds share one submenu. A separator goes in only when analysis items
     * already exist, so the submenu never starts with one. Example: 2 analysis plugins and 1 mask
     * plugin give two items, a separator and one item; 0 and 1 give a single item.
     */
    private JMenu getAnalizeMenu() {
        JMenu menu = new JMenu(rmgr.getString("menu.henshu.in.retrieval"));
        JMenuItem item = null;
        ArrayList<?> v = null;

        v = pluginManager.getPlugins("AnalizePlugin");
        if (v != null && !v.isEmpty()) {
            for (final Iterator<?> it = v.iterator(); it.hasNext();) {
                final Object obj = it.next();
                if (obj instanceof Hashtable<?, ?>) {
                    Object name = ((Hashtable<?, ?>)obj).get("name");
                    Object clazz = ((Hashtable<?, ?>)obj).get("class");
                    if (name != null && clazz != null) {
                        item = new JMenuItem(name.toString());
                        item.addActionListener(new AnalizeActionListener(clazz.toString()));
                        menu.add(item);
                    }
                }
            }
        }

        v = pluginManager.getPlugins("MaskAnalyzePlugin");
        if (v != null && !v.isEmpty()) {
            // The separator itself counts toward getItemCount, so if every mask entry is then
            // skipped, the placeholder check below finds the submenu non-empty.
            if (menu.getItemCount() > 0)
                menu.addSeparator();
            for (final Iterator<?> it = v.iterator(); it.hasNext();) {
                final Object obj = it.next();
                if (obj instanceof Hashtable<?, ?>) {
                    Object name = ((Hashtable<?, ?>)obj).get("name");
                    Object clazz = ((Hashtable<?, ?>)obj).get("class");
                    if (name != null && clazz != null) {
                        item = new JMenuItem(name.toString());
                        item.addActionListener(new MaskAnalyzeActionListener(clazz.toString()));
                        menu.add(item);
                    }
                }
            }
        }

        if (menu.getItemCount() <= 0) {
            item = new JMenuItem(rmgr.getString("no.item"));
            menu.add(item);
        }

        return menu;
    }

    class AnalizeActionListener implements ActionListener {

        private String clazz = null;

        /**
         * コンストラクタ
         * 
         * @param clazz クラス名
         */
        public AnalizeActionListener(String clazz) {
            this.clazz = clazz;
        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent event) {
            AnalizePlugin plugin = null;

            log.debug(this.clazz);
            try {
                plugin = (AnalizePlugin)pluginManager.newInstance(this.clazz);
                // init is the only call made on the plugin, so everything an analysis plugin does
                // after a click starts inside init.
                plugin.init(t2map, t2map.getProject());
            } catch (PluginManagerException e) {
                t2map.procError(e);
            }
        }
    }

    class ImageOutputActionListener implements ActionListener {

        private String clazz = null;

        public ImageOutputActionListener(String clazz) {
            this.clazz = clazz;
        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent ae) {
            try {
                log.debug(this.clazz);
                ImageOutputPlugin plugin = (ImageOutputPlugin)pluginManager.newInstance(this.clazz);
                plugin.initPlugin(t2map);
                plugin.output();
            } catch (PluginManagerException e) {
                // Unlike open, import, save and search, a manager failure here is only logged, not
                // shown through t2map.procError.
                log.error(e, e);
            }
        }

    }

    class MaskAnalyzeActionListener implements ActionListener {

        private String clazz = null;

        public MaskAnalyzeActionListener(String clazz) {
            this.clazz = clazz;
        }

        /*
         * (非 Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent ae) {
            try {
                log.debug(this.clazz);
                MaskAnalyzePlugin plugin = (MaskAnalyzePlugin)pluginManager.newInstance(this.clazz);
                plugin.initPlugin(t2map);
                // The result of analyze is fed back into the same instance through addDataset;
                // failures are only logged, as for image output.
                plugin.addDataset(plugin.analyze());
            } catch (PluginManagerException e) {
                log.error(e, e);
            }
        }
    }
}
