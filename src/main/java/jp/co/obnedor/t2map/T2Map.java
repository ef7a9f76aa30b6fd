/*
 * Builds and runs the main application window: it loads settings, plugins and the locale, then
 * lays out a split pane with a check tree on the left and a layer panel over a time-axis panel on
 * the right. A loaded project fills the time-axis data with its time range and fills the tree.
 * Several static fields (properties, LOCALE, pluginManager, preferences) are set while the frame
 * is built and read by other classes, so a T2Map must be constructed before those classes use
 * them. Any failure is shown through one shared modal error dialog.
 */
package jp.co.obnedor.t2map;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import jp.co.obnedor.t2map.data.DatasetException;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.layer.LayerViewPart;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginManagerException;
import jp.co.obnedor.t2map.plugin.PluginPreferences;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.preferences.GeneralPreferences;
import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.time.TimeLineData;
import jp.co.obnedor.t2map.time.TimeSquarePart;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.tree.TreeViewPart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>T2Mapのエントリークラスです。</p>
 * <p>JFrameを継承してプロパティファイルから読み取ったデータを基にサイズなどを構築します。</p>
 *
 */
public class T2Map extends JFrame implements ClipboardOwner {
	// ロガーインスタンスの取得
	private static final Log log = LogFactory.getLog(T2Map.class);
	private static final String APPLICATION_NAME = "GT-Time";
	private static final String APPLICATION_ICON_FILE_NAME = "marksmall.gif";
	
	/**
	 * Stays at -1 until setProjectType is called.
	 */
	private static int projectType = -1;
	public static int getProjectType() {
		return projectType;
	}
	public static void setProjectType(int type) {
		projectType = type;
	}
	
	/**
	 * Assigned in initialize once the locale is known; the labels, buttons and error messages
	 * built later all read their text from it.
	 */
	private static PluginResourceManager rmgr = null;

	/** シリアルバージョンUID */
    private static final long serialVersionUID = 1L;
    
    private TimeSquarePart timeAxis = null;
    
    private LayerViewPart layerPanel = null;
    private TreeViewPart tree = null;
    
    public static T2MapProperties properties = null;
    public static ArrayList<PluginPreferences> preferences = new ArrayList<PluginPreferences>();
    
    private ErrorDialog error = null;
    public static PluginManager pluginManager = null;
    
    private ProjectIF project = null;   
    private TimeAxisIF data = null;
    
    public static PluginManager getPluginManager() {
		return pluginManager;
	}
	public TimeAxisIF getTimeAxisData() {
		return data;
	}
	public LayerViewPart getLayerPanel() {
		return layerPanel;
	}
	
    /**
     * プロジェクト情報を更新します。
     */
    public void updateProject(ProjectIF project) {
        // A project counts as loadable only if it has at least one sub-project or at least one
        // dataset; a null or empty array on both sides is rejected.
        ProjectIF [] projects = project.getProjects();
        DatasetIF [] datasets = project.getDatasets();
        if ( ( projects != null && projects.length > 0 ) ||
             ( datasets != null && datasets.length > 0 ) ) {
            this.project = project;
            // Only the tree's layer list is rebuilt; the time axis and layout are not rebuilt. A
            // rejected project leaves the previous one in place.
            tree.rebuildLayerList( project );
            setTitle( new StringBuilder( APPLICATION_NAME ).append( " : " ).append( project.getPath() ).toString() );
        } else {
            JOptionPane.showConfirmDialog( this, rmgr.getString("project.error.message"), rmgr.getString("error"), JOptionPane.DEFAULT_OPTION );
        }
    }
    
    /**
     * 新たにプロジェクトを設定します。
     * @param project プロジェクト情報
     */
    public void setProject(ProjectIF project) {
        ProjectIF [] projects = project.getProjects();
        DatasetIF [] datasets = project.getDatasets();
        if ( ( projects != null && projects.length > 0 ) ||
             ( datasets != null && datasets.length > 0 ) ) {
            // Builds a fresh content pane with a new TimeLineData, layer panel, time axis and
            // tree, so no time range or tree state carries over from the previous project.
            getJSplitPane();
            this.project = project;
            try {
                // タイムラインパネルへの読み込み
                BigDecimal sdate = project.getStartDatetime();
                BigDecimal edate = project.getEndDatetime();
                // The outer application bounds are widened by 2E11 on each side. For example,
                // start 1000 and end 5000 give an application range of 1000-2E11 to 5000+2E11,
                // while min, max, initial and current bounds are all exactly 1000 and 5000.
                BigDecimal slide = BigDecimal.valueOf(2E11);
                data.setApplicationMin(sdate.subtract(slide));
                data.setApplicationMax(edate.add(slide));
                data.setMin(sdate);
                data.setMax(edate);
                data.setInitialMin(sdate);
                data.setInitialMax(edate);
                data.setCurrentMin(sdate);
                data.setCurrentMax(edate);
                data.setInitialCurrentMin(sdate);
                data.setInitialCurrentMax(edate);
            } catch (DatasetException e) {
                log.fatal(e);
                // After the error dialog, the method goes on to show the frame and load the time
                // axis and tree with whatever bounds were set before the exception.
                procError(e);
            } catch (ISO8601Exception e) {
                log.fatal(e);
                procError(e);
            }
            setVisible(true);
            // Runs after the time data is filled, so the axis loads with the new range.
            timeAxis.load(data);
            // ツリービューパネルへの読み込み
            tree.load( project );
            setTitle( new StringBuilder( APPLICATION_NAME ).append( " : " ).append( project.getPath() ).toString() );
        } else {
            JOptionPane.showConfirmDialog( this, rmgr.getString("project.error.message"), rmgr.getString("error"), JOptionPane.DEFAULT_OPTION );
        }
    }
    
    /**
     * 現在読み込んでいるプロジェクトの情報を取得します。
     */
    public ProjectIF getProject() {
        return this.project;
    }
    
    /**
     * コンストラクタ:T2Mapクラスのインスタンスを生成します。
     */
    public T2Map() {
        super();
        
        setLookAndFeel();
        
        initialize();
    }
    
    /**
     * エラーダイアログを開始します。
     */
    public void procError( Exception e ) {
        if (error == null) {
            // The dialog is created once and then reused for every later error.
            error = new ErrorDialog(this, true);
        }
        error.show(e);
    }
    
    private void setLookAndFeel() {
        // 外観を設定
        Font font = new Font( Font.DIALOG, Font.PLAIN, 12 );
        UIDefaults defaultTable = UIManager.getLookAndFeelDefaults();
        for ( Iterator<Object> it = defaultTable.keySet().iterator(); it.hasNext(); ) {
            Object o = it.next();
            // Every look-and-feel default key whose name ends in "font", ignoring case, gets the
            // same 12-point plain Dialog font.
            if ( o.toString().toLowerCase(Locale.getDefault()).endsWith("font") ) {
                UIManager.put( o, font );
            } 
        }
        UIManager.put( "OptionPane.messageFont", font );
        UIManager.put( "OptionPane.buttonFont", font );
        UIManager.put( "OptionPane.titleFont", font );
        
        try {
            // This runs after the font overrides. Values put through UIManager.put take precedence
            // over look-and-feel defaults, so the overrides remain in effect.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        } catch ( Exception exc ) {
            // initialize has not yet read the locale and assigned rmgr, so the English bundle is used
            System.err.println( new StringBuilder( String.valueOf( PluginResourceManager.getManager( T2Map.class, Locale.ENGLISH ).getString( "lookAndFeel.error" ) ) ).append( exc ).toString() );
        }
    }
    
    private static String [] PLUGIN_DIRS = null;
    private static int FRAME_WIDTH = 0;
    private static int FRAME_HEIGHT = 0;
    public static Locale LOCALE = null;
    /**
     * プロパティファイルからプラグインディレクトリ、画面サイズ、ロケールを読み込みます。
     */
    private void setProperties() {
        // May hold several directories, all of which are passed to the PluginManager.
        PLUGIN_DIRS = properties.getProperties("jp.co.obnedor.t2map.T2Map.PLUGIN_DIR");
        // The width and height are parsed as integers, so a missing or non-numeric value throws
        // NumberFormatException, which initialize does not catch.
        FRAME_WIDTH = new Integer(properties.getProperty("jp.co.obnedor.t2map.T2Map.FRAME_WIDTH")).intValue();
        FRAME_HEIGHT = new Integer(properties.getProperty("jp.co.obnedor.t2map.T2Map.FRAME_HEIGHT")).intValue();
        String locStr = properties.getProperty( "jp.co.obnedor.t2map.T2Map.LOCALE" );
        if ( locStr != null ) {
            // The whole string is used as the language code; for example, "ja" gives Locale("ja")
            // with no country.
            LOCALE = new Locale( locStr );
        } else {
            LOCALE = Locale.getDefault();
        }
        setLocale( LOCALE );
        properties.setLocale( LOCALE );
    }
    
    /**
     * プロパティファイルから取得した情報を基に内部変数の初期化を行います。
     *
     */
    private void initialize() {
        
        try {
            properties = new T2MapProperties();
            setProperties();
            // Must come after setProperties, because getLocale returns the locale that
            // setProperties applied to the frame.
            rmgr = PluginResourceManager.getManager( T2Map.class, getLocale() );       
            preferences.add( new GeneralPreferences() );
            pluginManager = new PluginManager( PLUGIN_DIRS );
            
            // 画面サイズの取得
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // The configured size is clamped to the screen. For example, a width of 1600 on a
            // 1280-pixel-wide screen becomes 1280, and the clamped value is also kept in the
            // static field.
            if ( d.width < FRAME_WIDTH ) {
                FRAME_WIDTH = d.width;
            }
            if ( d.height < FRAME_HEIGHT ) {
                FRAME_HEIGHT = d.height;
            }
            
            setSize( FRAME_WIDTH, FRAME_HEIGHT );
            setTitle( APPLICATION_NAME );
            
            // ウィンドウアイコンの設定
            ImageIcon icon = new ImageIcon( 
                    getClass().getClassLoader().getResource( APPLICATION_ICON_FILE_NAME )
            );
            setIconImage( icon.getImage() );
            
            // メニューの設定
            setJMenuBar( new T2MapMenuBar( this ) );
            
            // レイアウトの設定
            getJSplitPane();
        } catch( T2MapPropertiesException e ) {
            // A properties or plugin failure skips everything after it in the try block, so the
            // frame may be left without a menu bar or layout.
            procError(e);
        } catch ( PluginManagerException e ) {
            procError(e);
        }        
    }

    /**
     * レイアウト用コンテナの生成を行います。
     *
     */
    public void getJSplitPane() {
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
        setContentPane( jSplitPane );
        // Also replaces the data, layerPanel and timeAxis fields.
        JPanel rightComponent = getLayerTimePanel();
        jSplitPane.setRightComponent(rightComponent);        
        JPanel leftComponent = new JPanel();
        jSplitPane.setLeftComponent(leftComponent);
        leftComponent.setLayout(new BorderLayout());
        // The left-top panel and its buttons are cached, so every rebuild reuses the same
        // instances. Their listeners read the tree field when clicked, so they act on the newest
        // tree.
        JPanel leftTop = getLeftTopPane();
        leftComponent.add( leftTop, BorderLayout.NORTH );
        tree = new TreeViewPart();
        leftComponent.add( tree, BorderLayout.CENTER );
        
        jSplitPane.setOneTouchExpandable(true);
        // Opens the divider just wide enough for the selection label and its two buttons.
        jSplitPane.setDividerLocation(leftTop.getPreferredSize().width);
    }
    
    public TreeViewPart getTree() {
        return this.tree;
    }
    
    /**
     * レイヤーパネルとタイムライン用表示パネルを生成します。
     * @return レイヤーパネルとタイムライン用表示パネルが設定されたJPanelのオブジェクトを返します。
     */
    private JPanel getLayerTimePanel() {
        JPanel layerTimePanel = new JPanel();
        layerTimePanel.setLayout(new BorderLayout());
        // The same TimeLineData object goes to the time axis and to the data field, so the values
        // setProject writes to data are the ones the axis shows.
        data = new TimeLineData();
        layerPanel = new LayerViewPart();
        layerTimePanel.add( layerPanel, BorderLayout.CENTER );
        timeAxis = new TimeSquarePart( data, LOCALE );
        layerTimePanel.add( timeAxis, BorderLayout.SOUTH );
        return layerTimePanel;        
    }
    
    public BigDecimal [][] getDurations() {
        return layerPanel.getDurations();
    }
    
    /**
     * 所持しているすべてのレイヤーパネルに描画フラグを立てます。
     */
    public void setForcePaint() {
        layerPanel.setForcePaint();
    }

    public static void main(String[] args) {
        
        // Installs a JVM-wide policy that grants AllPermission to code from every code source.
        Policy.setPolicy( new Policy() {
            public void refresh() {}
            public PermissionCollection getPermissions(CodeSource codesource) {
                Permissions perms = new Permissions();
                perms.add( new AllPermission() );
                return perms;
            }
        } );
        
        // The frame is built on the event dispatch thread. setLocationRelativeTo(null) centers it
        // on the screen.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                T2Map t2map = new T2Map();
                t2map.setDefaultCloseOperation( EXIT_ON_CLOSE );
                t2map.setLocationRelativeTo(null);
                t2map.setVisible( true );
            }
        });        
    }

    /* (non-Javadoc)
     * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable)
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    private JPanel jPanel = null;
    private JButton checkAllButton = null;
    private JButton uncheckAllButton = null;
    private JLabel jLabel = null;
    /**
     * ツリーパネル上部の選択用コンポーネントを生成します。
     */
    private JPanel getLeftTopPane() {
        if (jPanel == null) {
            jLabel = new JLabel();
            jLabel.setText( rmgr.getString("jlabel.select") );
            jPanel = new JPanel();
            jPanel.setLayout(new FlowLayout());
            jPanel.add(jLabel, null);
            jPanel.add(getCheckAllButton(), null);
            jPanel.add(getUncheckAllButton(), null);
        }
        return jPanel;
    }
    /**
     * ツリーのすべての項目を選択するボタンを生成します。
     */
    private JButton getCheckAllButton() {
        if (checkAllButton == null) {
            checkAllButton = new JButton();
            checkAllButton.setText( rmgr.getString("jlabel.all") );
            checkAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tree.checkAll();
                }
            });
        }
        return checkAllButton;
    }
    /**
     * ツリーのすべての項目の選択を解除するボタンを生成します。
     */
    private JButton getUncheckAllButton() {
        if (uncheckAllButton == null) {
            uncheckAllButton = new JButton();
            uncheckAllButton.setText( rmgr.getString("jlabel.none") );
            uncheckAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tree.uncheckAll();
                }
            });
        }
        return uncheckAllButton;
    }

}
