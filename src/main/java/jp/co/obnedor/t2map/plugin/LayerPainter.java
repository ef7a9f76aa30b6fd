/*
 * Contract for painting a set of layer plugins onto a Graphics or into images, with a size and a
 * border-drawing switch.
 */
package jp.co.obnedor.t2map.plugin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public interface LayerPainter {
	public void paint(Graphics g);
	public void paint(Graphics g, LayerPlugin layer);
	public BufferedImage getImage();
	public BufferedImage getImage(int index);
	public LayerPlugin[] getLayerPlugins();
	public Dimension getSize();
	public boolean isDrawBorder();
	public void setDrawBorder(boolean b);
}
