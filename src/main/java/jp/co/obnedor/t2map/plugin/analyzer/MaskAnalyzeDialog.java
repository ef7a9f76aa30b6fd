/*
 * Builds a modal dialog for one of three mask analyses and passes the user's choices to the
 * plugin's analyze method. The enum Type picks which item panel is built and prefixes most
 * resource keys, so the same code serves DEFAULT, LOGICAL and NUMERIC modes. Selection and
 * query-change events keep the execute button enabled only while the needed layers are chosen.
 * Pressing execute runs the analysis for the current type, and the dialog closes only on cancel or
 * when the analysis returns a positive count.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants.Operator;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants.Query;
import jp.co.obnedor.t2map.utility.TextValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MaskAnalyzeDialog extends JDialog implements ActionListener,
		ItemListener, ListSelectionListener {

	private static Log log = LogFactory.getLog(MaskAnalyzeDialog.class);
	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(MaskAnalyzeDialog.class, T2Map.LOCALE);
	/**
	 * Number of operator/value rows shown in NUMERIC mode; each row becomes one condition passed
	 * to the plugin.
	 */
	private static final int NUMERIC_ITEM_SIZE = 2;

	/**
	 * Its name is used as a resource-key prefix, e.g. "NUMERIC.dialog.title", so each constant
	 * needs its own set of keys.
	 */
	public enum Type {
		DEFAULT, LOGICAL, NUMERIC
	}

	private AbstractMaskAnalyzePlugin plugin;
	private Type dialogType;

	private java.util.List<JButton> btnList;
	private java.util.List<JTextField> textList;
	private java.util.List<JComboBox> comboList;
	private JList layer1List;
	private JList layer2List;
	private ButtonGroup unionGrp;
	private JComboBox queryCmb;
	/**
	 * Filled by setNumericParameter and kept index-aligned with numValList, so each operator pairs
	 * with the value at the same index.
	 */
	private java.util.List<Operator> numOpeList;
	private java.util.List<Double> numValList;

	public MaskAnalyzeDialog(Frame owner, AbstractMaskAnalyzePlugin plugin,
			Type type) {

		super(owner, true);
		initDialog(plugin, type);
	}

	public MaskAnalyzeDialog(Dialog owner, AbstractMaskAnalyzePlugin plugin,
			Type type) {

		super(owner, true);
		initDialog(plugin, type);
	}

	/**
	 * The type must be stored before any pane is built, because getTypeString reads dialogType.
	 * Every collection and both JLists are created before the type-specific pane methods run,
	 * since those methods fill them.
	 */
	private void initDialog(AbstractMaskAnalyzePlugin plugin, Type type) {

		setPlugin(plugin);
		setType(type);

		btnList = new ArrayList<JButton>();
		textList = new ArrayList<JTextField>();
		comboList = new ArrayList<JComboBox>();
		layer1List = new JList();
		layer2List = new JList();
		unionGrp = new ButtonGroup();
		queryCmb = new JComboBox();
		numOpeList = new ArrayList<Operator>();
		numValList = new ArrayList<Double>();
		layer1List.addListSelectionListener(this);
		layer2List.addListSelectionListener(this);
		layer1List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		layer2List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel item = new JPanel();
		JPanel pane = new JPanel();

		item.setBorder(BorderFactory.createTitledBorder(rmgr.getString(type
				+ ".border.title")));

		switch (type) {
		case LOGICAL:
			setLogicalItemPane(item);
			break;
		case DEFAULT:
			setDefaultItemPane(item);
			break;
		case NUMERIC:
			setNumericItemPane(item);
			break;
		}

		// Only the execute button goes into btnList, so setButtonEnabled toggles it alone and
		// cancel stays usable; it starts disabled until a layer selection satisfies
		// listValueChanged.
		JButton btn = getButton(type + ".button", "exec");
		pane.add(btn);
		btnList.add(btn);
		btn = getButton("button", "cancel");
		pane.add(btn);
		setButtonEnabled(false);

		setTitle(rmgr.getString(type + ".dialog.title"));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(item, BorderLayout.CENTER);
		getContentPane().add(pane, BorderLayout.SOUTH);
		pack();
		setResizable(false);
		setLocationRelativeTo(getOwner());
	}

	private AbstractMaskAnalyzePlugin getPlugin() {
		return plugin;
	}

	private void setPlugin(AbstractMaskAnalyzePlugin data) {
		plugin = data;
	}

	private Type getDialogType() {
		return dialogType;
	}

	/**
	 * Prepends the dialog type, e.g. key "item.layer1.label" in LOGICAL mode reads
	 * "LOGICAL.item.layer1.label".
	 */
	private String getTypeString(String key) {
		return rmgr.getString(getDialogType() + "." + key);
	}

	private void setType(Type type) {
		dialogType = type;
	}

	/**
	 * Pairs a normal layer with a mask layer and adds a union choice made of two radio buttons
	 * whose action commands "true" and "false" are later read as a Boolean.
	 */
	private void setDefaultItemPane(JPanel item) {

		layer1List.setListData(getPlugin().getNomalLayerDatas());
		layer2List.setListData(getPlugin().getMaskLayerDatas());

		JPanel layer1pane = new JPanel();
		JPanel unionpane = new JPanel();

		layer1pane.setLayout(new FlowLayout());
		unionpane.setLayout(new FlowLayout());
		{
			JPanel pane = layer1pane;
			pane.add(getLayerScroll(layer1List, getTypeString("item.layer1.label")));
			pane.add(getLayerScroll(layer2List, getTypeString("item.layer2.label")));
		}
		{
			JPanel pane = unionpane;
			pane.add(new JLabel(getTypeString("item.union.label")));
			JRadioButton btn = getRadioButton("item.union", "true");
			pane.add(btn);
			unionGrp.add(btn);
			btn = getRadioButton("item.union", "false");
			pane.add(btn);
			unionGrp.add(btn);
		}

		item.setLayout(new BoxLayout(item, BoxLayout.Y_AXIS));
		item.add(layer1pane);
		item.add(unionpane);
	}

	/**
	 * Both lists offer the same mask layers, with the query combo between them; the item listener
	 * lets the NOT query disable the second list.
	 */
	private void setLogicalItemPane(JPanel item) {

		layer1List.setListData(getPlugin().getMaskLayerDatas());
		layer2List.setListData(getPlugin().getMaskLayerDatas());

		item.setLayout(new FlowLayout());
		{
			JPanel pane = item;
			pane.add(getLayerScroll(layer1List, getTypeString("item.layer1.label")));
			queryCmb.addItemListener(this);
			pane.add(getQueryCombo(queryCmb));
			pane.add(getLayerScroll(layer2List, getTypeString("item.layer2.label")));
		}
	}

	/**
	 * Only layer1List is filled and shown here; layer2List is never added to the dialog, which
	 * listValueChanged relies on through its isValid check.
	 */
	private void setNumericItemPane(JPanel item) {

		layer1List.setListData(getPlugin().getNomalLayerDatas());

		JPanel layer1pane = getLayerScroll(layer1List, null);
		JPanel numvlpane = new JPanel();
		numvlpane.setLayout(new BoxLayout(numvlpane, BoxLayout.Y_AXIS));
		// Each row holds an operator combo and a text field; a joining label is added after every
		// row except the last, so with two rows only the first gets it.
		for (int i = 0; i < NUMERIC_ITEM_SIZE; i++) {
			comboList.add(getOperatorCombo());
			textList.add(new JTextField(8));
			JPanel pane = new JPanel();
			pane.setLayout(new FlowLayout(FlowLayout.LEFT));
			pane.add(comboList.get(i));
			pane.add(textList.get(i));
			if (i + 1 != NUMERIC_ITEM_SIZE) {
				pane.add(new JLabel(getTypeString("item.num.query.name")));
			}
			numvlpane.add(pane);
		}

		// Labels sit in column 0 aligned east and the matching controls in column 1 aligned west,
		// on rows 0 (layer) and 1 (numeric conditions).
		item.setLayout(new GridBagLayout());
		{
			GridBagConstraints c = new GridBagConstraints();
			int gx = 0;
			int gy = 0;
			c.gridy = gy;
			c.gridx = gx;
			c.ipady = 2;
			c.ipadx = 2;
			c.anchor = GridBagConstraints.EAST;
			item.add(new JLabel(getTypeString("item.layer1.label")), c);
			c.gridy = ++gy;
			item.add(new JLabel(getTypeString("item.num.label")), c);
			c.gridx = ++gx;
			c.gridy = gy = 0;
			c.anchor = GridBagConstraints.WEST;
			item.add(layer1pane, c);
			c.gridy = ++gy;
			item.add(numvlpane, c);
		}
	}

	/**
	 * The scroll size comes from shared resource keys, not type-specific ones; a null title leaves
	 * the panel without a border.
	 */
	private JPanel getLayerScroll(JList list, String title) {
		JScrollPane layer1Scrl = new JScrollPane();
		JPanel layer1pane = new JPanel();
		layer1Scrl.getViewport().add(list);
		layer1Scrl.setPreferredSize(new Dimension(rmgr
				.getInt("item.layer.width"), rmgr
				.getInt("item.layer.height")));
		if (title != null) {
			TitledBorder titleBorder = BorderFactory.createTitledBorder(
					BorderFactory.createEmptyBorder(), title);
			titleBorder.setTitleJustification(TitledBorder.CENTER);
			titleBorder.setTitleColor(Color.BLACK);
			layer1pane.setBorder(titleBorder);
		}
		layer1pane.add(layer1Scrl);
		return layer1pane;
	}

	private JComboBox getOperatorCombo() {
		JComboBox combo = new JComboBox();
		for (Operator o : Operator.values()) {
			combo.addItem(o);
		}
		Dimension preferredSize = combo.getPreferredSize();
		preferredSize.width += rmgr.getInt("item.combo.width.inc");
		combo.setPreferredSize(preferredSize);
		return combo;
	}

	/**
	 * Reuses the given combo, which must be queryCmb so its item listener and later
	 * getSelectedItem see these Query items.
	 */
	private JComboBox getQueryCombo(JComboBox combo) {

		if (combo == null) {
			combo = new JComboBox();
		}
		for (Query q : Query.values()) {
			combo.addItem(q);
		}
		Dimension preferredSize = combo.getPreferredSize();
		preferredSize.width += rmgr.getInt("item.combo.width.inc");
		combo.setPreferredSize(preferredSize);
		return combo;
	}

	/**
	 * The label key is prefix.command.name, e.g. "DEFAULT.item.union.true.name"; the button is
	 * selected when the type-specific "prefix.selected" resource equals its command.
	 */
	private JRadioButton getRadioButton(String prefix, String command) {
		JRadioButton radio = new JRadioButton();
		StringBuffer key = new StringBuffer(prefix);
		key.append(".").append(command).append(".name");
		radio.setText(getTypeString(key.toString()));
		radio.setActionCommand(command);
		radio.setSelected(Boolean.getBoolean(command));
		radio.setSelected(getTypeString(prefix + ".selected")
				.equals(command));
		return radio;
	}

	private JButton getButton(String prefix, String command) {
		JButton btn = new JButton();
		StringBuffer key = new StringBuffer(prefix);
		key.append(".").append(command);
		btn.setText(rmgr.getString(key.toString()));
		btn.setActionCommand(command);
		btn.addActionListener(this);

		return btn;
	}

	/**
	 * Cancel disposes at once. Otherwise the result count decides: 0 shows the no-record message
	 * and keeps the dialog open, a positive count closes it, and -1 from a failed numeric
	 * validation keeps it open without the message.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {

		boolean dispose = false;
		if (!(dispose = "cancel".equals(evt.getActionCommand()))) {
			int cnt = 0;
			switch (getDialogType()) {
			case LOGICAL:
				cnt = analizeLogicalMask();
				break;
			case DEFAULT:
				cnt = analizeDefaultMask();
				break;
			case NUMERIC:
				cnt = analizeNumericMask();
				break;
			}

			if (cnt == 0) {
				JOptionPane.showMessageDialog(this, getTypeString("norecord.message"),
						getTypeString("dialog.title"), JOptionPane.INFORMATION_MESSAGE);
			}
			dispose = cnt > 0;
		}
		if (dispose) {
			dispose();
		}
	}

	/**
	 * Either list may yield null when nothing is selected; union falls back to false if no radio
	 * button is selected.
	 */
	private int analizeDefaultMask() {
		LayerData data1 = getLayerData(layer1List);
		LayerData data2 = getLayerData(layer2List);
		Boolean union = false;
		if (unionGrp.getSelection() != null) {
			union = Boolean.valueOf(unionGrp.getSelection().getActionCommand());
		}
		return getPlugin().analyze(data1, data2, union);
	}

	/**
	 * Returns -1 unless the fields pass the number check and at least one field is filled. When
	 * every field is blank, a required check is run on the first field so the user is prompted
	 * instead of shown the no-record message.
	 */
	private int analizeNumericMask() {
		int cnt = -1;
		List<TextValidator> list = new ArrayList<TextValidator>();
		for (JTextField txt : textList) {
			list.add(new TextValidator.NUMBER(txt, "#.#"));
		}
		if (TextValidator.validate(list)) {
			if (setNumericParameter()) {
				LayerData data = getLayerData(layer1List);
				Operator[] opes = numOpeList.toArray(new Operator[0]);
				Double[] vals = numValList.toArray(new Double[0]);
				cnt = getPlugin().analyze(data, opes, vals);
			} else if (!textList.isEmpty()){
				new TextValidator.REQUIRED(textList.get(0)).validate();
			}
		}
		return cnt;
	}

	private int analizeLogicalMask() {
		LayerData data1 = getLayerData(layer1List);
		LayerData data2 = getLayerData(layer2List);
		Query query = (Query) queryCmb.getSelectedItem();
		return getPlugin().analyze(data1, data2, query);
	}

	/**
	 * Returns null when the list has no selection or the selected value is not a LayerData.
	 */
	private LayerData getLayerData(JList list) {
		LayerData data = null;
		if (!list.isSelectionEmpty()) {
			Object value = list.getSelectedValue();
			if (value instanceof LayerData) {
				data = (LayerData) value;
			}
		}
		return data;
	}

	/**
	 * Rebuilds both lists on every call so earlier runs leave nothing behind. Blank fields are
	 * skipped, and a parse failure throws before either add, so the lists stay aligned; e.g.
	 * fields "10" and "" give values [10.0] and only the first combo's operator. Returns false
	 * when no value was collected.
	 */
	private boolean setNumericParameter() {

		numOpeList.clear();
		numValList.clear();

		for (int i = 0; i < comboList.size() && i < textList.size(); i++) {
			String txt = textList.get(i).getText();
			if (txt != null && txt.trim().length() > 0) {
				try {
					numValList.add(Double.parseDouble(txt));
					numOpeList.add((Operator) comboList.get(i)
							.getSelectedItem());
				} catch (Exception e) {
					log.warn("Not numeric value. [" + txt + "]");
				}
			}
		}
		return !numValList.isEmpty();
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		// Waits for the final event of a selection gesture so the button state is computed once
		// per change.
		if (!evt.getValueIsAdjusting()) {
			Object source = evt.getSource();
			if (source instanceof JList) {
				listValueChanged();
			}
		}
	}

	@Override
	public void itemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			Object item = evt.getItem();
			if (item instanceof Query) {
				// NOT needs only one layer, so the second list is disabled and its selection
				// cleared; the button state is recomputed only when the enabled state actually
				// flips.
				boolean useLayer2 = !item.equals(Query.NOT);
				if (useLayer2 != layer2List.isEnabled()) {
					layer2List.setEnabled(useLayer2);
					if (!useLayer2) {
						layer2List.clearSelection();
					}
					listValueChanged();
				}
			}
		}
	}

	/**
	 * The second list counts only when it is laid out and enabled; e.g. in LOGICAL mode with NOT
	 * chosen, a selection in the first list alone enables execute.
	 */
	private synchronized void listValueChanged() {

		boolean enabled = !layer1List.isSelectionEmpty();
		if (layer2List.isValid() && layer2List.isEnabled()) {
			enabled &= !layer2List.isSelectionEmpty();
		}
		setButtonEnabled(enabled);
	}

	private void setButtonEnabled(boolean enabled) {
		for (JButton btn : btnList) {
			btn.setEnabled(enabled);
		}
	}
}
