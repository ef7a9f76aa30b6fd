package jp.co.obnedor.t2map;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jp.co.obnedor.t2map.plugin.PluginResourceManager;

/**
 * エラーメッセージとその原因を表示するダイアログ。一度生成したものを再利用する。
 */
public class ErrorDialog extends T2MapDialog {
	private static final long serialVersionUID = 1L;

	private JTextArea text = new JTextArea();
	private String causeLabel;

	public ErrorDialog(Frame owner, boolean modal) {
		super(owner, modal);
		// T2Map.LOCALE is still null when the properties file fails to load
		PluginResourceManager rmgr = PluginResourceManager.getManager(ErrorDialog.class,
				T2Map.LOCALE != null ? T2Map.LOCALE : Locale.ENGLISH);
		setTitle(rmgr.getString("dialog.title"));
		text.setEditable(false);
		text.setLineWrap(true);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		JButton ok = new JButton(rmgr.getString("ok.button"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel south = new JPanel(new FlowLayout());
		south.add(ok);
		getContentPane().add(south, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		causeLabel = rmgr.getString("cause.label");
	}

	/**
	 * 例外のメッセージと原因を表示する。モーダルの場合は閉じるまで戻らない。
	 */
	public void show(Exception e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t != e) {
				sb.append('\n').append(causeLabel);
			}
			sb.append(t.getMessage() != null ? t.getMessage() : t.toString());
		}
		text.setText(sb.toString());
		text.setCaretPosition(0);
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
