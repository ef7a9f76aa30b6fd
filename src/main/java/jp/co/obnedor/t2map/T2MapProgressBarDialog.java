package jp.co.obnedor.t2map;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * T is the result type of the task. Shows an indeterminate bar with a Cancel button.
 * One executor runs the task; a second polls it and hides the dialog when it ends. Their threads
 * end after a minute without work.
 */
public class T2MapProgressBarDialog<T> extends T2MapDialog {

    private static final long serialVersionUID = 1L;

    private static PluginResourceManager rmgr = null;

    static {
        rmgr = PluginResourceManager.getManager(T2MapProgressBarDialog.class, T2Map.LOCALE);
    }

    /** Future as returned from Executor#submit() */
    Future<T> future;

    /** the ExecutorService running the submitted task */
    ExecutorService executor;

    /** the ExecutorService running the observer that hides the dialog when the task ends */
    ExecutorService observer;

    /** construct a progress dialog */
    public T2MapProgressBarDialog(Frame parent, boolean modal, String title, String message) {
        super(parent, modal);
        setTitle(title);
        executor = Executors.newCachedThreadPool();
        observer = Executors.newCachedThreadPool();
        initComponents();
        // Every show, not only the first that opens the window, starts an observer.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                if (future == null) {
                    setVisible(false);
                    return;
                }

                observer.submit(new Runnable() {
                    public void run() {
                        // Polls once a second, so hiding can lag the task's end by up to a second.
                        // An interrupt ends the loop early and still hides the dialog.
                        while (!future.isDone()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        // Clearing future lets submit accept a new task afterwards.
                        future = null;
                        // Hidden on the event thread: a hide from this thread can race the modal
                        // show and leave it waiting.
                        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                setVisible(false);
                            }
                        });
                    }
                });
            }
        });
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window cancels only a task that is still running.
                if (future == null || future.isDone() || future.isCancelled()) return;
                cancelTask();
            }
        });
    }

    /* construct dialog UI */
    private void initComponents() {
        JProgressBar aJProgressBar = new JProgressBar();
        aJProgressBar.setPreferredSize(new Dimension(250, 15));
        aJProgressBar.setIndeterminate(true);
        add(aJProgressBar, BorderLayout.NORTH);

        JButton cancel = new JButton(rmgr.getString("cancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelTask();
            }
        });
        add(cancel, BorderLayout.SOUTH);

        // Fixed 250x70 and centred; on a 1920x1080 screen the origin is (835, 505).
        setSize(250, 70);
        setResizable(false);

        Toolkit tk = this.getToolkit();
        Dimension screenSize = tk.getScreenSize();
        int posX = screenSize.width / 2 - (getWidth() / 2);
        int posY = screenSize.height / 2 - (getHeight() / 2);
        this.setLocation(posX, posY);
    }

    /** submit given callable; will run in thread from executorservice */
    public Future<T> submit(Callable<T> task) {
        // Only one task at a time, until the observer clears future.
        if (future != null) throw new IllegalStateException("Task already submitted.");

        future = executor.submit(task);

        return future;
    }

    public void cancelTask() {
        if (future != null && !future.isDone()) {
            // cancel(true) interrupts the worker thread; the task stops only if it responds to
            // interruption.
            future.cancel(true);
        }
    }
}
