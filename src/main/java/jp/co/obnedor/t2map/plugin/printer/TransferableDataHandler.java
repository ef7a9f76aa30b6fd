/*
 * Wraps a single object as clipboard or drag-and-drop data under exactly one DataFlavor. The
 * static factories pick the flavor for file lists, images and strings, and getTransferData hands
 * back the wrapped object only when asked for that same flavor.
 */
package jp.co.obnedor.t2map.plugin.printer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class TransferableDataHandler implements Transferable {

	private Object obj;

	private DataFlavor[] flavors;

	private TransferableDataHandler(Object obj, DataFlavor flavor) {
		this.obj = obj;
		this.flavors = new DataFlavor[1];
		this.flavors[0] = flavor;
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if (isDataFlavorSupported(flavor)) {
			return obj;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		boolean result = false;
		for (DataFlavor item : getTransferDataFlavors()) {
			// The assignment keeps the last comparison, so result is true only when a listed
			// flavor equals the requested one; with the single stored flavor this is one equals
			// check.
			if (result = item.equals(flavor)) {
				break;
			}
		}
		return result;
	}

	public static Transferable get(Object obj, DataFlavor flavor) {
		return new TransferableDataHandler(obj, flavor);
	}

	public static Transferable getFileList(List<File> list) {
		return get(list, DataFlavor.javaFileListFlavor);
	}

	public static Transferable getImage(Image image) {
		return get(image, DataFlavor.imageFlavor);
	}

	public static Transferable getString(String text) {
		return get(text, DataFlavor.stringFlavor);
	}

}
