package jp.co.obnedor.t2map.layer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.io.CSVSave;
import jp.co.obnedor.t2map.time.TimeAxisIF;

/**
 * レイヤーのポップアップメニュー。
 * 時間軸の表示切替、CSV保存、選択期間の時間測定と解除を持つ。
 */
public class LayerPopupMenu extends JPopupMenu {
    private static final long serialVersionUID = 1L;
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(LayerPopupMenu.class, T2Map.LOCALE);

    private final LayerPlugin layer;
    /** ポップアップを表示したX座標（レイヤー上） */
    private int posX;
    private JMenuItem measureItem;

    /**
     * @param layer 対象レイヤー
     * @param drawTimeAxis 時間軸の表示切替項目（null なら追加しない）
     */
    public LayerPopupMenu(LayerPlugin layer, JMenuItem drawTimeAxis) {
        this.layer = layer;
        if (drawTimeAxis != null) {
            add(drawTimeAxis);
        }
        JMenuItem csvItem = new JMenuItem(rmgr.getString("csv.save"));
        csvItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new CSVSave((DatasetIF) layer.getTreeCheckNode().getUserObject(),
                        layer.getT2Map());
            }
        });
        add(csvItem);
        addSeparator();
        measureItem = new JMenuItem(rmgr.getString("time.measure"));
        measureItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                layer.getTimeDurationSelector().measureTime(posX);
            }
        });
        add(measureItem);
        JMenuItem clearItem = new JMenuItem(rmgr.getString("duration.clear"));
        clearItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                layer.getTimeDurationSelector().clearDurations();
            }
        });
        add(clearItem);
    }

    /**
     * 時間測定は選択期間の上でだけ有効にする。
     */
    public void show(Component invoker, int x, int y) {
        posX = x;
        TimeAxisIF data = layer.getData();
        measureItem.setEnabled(layer.getTimeDurationSelector().isOnSelected(
                layer.pixelToJulian(x, data.getCurrentMin(), data.getCurrentMax())));
        super.show(invoker, x, y);
    }
}
