/*
 * Draws a timeline layer in which each record appears as a vertical tick at its start time on one
 * horizontal line, labelled with its title where there is room. parseRecord turns every record
 * into two TimeLinePlot objects, one for treeSetMin and one for treeSetMax. paintLayer walks the
 * plots from getProcRecordPlot and chooses, per plot, between a titled tick in the main scale
 * colour and a short bare line in the sub scale colour. setLayerProperties must fill in both scale
 * polygons before painting, since TimeLinePlot reads their fill colours on every draw.
 */
package jp.co.obnedor.t2map.plugin.layer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.math.BigDecimal;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.data.property.PolygonIF;
import jp.co.obnedor.t2map.data.property.PolygonTms;
import jp.co.obnedor.t2map.data.property.PropertiesIF;
import jp.co.obnedor.t2map.data.property.PropertiesTms;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.tree.TreeCheckNode;
import jp.co.obnedor.t2map.utility.Utilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * タイムラインプラグイン <br>
 */
public class TimeChartLayerPlugin extends DefaultLayerPlugin {
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(TimeChartLayerPlugin.class, T2Map.LOCALE);

	/** Serial Version UID. */
	private static final long serialVersionUID = 1;

	public String getName() {
		return rmgr.getString("name");
	}

	private static Log log = LogFactory.getLog(TimeChartLayerPlugin.class);

	/** データ間引き指定 */
	public static final int REDUCE_PLOT_NUMBER = 100;
	public static final boolean REDUCE_PLOT = true;
	public static final Color DEFAULT_PLOT_COLOR_MAIN = Color.black;

	public static final Color DEFAULT_PLOT_COLOR_SUB = Color.red;

	/** プロパティファイル設定名 */
	public static final String PLOT_COLOR_MAIN = "jp.co.obnedor.t2map.plugin.standard.TimeChartLayerPluginPreferences.PLOT_COLOR_MAIN";
	/** プロパティファイル設定名 */
	public static final String PLOT_COLOR_SUB = "jp.co.obnedor.t2map.plugin.standard.TimeChartLayerPluginPreferences.PLOT_COLOR_SUB";
	public static final String PLOT_REDUCE_NUMBER_STR =
		"jp.co.obnedor.t2map.plugin.standard.TimeChartLayerPluginPreferences.PLOT_REDUCE_NUMBER";
	public static final String PLOT_REDUCE_STR = "jp.co.obnedor.t2map.plugin.standard.TimeChartLayerPluginPreferences.PLOT_REDUCE";

	/**
	 * タイムラインプラグイン初期化
	 * 
	 * @see jp.co.obnedor.t2map.plugin.Plugin#init(jp.co.obnedor.t2map.time.TimeAxisIF,
	 * jp.co.obnedor.t2map.tree.TreeCheckNode)
	 */
	public void init(TimeAxisIF data, TreeCheckNode node) {
		log.debug("Initialize TimeChartLayerPlugin.");
		super.init(data, node);
		// The fixed 70-pixel height decides where the timeline sits: with a height of 70,
		// paintLayer and drawBackground use y = 70 / 2 + 10 = 45.
		dataset.getProperties().setLayerHeight(70);
		setMaximumSize(new Dimension(20000, dataset.getProperties().getLayerHeight()));
		setPreferredSize(new Dimension(getWidth(), dataset.getProperties().getLayerHeight()));
	}

	/**
	 * レイヤに設定されたプロパティをセット
	 * 
	 */
	protected void setLayerProperties() {
		PropertiesIF prop = dataset.getProperties();
		// プロパティがnullの場合はデフォルトのプロパティをセット
		if (prop == null) {
			// Only a newly created properties object takes the stored reduction count and flag;
			// existing properties keep theirs.
			prop = new PropertiesTms();
			dataset.setProperties(prop);
			// 「設定」の「レイヤのプロパティ」の「間引きプロット数」
			int prNum = T2Map.properties.getInt(TimeChartLayerPlugin.PLOT_REDUCE_NUMBER_STR, TimeChartLayerPlugin.REDUCE_PLOT_NUMBER);
			// 前回設定された間引きプロット数と同じならば設定する必要なし
			if (prNum != prop.getDataReductionNum()) {
				prop.setDataReductionNum(prNum);
			}
			// 「設定」の「レイヤのプロパティ」の「間引き表示」
			boolean pr = T2Map.properties.getBoolean(TimeChartLayerPlugin.PLOT_REDUCE_STR);
			// 前回設定された間引き表示と同じならば設定する必要なし
			if (pr != prop.isDataReduction()) {
				prop.setDataReduction(pr);
			}
		}
		PolygonIF scMain = prop.getScaleMain();
		// Each scale polygon is created independently and gets only a fill colour; paint uses the
		// main one for titled ticks and paintLine uses the sub one for bare lines.
		if (scMain == null) {
			scMain = new PolygonTms();
			prop.setScaleMain(scMain);
			// 「設定」の「レイヤのプロパティ」の「プロットの色」
			prop.getScaleMain().setFillColor(getColor(T2Map.properties.getColor(TimeChartLayerPlugin.PLOT_COLOR_MAIN), DEFAULT_PLOT_COLOR_MAIN));
		}
		PolygonIF scSub = prop.getScaleSub();
		if (scSub == null) {
			scSub = new PolygonTms();
			prop.setScaleSub(scSub);
			// 「設定」の「レイヤのプロパティ」の「プロットの色」
			prop.getScaleSub().setFillColor(getColor(T2Map.properties.getColor(TimeChartLayerPlugin.PLOT_COLOR_SUB), DEFAULT_PLOT_COLOR_SUB));
		}
	}

	/**
	 * オーバーライド<br> 伸縮させない<br>
	 * 
	 * @see jp.co.obnedor.t2map.plugin.LayerPlugin#isResizable()
	 */
	protected boolean isResizable() {
		return false;
	}

	/**
	 * 背景を描く<br>
	 * 
	 * @param g Graphics
	 */
	public void drawBackground(Graphics g) {
		super.drawBackground(g);
		int y = getHeight() / 2 + 10;
		// 分岐線
		g.setColor(Color.LIGHT_GRAY);
		// The baseline runs at y + 10, the bottom of every tick, e.g. 55 for a 70-pixel layer; its
		// length is a fixed 10000 pixels rather than the component width.
		g.drawLine(0, y + 10, 10000, y + 10);
	}

	/**
	 * プロット描画
	 * 
	 * @param g
	 */
	public void paintLayer(Graphics g) {
		int y = getHeight() / 2 + 10;
		// ---------------------------
		// プロット時のロジック説明（横軸:開始時刻）
		// ---------------------------
		// 1. step = 前回描画したストリングが表記しきって、タイムライン線がひけない位置
		//    を示す変数。ここから先が直線しかひけない領域
		//    初回は０に設定
		// 2. previousPointX = 前回描画したタイムライン線の位置
		// 3. このまま直線を引くとstepを超えてしまうか否かを判定して、超えるならば、
		//    タイムライン線を引き、ストリングを描画し、stepを更新する。
		//    超えないならば、直線しか引かない。
		int step = 0;
		int previousPointX = 0;
		// データ群を巡回
		Iterator<LayerPlugin.RecordPlot> iterator = getProcRecordPlot();
		BigDecimal csd = data.getCurrentMin();
		BigDecimal ced = data.getCurrentMax();
		while (iterator.hasNext()) {
			TimeLinePlot plot = (TimeLinePlot) iterator.next();
			if (isPaintResolution(plot.record)) {
				// 始まりの時刻
				BigDecimal sd = plot.jdStart.getDatetime();
				// Worked case: with step at 0, a plot at x 100 with half width 30 passes (0 <=
				// 70), gets a titled tick and moves step to 140. A plot at 120 then fails (140 <=
				// 90 is false) and becomes a bare line, while a plot at 200 passes again (140 <=
				// 170).
				int pointX = julianToPixel(sd, csd, ced);
				// タイトルの長さ（エリアのセンター位置）
				if (plot.titleWidth < 0) {
					// titleWidth holds half the title width measured with this Graphics, so x -
					// titleWidth centres the text on the tick; the -1 sentinel makes the
					// measurement happen once per plot object.
					plot.titleWidth = (int) (Utilities.stringSize(plot.title, g).getWidth() / 2.0);
				}
				// タイムライン線を引くか、直線を引くの判定
				// 超えていなければストリングを描画できるのでタイムラインを引きに行く
				if (step <= (pointX - plot.titleWidth)) {
					// タイムライン線を引く
					plot.paint(g, y, pointX);
					// stepとpreviousPointXを更新して次のデータを取りに行く
					// 文字列のセンターを中心にwidth分まで書くので、その分を足して10のスペース
					step = pointX + plot.titleWidth + 10;
					// データ間引きの場合は、直線を引くために５ピクセルのスペースを設ける
					if (reduce) {
						previousPointX = pointX + 5;
					} else {
						previousPointX = pointX;
					}
				} else {
					// 超えているので、直線しか引けない／かつ、直線で線が重なり合うのを抑制
					if (previousPointX < pointX) {
						// A bare line is drawn only to the right of previousPointX. Without
						// reduction, previousPointX stays at the last titled tick; with reduction,
						// each line moves it 5 pixels on, e.g. after a line at 120, a plot at 124
						// is skipped and one at 126 is drawn.
						plot.paintLine(g, y, pointX);
						// データ間引きの場合にはX5ピクセルの間隔をあけないとplotLine()だとドローしない可能性があるので、
						// 強制的に５ピクセル加算して広げておく
						if (reduce) {
							previousPointX = pointX + 5;
						}
					}

				}
			}
		}
	}

	/**
	 * プロットを間引くかどうか判定する<br>
	 * <li>任意の数以上のデータをもっている場合</li><br>
	 * <li>間引く設定を行っている場合</li><br>
	 * 
	 * @return true:間引く false:間引かない
	 */
	protected boolean doReduce(int ps) {
		// Reduction needs both a count strictly above the configured number and the flag on, e.g.
		// with a number of 100 and the flag set, 150 plots are reduced and exactly 100 are not.
		if (dataset.getProperties().getDataReductionNum() < ps && dataset.getProperties().isDataReduction()) {
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see jp.co.obnedor.t2map.plugin.layer.DefaultLayerPlugin#paintComponent(java.awt.Graphics)
	 */
	public void paintComponent(Graphics g) {
		// 本クラスでは時間軸は所有しない
		node.setDrawTimeAxis(false);
		// Painting always follows clearing the node's axis flag, so the node never draws a time
		// axis for this layer, whatever the flag held before.
		super.paintComponent(g);
	}

	/**
	 * タイムラインレイヤで使用しない
	 */
	protected JMenuItem createDrawTimeAxisMenu() {
		return null;
	}

	/**
	 * データーセットからデータの解析を行う<br>
	 * 
	 * @param dataset データセット
	 * @param data 時間軸データ
	 */
	protected void parseRecord(DatasetIF dataset, TimeAxisIF data) {
		Record[] records = dataset.getRecords();
		int rl = records.length;
		for (int i = 0; i < rl; i++) {
			// Two separate plot objects are made per record, so each keeps its own cached
			// titleWidth; the cast in paintLayer relies on the iterated plots being TimeLinePlot.
			treeSetMin.add(new TimeLinePlot(records[i], data));
			treeSetMax.add(new TimeLinePlot(records[i], data));
		}
	}

	/**
	 * タイムラインレイヤのRecordPlotクラス
	 * 
	 */
	public class TimeLinePlot extends DefaultRecordPlot {
		/** Serial Version UID. */
		private static final long serialVersionUID = 1;
		/** プロットタイトルの長さ */
		public int titleWidth = -1;

		/**
		 * コンストラクタ<br>
		 * 
		 * @param record Record
		 * @param data TimeAxisIF
		 */
		public TimeLinePlot(Record record, TimeAxisIF data) {
			super(record, data);
		}

		/**
		 * プロットのペイントをおこなう
		 * 
		 * @param g Graphics
		 * @param y 仮想縦軸
		 * @param x プロット始点
		 */
		public void paint(Graphics g, int y, int x) {
			// 目盛り線
			g.setColor(TimeChartLayerPlugin.this.dataset.getProperties().getScaleMain().getFillColor());
			// The tick spans y - 5 to y + 10 and the title baseline sits above it at y - 10, e.g.
			// a tick from 40 to 55 with text at 35 when y is 45.
			g.drawLine(x, y - 5, x, y + 10);
			// タイトル文字
			g.setColor(Color.black);
			g.drawString(title, x - titleWidth, y - 10);
		}

		/**
		 * プロットのペイントをおこなう（拡縮用）<br> タイトルを描けない場合は、ラインのみ書く<br>
		 * 
		 * @param g Graphics
		 * @param y 仮想縦軸
		 * @param x プロット始点
		 */
		public void paintLine(Graphics g, int y, int x) {
			g.setColor(TimeChartLayerPlugin.this.dataset.getProperties().getScaleSub().getFillColor());
			// Bare lines span only y to y + 10, so they rest on the baseline and stay shorter than
			// titled ticks.
			g.drawLine(x, y, x, y + 10);
		}
	}

	/* コンポーネント作成 */
	/**
	 * アイコン
	 */
	private ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().getResource("TimeChartLayer.gif"));

	/**
	 * 本コンポーネントで使うアイコンを返却
	 * 
	 * @return ImageIcon アイコン
	 * @see Plugin#getIcon()
	 */
	public ImageIcon getIcon() {
		return icon;
	}
}
