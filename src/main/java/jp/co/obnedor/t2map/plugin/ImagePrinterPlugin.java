/*
 * Plugin contract to print a layer painter, reporting whether printing is enabled.
 */
package jp.co.obnedor.t2map.plugin;

import javax.print.PrintException;

public interface ImagePrinterPlugin extends Plugin {
	public boolean print(LayerPainter layer) throws PrintException;
	boolean isPrintEnabled();
}
