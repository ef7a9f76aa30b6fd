/*
 * Collects the errors met while reading records, counting skipped lines and lines read with a
 * warning, and shows them all in one dialog. The filters call add, addFatalNum and addWarnNum,
 * possibly from a worker thread, and processError runs afterwards. Every method synchronizes on
 * the instance, so the list and both counts stay consistent across threads.
 */
package jp.co.obnedor.t2map.plugin.io;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * レコード読み込み時のエラーを集める。The filters add messages from the worker thread;
 * processError shows them.
 */
public class IOError {
    /** リソースマネージャ **/
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(IOError.class, T2Map.LOCALE);

    /**
     * Messages in the order they were added; only this list, not the counts, decides whether
     * processError shows anything.
     */
    private final List<String> messages = new ArrayList<String>();
    /** 読み飛ばした行数 */
    private int fatalNum = 0;
    /** 警告付きで読んだ行数 */
    private int warnNum = 0;

    public synchronized void add(String message) {
        messages.add(message);
    }

    public synchronized void addFatalNum() {
        fatalNum++;
    }

    public synchronized void addWarnNum() {
        warnNum++;
    }

    /**
     * 集めたエラーをダイアログに表示する。Nothing is shown when there is none.
     */
    public synchronized void processError() {
        if (messages.isEmpty()) {
            return;
        }
        // The header carries both counts, and each message follows on its own line.
        StringBuilder sb = new StringBuilder(rmgr.format("error.message", fatalNum, warnNum));
        for (String m : messages) {
            sb.append('\n').append(m);
        }
        final JTextArea text = new JTextArea(sb.toString());
        text.setEditable(false);
        // Any skipped line makes it an error dialog; warnings alone give a warning dialog.
        final int type = fatalNum > 0 ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE;
        // The text is built while the lock is held, but the dialog opens later on the Swing event
        // thread, so the caller does not wait for it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JScrollPane pane = new JScrollPane(text);
                pane.setPreferredSize(new Dimension(500, 300));
                JOptionPane.showMessageDialog(null, pane, rmgr.getString("error.title"), type);
            }
        });
    }
}
