package jp.co.obnedor.t2map.plugin;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.TimePanel;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.JulianDate;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.data.UTMPoint;
import jp.co.obnedor.t2map.layer.LayerPopupMenu;
import jp.co.obnedor.t2map.layer.LayerViewPart;
import jp.co.obnedor.t2map.layer.TimeDurationSelector;
import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.tree.TreeCheckNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 1データセットを時間軸上に描画するレイヤーの基底クラス。
 * Plots are kept in treeSetMin (start order) and treeSetMax (end order); x follows the current
 * range of the shared time axis. A click shows the clicked records' details, a drag on the lower
 * edge changes the height, other drags go to the shared TimeDurationSelector.
 */
public abstract class LayerPlugin extends TimePanel implements Plugin {
    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog(LayerPlugin.class);
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(LayerPlugin.class, T2Map.LOCALE);

    /** ブラウザのパス（設定画面で指定） */
    public static final String WEBBROWSER_PATH = "jp.co.obnedor.t2map.plugin.LayerPlugin.WEBBROWSER_PATH";
    /** ハイライト色（データセットに選択色がない場合） */
    public static final Color HIGHLIGHT_COLOR = Color.cyan;
    /** 下端のドラッグで高さを変える範囲（ピクセル） */
    private static final int RESIZE_AREA = 5;
    /** 高さの下限（DefaultLayerPluginの行計算に必要） */
    private static final int MIN_HEIGHT = 70;

    protected DatasetIF dataset;
    protected TreeCheckNode node;
    protected LayerPopupMenu popupMenu;
    protected boolean reduce;
    protected int popupPosX;
    protected Image highLightImage;

    /** プロットの通し番号（同時刻のプロットを区別する） */
    private int plotCount = 0;
    protected TreeSet<RecordPlot> treeSetMin = new TreeSet<RecordPlot>(new Comparator<RecordPlot>() {
        public int compare(RecordPlot a, RecordPlot b) {
            int c = a.jdStart.getDatetime().compareTo(b.jdStart.getDatetime());
            return c != 0 ? c : Integer.compare(a.serial, b.serial);
        }
    });
    protected TreeSet<RecordPlot> treeSetMax = new TreeSet<RecordPlot>(new Comparator<RecordPlot>() {
        public int compare(RecordPlot a, RecordPlot b) {
            int c = a.jdEnd.getDatetime().compareTo(b.jdEnd.getDatetime());
            return c != 0 ? c : Integer.compare(a.serial, b.serial);
        }
    });

    /** 高さ変更中ならtrue */
    private boolean resizing = false;

    /**
     * Only getName may be asked of an instance that init has not set up.
     */
    public LayerPlugin() {
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopupMenu(e);
                } else if (isResizable() && e.getY() >= getHeight() - RESIZE_AREA) {
                    resizing = true;
                } else {
                    getTimeDurationSelector().mousePressed(e);
                }
            }
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopupMenu(e);
                } else if (!resizing) {
                    getTimeDurationSelector().mouseReleased(e);
                }
                resizing = false;
            }
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                    showRecordInfo(e.getPoint());
                }
            }
            public void mouseMoved(MouseEvent e) {
                boolean edge = isResizable() && e.getY() >= getHeight() - RESIZE_AREA;
                setCursor(Cursor.getPredefinedCursor(edge ? Cursor.N_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR));
            }
            public void mouseDragged(MouseEvent e) {
                if (resizing) {
                    setLayerHeight(Math.max(MIN_HEIGHT, e.getY()));
                } else {
                    getTimeDurationSelector().mouseDragged(e);
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public abstract String getName();

    public abstract ImageIcon getIcon();

    /**
     * レコードからプロットを作成し、popupMenuを設定する。
     */
    public abstract void initLayer();

    /**
     * データセットに欠けている表示属性を設定から補う。
     */
    protected abstract void setLayerProperties();

    public abstract void paintLayer(Graphics g);

    protected abstract RecordPlot createRecordPlot(Record record, TimeAxisIF data);

    /**
     * プロットを間引くかどうか。
     */
    protected boolean doReduce(int ps) {
        return false;
    }

    /**
     * 下端のドラッグで高さを変更できるかどうか。
     */
    protected boolean isResizable() {
        return true;
    }

    /**
     * 時間軸表示の切り替え項目。null なら項目なし。
     */
    protected JMenuItem createDrawTimeAxisMenu() {
        final JCheckBoxMenuItem item = new JCheckBoxMenuItem(rmgr.getString("draw.time.axis"), node.isDrawTimeAxis());
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                node.setDrawTimeAxis(item.isSelected());
                repaint();
            }
        });
        return item;
    }

    /**
     * 初期化。属性の設定、プロットの作成、間引きの判定、大きさの設定の順に行う。
     * The size set by the caller (image output) is kept; only preferred and maximum sizes are set.
     */
    public void init(TimeAxisIF data, TreeCheckNode node) {
        this.node = node;
        this.dataset = (DatasetIF) node.getUserObject();
        super.init(data);
        setLayerProperties();
        initLayer();
        reduce = doReduce(treeSetMin.size());
        int h = dataset.getProperties().getLayerHeight();
        setPreferredSize(new Dimension(getWidth(), h));
        setMaximumSize(new Dimension(20000, h));
    }

    public TreeCheckNode getTreeCheckNode() {
        return node;
    }

    /**
     * 背景、レイヤー、必要なら時間軸を描画する。画面外（画像出力）でも直接 g に描く。
     */
    public void paintComponent(Graphics g) {
        drawBackground(g);
        for (RecordPlot plot : treeSetMin) {
            plot.clearShapes();
        }
        paintLayer(g);
        TimeDurationSelector selector = getTimeDurationSelector();
        if (selector != null) {
            selector.paintDurations(g, this);
        }
        if (node.isDrawTimeAxis()) {
            g.setColor(Color.black);
            drawAxis(data.getCurrentMin(), data.getCurrentMax(), g);
        }
    }

    public void drawBackground(Graphics g) {
        g.setColor(Color.white);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public LayerPopupMenu getMenu() {
        return new LayerPopupMenu(this, createDrawTimeAxisMenu());
    }

    public void showPopupMenu(MouseEvent e) {
        popupPosX = e.getX();
        if (popupMenu != null) {
            popupMenu.show(this, e.getX(), e.getY());
        }
    }

    /**
     * 現在の表示範囲と重なるプロットを開始時刻順に返す。
     */
    public Iterator<RecordPlot> getProcRecordPlot() {
        BigDecimal min = data.getCurrentMin();
        BigDecimal max = data.getCurrentMax();
        List<RecordPlot> list = new ArrayList<RecordPlot>();
        for (RecordPlot plot : treeSetMin) {
            if (plot.jdStart.getDatetime().compareTo(max) > 0) {
                break;
            }
            if (plot.jdEnd.getDatetime().compareTo(min) >= 0) {
                list.add(plot);
            }
        }
        return list.iterator();
    }

    /**
     * 表示範囲の長さ（日）がレコードの表示解像度の範囲内ならtrue。未設定の側は制限なし。
     */
    protected boolean isPaintResolution(Record r) {
        BigDecimal span = data.getCurrentMax().subtract(data.getCurrentMin());
        BigDecimal min = r.getMinVisibleTResolution();
        BigDecimal max = r.getMaxVisibleTResolution();
        return (min == null || span.compareTo(min) >= 0) && (max == null || span.compareTo(max) <= 0);
    }

    /**
     * 描画領域の上下の余白。時間軸を描くときは軸の分だけ広げる。
     */
    public int getHeightInsets() {
        return node.isDrawTimeAxis() ? 25 : 10;
    }

    /**
     * 設定やヒット状態の変更を反映して描き直す。
     */
    public void setForcePaint() {
        repaint();
    }

    /**
     * データセットの選択色、なければ既定のハイライト色。
     */
    public Color getHighLightColor() {
        Color c = dataset.getProperties().getSelectedColor();
        return c != null ? c : HIGHLIGHT_COLOR;
    }

    public TimeDurationSelector getTimeDurationSelector() {
        LayerViewPart view = (LayerViewPart) SwingUtilities.getAncestorOfClass(LayerViewPart.class, this);
        return view == null ? null : view.getTimeDurationSelector();
    }

    public T2Map getT2Map() {
        return (T2Map) SwingUtilities.getAncestorOfClass(T2Map.class, this);
    }

    /**
     * 透過背景のイメージ。画面に表示されていないレイヤーでも作成できる。
     */
    public Image createImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private void setLayerHeight(int h) {
        dataset.getProperties().setLayerHeight(h);
        setPreferredSize(new Dimension(getWidth(), h));
        setMaximumSize(new Dimension(20000, h));
        revalidate();
    }

    /**
     * クリックしたプロットを選択状態にし、その情報を表示する。
     */
    private void showRecordInfo(Point p) {
        StringBuilder html = new StringBuilder();
        String title = null;
        for (RecordPlot plot : treeSetMin) {
            plot.setClicked(plot.contains(p));
            if (plot.isClicked()) {
                html.append(html.length() == 0 ? "" : "<hr>").append(plot.getHtml());
                title = title == null ? plot.title : title;
            }
        }
        repaint();
        if (title != null) {
            JEditorPane pane = new JEditorPane("text/html", "<html>" + html + "</html>");
            pane.setEditable(false);
            pane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        openBrowser(e.getDescription());
                    }
                }
            });
            JScrollPane scroll = new JScrollPane(pane);
            scroll.setPreferredSize(new Dimension(400, 300));
            JOptionPane.showMessageDialog(this, scroll, title, JOptionPane.PLAIN_MESSAGE);
        }
    }

    /**
     * 設定画面で指定したブラウザでURLを開く。
     */
    private void openBrowser(String url) {
        String browser = T2Map.properties.getProperty(WEBBROWSER_PATH);
        if (browser == null || browser.trim().length() == 0) {
            log.warn("No web browser set: " + url);
            return;
        }
        try {
            Runtime.getRuntime().exec(new String[] { browser, url });
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 1レコードのプロット。描画は各レイヤーのサブクラスが行う。
     */
    public class RecordPlot implements Serializable {
        private static final long serialVersionUID = 1L;
        public Record record;
        protected TimeAxisIF data;
        public JulianDate jdStart;
        public JulianDate jdEnd;
        /** 先頭のイベントの値、なければID */
        public String title;
        protected Color highlightColorx;
        private final int serial = plotCount++;
        private boolean clicked = false;
        private List<Shape> shapes = new ArrayList<Shape>();

        public RecordPlot(Record record, TimeAxisIF data) {
            this.record = record;
            this.data = data;
            this.jdStart = record.getStartDatetime();
            this.jdEnd = record.getEndDatetime();
            Event[] events = record.getEvents();
            if (events != null && events.length > 0 && events[0].getData() != null) {
                title = events[0].getData();
            } else {
                title = record.getId() != null ? record.getId() : "";
            }
            highlightColorx = getHighLightColor();
        }

        /**
         * プロットの情報（HTML、html要素なし）。
         */
        public String getHtml() {
            return "<b>" + JulianGregorianDate.toGregorian(jdStart.getDatetime(), jdStart.getTimezone()) + " - "
                    + JulianGregorianDate.toGregorian(jdEnd.getDatetime(), jdEnd.getTimezone()) + "</b><br>";
        }

        public Event[] getEvents() {
            return record.getEvents();
        }

        public UTMPoint[] getUTMpoint() {
            return record.getLocation() == null ? null : record.getLocation().getPoints();
        }

        public boolean isClicked() {
            return clicked;
        }

        public void setClicked(boolean clicked) {
            this.clicked = clicked;
        }

        /**
         * 描画した領域を登録する（クリック判定用）。
         */
        public void addShape(Shape s) {
            shapes.add(s);
        }

        public void clearShapes() {
            shapes.clear();
        }

        public boolean contains(Point p) {
            for (Shape s : shapes) {
                // Thin bars get one pixel of slack so they can be clicked.
                if (s.intersects(p.x - 1, p.y - 1, 3, 3)) {
                    return true;
                }
            }
            return false;
        }
    }
}
