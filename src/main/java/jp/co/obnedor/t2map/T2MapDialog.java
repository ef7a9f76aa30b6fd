/*
 * Provides a modal or modeless dialog base with a fixed 450x385 size that disposes of itself when
 * Escape is pressed while the dialog has key focus; the key listener is kept in a protected field
 * that subclasses can reach.
 */
package jp.co.obnedor.t2map;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;

public class T2MapDialog extends JDialog {
    /** SVUID */
    private static final long serialVersionUID = 1L;
    protected KeyAdapter ka = new ExitKey();

    public T2MapDialog(Frame owner, boolean modal) {
        super(owner, modal);
        addKeyListener( ka );
        setSize( new Dimension( 450, 385 ) );
    }
    public class ExitKey extends KeyAdapter {
        /**
         * {@inheritDoc}
         * @param e {@inheritDoc}
         */
        public void keyPressed(KeyEvent e) {
            if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
                dispose();
            }
        }
    }

}
