/*
 * Builds and shows a dialog that gathers record-search conditions and runs the search. The
 * conditions are the target layers, two latitude/longitude corners, one or more start–end date
 * ranges, three attribute conditions, and a choice between highlighting and narrowing into a
 * result layer. The constructor first creates the input components in initComponent(), then lays
 * them out and shows the dialog in initDialog(). The panel builders reuse the fields created in
 * that first step. The timeTF list is shared by the initial range rows, the "+" and "-" buttons,
 * validation and query building. The visibility of the operator combos, switched by the attribute
 * listener, tells the search listener whether a row is numeric or a string condition. On search,
 * the input is validated, a Query is filled, SearchService runs it, and the result is handed to
 * the plugin.
 */
package jp.co.obnedor.t2map.plugin.analyzer.searchrecord;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.plugin.analyzer.AnalyzeConstants;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.utility.TextValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* レコード情報検索機能のダイアログです。<br>
*/
public class SearchRecordDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    private static Log logger = LogFactory.getLog(SearchRecordDialog.class);
    
    /**
     * Supplies the T2Map instance (project, time axis, window position) and receives the search
     * result through setResult.
     */
    protected SearchRecordPlugin plugin = null;
    
    /**
     * Static, so every dialog shares it; labels, default values and sizes are all read from the
     * SearchRecordPlugin resources for T2Map.LOCALE.
     */
    protected static PluginResourceManager rmgr = 
        PluginResourceManager.getManager(SearchRecordPlugin.class, T2Map.LOCALE);
    
    /**
     * Holds the project's LayerData; its selected values become the query layers, and the search
     * button is enabled only while something is selected.
     */
    protected JList layerList = null;
    /**
     * Lists the keys of the layers map; it is enabled only while the narrow-down option is chosen.
     */
    protected JComboBox layerCmb = null;
    /**
     * Each of the three attribute combos lists the event names; choosing "number" swaps that row's
     * string field for an operator combo plus a numeric field.
     */
    protected JComboBox attrCmb1 = null;
    protected JComboBox attrCmb2 = null;
    protected JComboBox attrCmb3 = null;
    /**
     * Operator combos start hidden; their visibility is what marks a row as numeric when the query
     * is built.
     */
    protected JComboBox assignCmb1 = null;
    protected JComboBox assignCmb2 = null;
    protected JComboBox assignCmb3 = null;
    protected final JTextField strTF1 = new JTextField(25);
    protected final JTextField strTF2 = new JTextField(25);
    protected final JTextField strTF3 = new JTextField(25);
    /**
     * Numeric fields are hidden when the top panel is built; only visible ones are validated and
     * used.
     */
    protected final JTextField numTF1 = new JTextField(15);
    protected final JTextField numTF2 = new JTextField(15);
    protected final JTextField numTF3 = new JTextField(15);
    /**
     * Each element is a {start, end} pair of Gregorian date fields; the list and the rows inside
     * timePanelTop must be added and removed together so validation and the query see exactly the
     * displayed rows.
     */
    protected List<JTextField[]> timeTF = new ArrayList<JTextField[]>();
    /**
     * Corner 1 and corner 2 of the spatial range; a corner is put into the query only when both
     * its latitude and longitude text are non-empty.
     */
    protected final JTextField latTF1 = new JTextField(5);
    protected final JTextField longTF1 = new JTextField(5);
    protected final JTextField latTF2 = new JTextField(5);
    protected final JTextField longTF2 = new JTextField(5);

    protected ButtonGroup optBGrp = new ButtonGroup();
    protected JRadioButton hlRB = null;
    protected JRadioButton nlRB = null;
    /**
     * Enabled together with layerCmb, i.e. only in narrow-down mode.
     */
    protected JCheckBox maskCB = new JCheckBox();

    /**
     * Disabled at creation and enabled by the layer-list listener once a layer is selected.
     */
    protected JButton searchBtn = null;
    protected JButton cancelBtn = null;
    
    /**
     * Maps the name shown in layerCmb to the value passed to Query.setCreateLayer.
     */
    Map<String, String> layers = null;
    
    /**
     * Initial time ranges; row i holds the start at index 0 and the end at index 1 as numbers that
     * are rounded and converted to Gregorian text.
     */
    BigDecimal[][] durations = null;

    /**
     * コンストラクタ。
     * @param frame 親フレーム
     * @param isModal モーダルかどうか
     * @param plugin プラグインクラスのインスタンス
     * @param durations 時間範囲の初期値
     */
    public SearchRecordDialog(Frame frame, boolean isModal, SearchRecordPlugin plugin, BigDecimal[][] durations) {
        super(frame, isModal);
        this.plugin = plugin;
        this.durations = durations;
        // initComponent must run first because the panel builders add the fields it creates;
        // initDialog ends with setVisible(true), so for a modal dialog the constructor returns
        // only after the dialog closes.
        this.initComponent();
        this.initDialog();
    }

    /**
     * コンポーネントの初期化をします。
     */
    protected void initComponent() {
        // Each attribute combo gets its own action command ("attrCmb1" to "attrCmb3"); the shared
        // listener class uses that command to decide which row to switch.
        attrCmb1 = this.createComboBox(
            SearchService.getEventNames(this.plugin.getT2Map().getProject()),
            "attrCmb1", new EventNameSelectActionListener());
        attrCmb2 = this.createComboBox(
            SearchService.getEventNames(this.plugin.getT2Map().getProject()),
            "attrCmb2", new EventNameSelectActionListener());
        attrCmb3 = this.createComboBox(
            SearchService.getEventNames(this.plugin.getT2Map().getProject()),
            "attrCmb3", new EventNameSelectActionListener());
        assignCmb1 = this.createComboBox(SearchService.getNumberAssigns(), "assignCombo1", null);
        assignCmb2 = this.createComboBox(SearchService.getNumberAssigns(), "assignCombo2", null);
        assignCmb3 = this.createComboBox(SearchService.getNumberAssigns(), "assignCombo3", null);
        // Hidden until the matching attribute combo selects "number".
        assignCmb1.setVisible(false);
        assignCmb2.setVisible(false);
        assignCmb3.setVisible(false);

        // 絞り込みか全ハイライトか
        this.hlRB = this.createRadioButton(rmgr.getString("label.hl"),
            new OptionSelectActionListener());
        // Both radio buttons get a listener that reads the group state rather than the event
        // source, so either click yields the same enable/disable result.
        this.nlRB = this.createRadioButton(rmgr.getString("label.nl"),
            new OptionSelectActionListener());
        
        // 結果レイヤプルダウン
        this.layers = SearchService.getLayerNames(this.plugin);
        // Items follow the iteration order of the map's key set; the combo starts disabled because
        // highlight is the initial option.
        this.layerCmb = this.createComboBox(this.layers.keySet(), "layerCombo", null);
        this.layerCmb.setEnabled(false);
        // Selects the first item equal, ignoring case, to the default.value.layer resource; if
        // none matches, the combo keeps the item selected when the first item was added.
        for (int i = 0; i < this.layerCmb.getItemCount(); i++) {
        	String s = this.layerCmb.getItemAt(i).toString();
        	if (rmgr.getString("default.value.layer").equalsIgnoreCase(s))
        	{
        		this.layerCmb.setSelectedIndex(i);
        		break;
        	}
        }

        // Grouping makes the two options exclusive; selecting hlRB through the group fires no
        // action event, so layerCmb and maskCB are disabled explicitly to match.
        this.optBGrp.add(hlRB);
        this.optBGrp.add(nlRB);
        this.optBGrp.setSelected(hlRB.getModel(), true);
        this.maskCB.setEnabled(false);
        
        this.searchBtn = this.createButton(rmgr.getString("label.button.search"),
            new SearchActionListener());
        // Stays disabled until ListChangedActionListener sees a non-empty layer selection.
        this.searchBtn.setEnabled(false);

        this.cancelBtn = this.createButton(rmgr.getString("label.button.cancel"),
            new CancelActionListener());

        // 時間範囲
        for (int i=0;i<this.durations.length;i++) {
        	// One row is built per durations entry; each value is rounded half-up to a whole
        	// number before toGregorian, e.g. 2451545.5 becomes 2451546.
        	JTextField a = new JTextField(10);
        	JTextField b = new JTextField(10);
        	a.setText(JulianGregorianDate.toGregorian(durations[i][0].setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger()));
        	b.setText(JulianGregorianDate.toGregorian(durations[i][1].setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger()));
        	JTextField[] t = new JTextField[] { a, b };
        	this.timeTF.add(t);
        }
        // When durations has no rows, a single row is built from the time axis's current min and
        // max, so the dialog always opens with at least one range row.
        if (this.timeTF.size() <= 0) {
        	BigDecimal ds = this.plugin.getT2Map().getTimeAxisData().getCurrentMin();
        	BigDecimal de = this.plugin.getT2Map().getTimeAxisData().getCurrentMax();
        	JTextField a = new JTextField(10);
        	JTextField b = new JTextField(10);
        	a.setText(JulianGregorianDate.toGregorian(ds.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger()));
        	b.setText(JulianGregorianDate.toGregorian(de.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger()));
        	JTextField[] t = new JTextField[] {a, b };
        	this.timeTF.add(t);
        }

        // 空間範囲
        this.latTF1.setText(rmgr.getString("default.value.lat1"));
        this.latTF2.setText(rmgr.getString("default.value.lat2"));
        this.longTF1.setText(rmgr.getString("default.value.long1"));
        this.longTF2.setText(rmgr.getString("default.value.long2"));

    }

    /**
     * ダイアログ自体の初期化をします。
     */
    protected void initDialog() {
        logger.debug("start");

        // The search-query panel sits inside a scroll pane, which in turn sits inside a plain
        // panel.
        JScrollPane spane = new JScrollPane();
        JPanel top = new JPanel();
        top.add(spane);
        spane.getViewport().add(this.createTopPanel());
        JPanel middle = this.createMiddlePanel();
        JPanel bottom = this.createBottomPanel();
        JPanel main = this.createMainPanel(top, middle, bottom);

        this.add(main);
        this.setSize(new Dimension(rmgr.getInt("dialog.dimension.x"),
            rmgr.getInt("dialog.dimension.y")));
        this.setLocation(this.plugin.getT2Map().getX(),
            this.plugin.getT2Map().getY());
        this.setTitle(rmgr.getString("label.title"));
        // 最少のサイズにして、リサイズ不可とします。
        this.pack();
        this.setResizable(false);
        // Centres the dialog over its owner, replacing the position set from the main window
        // above.
        this.setLocationRelativeTo(this.getOwner());
        // For a modal dialog, this call blocks until the dialog is disposed.
        this.setVisible(true);
    }
    
    /**
	 * 検索クエリで指定する情報を入力するパネルを生成します。
	 * @return 作成されたパネル
	 */
	protected JPanel createTopPanel() {
        // 検索クエリ
        JLabel layerLbl = new JLabel(rmgr.getString("label.layerselect"));
        JLabel spaceLbl = new JLabel(rmgr.getString("label.spacerange"));
        JLabel latLbl1 = new JLabel(rmgr.getString("label.lat1"));
        JLabel latLbl2 = new JLabel(rmgr.getString("label.lat2"));
        JLabel longLbl1 = new JLabel(rmgr.getString("label.long1"));
        JLabel longLbl2 = new JLabel(rmgr.getString("label.long2"));
        JLabel timeLbl = new JLabel(rmgr.getString("label.timerange"));
        JLabel strLbl1 = new JLabel(rmgr.getString("label.string"));
        JLabel strLbl2 = new JLabel(rmgr.getString("label.string"));
        JLabel strLbl3 = new JLabel(rmgr.getString("label.string"));
        JLabel andLbl1 = new JLabel(rmgr.getString("label.and"));
        JLabel andLbl2 = new JLabel(rmgr.getString("label.and"));
        
        JPanel panel = null, top = null;
        
        // Two-column grid: labels at gridx 0 anchored EAST, inputs at gridx 1 anchored WEST; each
        // section moves down by incrementing gridy.
        top = new JPanel();
        top.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.ipady = 2;
        c.ipadx = 2;
        top.setBorder(BorderFactory.createTitledBorder(rmgr.getString("label.searchquery")));
        
		// 対象のレイヤを作成
		c.anchor = GridBagConstraints.EAST;
		top.add(layerLbl, c);
		c.gridx++;
		// The layer list is filled once from the current project and is not refreshed while the
		// dialog is open.
		LayerData[] datas = SearchService.getLayerDatas(this.plugin.getT2Map().getProject());

		panel = new JPanel();
		JScrollPane layerScroll = new JScrollPane();
		this.layerList = this.createJList(datas, new ListChangedActionListener());
		layerScroll.getViewport().add(this.layerList);
		layerScroll.setPreferredSize(new Dimension(rmgr.getInt("scroll.dimension.x"),
				rmgr.getInt("scroll.dimension.y")));
		
		panel.add(layerScroll);
		c.anchor = GridBagConstraints.WEST;
		top.add(panel, c);
		
		// 空間範囲を作成
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		top.add(spaceLbl, c);
		c.gridx++;
		// Holds the four corner fields next to a small figure that shows which corner each pair
		// describes.
		JPanel panel1 = new JPanel();
		panel1.setLayout(new FlowLayout(FlowLayout.LEFT));

		JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));

		JPanel panel3 = new JPanel();
		panel3.setLayout(new FlowLayout(FlowLayout.LEFT));
		panel3.add(latLbl1);
		panel3.add(longLbl1);
		panel3.add(latLbl2);
		panel3.add(longLbl2);
		panel2.add(panel3);
		
		JPanel panel4 = new JPanel();
		panel4.setLayout(new FlowLayout(FlowLayout.LEFT));
		panel4.add(latTF1);
		panel4.add(longTF1);
		panel4.add(latTF2);
		panel4.add(longTF2);
		panel2.add(panel4);
		
		panel1.add(panel2);
		
		// 矩形の作成
		JPanel figure = new JPanel();
		// Label "1" is top-aligned to the left of the 50x50 box and label "2" is bottom-aligned to
		// its right, marking opposite corners of the rectangle.
		JLabel lbl1 = new JLabel("1");
		lbl1.setPreferredSize(new Dimension(10, 50));
		lbl1.setVerticalAlignment(SwingConstants.TOP);
		JLabel lbl2 = new JLabel("2");
		lbl2.setPreferredSize(new Dimension(10, 50));
		lbl2.setVerticalAlignment(SwingConstants.BOTTOM);
		
		figure.add(lbl1);

		JPanel square = new JPanel();
		square.setPreferredSize(new Dimension(50, 50));

		square.setLayout(new BoxLayout(square, BoxLayout.X_AXIS));
		TitledBorder border = new TitledBorder(new LineBorder(Color.black), "");
		border.setTitleFont(new Font("Dialog", Font.PLAIN, 12));
		border.setTitleColor(Color.black);
		square.setBorder(border);
		
		figure.add(square);
		figure.add(lbl2);
		panel1.add(figure);
		
		c.anchor = GridBagConstraints.WEST;
		top.add(panel1, c);
		
		// 時間範囲を作成
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		top.add(timeLbl, c);
		c.gridx++;
		// Kept in a field because the "+" listener and every "-" button modify it after this
		// method returns; its last child is always the "+" row.
		this.timePanelTop = new JPanel();
		this.timePanelTop.setLayout(new BoxLayout(this.timePanelTop, BoxLayout.Y_AXIS));

		// Each existing pair gets its own row with a delete button wired to that exact pair and
		// row panel.
		for (JTextField[] x : this.timeTF) {
			JLabel hiphenLblxx = new JLabel(rmgr.getString("label.hyphen"));
			JPanel timePanelxx = new JPanel();
			timePanelxx.setLayout(new FlowLayout(FlowLayout.LEFT));
			timePanelxx.add(this.createDeleteTimeFormButton(this.timePanelTop, timePanelxx, x));
			timePanelxx.add(x[0]);
			timePanelxx.add(hiphenLblxx);
			timePanelxx.add(x[1]);
			this.timePanelTop.add(timePanelxx);
		}
		
		JPanel timePanel3 = new JPanel();
		timePanel3.setLayout(new FlowLayout(FlowLayout.LEFT));
		JButton addButton = new JButton("+");
		// Adds an empty pair to timeTF and inserts its row at componentCount - 1, just before the
		// "+" row; e.g. with two range rows plus the "+" row the count is 3, so the new row goes
		// to index 2 and "+" moves to 3.
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JLabel hiphenLblx = new JLabel(rmgr.getString("label.hyphen"));
				JTextField timeStartTFx = new JTextField(10);
				JTextField timeEndTFx = new JTextField(10);				
				JTextField[] fields = new JTextField[] { timeStartTFx, timeEndTFx };
				timeTF.add(fields);
				JPanel timePanelx = new JPanel();
				timePanelx.setLayout(new FlowLayout(FlowLayout.LEFT));
				timePanelx.add(createDeleteTimeFormButton(timePanelTop, timePanelx, fields));
				timePanelx.add(timeStartTFx);
				timePanelx.add(hiphenLblx);
				timePanelx.add(timeEndTFx);
				timePanelTop.add(timePanelx, timePanelTop.getComponentCount() - 1);
				// Refreshes the panel so the inserted row is laid out and painted.
				timePanelTop.updateUI();
			}
		});
		timePanel3.add(addButton);
		this.timePanelTop.add(timePanel3);
		
		c.anchor = GridBagConstraints.WEST;
		top.add(timePanelTop, c);

		// 文字列1を作成
		c.gridy++;
		c.gridx = 0;
		// Number fields start hidden; only EventNameSelectActionListener shows them.
		this.numTF1.setVisible(false);
		this.numTF2.setVisible(false);
		this.numTF3.setVisible(false);
		JPanel strPanel1 = new JPanel();
		strPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
		strPanel1.add(this.attrCmb1);
		strPanel1.add(this.assignCmb1);
		strPanel1.add(this.strTF1);
		strPanel1.add(this.numTF1);
		// Rows 1 and 2 end with an "and" label; row 3 has none.
		strPanel1.add(andLbl1);
		c.anchor = GridBagConstraints.EAST;
		top.add(strLbl1, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		top.add(strPanel1, c);

		// 文字列2を作成
		c.gridy++;
		c.gridx = 0;
		JPanel strPanel2 = new JPanel();
		strPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));
		strPanel2.add(this.attrCmb2);
		strPanel2.add(this.assignCmb2);
		strPanel2.add(this.strTF2);
		strPanel2.add(this.numTF2);
		strPanel2.add(andLbl2);
		c.anchor = GridBagConstraints.EAST;
		top.add(strLbl2, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		top.add(strPanel2, c);

		// 文字列3を作成
		c.gridy++;
		c.gridx = 0;
		JPanel strPanel3 = new JPanel();
		strPanel3.setLayout(new FlowLayout(FlowLayout.LEFT));
		strPanel3.add(this.attrCmb3);
		strPanel3.add(this.assignCmb3);
		strPanel3.add(this.strTF3);
		strPanel3.add(this.numTF3);
		c.anchor = GridBagConstraints.EAST;
		top.add(strLbl3, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		top.add(strPanel3, c);

		return top;
	}

    private JPanel timePanelTop = null;
    
	/**
	 * The "-" button removes its pair from timeTF (arrays compare by identity, so only this pair
	 * goes) and its row from the panel, keeping the two in step.
	 */
	private JButton createDeleteTimeFormButton(final JPanel parent, final JPanel panel, final JTextField[] fields) {
		JButton button = new JButton("-");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timeTF.remove(fields);
				parent.remove(panel);
				parent.updateUI();
			}
		});
		return button;
	}
    
    /**
     * 真ん中部分のパネルを作ります。
     * @return 作成されたパネル
     */
    protected JPanel createMiddlePanel() {
        // Option area: highlight/narrow radios, the result-layer combo and the mask checkbox with
        // its label.
        JLabel maskLbl = new JLabel(rmgr.getString("label.mask"));

        JPanel middle = new JPanel();
        middle.setLayout(new BoxLayout(middle, BoxLayout.X_AXIS));
        middle.setBorder(BorderFactory.createTitledBorder(
            rmgr.getString("label.opt")));
        middle.add(this.hlRB);
        middle.add(this.nlRB);
        middle.add(this.layerCmb);
        middle.add(this.maskCB);
        middle.add(maskLbl);
        return middle;
    }

    /**
     * 下の部分のパネルを作ります。
     * @return 作成されたパネル
     */
    protected JPanel createBottomPanel() {
        JPanel bottom = new JPanel();
        bottom.setLayout(new FlowLayout(FlowLayout.CENTER));
        bottom.add(this.searchBtn);
        bottom.add(this.cancelBtn);
        return bottom;
    }

    /**
     * Stacks the query, option and button panels vertically.
     */
    private JPanel createMainPanel(JPanel top, JPanel middle,
        JPanel bottom) {
        JPanel main = new JPanel();
        main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
        main.add(top);
        main.add(middle);
        main.add(bottom);
        return main;
    }
 
    /**
     * ボタンを作成します。
     * @param name ボタンラベル名
     * @param listener アクションリスナ
     * @return 作成されたボタン
     */
    protected JButton createButton(String name, ActionListener listener) {
        JButton btn = new JButton(name);
        btn.addActionListener(listener);
        return btn;
    }

    /**
     * Radios start unselected; the initial choice is set through the button group.
     */
    protected JRadioButton createRadioButton(String name,
            ActionListener listener) {
        JRadioButton radio = new JRadioButton(name, false);
        radio.addActionListener(listener);
        radio.setFont(new Font("dialog", Font.PLAIN, 12));
        return radio;
    }

    /**
     * プルダウン一覧を作ります。
     * @param items アイテムを保持したコレクション
     * @param cmd アクションコマンド文字列
     * @param listener アクションリスナ
     * @return 作成されたコンボボックス
     */
    protected JComboBox createComboBox(Collection<?> items, String cmd, 
        ActionListener listener) {
        // Items are added before the listener is attached, so the automatic selection of the first
        // item fires no action; a row whose first event name is "number" therefore still starts in
        // string mode.
        JComboBox combo =new JComboBox();
        if (cmd != null) {
            combo.setActionCommand(cmd);
        }
        combo.setFont(new Font("dialog", Font.PLAIN, 12));
        for (Object item : items) {
            combo.addItem(item);
        }
        // A null listener, as passed for the operator and layer combos, is ignored by Swing.
        combo.addActionListener(listener);
        Dimension d = combo.getPreferredSize();
        // Widens the combo's preferred width by the combo.width.inc resource value.
        d.width += rmgr.getInt("combo.width.inc");
        combo.setPreferredSize(d);
        return combo;
    }

    /**
     * リストを作成します。
     * @param datas リストデータの配列
     * @param listener リストセレクションリスナ
     * @return 作成されたリスト
     */
    protected JList createJList(LayerData[] datas,
            ListSelectionListener listener) {
        JList list = new JList();
        list.addListSelectionListener(listener);
        list.setListData(datas);
        return list;
    }

    /**
     * レコード情報検索ボタンをクリックした時のアクションリスナです。
     */
    class SearchActionListener implements ActionListener {
        /**
         * Validates, builds a Query from every input, runs the search when a project is open, and
         * closes the dialog only when at least one record matched.
         */
        public void actionPerformed(ActionEvent ae) {
            // On failed validation, nothing is built and the dialog stays open.
            if (!this.validateText()) {
                return;
            }
            Query query = new Query();
            
            // レイヤ
            query.setLayers(layerList.getSelectedValues());

            // 緯度、経度
            String lat1 = SearchRecordDialog.this.latTF1.getText();
            String long1 = SearchRecordDialog.this.longTF1.getText();
            String lat2 = SearchRecordDialog.this.latTF2.getText();
            String long2 = SearchRecordDialog.this.longTF2.getText();
            // A corner needs both texts; setPoint takes longitude first, e.g. lat1 "35.5" and
            // long1 "139.7" give setPoint1(139.7, 35.5). Parsing follows the number validation
            // done above.
            if (lat1 != null && !lat1.equals("")
                    && long1 != null && !long1.equals("")) {
                query.setPoint1(Double.parseDouble(long1),
                        Double.parseDouble(lat1));
            }
            if (lat2 != null && !lat2.equals("")
                    && long2 != null && !long2.equals("")) {
                query.setPoint2(Double.parseDouble(long2),
                        Double.parseDouble(lat2));
            }

            // 時間
            try {
            	// A time-parsing failure ends the handler without a message, leaving the dialog
            	// open.
            	query.setTime(SearchRecordDialog.this.timeTF);
            } catch (ISO8601Exception ie) {
            	return; 
            }

            // 属性
            if (assignCmb1.isVisible()) {
                // Operator-combo visibility picks the condition form: visible means operator plus
                // numeric text; hidden means a null operator with the string text. The same rule
                // applies to rows 2 and 3.
                query.setEventQuery1(new EventQuery(
                    (String)attrCmb1.getSelectedItem(),
                    (AnalyzeConstants.Operator)assignCmb1.getSelectedItem(),
                    numTF1.getText()));
            } else {
                query.setEventQuery1(new EventQuery(
                    (String)attrCmb1.getSelectedItem(),
                     null, strTF1.getText()));
            }
            if (assignCmb2.isVisible()) {
                query.setEventQuery2(new EventQuery(
                    (String)attrCmb2.getSelectedItem(),
                    (AnalyzeConstants.Operator)assignCmb2.getSelectedItem(),
                    numTF2.getText()));
            } else {
                query.setEventQuery2(new EventQuery(
                    (String)attrCmb2.getSelectedItem(),
                    null, strTF2.getText()));
            }
            if (assignCmb3.isVisible()) {
                query.setEventQuery3(new EventQuery(
                    (String)attrCmb3.getSelectedItem(),
                    (AnalyzeConstants.Operator)assignCmb3.getSelectedItem(),
                    numTF3.getText()));
            } else {
                query.setEventQuery3(new EventQuery(
                    (String)attrCmb3.getSelectedItem(),
                    null, strTF3.getText()));
            }

            // 絞り込みか全ハイライトか
            query.setHighlight(optBGrp.isSelected(hlRB.getModel()));

            // 絞り込み結果レイヤ
            query.setCreateLayer(layers.get((String)layerCmb.getSelectedItem()));
            
            // マスクの作成
            query.setCreateMask(maskCB.isSelected());

            // Without a project, clicking search does nothing more. The result is passed to the
            // plugin even when count is 0; then a warning is shown and the dialog stays open so
            // the conditions can be changed.
            if (plugin.getT2Map().getProject() != null) {
                SearchService service = new SearchService();
                int count = service.search(query);
                plugin.setResult(service.getResult());
                logger.debug("count=" + count);
                if (count > 0) {
                    SearchRecordDialog.this.dispose();
                } else {
                    JOptionPane.showMessageDialog(
                        plugin.getT2Map(),
                        rmgr.getString("warn.norecord.message"),
                        rmgr.getString("function.title"), 
                        JOptionPane.WARNING_MESSAGE);
                }
            }
            
        }
        
        /**
         * Latitudes are checked against -90..90 and longitudes against -180..180 with up to four
         * decimals. Every start and end field of every time row must match "y-MM-dd". Numeric
         * attribute fields are checked only while visible, so a hidden field never blocks a string
         * search. All checks go through one TextValidator.validate call.
         */
        private boolean validateText() {
            List<TextValidator> vs = new ArrayList<TextValidator>();
            vs.add(new TextValidator.NUMBER(latTF1, "##0.####", -90, 90));
            vs.add(new TextValidator.NUMBER(longTF1, "##0.####", -180, 180));
            vs.add(new TextValidator.NUMBER(latTF2, "##0.####", -90, 90));
            vs.add(new TextValidator.NUMBER(longTF2, "##0.####", -180, 180));
            for (JTextField[] x : timeTF) {
                vs.add(new TextValidator.DATE(x[0], "y-MM-dd"));
                vs.add(new TextValidator.DATE(x[1], "y-MM-dd"));
            }
            if (numTF1.isVisible()) {
                vs.add(new TextValidator.NUMBER(numTF1, "#####0.####"));
            }
            if (numTF2.isVisible()) {
                vs.add(new TextValidator.NUMBER(numTF2, "#####0.####"));
            }
            if (numTF3.isVisible()) {
                vs.add(new TextValidator.NUMBER(numTF3, "#####0.####"));
            }
            return TextValidator.validate(vs);
        }
        
    }
    
    /**
     * キャンセルボタンを押した時のアクションリスナです。
     */
    class CancelActionListener implements ActionListener {
        /**
         * Closes the dialog without touching the plugin's result.
         */
        public void actionPerformed(ActionEvent ae) {
            SearchRecordDialog.this.dispose();
        }
    }

    /**
     * 絞り込み結果出力か全ハイライトの選択肢のアクションリスナです。
     */
    class OptionSelectActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The layer combo and mask checkbox are usable only when highlight is not selected,
            // i.e. in narrow-down mode.
            boolean on = !optBGrp.isSelected(hlRB.getModel());
            layerCmb.setEnabled(on);
            maskCB.setEnabled(on);
        }
    }

    /**
     * 属性のプルダウンの選択肢変更時のアクションリスナです。
     */
    class EventNameSelectActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Object o = e.getSource();
            String cmd = e.getActionCommand();
            // Only events from a combo with a non-empty action command are handled; the operator
            // and layer combos have no such listener.
            if(!(o instanceof JComboBox)||
                ( cmd == null || cmd.equals(""))) {
                return;
            }
            JComboBox cb = (JComboBox)e.getSource();
            String name = (String)cb.getSelectedItem();
            // The match on "number" is exact and case-sensitive. The command picks the row, and
            // any command other than attrCmb1 or attrCmb2 falls to row 3. Entering number mode
            // also resets that row's numeric field background to white.
            if (name != null  && name.equals("number")) {
                if (cmd.equals("attrCmb1")) {
                    SearchRecordDialog.this.strTF1.setVisible(false);
                    SearchRecordDialog.this.assignCmb1.setVisible(true);
                    SearchRecordDialog.this.numTF1.setVisible(true);
                    SearchRecordDialog.this.numTF1.setBackground(Color.WHITE);
                } else if (cmd.equals("attrCmb2")) {
                    SearchRecordDialog.this.strTF2.setVisible(false);
                    SearchRecordDialog.this.assignCmb2.setVisible(true);
                    SearchRecordDialog.this.numTF2.setVisible(true);
                    SearchRecordDialog.this.numTF2.setBackground(Color.WHITE);
                } else {
                    SearchRecordDialog.this.strTF3.setVisible(false);
                    SearchRecordDialog.this.assignCmb3.setVisible(true);
                    SearchRecordDialog.this.numTF3.setVisible(true);
                    SearchRecordDialog.this.numTF3.setBackground(Color.WHITE);
                }
            } else {
                if (cmd.equals("attrCmb1")) {
                    SearchRecordDialog.this.strTF1.setVisible(true);
                    SearchRecordDialog.this.assignCmb1.setVisible(false);
                    SearchRecordDialog.this.numTF1.setVisible(false);
                } else if (cmd.equals("attrCmb2")) {
                    SearchRecordDialog.this.strTF2.setVisible(true);
                    SearchRecordDialog.this.assignCmb2.setVisible(false);
                    SearchRecordDialog.this.numTF2.setVisible(false);
                } else {
                    SearchRecordDialog.this.strTF3.setVisible(true);
                    SearchRecordDialog.this.assignCmb3.setVisible(false);
                    SearchRecordDialog.this.numTF3.setVisible(false);
                }
            }
        }
    }

    /**
     * レイヤリストの選択変更時のアクションリスナです。
     */
    class ListChangedActionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // The search button follows the final event of a selection change (mouse or keys).
            if (!e.getValueIsAdjusting()) {
                Object o = e.getSource();
                // Enabled exactly when the list has at least one selected layer, so clearing the
                // selection disables search again.
                if (o instanceof JList) {
                    SearchRecordDialog.this.searchBtn.setEnabled(
                        !((JList)o).isSelectionEmpty());
                }
            }
        }
    }

}
