/*
 * Configures a time-chart layer that is 70 pixels tall and fills in its display properties from
 * the application preferences. init runs the inherited setup and then fixes the layer height and
 * size limits. setLayerProperties supplies a properties object and a polygon with fill and line
 * colours, but only where the dataset lacks them. The colour and reduction keys declared here are
 * the ones TimeChartLayer2PluginPreferences writes, so values saved on that panel reach layers
 * whose dataset starts without properties.
 */
package jp.co.obnedor.t2map.plugin.layer;

import java.awt.Dimension;

import javax.swing.ImageIcon;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.property.PolygonIF;
import jp.co.obnedor.t2map.data.property.PolygonTms;
import jp.co.obnedor.t2map.data.property.PropertiesIF;
import jp.co.obnedor.t2map.data.property.PropertiesTms;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.tree.TreeCheckNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * タイムチャートプラグイン
 *
 */
public class TimeChartLayer2Plugin extends DefaultLayerPlugin {
	private static final long serialVersionUID = 1;
	private static Log log = LogFactory.getLog(TimeChartLayer2Plugin.class);
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(TimeChartLayer2Plugin.class, T2Map.LOCALE);
	// 中の色設定
	public static final String PLOT_COLOR_IN_STR = "jp.co.obnedor.t2map.plugin.standard.TimeChartLayer2PluginPreferences.PLOT_COLOR_IN";
	// 線の色設定
	public static final String PLOT_COLOR_OUT_STR = "jp.co.obnedor.t2map.plugin.standard.TimeChartLayer2PluginPreferences.PLOT_COLOR_OUT";
	// 初期値間引きデータ数
	public static final String PLOT_REDUCE_NUMBER_STR =
		"jp.co.obnedor.t2map.plugin.standard.TimeChartLayer2PluginPreferences.PLOT_REDUCE_NUMBER";
	// 初期値　間引きフラグ
	public static final String PLOT_REDUCE_STR = "jp.co.obnedor.t2map.plugin.standard.TimeChartLayer2PluginPreferences.PLOT_REDUCE";

	/* (non-Javadoc)
	 * @see jp.co.obnedor.t2map.plugin.Plugin#getName()
	 */
	public String getName() {
		return rmgr.getString("name");
	}

	/* (non-Javadoc)
	 * @see jp.co.obnedor.t2map.plugin.Plugin#init(jp.co.obnedor.t2map.time.TimeAxisIF, jp.co.obnedor.t2map.tree.TreeCheckNode)
	 */
	public void init(TimeAxisIF data, TreeCheckNode node) {
		log.debug("Initialize TimeChartLayerPlugin.");
		super.init(data, node);
		// The properties are read straight after super.init, so that call must leave the dataset
		// with a non-null properties object. The height set here drives both size hints, e.g. a
		// maximum of 20000 by 70 pixels and a preferred size of the current width by 70.
		dataset.getProperties().setLayerHeight(70);
		setMaximumSize(new Dimension(20000, dataset.getProperties().getLayerHeight()));
		setPreferredSize(new Dimension(getWidth(), dataset.getProperties().getLayerHeight()));
	}

	protected void setLayerProperties() {
		PropertiesIF prop = dataset.getProperties();
		// プロパティがnullの場合はデフォルトのプロパティをセット
		if (prop == null) {
			// Reduction settings are copied from the preferences only into a freshly created
			// properties object; a dataset that already carries properties keeps its own count and
			// flag.
			prop = new PropertiesTms();
			dataset.setProperties(prop);
			// 「設定」の「レイヤのプロパティ」の「間引きプロット数」
			int prNum = T2Map.properties.getInt(PLOT_REDUCE_NUMBER_STR, REDUCE_PLOT_NUMBER);
			// 前回設定された間引きプロット数と同じならば設定する必要なし
			if (prNum != prop.getDataReductionNum()) {
				prop.setDataReductionNum(prNum);
			}
			// 「設定」の「レイヤのプロパティ」の「間引き表示」
			boolean pr = T2Map.properties.getBoolean(PLOT_REDUCE_STR);
			// 前回設定された間引き表示と同じならば設定する必要なし
			if (pr != prop.isDataReduction()) {
				prop.setDataReduction(pr);
			}
		}
		PolygonIF inPoly = prop.getPolygon();
		// The polygon is checked separately, so properties that exist without a polygon still get
		// one; each colour passes the stored preference and its default to getColor.
		if (inPoly == null) {
			inPoly = new PolygonTms();
			prop.setPolygon(inPoly);
			// 「設定」の「レイヤのプロパティ」の「プロットの色」
			prop.getPolygon().setFillColor(getColor(T2Map.properties.getColor(PLOT_COLOR_IN_STR), DEFAULT_PLOT_COLOR_IN));
			prop.getPolygon().setLineColor(getColor(T2Map.properties.getColor(PLOT_COLOR_OUT_STR), DEFAULT_PLOT_COLOR_OUT));
		}
	}

	/* コンポーネント作成 */
	private ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().getResource("TimeChartLayer2.gif"));

	/* (non-Javadoc)
	 * @see jp.co.obnedor.t2map.plugin.Plugin#getIcon()
	 */
	public ImageIcon getIcon() {
		return icon;
	}
}
