/*
 * Flattens a project tree into LayerData items, one per dataset. getList walks the project
 * depth-first, naming each item by its dataset title followed by the titles of its enclosing child
 * projects. When a layer view part is given, it then copies height and visibility from the
 * displayed layer components onto matching items. getArray returns the same items as an array.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.layer.LayerViewPart;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.tree.TreeCheckNode;

public class DatasetList {

	private static final String NAME_SEPARATOR = " / ";

	/**
	 * データセットの情報を格納するクラスです。
	 */
	@SuppressWarnings("unused")
	public class Item implements LayerData {

		private String name;
		private String type;
		private DatasetIF dataset;

		private Dimension size;

		private boolean visible;

		/** true = draw the time axis */
		private boolean drawTimeAxis;

		/**
		 * Items start at 0x0 and not visible until setSize(list, LayerPlugin) finds a displayed
		 * layer for them.
		 */
		private Item(DatasetIF dataset, String name, String type) {

			this.dataset = dataset;

			this.name = name;
			this.type = type;

			setSize(new Dimension());
		}

		public String getName() {

			return name;
		}

		public String getType() {

			return type;
		}

		public DatasetIF getDataset() {

			return dataset;
		}

		public Dimension getSize() {

			return size;
		}

		/**
		 * Keeps the given Dimension itself, so later setWidth and setHeight calls change the
		 * caller's object. A null argument becomes a new 0x0 Dimension.
		 */
		public void setSize(Dimension d) {

			size = d != null ? d : new Dimension();
		}

		public int getWidth() {

			return size.width;
		}

		public void setWidth(int width) {

			size.width = width;
		}

		public int getHeight() {

			return size.height;
		}

		public void setHeight(int height) {

			size.height = height;
		}

		public boolean isVisible() {

			return visible;
		}

		public void setVisible(boolean b) {

			visible = b;
		}

		public boolean isDrawTimeAxis() {

			return drawTimeAxis;
		}

		public void setDrawTimeAxis(boolean b) {

			drawTimeAxis = b;
		}

		public String toString() {

			return getName();
		}
	}

	/**
	 * 指定されたプロジェクトのレイヤー情報をリストにして返します。
	 *
	 * @param p 対象のプロジェクト
	 * @return すべてのレイヤーの情報
	 */
	public static List<LayerData> getList(ProjectIF p) {

		return getList(p, null);
	}

	/**
	 * 指定されたプロジェクトとレイヤー情報からすべてのレイヤーを返します。
	 *
	 * @param p 対象のプロジェクト
	 * @param part 表示されているレイヤー情報に関するパネル
	 * @return すべてのレイヤーの情報
	 */
	public static List<LayerData> getList(ProjectIF p, LayerViewPart part) {

		List<LayerData> list = new ArrayList<LayerData>();
		// Item is an inner class, so a DatasetList instance is needed to construct items.
		DatasetList dl = new DatasetList();
		dl.setList(list, p, null);
		dl.setSize(list, part);

		return list;
	}

	/**
	 * 指定されたプロジェクトのデータセットを引数のリストに設定します
	 *
	 * @param list データセットリスト（設定されていない状態）
	 * @param p プロジェクト
	 * @param name プロジェクト名
	 */
	private void setList(List<LayerData> list, ProjectIF p, String name) {

		if (p != null) {

			DatasetIF[] datas = p.getDatasets();
			ProjectIF[] childs = p.getProjects();

			StringBuffer buf = new StringBuffer();

			// Builds the name suffix. For example, dataset D in the root, in child C and in
			// grandchild G is named D, D / C and D / G / C.
			if (name != null) {

				buf.append(NAME_SEPARATOR).append(name);
			}

			if (datas != null) {

				for (DatasetIF d : datas) {

					String s = d.getTitle() + buf.toString();
					list.add(new Item(d, s, d.getLayerType()));
				}
			}

			if (childs != null) {

				for (ProjectIF c : childs) {

					setList(list, c, c.getTitle() + buf.toString());
				}
			}
		}
	}

	private void setSize(List<LayerData> list, LayerViewPart part) {

		if (part != null && part.getLayerList().getComponentCount() > 0) {

			for (Component c : part.getLayerList().getComponents()) {

				if (c instanceof LayerPlugin) {

					setSize(list, (LayerPlugin) c);
				}
			}
		}
	}

	private void setSize(List<LayerData> list, LayerPlugin layer) {

		TreeCheckNode node = layer.getTreeCheckNode();

		if (node != null) {

			Object o = node.getUserObject();

			if (o instanceof DatasetIF) {

				// The first item whose dataset equals the node's object takes the larger of the
				// component height and the dataset's stored layer height, plus the component's
				// visibility. Items with no displayed layer keep 0 height and false visibility.
				for (LayerData d : list) {

					if (d.getDataset().equals(o)) {

						d.setHeight(Math.max(layer.getHeight(), d.getDataset().getProperties().getLayerHeight()));
						d.setVisible(layer.isVisible());
						break;
					}
				}
			}
		}
	}

	public static LayerData[] getArray(ProjectIF p) {

		return getArray(p, null);
	}

	public static LayerData[] getArray(ProjectIF p, LayerViewPart part) {

		// The array's runtime type is Item[], which works because getList adds only Item objects.
		return getList(p, part).toArray(new Item[0]);
	}
}
