package jp.co.obnedor.t2map.layer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.math.BigDecimal;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginManagerException;
import jp.co.obnedor.t2map.tree.TreeCheckNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * レイヤーの表示パネル。
 * レイヤーリストには階層リストの順にレイヤー（LayerPlugin）だけを並べ、
 * その上に全レイヤー共通の期間選択（TimeDurationSelector）を置く。
 */
public class LayerViewPart extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(LayerViewPart.class);
    /** レイヤータイプ未指定時のレイヤー */
    private static final String DEFAULT_LAYER_TYPE = "DefaultLayer";

    private JScrollPane scrollPane = new JScrollPane();
    private JPanel layerList = null;
    /** The layers forward their mouse events to it and draw its durations. */
    private TimeDurationSelector timeDurationSelector = new TimeDurationSelector();

    public LayerViewPart() {
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        // As column header the selector strip is exactly as wide as the layers.
        scrollPane.setColumnHeaderView(timeDurationSelector);
        createLayerList();
    }

    public JPanel getLayerList() {
        return layerList;
    }

    /**
     * レイヤーリストを新しく作成する（プロジェクトの読み込み時）。
     */
    public void createLayerList() {
        layerList = new JPanel();
        layerList.setLayout(new BoxLayout(layerList, BoxLayout.Y_AXIS));
        scrollPane.setViewportView(layerList);
        T2Map t2map = getT2Map();
        if (t2map != null) {
            timeDurationSelector.init(t2map.getTimeAxisData());
        }
    }

    public void addLayer(TreeCheckNode node) {
        addLayer(node, layerList.getComponentCount());
    }

    /**
     * データセットのレイヤータイプ（plugin.name）のレイヤーを作成して指定位置に追加する。
     */
    public void addLayer(TreeCheckNode node, int index) {
        String type = ((DatasetIF) node.getUserObject()).getLayerType();
        if (type == null || type.trim().length() == 0) {
            type = DEFAULT_LAYER_TYPE;
        }
        PluginManager pm = T2Map.getPluginManager();
        Hashtable<String, String> h = pm.getPlugins("LayerPlugin", type);
        if (h == null) {
            log.warn("Can't get LayerPlugin object: " + type);
            return;
        }
        try {
            LayerPlugin layer = (LayerPlugin) pm.newInstance(h.get("class"));
            layer.init(getT2Map().getTimeAxisData(), node);
            node.setIcon(layer.getIcon());
            layer.setVisible(node.isSelected());
            addLayer(layer, index);
        } catch (PluginManagerException e) {
            log.fatal(e.getMessage(), e);
        }
    }

    public void addLayer(LayerPlugin layer, int index) {
        layerList.add(layer, index);
        layerList.revalidate();
        layerList.repaint();
    }

    public void removeLayer(int index) {
        layerList.remove(index);
        layerList.revalidate();
        layerList.repaint();
    }

    /**
     * 選択された期間。選択がなければ空の配列。
     */
    public BigDecimal[][] getDurations() {
        return timeDurationSelector.getDurations();
    }

    public TimeDurationSelector getTimeDurationSelector() {
        return timeDurationSelector;
    }

    /**
     * すべてのレイヤーを描き直す。
     */
    public void setForcePaint() {
        for (Component c : layerList.getComponents()) {
            ((LayerPlugin) c).setForcePaint();
        }
        repaint();
    }

    private T2Map getT2Map() {
        return (T2Map) SwingUtilities.getAncestorOfClass(T2Map.class, this);
    }
}
