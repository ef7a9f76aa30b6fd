/*
 * A JTree whose cells draw a checkbox beside the label. A click inside the checkbox width flips
 * that node's flag, and a drag moves a node under another project node; both paths end in
 * TreeViewPart.rebuildLayerList, so the layer list follows the tree. A drag records its node in
 * NodeTransferHandler, canImport asks canMove, and importData passes the drop target and index to
 * moveNode, which updates the ProjectIF objects and the tree model together.
 */
package jp.co.obnedor.t2map.tree;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DropMode;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectIF;

/**
 * チェックボックス付きの階層リスト。
 * チェックの切り替えとドラッグ＆ドロップによるノードの移動でレイヤーリストを再構築する。
 */
public class TreeDragDrop extends JTree {
	private static final long serialVersionUID = 1L;

	private TreeViewPart owner;
	private CheckRenderer renderer = new CheckRenderer();

	public TreeDragDrop(TreeViewPart owner) {
		this.owner = owner;
		setCellRenderer(renderer);
		setDragEnabled(true);
		setDropMode(DropMode.ON_OR_INSERT);
		setTransferHandler(new NodeTransferHandler());
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// チェックボックス部分のクリックで表示状態を切り替える
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (path == null) {
					return;
				}
				Rectangle r = getPathBounds(path);
				// The renderer puts the checkbox at the cell's left edge with no gap, so the hit
				// test compares x with the path bounds' left edge plus the checkbox's preferred
				// width; a click on the label only selects the row.
				if (e.getX() < r.x + renderer.check.getPreferredSize().width) {
					toggle((TreeCheckNode) path.getLastPathComponent());
				}
			}
		});
	}

	/**
	 * ノードのチェックを反転してレイヤーリストを再構築する。
	 */
	void toggle(TreeCheckNode node) {
		node.setSelected(!node.isSelected());
		owner.rebuildLayerList();
		repaint();
	}

	/**
	 * Only project nodes take children; the root, and a node dropped into itself or its own
	 * subtree, are refused.
	 */
	boolean canMove(TreeCheckNode node, TreeCheckNode parent) {
		return node != null && parent != null && node.getParent() != null
				&& parent.getUserObject() instanceof ProjectIF
				&& !node.isNodeDescendant(parent);
	}

	/**
	 * ノードを指定したプロジェクトノードのindexの位置へ移動する。indexが負の場合は末尾。
	 * Datasets stay ahead of subprojects, so the index is kept within the node's group.
	 */
	boolean moveNode(TreeCheckNode node, TreeCheckNode parent, int index) {
		if (!canMove(node, parent)) {
			return false;
		}
		TreeCheckNode from = (TreeCheckNode) node.getParent();
		if (index < 0) {
			index = parent.getChildCount();
		}
		// Removing the node first shifts its later siblings down by one: with the node at 1 and a
		// drop at 4 in the same parent, it ends at 3.
		if (from == parent && from.getIndex(node) < index) {
			index--;
		}
		DefaultTreeModel model = (DefaultTreeModel) getModel();
		model.removeNodeFromParent(node);
		// Counted after removal so the moved node is not in the count. The leading run of dataset
		// children gives the boundary: with 3 datasets then 2 projects it is 3, so a project
		// dropped at 1 goes to 3 and a dataset dropped at 5 goes to 3.
		int datasets = 0;
		while (datasets < parent.getChildCount()
				&& ((TreeCheckNode) parent.getChildAt(datasets)).getUserObject() instanceof DatasetIF) {
			datasets++;
		}
		ProjectIF src = (ProjectIF) from.getUserObject();
		ProjectIF dst = (ProjectIF) parent.getUserObject();
		Object o = node.getUserObject();
		if (o instanceof DatasetIF) {
			index = Math.min(index, datasets);
			dst.moveDataset((DatasetIF) o, src.removeDataset((DatasetIF) o), index);
		} else {
			index = Math.max(index, datasets);
			dst.moveProject((ProjectIF) o, src.removeProject((ProjectIF) o), index);
		}
		// Going through the model fires tree events so the view redraws; the parent is then
		// expanded to keep the moved node in view.
		model.insertNodeInto(node, parent, index);
		expandPath(new TreePath(parent.getPath()));
		owner.rebuildLayerList();
		return true;
	}

	/**
	 * 選択ノードをドラッグ元とするTransferHandler
	 */
	class NodeTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		/**
		 * Set when a drag starts from this tree and cleared when it ends. canImport refuses any
		 * drop while it is null, so only nodes dragged here can be dropped; the StringSelection
		 * carries only the node's text.
		 */
		private TreeCheckNode dragged = null;

		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		protected Transferable createTransferable(JComponent c) {
			TreePath path = getSelectionPath();
			if (path == null) {
				return null;
			}
			dragged = (TreeCheckNode) path.getLastPathComponent();
			return new StringSelection(dragged.toString());
		}

		protected void exportDone(JComponent source, Transferable data, int action) {
			dragged = null;
		}

		public boolean canImport(TransferSupport support) {
			if (!support.isDrop() || dragged == null) {
				return false;
			}
			JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
			return dl.getPath() != null
					&& canMove(dragged, (TreeCheckNode) dl.getPath().getLastPathComponent());
		}

		public boolean importData(TransferSupport support) {
			if (!canImport(support)) {
				return false;
			}
			JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
			// A drop onto a node rather than between rows gives child index -1, which moveNode
			// turns into the end of that project.
			return moveNode(dragged, (TreeCheckNode) dl.getPath().getLastPathComponent(),
					dl.getChildIndex());
		}
	}

	/**
	 * チェックボックスとアイコン付きのラベルで描画する。
	 */
	static class CheckRenderer extends JPanel implements TreeCellRenderer {
		private static final long serialVersionUID = 1L;

		JCheckBox check = new JCheckBox();
		private DefaultTreeCellRenderer label = new DefaultTreeCellRenderer();

		CheckRenderer() {
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			setOpaque(false);
			check.setOpaque(false);
			add(check);
			add(label);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// One component is reused for every row. The default renderer runs first for the text,
			// selection colours and default icon, then the check state and the node's own icon, if
			// it has one, are set over it.
			label.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (value instanceof TreeCheckNode) {
				TreeCheckNode node = (TreeCheckNode) value;
				check.setSelected(node.isSelected());
				// 親が非表示のノードは淡色で表示
				check.setEnabled(node.isParentEnabled());
				if (node.getIcon() != null) {
					label.setIcon(node.getIcon());
				}
			}
			invalidate(); // the label does not invalidate itself; lay out its new text again
			return this;
		}
	}
}
