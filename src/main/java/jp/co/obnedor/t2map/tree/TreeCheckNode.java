/*
 * Holds, for one node of the checkbox tree, its own checked flag, its icon, whether the time axis
 * is drawn, and the numeric layer's scale settings, all as plain fields that other code sets and
 * reads. Only isParentEnabled looks beyond the node. It walks up the parent chain, so whether a
 * node counts as shown depends both on its own flag and on the flags of its ancestors.
 */
package jp.co.obnedor.t2map.tree;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * チェックボックス付きの階層リストのノード。
 * ユーザオブジェクトはProjectIFまたはDatasetIFで、そのレイヤーの表示設定も保持する。
 */
public class TreeCheckNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	private boolean selected = false;
	private Icon icon = null;
	private boolean drawTimeAxis = false;

	// 数値レイヤーの設定
	private boolean borderSelect = false;
	/** "DefaultScale", "RangeScale" or "InputScale" */
	private String selectScale = "DefaultScale";
	/** 0: none, 1: input applied, 2: cancelled */
	private int buttonScaleSts = 0;
	/**
	 * The scale bounds and typed bounds start at 0 and are stored as given; no method here
	 * compares a min with its max or ties them to selectScale or buttonScaleSts.
	 */
	private float scaleMin;
	private float scaleMax;
	private float inputMin;
	private float inputMax;

	public TreeCheckNode() {
		super();
	}

	public TreeCheckNode(Object userObject) {
		super(userObject);
	}

	public boolean isSelected() {
		return selected;
	}

	/** Sets this node only; children keep their own state. */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Every ancestor node is checked, so a dataset under an unchecked project is hidden.
	 */
	public boolean isParentEnabled() {
		// Walks from the direct parent up to the root and never reads the node's own flag, so a
		// root node returns true. Ancestors that are not TreeCheckNode are skipped rather than
		// treated as unchecked.
		for (TreeNode p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof TreeCheckNode && !((TreeCheckNode) p).isSelected()) {
				return false;
			}
		}
		return true;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public boolean isDrawTimeAxis() {
		return drawTimeAxis;
	}

	public void setDrawTimeAxis(boolean drawTimeAxis) {
		this.drawTimeAxis = drawTimeAxis;
	}

	public boolean getBorderSelect() {
		return borderSelect;
	}

	public void setBorderSelect(boolean borderSelect) {
		this.borderSelect = borderSelect;
	}

	public String getSelectScale() {
		return selectScale;
	}

	public void setSelectScale(String selectScale) {
		this.selectScale = selectScale;
	}

	public int getButtonScaleSts() {
		return buttonScaleSts;
	}

	public void setButtonScaleSts(int buttonScaleSts) {
		this.buttonScaleSts = buttonScaleSts;
	}

	public float getScaleMin() {
		return scaleMin;
	}

	public void setScaleMin(float scaleMin) {
		this.scaleMin = scaleMin;
	}

	public float getScaleMax() {
		return scaleMax;
	}

	public void setScaleMax(float scaleMax) {
		this.scaleMax = scaleMax;
	}

	public float getInputMin() {
		return inputMin;
	}

	public void setInputMin(float inputMin) {
		this.inputMin = inputMin;
	}

	public float getInputMax() {
		return inputMax;
	}

	public void setInputMax(float inputMax) {
		this.inputMax = inputMax;
	}
}
