/*
 * Modal dialog that shows a rendered image at its own size inside a scroll pane of fixed,
 * resource-defined size, with a close button. Both constructors pick the owner type and then share
 * initDialog; the only registered action is the button, and it disposes the dialog.
 */
package jp.co.obnedor.t2map.plugin.printer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * 画像プレビュー描画クラス。
 */
public class ImagePreviewDialog extends JDialog implements ActionListener {
	/* リソースマネージャー */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
			ImagePreviewDialog.class, T2Map.LOCALE);

	/**
	 * コンストラクタ。
	 *
	 * @param owner 親フレーム
	 * @param image 画像
	 */
	public ImagePreviewDialog(Frame owner, Image image) {
		super(owner, true);
		this.initDialog(image);
	}

	/**
	 * コンストラクタ。
	 *
	 * @param owner 親ダイアログ
	 * @param image 画像
	 */
	public ImagePreviewDialog(Dialog owner, Image image) {
		super(owner, true);
		this.initDialog(image);
	}

	/**
	 * 初期化。
	 *
	 * @param image 画像
	 */
	private void initDialog(Image image) {
		/* コンポーネント生成 */
		JLabel lab = new JLabel(new ImageIcon(image));
		JButton btn = new JButton(rmgr.getString("button.close"));

		/* コンポーネント設定 */
		Dimension d = new Dimension(image.getWidth(this), image.getHeight(this));
		lab.setPreferredSize(d);
		lab.setVerticalAlignment(SwingConstants.TOP);
		lab.setHorizontalAlignment(SwingConstants.LEFT);
		btn.addActionListener(this);

		/* レイアウト */
		JScrollPane scrollPane = new JScrollPane();
		JPanel buttonPane = new JPanel();

		scrollPane.getViewport().setBackground(Color.DARK_GRAY);
		// The viewport size comes from resources regardless of the image size, so larger images
		// scroll and smaller ones sit top-left on the dark background.
		scrollPane.setPreferredSize(
				new Dimension(rmgr.getInt("scroll.width"), rmgr.getInt("scroll.height")));
		scrollPane.getViewport().add(lab);
		buttonPane.add(btn);
		this.getContentPane().add(scrollPane, BorderLayout.CENTER);
		this.getContentPane().add(buttonPane, BorderLayout.SOUTH);
		this.setTitle(rmgr.getString("dialog.title"));
		// pack runs before setLocationRelativeTo so centring uses the final dialog size.
		this.pack();
		this.setLocationRelativeTo(this.getOwner());
	}

	/**
	 * ボタン操作イベント。
	 *
	 * @param evt イベントオブジェクト
	 */
	public void actionPerformed(ActionEvent evt) {
		this.dispose();
	}
}
