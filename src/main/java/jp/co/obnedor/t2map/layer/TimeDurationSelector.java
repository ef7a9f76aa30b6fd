package jp.co.obnedor.t2map.layer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

import jp.co.obnedor.t2map.TimePanel;
import jp.co.obnedor.t2map.plugin.TimeMeasureDialog;
import jp.co.obnedor.t2map.time.TimeAxisIF;

/**
 * 全レイヤー共通の選択期間（ユリウス日の {開始, 終了}）。
 * A left drag over this strip, or over a layer that forwards its mouse events here, adds a
 * duration. An x is a pixel of the panel the last drag was made on (this strip and the layers
 * have the same width). The layers draw the durations with paintDurations.
 */
public class TimeDurationSelector extends TimePanel implements MouseInputListener {
    private static final long serialVersionUID = 1L;
    private static final Color DURATION_COLOR = new Color(0, 0, 255, 40);
    private static final Color FOCUS_COLOR = new Color(255, 0, 0, 60);

    private List<BigDecimal[]> durations = new ArrayList<BigDecimal[]>();
    private BigDecimal[] focus = null;
    /** {press, current} while dragging */
    private BigDecimal[] drag = null;
    private int pressX;
    /** the panel whose pixels x values are */
    private TimePanel view = this;

    public TimeDurationSelector() {
        setPreferredSize(new Dimension(0, 16));
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /** All durations sorted by start; never null. */
    public BigDecimal[][] getDurations() {
        BigDecimal[][] a = durations.toArray(new BigDecimal[0][]);
        Arrays.sort(a, (p, q) -> p[0].compareTo(q[0]));
        return a;
    }

    public boolean isOnSelected(BigDecimal julian) {
        return find(julian) != null;
    }

    /** Focuses the duration at pixel x and returns it, or null (no focus) when there is none. */
    public BigDecimal[] setFocus(int x) {
        TimeAxisIF d = view.getData();
        focus = find(view.pixelToJulian(x, d.getCurrentMin(), d.getCurrentMax()));
        update();
        return focus;
    }

    public void clearFocus() {
        focus = null;
        update();
    }

    public void clearDurations() {
        durations.clear();
        focus = null;
        update();
    }

    /**
     * Opens TimeMeasureDialog with the length of the duration at pixel x, focused while it is open,
     * and, when there are more durations, the length of the time they cover together.
     */
    public void measureTime(int x) {
        BigDecimal[] f = setFocus(x);
        if (f == null) {
            return;
        }
        TimeMeasureDialog d = new TimeMeasureDialog(JOptionPane.getFrameForComponent(view), false,
                f[1].subtract(f[0]), durations.size() > 1 ? getSelectedTime() : null);
        d.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                clearFocus();
            }
        });
    }

    /** Days covered by the durations, overlaps counted once. */
    private BigDecimal getSelectedTime() {
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal end = null;
        for (BigDecimal[] d : getDurations()) {
            BigDecimal s = (end == null || d[0].compareTo(end) > 0) ? d[0] : end;
            if (d[1].compareTo(s) > 0) {
                sum = sum.add(d[1].subtract(s));
                end = d[1];
            }
        }
        return sum;
    }

    /** Draws the durations (the focused one and the one being dragged too) over the whole height of panel. */
    public void paintDurations(Graphics g, TimePanel panel) {
        TimeAxisIF d = panel.getData();
        if (d == null) {
            return;
        }
        Color c = g.getColor();
        List<BigDecimal[]> all = new ArrayList<BigDecimal[]>(durations);
        if (drag != null) {
            all.add(drag);
        }
        for (BigDecimal[] s : all) {
            int x1 = panel.julianToPixel(s[0], d.getCurrentMin(), d.getCurrentMax());
            int x2 = panel.julianToPixel(s[1], d.getCurrentMin(), d.getCurrentMax());
            g.setColor(s == focus ? FOCUS_COLOR : DURATION_COLOR);
            g.fillRect(Math.min(x1, x2), 0, Math.abs(x2 - x1) + 1, panel.getHeight());
        }
        g.setColor(c);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintDurations(g, this);
    }

    public void mousePressed(MouseEvent e) {
        TimePanel p = (TimePanel) e.getComponent();
        if (!SwingUtilities.isLeftMouseButton(e) || e.isPopupTrigger() || p.getData() == null) {
            return;
        }
        view = p;
        pressX = e.getX();
        BigDecimal j = toJulian(pressX);
        drag = new BigDecimal[] {j, j};
    }

    public void mouseDragged(MouseEvent e) {
        if (drag != null) {
            drag[1] = toJulian(e.getX());
            update();
        }
    }

    /** A drag that moved adds its duration; a plain click adds nothing. */
    public void mouseReleased(MouseEvent e) {
        if (drag == null) {
            return;
        }
        BigDecimal start = drag[0];
        BigDecimal j = toJulian(e.getX());
        drag = null;
        if (e.getX() != pressX) {
            durations.add(start.compareTo(j) < 0 ? new BigDecimal[] {start, j} : new BigDecimal[] {j, start});
        }
        update();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    private BigDecimal toJulian(int x) {
        TimeAxisIF d = view.getData();
        return view.pixelToJulian(x, d.getCurrentMin(), d.getCurrentMax());
    }

    private BigDecimal[] find(BigDecimal julian) {
        for (BigDecimal[] d : durations) {
            if (d[0].compareTo(julian) <= 0 && julian.compareTo(d[1]) <= 0) {
                return d;
            }
        }
        return null;
    }

    /** Repaints this strip and the layers. */
    private void update() {
        Component c = SwingUtilities.getAncestorOfClass(LayerViewPart.class, this);
        (c != null ? c : this).repaint();
    }
}
