package jp.co.obnedor.t2map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * 設定画面の色見本。NColorChooser で選んだ色を表示する。
 * The colour keeps its alpha, drawn over the panel background.
 */
public class ColorBox extends JPanel {
    private static final long serialVersionUID = 1L;

    private Color color = null;

    public ColorBox() {
        setBorder(BorderFactory.createLineBorder(Color.black));
        setPreferredSize(new Dimension(60, 20));
    }

    public void changeColor(Color c) {
        color = c;
        repaint();
    }

    public Color getColor() {
        return color;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (color != null) {
            g.setColor(color);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
