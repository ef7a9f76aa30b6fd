package jp.co.obnedor.t2map.plugin;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.math.BigDecimal;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapDialog;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.layer.TimeDurationSelector;

/**
 * 計測を行うプラグインクラス
 */
public abstract class NumericMeasurePlugin implements Plugin {
	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(NumericMeasurePlugin.class, T2Map.LOCALE);
	protected T2MapDialog dialog = null;
	protected JPanel resultPanel = null;

	/**
	 * 計測を行う
	 * @param records レコード
	 * @param startPoint 始点
	 * @param endPoint 終点
	 * @param durations 期間
	 */
	protected abstract void measure(Record[] records, BigDecimal startPoint,
			BigDecimal endPoint,  BigDecimal[][] durations);

	/**
	 * ダイアログを表示する
	 * @param records レコードの配列
	 * @param itemName 項目名
	 * @param startPoint 始点
	 * @param endPoint 終点
	 * @param parent T2Map
	 */
	public void showDialog(Record[] records, JMenuItem itemName,
			BigDecimal startPoint, BigDecimal endPoint, Component parent,
			final TimeDurationSelector timeDurationSelector) {
		// The root component is cast to T2Map, so parent must sit inside a T2Map window or a
		// ClassCastException follows.
		dialog = new T2MapDialog((T2Map) SwingUtilities.getRoot(parent), false);
		// The dialog is built non-modal and then switched to modal, so setVisible(true) blocks the
		// caller until the dialog is disposed.
		dialog.setModal(true);
		dialog.getContentPane().setLayout(new FlowLayout());

		resultPanel = new JPanel();
		resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));

		// Runs before the close button is added, so anything measure puts into resultPanel appears
		// above the button.
		measure(records, startPoint, endPoint, timeDurationSelector.getDurations());

		JButton closeButton = new JButton(rmgr.getString("dialog.close"));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Closing always pairs dispose with clearing the selector's focus; the focus-loss
				// handler does the same.
				dialog.dispose();
				timeDurationSelector.clearFocus();
			}
		});
		// Centres the button in the vertical BoxLayout column.
		closeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		resultPanel.add(closeButton);

		dialog.add(resultPanel);
		// Centred once measure has sized the dialog.
		dialog.setLocationRelativeTo(null);
		// Added before the modal show, which blocks until the dialog is closed.
		dialog.addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowGainedFocus(WindowEvent event) {
			}

			@Override
			public void windowLostFocus(WindowEvent event) {
				dialog.dispose();
				timeDurationSelector.clearFocus();
			}
		});
		dialog.setVisible(true);
	}
}
