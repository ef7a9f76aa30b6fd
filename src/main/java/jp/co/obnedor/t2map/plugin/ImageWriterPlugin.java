/*
 * Plugin contract for writing a layer painter to a file in a format chosen by suffix, with queries
 * for supported suffixes, aliases and descriptions.
 */
package jp.co.obnedor.t2map.plugin;

import java.io.File;
import java.io.IOException;

public interface ImageWriterPlugin extends Plugin {
	public boolean write(LayerPainter layer, String suffix, File file) throws IOException;
	public String[] getWriterFileSuffixes();
	public String[] getWriterFileSuffixAliases(String suffix);
	public String getWriterFileDescription(String suffix);
	public boolean isWritableFileFormat(String suffix);
}
