/*
 * Shows a non-resizable dialog with the length of a selected time range in days, and a close
 * button. When an all-period range is also given, a second result panel is added. The
 * four-argument constructor builds the whole layout and then shows the dialog itself, so callers
 * only construct it. Each result panel keeps its day count as an int and rewrites one large label
 * in years, months, weeks, days or hours as the unit radio buttons change, with days selected
 * first. Either the close button or a loss of window focus disposes the dialog.
 */
package jp.co.obnedor.t2map.plugin;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.math.BigDecimal;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapDialog;

public class TimeMeasureDialog extends T2MapDialog {


	private static final long serialVersionUID = 1L;

	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(TimeMeasureDialog.class, T2Map.LOCALE);

	/** メインパネル */
	private JPanel mainPanel = null;
	/** 閉じるボタン */
	private JButton closeButton = null;

	/** 測定説明文表示用ラベル */
	private JLabel explanation = null;

	/**
	 * Only sets owner and modality; unlike the four-argument constructor it adds no content and
	 * does not show the dialog.
	 */
	public TimeMeasureDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * mainRangeBD must be non-null because it is converted without a check. A null allRangeBD
	 * means only the focus-range panel is built.
	 */
	public TimeMeasureDialog(Frame owner, boolean modal,
			BigDecimal mainRangeBD, BigDecimal allRangeBD) {

		this(owner, modal);

		boolean showAllSelected = false;
		// 既に[Selected All Period]のレイヤがある場合
		if (allRangeBD != null) {
			showAllSelected = true;
		}

		this.getContentPane().setLayout(new FlowLayout());
		this.setTitle(rmgr.getString("time.measure"));

		// The window is 250 pixels high when two result panels are stacked and 160 for one.
		if (showAllSelected) {

			this.setSize(300, 250);
		} else {

			this.setSize(300, 160);
		}

		this.setResizable(false);
		// Centred once the size is known.
		this.setLocationRelativeTo(null);

		// ypos hands out consecutive grid rows, so the rows below the main panel move up when
		// there is no all-period panel. The explanation and close button land on rows 1 and 2, or
		// on rows 2 and 3 when both panels show.
		int ypos = 0;

		GridBagConstraints mainConstraints = new GridBagConstraints();
		mainConstraints.gridx = 0;
		mainConstraints.gridy = ypos++;
		GridBagConstraints allConstraints = new GridBagConstraints();

		if (showAllSelected) {

			allConstraints.gridx = 0;
			allConstraints.gridy = ypos++;
		}

		GridBagConstraints explanationConstraints = new GridBagConstraints();
		explanationConstraints.gridx = 0;
		explanationConstraints.gridwidth = 5;
		explanationConstraints.gridy = ypos++;

		// ボタンコンポーネント
		GridBagConstraints closeConstraints = new GridBagConstraints();
		closeConstraints.gridx = 0;
		closeConstraints.gridwidth = 5;
		closeConstraints.anchor = GridBagConstraints.CENTER;
		closeConstraints.gridy = ypos++;

		mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.setSize(new Dimension(366, 82));

		// Keeping 100 decimals means intValue then drops the fraction rather than rounding it, so
		// 12.9 days becomes 12.
		int mainRange = mainRangeBD.setScale(100, BigDecimal.ROUND_HALF_UP).intValue();

		mainPanel.add(new ResultPanel(mainRange,
				rmgr.getString("title.selected.focus.range"))
				, mainConstraints);

		if (showAllSelected) {

			int allRange = allRangeBD.setScale(100, BigDecimal.ROUND_HALF_UP).intValue();

			mainPanel.add(new ResultPanel(allRange,
					rmgr.getString("title.selected.all.range"))
					, allConstraints);
		}

		explanation = new JLabel();
		mainPanel.add(explanation, explanationConstraints);

		// Each ResultPanel also calls initCloseButton, and each call replaces closeButton, so the
		// button added below is the one from this last call.
		initCloseButton();
		mainPanel.add(closeButton, closeConstraints);

		this.add(mainPanel);

		// Any loss of focus closes the dialog, for example a click on the owner frame. Added
		// before the show, which blocks when the dialog is modal.
		this.addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowLostFocus(WindowEvent e) {

				TimeMeasureDialog.this.dispose();
			}
			@Override
			public void windowGainedFocus(WindowEvent e) {}
		});
		this.setVisible(true);
	}

	/**
	 * 閉じるボタンを初期化します。
	 */
	private void initCloseButton() {

		closeButton = new JButton();
		closeButton.setText(rmgr.getString("measure.exit"));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TimeMeasureDialog.this.dispose();
			}
		});
	}

	/**
	 * 単位ごとの測定結果を表示するためのパネルクラスです。
	 */
	private class ResultPanel extends JPanel {


		private static final long serialVersionUID = 1L;

		/** 結果のラベル */
		private JLabel resultLabel = null;

		/** 年ラジオボタン */
		private JRadioButton rbYear = null;
		/** 月ラジオボタン*/
		private JRadioButton rbMonth = null;
		/** 週ラジオボタン */
		private JRadioButton rbWeek = null;
		/** 日ラジオボタン */
		private JRadioButton rbDay = null;
		/** 時ラジオボタン */
		private JRadioButton rbHour = null;

		/** 測定日数 */
		private int mainRange;

		/**
		 * The day count is stored before the children are built, because initResultLabel and every
		 * unit listener read mainRange. The title is drawn on a titled border.
		 */
		public ResultPanel(int mainRange, String title) {

			super();

			this.mainRange = mainRange;

			setBorder(new TitledBorder(title));

			initRadioButtonPanel();
		}

		/**
		 * ラジオボタンパネルを初期化します
		 */
		private void initRadioButtonPanel() {

			// 日数ラベル
			initResultLabel();

			// 閉じるボタン
			initCloseButton();

			// 年ラジオボタン
			initYearRadioButton();

			// 月ラジオボタン
			initMonthRadioButton();

			// 週ラジオボタン
			initWeekRadioButton();

			// 日ラジオボタン
			initDayRadioButton();

			// 時ラジオボタン
			initHourRadioButton();

			// Row 0 holds the result label across all five columns. Row 1 places the units left to
			// right by gridx as year, month, week, day and hour.
			GridBagConstraints labelConstraints = new GridBagConstraints();
			labelConstraints.gridx = 0;
			labelConstraints.gridwidth = 5;
			labelConstraints.gridy = 0;

			// 時ボタンコンポーネント
			GridBagConstraints hourConstraints = new GridBagConstraints();
			hourConstraints.gridx = 4;
			hourConstraints.gridy = 1;

			// 日ボタンコンポーネント
			GridBagConstraints dayConstraints = new GridBagConstraints();
			dayConstraints.gridx = 3;
			dayConstraints.gridy = 1;

			// 週ボタンコンポーネント
			GridBagConstraints weekConstraints = new GridBagConstraints();
			weekConstraints.gridx = 2;
			weekConstraints.gridy = 1;

			// 月ボタンコンポーネント
			GridBagConstraints monthConstraints = new GridBagConstraints();
			monthConstraints.gridx = 1;
			monthConstraints.gridy = 1;

			// 年ボタンコンポーネント
			GridBagConstraints yearConstraints = new GridBagConstraints();
			yearConstraints.gridx = 0;
			yearConstraints.gridy = 1;

			setLayout(new GridBagLayout());

			add(resultLabel, labelConstraints);
			add(rbYear, yearConstraints);
			add(rbMonth, monthConstraints);
			add(rbWeek, weekConstraints);
			add(rbDay, dayConstraints);
			add(rbHour, hourConstraints);

			// The button group makes the five units mutually exclusive, so only one conversion
			// shows at a time.
			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(rbYear);
			buttonGroup.add(rbMonth);
			buttonGroup.add(rbWeek);
			buttonGroup.add(rbDay);
			buttonGroup.add(rbHour);
		}

		/**
		 * 測定結果を初期化します
		 */
		private void initResultLabel() {

			resultLabel = new JLabel();
			resultLabel.setText(rmgr.format("day", Integer.toString(mainRange)));

			resultLabel.setFont(new Font ("Serif", Font.PLAIN, 26));//设置字体
		}

		/**
		 * 年ラジオボタンを初期化します。
		 */
		private void initYearRadioButton(){

			rbYear = new JRadioButton();
			rbYear.setText(rmgr.getString("title.year"));
			rbYear.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					// Divides by 365.25 days per year in double, then narrows to float before
					// rounding to three places. For example, 730 days gives 1.99863... and shows
					// 1.999.
					float years = (float) (mainRange / 365.25);

					// 年単位での測定結果
					BigDecimal bd = BigDecimal.valueOf(years);

					resultLabel.setText(rmgr.format("year",
							bd.setScale(3, BigDecimal.ROUND_HALF_UP).toString()));
					repaint();
				}
			});
		}

		/**
		 * 月ラジオボタンを初期化します。
		 */
		private void initMonthRadioButton() {

			rbMonth = new JRadioButton();
			rbMonth.setText(rmgr.getString("title.month"));
			rbMonth.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					// 30.4375 is 365.25 / 12. The rounded value goes back through float and
					// Float.toString, so trailing zeros are not padded. For example, 61 days gives
					// 2.00410... and shows 2.004, while 0 days shows 0.0 rather than the 0.000 of
					// the year and week views.
					float months = (float) (mainRange / 30.4375);

					// 月単位での測定結果
					BigDecimal bd = BigDecimal.valueOf(months);

					float roundedMonths = bd.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();

					resultLabel.setText(rmgr.format("month",
							Float.toString(roundedMonths)));
					repaint();
				}
			});
		}

		/**
		 * 週ラジオボタンを初期化します。
		 */
		private void initWeekRadioButton(){

			rbWeek = new JRadioButton();
			rbWeek.setText(rmgr.getString("title.week"));
			rbWeek.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					// Float division, so 10 days gives 1.428571... and shows 1.429.
					float weeks = mainRange / (float) 7;
					// 週単位での測定結果
					BigDecimal bd = BigDecimal.valueOf(weeks);

					resultLabel.setText(rmgr.format("week",
							bd.setScale(3, BigDecimal.ROUND_HALF_UP).toString()));
					repaint();
				}
			});
		}

		/**
		 * 日ラジオボタンを初期化します。
		 */
		private void initDayRadioButton() {

			// Created already selected so that it agrees with the day text that initResultLabel
			// sets first.
			rbDay = new JRadioButton(rmgr.getString("title.day"), true);
			rbDay.setText(rmgr.getString("title.day"));
			rbDay.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					resultLabel.setText(rmgr.format("day", Integer.toString(mainRange)));
					repaint();
				}
			});
		}

		/**
		 * 時ラジオボタンを初期化します。
		 */
		private void initHourRadioButton() {

			rbHour = new JRadioButton();
			rbHour.setText(rmgr.getString("title.hour"));
			rbHour.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {

					// Whole days only, so hours are exact multiples of 24; for example, 3 days
					// shows 72. The int product wraps negative above 89,478,485 days.
					int hours = 24 * mainRange;
					// 時単位での測定結果
					resultLabel.setText(rmgr.format("hour",
							Integer.toString(hours)));
					repaint();
				}
			});
		}
	}
}
