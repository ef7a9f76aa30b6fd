package jp.co.obnedor.t2map.layer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.math.BigDecimal;
import java.math.RoundingMode;

import jp.co.obnedor.t2map.TimePanel;

/**
 * 数値レイヤの目盛り（値の軸）。max を top に、min を bottom に置き、
 * y = (max - v) * (bottom - top) / (max - min) + top (NumericLayerPlugin.getPositionY と同じ)。
 */
public class ScaleBar {

    /** Least pixels between two ticks. */
    private static final int TICK_SPACE = 20;

    /**
     * Draws the axis at axisX, a tick from labelX to axisX at every step of 1, 2 or 5 times a
     * power of ten with its value above it, and guide lines from axisX to gridEndX in the colour
     * set on g (none when gridEndX is not right of axisX). Colour and font of g are kept.
     *
     * @param labelX   x where the ticks start
     * @param offsetY  added to every y
     * @param min      value at bottom
     * @param max      value at top
     * @param top      y of max
     * @param bottom   y of min
     * @param axisX    x of the axis
     * @param height   height of the drawing area; labels stay inside it
     * @param gridEndX x where the guide lines end
     * @param g        graphics
     */
    public static void drawScale(int labelX, int offsetY, float min, float max, int top, int bottom,
            int axisX, int height, int gridEndX, Graphics g) {
        Color gridColor = g.getColor();
        Font font = g.getFont();
        g.setFont(font.deriveFont(9f));
        g.setColor(Color.darkGray);
        g.drawLine(axisX, offsetY + top, axisX, offsetY + bottom);

        if (max > min) {
            float dpv = (bottom - top) / (max - min);
            double step = TimePanel.roundUp((double) (max - min) / Math.max(1, (bottom - top) / TICK_SPACE));
            int scale = Math.max(0, (int) -Math.floor(Math.log10(step) + 1e-9));
            for (long k = (long) Math.ceil(min / step - 1e-6); k * step <= max + step * 1e-6; k++) {
                int y = offsetY + (int) ((max - (float) (k * step)) * dpv) + top;
                if (gridEndX > axisX) {
                    g.setColor(gridColor);
                    g.drawLine(axisX, y, gridEndX, y);
                    g.setColor(Color.darkGray);
                }
                g.drawLine(labelX, y, axisX, y);
                drawLabel(new BigDecimal(k * step).setScale(scale, RoundingMode.HALF_UP).toPlainString(),
                        axisX, y, offsetY, height, g);
            }
        } else {
            // 値が一つだけの時は上端にその値
            drawLabel(Float.toString(max), axisX, offsetY + top, offsetY, height, g);
        }
        g.setFont(font);
        g.setColor(gridColor);
    }

    /** The label ends at axisX - 1 (starting no further left than 0), just above y. */
    private static void drawLabel(String s, int axisX, int y, int offsetY, int height, Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        int x = Math.max(0, axisX - 1 - fm.stringWidth(s));
        int base = Math.min(Math.max(y - 1, offsetY + fm.getAscent()), offsetY + height);
        g.drawString(s, x, base);
    }
}
