/*
 * Builds one layer plugin per LayerData and stacks their drawings vertically into a single
 * picture. The constructor resolves each data's type to a plugin class through the PluginManager,
 * sets the plugin's size, initialises it with the time axis and the dataset wrapped in a
 * TreeCheckNode, then derives the canvas size from the built list. paint hands the drawing to a
 * task run through a progress dialog; the task draws each layer, moves the Graphics origin down by
 * that layer's height and, while the border flag is on, draws a separator line. getImage allocates
 * a BufferedImage of the computed size and paints into it.
 */
package jp.co.obnedor.t2map.plugin.printer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapProgressBarDialog;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.LayerPainter;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginManagerException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;
import jp.co.obnedor.t2map.tree.TreeCheckNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 元データ表示用レイヤープラグインの描画クラス。
 */
public class DefaultLayerPainter implements LayerPainter {
	/* ロガー取得 */
	private static Log log = LogFactory.getLog(DefaultLayerPainter.class);
	/* リソースマネージャー */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
			DefaultLayerPainter.class, T2Map.LOCALE);

	/* デフォルトのレイヤータイプ */
	private static final String LAYER_DEFAULT_TYPE = rmgr.getString("layer.default.type");
	/* プラグインマネージャー */
	private PluginManager manager;
	/* レイヤープラグインリスト */
	private List<LayerPlugin> list;
	/* 画像の大きさ */
	private Dimension size;
	/* 境界線の有無 */
	private boolean drawBorder;

	/**
	 * コンストラクタ。
	 *
	 * @param axis 時系列データ
	 * @param datas レイヤーデータの配列
	 * @param manager プラグインマネージャー
	 */
	public DefaultLayerPainter(TimeAxisIF axis, LayerData[] datas,
			PluginManager manager) {
		// The manager must be set first because getLayerPlugins reaches it through getLayerPlugin,
		// and the size can only be computed after the plugin list exists.
		this.setPluginManager(manager);
		this.list = this.getLayerPlugins(axis, datas);
		this.size = this.getLayerSize(this.list);
		this.setDrawBorder(true);
	}

	/**
	 * 画像を描画する。
	 * 処理時間がかかる場合があるため進捗バーダイアログを表示する。
	 *
	 * @param g 描画イメージ
	 */
	public void paint(Graphics g) {
		/* ダイアログ表示 */
		String title = rmgr.getString("progress.title");
		String message = rmgr.getString("progress.message");
		T2MapProgressBarDialog<Object> progress =
				new T2MapProgressBarDialog<Object>(null, true, title, message);
		Callable<Object> callable = new PaintImage(g);
		// The cast relies on the dialog's submit returning a FutureTask; any other Future type
		// would fail here with ClassCastException.
		FutureTask<Object> f = (FutureTask<Object>) progress.submit(callable);
		progress.setVisible(true);
		/* 終了確認 */
		try {
			// Blocks until the drawing task finishes; a cancelled task ends silently, while other
			// failures are only logged, so getImage still returns its image, possibly partly
			// drawn.
			f.get();
		} catch (CancellationException e) {
		} catch (InterruptedException e) {
			log.fatal(e.getMessage(), e);
		} catch (ExecutionException e) {
			log.fatal(e.getMessage(), e);
		}
	}

	/**
	 * イメージを描画するタスククラス。
	 */
	private class PaintImage implements Callable<Object> {
		/* 描画イメージ */
		private Graphics g;

		/**
		 * コンストラクタ
		 *
		 * @param g 描画イメージ
		 */
		public PaintImage(Graphics g) {
			this.g = g;
		}

		/**
		 * タスク処理
		 *
		 * @return 処理結果
		 */
		public Object call() throws Exception {
			// Every call to paint(g, layer) leaves g translated, so each layer draws below the
			// previous one; with heights 100 and 50 the first draws at y=0 and the second at
			// y=100, and separator lines fall at y=100 and y=150.
			for (LayerPlugin layer : getLayerPlugins()) {
				paint(g, layer);
			}
			return null;
		}
	}

	/**
	 * レイヤーを描画する。
	 *
	 * @param g 描画オブジェクト
	 * @param layer 個別表示プラグイン
	 */
	public void paint(Graphics g, LayerPlugin layer) {
		/* 描画 */
		layer.paintComponent(g);
		log.debug(layer.getName() + " :: " + layer.getHeight());

		/* 次描画用の準備 */
		g.translate(0, layer.getHeight());
		// The translate runs before the border, so the line lies on the top edge of the next
		// layer's slot; the shifted origin stays on g after the call.
		this.drawBorder(g);
	}

	/**
	 * 境界線の描画。
	 *
	 * @param g 描画イメージ
	 */
	private void drawBorder(Graphics g) {
		if (this.isDrawBorder()) {
			g.setColor(Color.BLACK);
			// The line spans the full image width from getSize, not just this layer's width.
			g.drawLine(0, 0, this.getSize().width, 0);
		}
	}

	/**
	 * 画像をイメージ型（TYPE_INT_RGB）で取得する。
	 *
	 * @return 画像イメージ
	 */
	public BufferedImage getImage() {
		return this.getImage(BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * 画像を取得する。
	 *
	 * @param imageType イメージ型。BufferedImage 参照のこと。
	 * @return 画像イメージ
	 */
	public BufferedImage getImage(int imageType) {
		/* 初期化 */
		BufferedImage image = new BufferedImage(
				this.getSize().width, this.getSize().height, imageType);
		/* イメージ生成 */
		Graphics g = image.createGraphics();
		this.paint(g);
		// The Graphics is released only after paint returns, including after a cancelled or failed
		// task.
		g.dispose();
		return image;
	}

	/**
	 * レイヤープラグインの配列を取得する。
	 *
	 * @return レイヤープラグインの配列
	 */
	public LayerPlugin[] getLayerPlugins() {
		return this.list.toArray(new LayerPlugin[0]);
	}

	/**
	 * 画像の大きさを取得する。
	 *
	 * @return 画像の大きさ。
	 */
	public Dimension getSize() {
		return this.size;
	}

	/**
	 * 境界線が描画される場合は true。
	 *
	 * @return true : 境界線を描画する
	 * 		false : 境界線を描画しない
	 */
	public boolean isDrawBorder() {
		return this.drawBorder;
	}

	/**
	 * 境界線を描画するかどうかを設定する。
	 *
	 * @param b 境界線を描画する場合は true
	 */
	public void setDrawBorder(boolean b) {
		this.drawBorder = b;
	}

	/**
	 * プラグインマネージャーを取得する。
	 *
	 * @return プラグインマネージャー
	 */
	private PluginManager getPluginManager() {
		return this.manager;
	}

	/**
	 * プラグインマネージャーを設定する。
	 *
	 * @param manager プラグインマネージャー
	 */
	private void setPluginManager(PluginManager manager) {
		this.manager = manager;
	}

	/**
	 * レイヤープラグインを取得する。
	 *
	 * @param axis 時系列データ
	 * @param datas レイヤーデータの配列
	 * @return レイヤープラグインリスト
	 */
	private List<LayerPlugin> getLayerPlugins(TimeAxisIF axis,
			LayerData[] datas) {
		/* レイヤープラグインの取得 */
		List<LayerPlugin> list = new ArrayList<LayerPlugin>();
		if (datas != null) {
			for (LayerData d : datas) {
				LayerPlugin layer = this.getLayerPlugin(d);
				if (layer != null) {
					/* プラグインに渡すデータオブジェクトを生成 */
					TreeCheckNode node = new TreeCheckNode(d.getDataset());
					/* 目盛り描画フラグ、サイズセット */
					node.setDrawTimeAxis(d.isDrawTimeAxis());
					// Writes the layer height back into the caller's dataset properties, a side
					// effect visible outside this painter.
					d.getDataset().getProperties().setLayerHeight(d.getSize().height);
					/* サイズセット、初期化 */
					layer.setSize(d.getSize());
					// init runs after setSize, so the plugin already has its size during
					// initialisation.
					layer.init(axis, node);
					list.add(layer);

				} else {
					// A layer whose plugin can't be created is skipped and adds nothing to the
					// image size.
					log.warn("Can't get LayerPlugin object.");
				}
			}
		}
		return list;
	}

	/**
	 * レイヤープラグインを取得する。
	 *
	 * @param data レイヤーデータ
	 * @return レイヤープラグイン
	 */
	private LayerPlugin getLayerPlugin(LayerData data) {
		LayerPlugin layer = null;
		/* レイヤータイプの取得 */
		String type = data.getType();
		// A null or blank type falls back to the default type read from the resources.
		if (type == null || type.trim().length() == 0) {
			type = LAYER_DEFAULT_TYPE;
		}
		/* プラグインの取得 */
		PluginManager pm = this.getPluginManager();
		Hashtable<String, String> h = pm.getPlugins("LayerPlugin", type);
		if (h != null) {
			try {
				layer = (LayerPlugin) pm.newInstance(h.get("class").toString());
			} catch (PluginManagerException e) {
				// A creation failure is logged and null is returned, so the caller treats it as a
				// missing plugin.
				log.error(e, e);
			}
		}
		return layer;
	}

	/**
	 * レイヤーの大きさを取得する。
	 * 幅は最大のレイヤー幅、高さは全レイヤーの高さの合計。
	 *
	 * @param list レイヤープラグインリスト
	 * @return レイヤーの大きさ
	 */
	private Dimension getLayerSize(List<LayerPlugin> list) {
		Dimension d = new Dimension();
		if (list != null) {
			for (LayerPlugin l : list) {
				// Width is the widest layer and height the sum of all heights; widths 800 and 600
				// with heights 200 and 150 give 800×350, and an empty list gives 0×0.
				if (d.width < l.getWidth()) {
					d.width = l.getWidth();
				}
				d.height += l.getHeight();
			}
		}
		return d;
	}
}
