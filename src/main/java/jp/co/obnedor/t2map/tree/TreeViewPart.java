/*
 * Shows a project's nested projects and datasets as a checkable tree and keeps the layer panel of
 * the enclosing T2Map in the same order and visibility as that tree. load builds the tree and adds
 * one layer per dataset. The rebuild methods then walk the tree depth-first, moving each dataset's
 * existing layer to the next slot held in count or adding a new one there, and afterwards drop
 * every layer past count. The layer panel is found by climbing the Swing parent chain, so these
 * methods need this panel to sit inside a T2Map.
 */
package jp.co.obnedor.t2map.tree;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.layer.LayerViewPart;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginManagerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * レイヤの階層リストパネル
 *
 */
public class TreeViewPart extends JScrollPane {
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(TreeViewPart.class);

	/**
	 * Created by init and null until load runs, which is why rebuildLayerList(), checkAll and
	 * uncheckAll test it first.
	 */
	private TreeDragDrop treeView;

	/**
	 * TreeViewパネルを初期化
	 */
	private void init() {
		treeView = new TreeDragDrop(this);
		TreeCheckNode node = new TreeCheckNode();
		DefaultTreeModel mod = new DefaultTreeModel(node);
		treeView.setModel(mod);
		// The root and its handle stay hidden while the tree holds only the empty placeholder
		// root; load turns both on once a project fills the tree.
		treeView.setShowsRootHandles(false);
		treeView.setRootVisible(false);
		// ノード選択モードを登録
		treeView.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		// 罫線を表示
		treeView
				.putClientProperty("JTree.lineStyle", "Angled");
		setViewportView(treeView);
	}

	/**
	 * 指定したProjectオブジェクトからTreeViewを作成する。
	 */
	public void load(ProjectIF project) {
		// init runs on every load, so a new tree component replaces the old one in the viewport,
		// along with its selection and expansion state.
		init();
		treeView.setShowsRootHandles(true);
		treeView.setRootVisible(true);
		createLayers(project);
	}
	
	/**
	 * 登録済みのレイヤーリストを再構築する。
	 */
	public void rebuildLayerList() {
		// count is reset before the walk because setLayerToVisible uses it as the next target slot
		// in the layer list.
		count = 0;
		if(treeView != null) {
			TreeModel model = treeView.getModel();
			TreeCheckNode node = (TreeCheckNode) model.getRoot();
			rebuildLayerList(node); // node = Project
			// After the walk, count equals the number of layers placed; layers left beyond that
			// index had no matching tree node and are removed.
			removeLayer();
			JPanel layerList = getLayerList();
			if (layerList != null) {
				layerList.updateUI();
			}
			treeView.updateUI();
		}
	}

	/**
	 * レイヤーリストを再構築する。
	 */
	public void rebuildLayerList(ProjectIF project) {
		// Unlike the no-argument version, this uses treeView without a null test, so load must
		// have run first.
		count = 0;
		// 既存の階層リストのノードを取得
		TreeModel model = treeView.getModel();
		TreeCheckNode node = (TreeCheckNode) model.getRoot();
		// 階層リストを更新
		node = updateTree(project, node);
		// 再構成した階層リストに合わせてレイヤリストを更新
		rebuildLayerList(node); // node = Project
		removeLayer(); // LayerList の余分なレイヤを削除
		JPanel layerList = getLayerList();
		layerList.updateUI();
		treeView.updateUI();
	}

	/**
	 * Removes at index count repeatedly because each removal shifts the following components down;
	 * with 5 components and count 3, the loop runs for i = 3 and 4 and removes at index 3 twice,
	 * leaving 3.
	 */
	private void removeLayer() {
		JPanel layerList = getLayerList();
		Component[] comps = layerList.getComponents();
		for (int i = count; i < comps.length; i++) {
			layerList.remove(count);
		}	
	}

	/**
	 * レイヤーリストに階層リストに合わせてレイヤーを登録する。
	 *
	 * @param node
	 *            ProjectまたはDatasetのノード
	 */
	private void rebuildLayerList(TreeCheckNode node) {
		// The walk is depth-first in child order, so layers are placed in the same order as the
		// tree rows; nodes holding anything other than a project or dataset are skipped.
		Object nodeObj = node.getUserObject();
		if (nodeObj instanceof ProjectIF) {
			for (int i = 0; i < node.getChildCount(); i++) {
				rebuildLayerList((TreeCheckNode) node.getChildAt(i));
			}
		} else if (nodeObj instanceof DatasetIF) {
			setLayerToVisible(node);
		}
	}

	/**
	 * Next insertion index in the layer list during a rebuild, shared by setLayerToVisible,
	 * removeLayer and changeLayerPlugin.
	 */
	private int count = 0;

	/**
	 * 指定したノードのレイヤーが既に存在する場合は表示状態を維持し、存在しない場合は表示状態で登録する。
	 *
	 * @param node
	 *            Datasetが登録されたノード
	 */
	private void setLayerToVisible(TreeCheckNode node) {
		// 階層リストの指定ノードを有するレイヤーがレイヤーリストに未登録の場合に、他レイヤーの最前面に表示状態で追加する。
		boolean unregistered = true;
		JPanel layerList = getLayerList();
		// comps is a snapshot, so removing and re-adding a component inside the loop does not
		// disturb the iteration.
		Component[] comps = layerList.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof LayerPlugin) {
				if (((LayerPlugin) comps[i]).getTreeCheckNode().equals(node)) {
					// ノードが登録済みの場合、追加しない
					unregistered = false;
					// レイヤーリストの順番を階層リストに合わせる
					if (node.isParentEnabled()) {
						Component com = comps[i];
						layerList.remove(comps[i]);
						layerList.add(com, count);
						// Visibility follows the node's check state only while its parents are
						// enabled; otherwise the layer is hidden and left where it is.
						com.setVisible(node.isSelected());
					} else {
						comps[i].setVisible(false);
					}
					count++;
				}
			}
		}
		if (unregistered) {
			// ノードが未登録の場合、他レイヤーの最前面に登録
			LayerViewPart layerView = getLayerPanel();
			// A dataset with no layer yet gets a new one at the current slot, for example after
			// updateTree has just inserted its node.
			layerView.addLayer(node, count);
			count++;
		}
	}

	/**
	 * 指定したノードに登録されたDatasetのレイヤータイプを変換する。
	 *
	 * @param name
	 *            レイヤータイプ名
	 * @param clazz
	 *            レイヤータイプのクラス名
	 */
	public void changeLayerPlugin(DatasetIF dataset, TreeCheckNode node,
			String name, String clazz) {
		// The plugin is created first. If creation fails, the dataset keeps its old type and the
		// old layer stays in the list.
		LayerViewPart layerViewPart = getLayerPanel();
		JPanel layerList = getLayerList();
		Component[] comps = layerList.getComponents();
		// Datasetの再登録とレイヤータイプの変換

		try {
			PluginManager pluginManager = T2Map.getPluginManager();
			LayerPlugin layer = (LayerPlugin) pluginManager.newInstance(clazz);
			dataset.setLayerType(name);
			node.setUserObject(dataset);
			// init receives the node after its user object is reset, so the new plugin sees the
			// dataset with its new layer type.
			layer.init(getT2Map().getTimeAxisData(), node);
	
	
			// Each layer whose node matches is replaced at the same index j, so its position in
			// the list is kept.
			for (int j = 0; j < comps.length; j++) {
				if (comps[j] instanceof LayerPlugin) {
					LayerPlugin prev = (LayerPlugin) comps[j];
					if (prev.getTreeCheckNode().equals(node)) {
						layerViewPart.removeLayer(j);
						layerViewPart.addLayer(layer, j);
						count = j;
					}
				}
			}

			// 階層リストに登録済みのノードアイコンを変換
			node.setIcon(layer.getIcon());

		} catch (PluginManagerException e) {
			log.fatal(e.getMessage(), e);
		}
		// The views are refreshed whether or not the plugin was created.
		layerList.updateUI();
		treeView.updateUI();
	}

	/**
	 * 指定したProjectオブジェクトをノードに登録して階層リストを作成する。
	 */
	private void createLayers(ProjectIF project) {
		// LayerViewPart.layerListの再構築
		getLayerPanel().createLayerList();
		// このパネルのモデルに作成した階層リストをセット
		TreeCheckNode node = createTree(project);
		DefaultTreeModel mod = new DefaultTreeModel(node);
		treeView.setModel(mod);
		// 作成した階層リストを展開
		expandAll();
	}

	/**
	 * 指定したProjectオブジェクトをノードに登録して新しい階層リストを作成する。
	 *
	 * @return
	 */
	private TreeCheckNode createTree(ProjectIF project) {
		// 指定したProjectオブジェクトからノードを作成
		TreeCheckNode node = new TreeCheckNode(project);
		// Every node created here starts checked, so all loaded layers are visible at first.
		node.setSelected(true);

		// プロジェクトにDatasetが登録されている場合の処理
		DatasetIF[] ds = project.getDatasets();
		LayerViewPart layerView = getLayerPanel();
		// Dataset children are added before child projects, and updateTree relies on this order to
		// tell them apart by position; each dataset also gets a layer appended to the layer panel.
		for (int i = 0; i < ds.length; i++) {
			// Datasetオブジェクトをノードに登録して現在のノードに追加
			TreeCheckNode cnode = new TreeCheckNode(ds[i]);
			createNode(node, cnode);
			log.debug("Store Dataset HashCode: " + ds[i].hashCode() +
					", Record #:" + ds[i].getRecords().length);
			// レイヤーパネルにレイヤーを新規登録
			layerView.addLayer(cnode);
		}

		// プロジェクトに子プロジェクトが登録されている場合の処理
		ProjectIF[] projects = project.getProjects();
		if (projects != null) {
			for (int j = 0; j < projects.length; j++) {
				// Child projects are built recursively, so their datasets' layers are added after
				// this project's own datasets.
				TreeCheckNode cnode = createTree(projects[j]);
				createNode(node, cnode);
			}
		}
		return node;
	}

	/**
	 * 新規登録されたデータセットを現在のノードに追加する。
	 *
	 * @param project
	 * @param node
	 * @return
	 */
	private TreeCheckNode updateTree(ProjectIF project, TreeCheckNode node) {
		// プロジェクトにDatasetが登録されている場合の処理
		DatasetIF[] ds = project.getDatasets();
		ProjectIF[] projects = project.getProjects();
		// Dataset nodes come first, so the child count minus the number of child projects gives
		// the dataset nodes already present; with 2 dataset nodes plus 1 project node, and 3
		// datasets and 1 project, nodeLen is 2 and ds[2] is inserted at index 2, ahead of the
		// project node.
		int nodeLen = 0;
		if (projects != null) {
			nodeLen = node.getChildCount() - projects.length;
		} else {
			nodeLen = node.getChildCount();
		}
		for (int i = 0; i < ds.length; i++) {
			// Only datasets past that count are treated as new, so new datasets are expected at
			// the end of getDatasets; child projects are not visited.
			if (i >= nodeLen) {
				// Datasetオブジェクトをノードに登録して現在のノードに追加
				TreeCheckNode cnode = new TreeCheckNode(ds[i]);
				cnode.setSelected(true);
				node.insert(cnode, i);
			}
		}
		return node;
	}

	/**
	 * 指定したノードの配下に、任意のノードを追加する。
	 *
	 * @param node
	 *            親ノード
	 * @param cnode
	 *            子ノード
	 */
	private void createNode(TreeCheckNode node, TreeCheckNode cnode) {
		cnode.setSelected(true);
		node.add(cnode);
	}

	/**
	 * 作成した階層リストを展開する。
	 */
	private void expandAll() {
		// getRowCount is read on every pass and grows as rows expand, so rows uncovered by an
		// earlier expansion are expanded too and the whole tree ends up open.
		for (int j = 0; j < treeView.getRowCount(); j++) {
			treeView.expandRow(j);
		}
	}

	/*
	 * 親コンポーネントを辿ってT2Mapインスタンスを取得する。
	 *
	 * @return T2Map
	 */
	private T2Map getT2Map() {
		// Returns null when no ancestor is a T2Map; getLayerPanel and getLayerList call through
		// the result.
		for (Container cont = getParent(); cont != null; cont = cont
				.getParent()) {
			if (cont instanceof T2Map) {
				return (T2Map) cont;
			}
		}
		return null;
	}

	/**
	 * 親コンポーネントを辿ってLayerViewPartインスタンスを取得する。
	 *
	 * @return LayerViewPart
	 */
	private LayerViewPart getLayerPanel() {
		return getT2Map().getLayerPanel();
	}

	/**
	 * 親コンポーネントを辿ってLayerListインスタンスを取得する。
	 *
	 * @return JPanel
	 */
	private JPanel getLayerList() {
		return getLayerPanel().getLayerList();
	}

	/**
	 * すべてのデータセットを選択する。
	 */
	public void checkAll() {
		if(treeView != null) {
			// getRowCount counts only viewable rows, so nodes under a collapsed parent keep their
			// check state.
			for (int j = 0; j < treeView.getRowCount(); j++) {
				TreePath path = treeView.getPathForRow(j);
				TreeCheckNode node = (TreeCheckNode) path.getLastPathComponent();
				node.setSelected(true);
			}
			// The rebuild applies the new check states to layer visibility.
			rebuildLayerList();
			updateUI();
		}
	}
	
	/**
	 * すべてのデータセットの選択を解除する。
	 */
	public void uncheckAll() {
		if(treeView != null) {
			for (int j = 0; j < treeView.getRowCount(); j++) {
				TreePath path = treeView.getPathForRow(j);
				TreeCheckNode node = (TreeCheckNode) path.getLastPathComponent();
				node.setSelected(false);
			}
			rebuildLayerList();
			updateUI();
		}
	}
}
