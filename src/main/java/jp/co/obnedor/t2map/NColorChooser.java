package jp.co.obnedor.t2map;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * ColorBox の色を選ぶモーダルダイアログ。OK で選んだ色を ColorBox に書き戻す。
 */
public class NColorChooser extends JDialog {
    private static final long serialVersionUID = 1L;
    private static PluginResourceManager rmgr = PluginResourceManager
            .getManager(NColorChooser.class, T2Map.LOCALE);

    public NColorChooser(final ColorBox box) {
        super(SwingUtilities.getWindowAncestor(box), ModalityType.APPLICATION_MODAL);
        setTitle(rmgr.getString("dialog.title"));
        final JColorChooser chooser = new JColorChooser(box.getColor());
        getContentPane().add(chooser, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(rmgr.getString("ok.button"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                box.changeColor(chooser.getColor());
                dispose();
            }
        });
        buttons.add(ok);
        JButton cancel = new JButton(rmgr.getString("cancel.button"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttons.add(cancel);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(box);
    }
}
