/*
 * Modal dialog that collects image output options for an AbstractImageOutputPlugin: the layers to
 * include, a from/to date range, whether to draw the time scale, the target (print, clipboard or
 * file with a suffix) and the image width. initDialog seeds the form from the plugin's layer data,
 * current time axis, view size and writable suffixes, and lays it out as label/field rows in a
 * GridBag. Button presses reach actionPerformed, which validates the dates, maps "output" to the
 * selected target, builds a fresh time axis and the selected LayerData with width and scale
 * applied, and calls the matching plugin method. The dialog closes on cancel or when that method
 * reports success; the list selection listener keeps output and preview enabled only while some
 * layer is selected.
 */
package jp.co.obnedor.t2map.plugin.printer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.time.TimeLineData;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.utility.TextValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 画像出力プラグインのユーザーインターフェース構成ダイアログ。
 */
public class ImageOutputDialog extends JDialog
		implements ActionListener, ListSelectionListener {
	/* ロガー取得 */
	private static Log log = LogFactory.getLog(ImageOutputDialog.class);
	/* リソースマネージャー */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
			ImageOutputDialog.class, T2Map.LOCALE);

	/* 画像出力プラグイン */
	private AbstractImageOutputPlugin plugin;
	/* ボタンリスト */
	private List<JButton> btnList;

	/* レイヤーリスト */
	private JList layerList;
	/* 開始時間入力フィールド */
	private JTextField timeFromField;
	/* 終了時間入力フィールド */
	private JTextField timeToField;
	/* 目盛り表示ラジオボタングループ */
	private ButtonGroup scaleBtnGrp;
	/* ターゲットラジオボタングループ */
	private ButtonGroup targetBtnGrp;
	/* ファイルコンボボックス */
	private JComboBox targetFileCmb;
	/* 画像幅入力フィールド */
	private JSpinner widthSp;

	/**
	 * コンストラクタ。
	 *
	 * @param owner 親フレーム
	 * @param plugin 画像出力プラグインオブジェクト
	 */
	public ImageOutputDialog(Frame owner, AbstractImageOutputPlugin plugin) {
		super(owner, true);
		this.initDialog(plugin);
	}

	/**
	 * コンストラクタ。
	 *
	 * @param owner 親ダイアログ
	 * @param plugin 画像出力プラグインオブジェクト
	 */
	public ImageOutputDialog(Dialog owner, AbstractImageOutputPlugin plugin) {
		super(owner, true);
		this.initDialog(plugin);
	}

	/**
	 * 画像出力プラグインオブジェクトを取得する。
	 *
	 * @return 画像出力プラグインオブジェクト。
	 */
	private AbstractImageOutputPlugin getPlugin() {
		return this.plugin;
	}

	/**
	 * 画像出力プラグインオブジェクトを設定する。
	 *
	 * @param plugin 画像出力プラグインオブジェクト
	 */
	private void setPlugin(AbstractImageOutputPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * 初期化。
	 *
	 * @param plugin 画像出力プラグインオブジェクト
	 */
	private void initDialog(AbstractImageOutputPlugin plugin) {
		// The plugin must be stored before the getPlugin calls below read the initial values from
		// it.
		this.setPlugin(plugin);
		this.btnList = new ArrayList<JButton>();

		this.layerList = new JList();
		this.timeFromField = new JTextField(8);
		this.timeToField = new JTextField(8);
		this.scaleBtnGrp = new ButtonGroup();
		this.targetBtnGrp = new ButtonGroup();
		this.targetFileCmb = new JComboBox();
		this.widthSp = new JSpinner();

		JPanel itemPane = new JPanel();
		JPanel buttonPane = new JPanel();
		JPanel scalePane = new JPanel();
		JPanel targetPane = new JPanel();

		/* レイヤーリストの生成 */
		JScrollPane layerScrll = new JScrollPane();
		layerScrll.getViewport().add(this.layerList);
		layerScrll.setPreferredSize(new Dimension(rmgr.getInt("item.layer.width"),
				rmgr.getInt("item.layer.height")));

		/* プラグインから表示項目を取得 */
		LayerData[] datas = this.getPlugin().getLayerDatas();
		TimeAxisIF axis = this.getPlugin().getTimeAxisData();
		Dimension lsize = this.getPlugin().getLayerViewSize();
		String[] sfxes = this.getPlugin().getWriterFileSuffixes();

		/* 項目生成 */
		this.setLayerList(this.layerList, datas);
		// toGregorianDate rounds the Julian value to a whole day, so any time-of-day part of the
		// current axis is dropped from the fields.
		this.timeFromField.setText(toGregorianDate(axis.getCurrentMin()));
		this.timeToField.setText(toGregorianDate(axis.getCurrentMax()));
		this.setTargetFileSuffixes(this.targetFileCmb, sfxes);
		// Integer division rounds the view width down to a multiple of ten, for example 1234
		// becomes 1230.
		this.setWidthSpinner(this.widthSp, lsize.width / 10 * 10);

		// Scale buttons get no listener because their choice is read only at output time; target
		// buttons get one so choosing "file" can enable the suffix combo box.
		JRadioButton radio = this.getRadioButton("item.scale", "true", false);
		this.scaleBtnGrp.add(radio);
		scalePane.add(radio);
		radio = this.getRadioButton("item.scale", "false", false);
		this.scaleBtnGrp.add(radio);
		scalePane.add(radio);

		radio = this.getRadioButton("item.target", "print", true);
		this.targetBtnGrp.add(radio);
		targetPane.add(radio);
		radio = this.getRadioButton("item.target", "clip", true);
		this.targetBtnGrp.add(radio);
		targetPane.add(radio);
		radio = this.getRadioButton("item.target", "file", true);
		this.targetBtnGrp.add(radio);
		targetPane.add(radio);

		/* 入力項目の配置 */
		itemPane.setLayout(new GridBagLayout());
		itemPane.setBorder(BorderFactory.createTitledBorder(rmgr.getString("border.title")));

		GridBagConstraints c = new GridBagConstraints();
		// Rows start at zero; each setGridBag call uses the current gridy and then increments it.
		c.gridy = 0;
		c.ipady = 2;
		c.ipadx = 2;

		this.setGridBag(c, "item.layer.label", itemPane, layerScrll);
		this.setGridBag(c, "item.time.label", itemPane, this.timeFromField,
			new JLabel(rmgr.getString("item.time.delim")), this.timeToField);
		this.setGridBag(c, "item.scale.label", itemPane, scalePane);
		// setGridBag moves the combo box into targetPane itself, so it shows on the same row after
		// the radio buttons.
		this.setGridBag(c, "item.target.label", itemPane, targetPane, this.targetFileCmb);
		this.setGridBag(c, "item.width.label", itemPane, this.widthSp,
				new JLabel(rmgr.getString("item.width.unit")));

		/* ボタンの配置 */
		JButton btn = this.getButton("button", "output");
		buttonPane.add(btn);
		this.btnList.add(btn);
		btn = this.getButton("button", "preview");
		buttonPane.add(btn);
		this.btnList.add(btn);
		btn = this.getButton("button", "cancel");
		// Cancel is not added to btnList, so setButtonEnabled never disables it.
		buttonPane.add(btn);
		/* 出力、プレビューボタンは選択肢がない場合は無効 */
		this.setButtonEnabled(!this.layerList.isSelectionEmpty());

		/* 画面の構成 */
		this.setTitle(rmgr.getString("dialog.title"));
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(itemPane, BorderLayout.CENTER);
		this.getContentPane().add(buttonPane, BorderLayout.SOUTH);
		// pack runs before setLocationRelativeTo so centring uses the final dialog size.
		this.pack();
		this.setResizable(false);
		this.setLocationRelativeTo(this.getOwner());
	}

	/**
	 * レイヤーリストを設定する。
	 *
	 * @param list ベースとなるレイヤーリスト
	 * @param datas レイヤーデータ配列
	 */
	private void setLayerList(JList list, LayerData[] datas) {
		/* イベントリスナの付与 */
		list.addListSelectionListener(this);
		/* 画面表示 */
		list.setListData(datas);
		/* 現在表示しているレイヤーが選択される */
		if (datas != null && datas.length > 0) {
			list.setListData(datas);
			/* 現在、表示されているレイヤーを検索 */
			List<Integer> indexList = new ArrayList<Integer>();
			// Preselects every layer currently visible; if layers 0 and 2 are visible the indices
			// become {0, 2}.
			for (int i = 0; i < datas.length; i++) {
				if (datas[i].isVisible()) {
					indexList.add(i);
				}
			}
			if (indexList.size() > 0) {
				int[] indices = new int[indexList.size()];
				for (int i = 0; i < indexList.size(); i++) {
					indices[i] = indexList.get(i);
				}
				// This fires valueChanged, but btnList is still empty at this point, so initDialog
				// sets the button state itself after the buttons are added.
				list.setSelectedIndices(indices);
			}
		}
	}

	/**
	 * ファイルタイプコンボボックスを設定する。
	 *
	 * @param cb コンボボックス
	 * @param suffixes ファイル接尾辞の配列
	 */
	private void setTargetFileSuffixes(JComboBox cb, String[] suffixes) {
		for (String s : suffixes) {
			cb.addItem(s);
		}
		/* 最大の横幅に 12 を加算（若干長くなるようにするため） */
		Dimension d = cb.getPreferredSize();
		// Adds 12 pixels to the preferred width so the widest suffix fits with some margin.
		d.width += 12;
		cb.setPreferredSize(d);
		cb.setEditable(false);
		// The combo box is enabled only by a target radio click in actionPerformed, so it starts
		// disabled even if the resource default selects "file".
		cb.setEnabled(false);
	}

	/**
	 * スピンナーを設定する。
	 *
	 * @param sp スピンナー
	 * @param width 初期出力幅
	 */
	private void setWidthSpinner(JSpinner sp, int width) {
		// The "0" pattern makes the editor show whole numbers only.
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(sp, "0");
		SpinnerNumberModel model = new SpinnerNumberModel();
		editor.getTextField().setColumns(5);
		editor.getTextField().setEditable(true);
		editor.getTextField().setHorizontalAlignment(SwingConstants.LEFT);
		editor.getTextField().setValue(width);
		/* value, min, max, stepSize */
		model.setValue(width);
		// Minimum, maximum and step come from resources; the initial width is set as given and is
		// not clamped to them here.
		model.setMinimum(rmgr.getInt("item.width.min"));
		model.setMaximum(rmgr.getInt("item.width.max"));
		model.setStepSize(rmgr.getInt("item.width.stepsize"));
		sp.setEditor(editor);
		sp.setModel(model);
	}

	/**
	 * ボタンを取得する。
	 *
	 * @param keyPrefix キーのプレフィックス
	 * @param cmd アクションコマンド
	 * @return ボタン
	 */
	private JButton getButton(String keyPrefix, String cmd) {
		JButton btn = new JButton();
		StringBuffer buf = new StringBuffer(keyPrefix);
		buf.append(".").append(cmd);
		btn.setText(rmgr.getString(buf.toString()));
		// The action command is the bare cmd ("output", "preview", "cancel"), which
		// actionPerformed compares against.
		btn.setActionCommand(cmd);
		btn.addActionListener(this);
		return btn;
	}

	/**
	 * ラジオボタンを取得する。
	 *
	 * @param keyPrefix キーのプレフィックス
	 * @param cmd アクションコマンド
	 * @param addListener イベント通知を許可した場合、true。
	 * @return ラジオボタン
	 */
	private JRadioButton getRadioButton(String keyPrefix, String cmd, boolean addListener) {
		JRadioButton btn = new JRadioButton();
		StringBuffer buf = new StringBuffer(keyPrefix);
		buf.append(".").append(cmd).append(".name");
		btn.setText(rmgr.getString(buf.toString()));
		btn.setActionCommand(cmd);
		// A button starts selected when the resource "<prefix>.selected" equals its command, for
		// example item.target.selected=clip selects the clipboard button.
		btn.setSelected(rmgr.getString(keyPrefix + ".selected").equals(cmd));
		if (addListener) {
			btn.addActionListener(this);
		}
		return btn;
	}

	/**
	 * コンテナに対してグリッドバックで部品を設置する。
	 *
	 * @param gbc GridBagConstraints
	 * @param labelKey ラベルキー
	 * @param parent 親コンテナ
	 * @param compornents 配置する部品の可変長パラメータ
	 */
	private void setGridBag(GridBagConstraints gbc, String labelKey, Container parent,
			Component...compornents) {
		/* 部品を内部コンテナに登録する */
		JPanel panel = new JPanel();
		// A JPanel argument replaces the wrapper panel, and later non-panel components are added
		// into that panel; components passed before a JPanel end up in the discarded wrapper.
		for (Component c : compornents) {
			if (c instanceof JPanel) {
				panel = (JPanel) c;
			} else {
				panel.add(c);
			}
		}
		/* ラベル追加 */
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		// The label goes in column 0, right-aligned, and the field panel in column 1,
		// left-aligned, so labels line up against their fields.
		parent.add(new JLabel(rmgr.getString(labelKey)), gbc);
		/* パネル追加 */
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		parent.add(panel, gbc);
		/* コンポーネント番号加算 */
		gbc.gridy++;
	}

	/**
	 * ユリウス日に変換する。
	 *
	 * @param s 時間情報
	 * @return ユリウス日
	 */
	private static BigDecimal toJulianDate(String s) {
		BigDecimal val = BigDecimal.ZERO;
		try {
			// On a parse failure the error is logged and zero is returned.
			val = JulianGregorianDate.toJulian(s);
		} catch (ISO8601Exception e) {
			log.error(e, e);
		}
		return val;
	}

	/**
	 * グレゴリオ暦の時間に変換する。
	 *
	 * @param d ユリウス日
	 * @return グレゴリオ暦の時間
	 */
	private static String toGregorianDate(BigDecimal d) {
		// Rounds half up to a whole day number before converting, for example 2451545.5 becomes
		// 2451546.
		return JulianGregorianDate.toGregorian(
				d.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger());
	}

	/**
	 * コンポーネント操作時アクションイベント。
	 *
	 * @param evt イベント情報
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent evt) {
		Object o = evt.getSource();
		String cmd = evt.getActionCommand();
		// Only target radio buttons have listeners, so this branch enables the suffix combo box
		// exactly when "file" is chosen.
		if (o instanceof JRadioButton) {
			/* ファイル接尾辞の有効化 */
			this.targetFileCmb.setEnabled("file".equals(cmd));

		} else {
			/* ボタンイベント */
			boolean b = false;
			if ("cancel".equals(cmd)) {
				// Cancel closes without validating the date fields.
				b = true; // キャンセル。何もせずにクローズ。

			} else if (this.validateText()) {
				/* 入力チェック。入出力形式を選択する。 */
				if ("output".equals(cmd) && this.targetBtnGrp.getSelection() != null) {
					// "output" is replaced by the selected target's command (print, clip or file);
					// with no target selected it stays "output", which outputImage doesn't match,
					// so it returns false and the dialog stays open.
					cmd = this.targetBtnGrp.getSelection().getActionCommand();
				}
				// "preview" leaves b false in outputImage, so the dialog stays open after a
				// preview.
				b = this.outputImage(cmd);
			}
			if (b) {
				/* ダイアログクローズ */
				this.dispose();
			}
		}
	}

	/**
	 * 出力する。
	 *
	 * @param cmd アクションコマンド
	 * @return 正常終了の場合、true。
	 */
	private boolean outputImage(String cmd) {
		boolean b = false;

		TimeAxisIF axis = this.getTimeAxisData();
		LayerData[] datas = this.getSelectedLayer();

		if ("preview".equals(cmd)) {
			this.getPlugin().previewImage(axis, datas);

		} else if ("print".equals(cmd)) {
			b = this.getPlugin().printImage(axis, datas);

		} else if ("clip".equals(cmd)) {
			b = this.getPlugin().copyToClipboard(axis, datas);

		} else if ("file".equals(cmd)) {
			b = this.getPlugin().writeImageFile(axis, datas, this.getFileType());
		}
		return b;
	}

	/**
	 * 入力された時間から時間軸情報を取得する。
	 *
	 * @return 時間軸情報
	 */
	private TimeAxisIF getTimeAxisData() {
		// All three min/max pairs get the same values, so the output axis covers exactly the
		// entered range.
		TimeAxisIF axis = new TimeLineData();
		BigDecimal from = toJulianDate(this.timeFromField.getText());
		BigDecimal to = toJulianDate(this.timeToField.getText());
		axis.setApplicationMin(from);
		axis.setApplicationMax(to);
		axis.setMin(from);
		axis.setMax(to);
		axis.setCurrentMin(from);
		axis.setCurrentMax(to);
		return axis;
	}

	/**
	 * 選択されたレイヤーを取得する。
	 * 画像の幅、目盛り表示フラグはコンポーネント情報を参照して設定される。
	 *
	 * @return 選択されたレイヤー
	 */
	private LayerData[] getSelectedLayer() {
		List<LayerData> list = new ArrayList<LayerData>();

		Object[] objs = this.layerList.getSelectedValues();
		if (objs != null) {
			/* 画像の幅: コンポーネントから取得 */
			int width = this.getImageWidth();
			/* 目盛り表示: コンポーネントから取得 */
			boolean scale = this.isDrawScale();
			/* 選択されたレイヤーを取得 */
			for (Object o : objs) {
				if (o instanceof LayerData) {
					LayerData d = (LayerData) o;
					// The selected objects are the plugin's own LayerData shown in the list, so
					// the width and scale flag are written into them directly.
					d.setWidth(width);
					d.setDrawTimeAxis(scale);
					list.add(d);
				}
			}
		}
		return list.toArray(new LayerData[0]);
	}

	/**
	 * 画像の幅を取得する。
	 *
	 * @return 画像の幅
	 */
	private int getImageWidth() {
		int width = 0;
		try {
			// A value that fails to parse becomes 0; the value is then clamped into [min, max]
			// from resources, so with limits 100 and 5000, 0 becomes 100 and 9000 becomes 5000,
			// and the clamped value is shown back in the spinner.
			width = Integer.parseInt(this.widthSp.getValue().toString());
		} catch (Exception e) {
			log.error(e, e);
		}
		width = Math.max(width, rmgr.getInt("item.width.min"));
		width = Math.min(width, rmgr.getInt("item.width.max"));
		this.widthSp.setValue(width);
		return width;
	}

	/**
	 * 目盛り表示の場合、true。
	 *
	 * @return 目盛り表示の場合、true。
	 */
	private boolean isDrawScale() {
		boolean b = false;
		if (this.scaleBtnGrp.getSelection() != null) {
			String s = this.scaleBtnGrp.getSelection().getActionCommand();
			// The scale buttons' commands are "true" and "false"; with no selection the result is
			// false.
			b = Boolean.valueOf(s);
		}
		return b;
	}

	/**
	 * ファイルタイプを取得する。
	 *
	 * @return ファイルタイプ
	 */
	private String getFileType() {
		// Returns null when no suffix is selected.
		return (String) this.targetFileCmb.getSelectedItem();
	}

	/**
	 * レイヤーリスト選択時イベント。
	 *
	 * @param evt イベントオブジェクト
	 * @see javax.swing.event.ListSelectionListener#valueChanged(
	 * javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent evt) {
		// Ignores intermediate events while a selection is still being dragged.
		if (!evt.getValueIsAdjusting()) {
			Object o = evt.getSource();
			if (o instanceof JList) {
				/* 出力、プレビューボタンは選択肢がない場合は無効 */
				this.setButtonEnabled(!((JList) o).isSelectionEmpty());
			}
		}
	}

	/**
	 * ボタンの有効/無効設定。
	 *
	 * @param b ボタンを有効にする場合、true。
	 */
	private void setButtonEnabled(boolean b) {
		for (JButton button : this.btnList) {
			button.setEnabled(b);
		}
	}

	/**
	 * 時間の入力チェック。
	 * 入力フォーマットは y-MM-dd。
	 * 開始時間-終了時間の整合性をチェック。
	 *
	 * @return 入力チェックOK の場合、true。
	 */
	private boolean validateText() {
		TextValidator[] vs = new TextValidator[] {
				new TextValidator.DATE(this.timeFromField, "y-MM-dd", true),
				new TextValidator.DATE(this.timeToField, "y-MM-dd", true),
			};
		boolean b = TextValidator.validate(vs);
		if (b) {
			/* 開始時間 < 終了時間、かチェック */
			BigDecimal d1 = toJulianDate(this.timeFromField.getText());
			BigDecimal d2 = toJulianDate(this.timeToField.getText());
			// The start must be strictly earlier than the end; equal dates fail, and both fields
			// get the NG background.
			if (b = (d1.compareTo(d2) < 0)) {
			} else {
				this.timeFromField.setBackground(TextValidator.NG);
				this.timeToField.setBackground(TextValidator.NG);
			}
		}
		return b;
	}
}
