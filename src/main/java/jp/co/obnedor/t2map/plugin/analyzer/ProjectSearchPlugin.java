/*
 * Shows a dialog where the user types a regular expression and picks either highlighting matching
 * records or gathering them into a new layer, then runs the search over the project. analize
 * builds the dialog, the button listeners fill the ds array, and analize returns ds once
 * setVisible returns. The radio buttons report to this class's actionPerformed, which stores the
 * mode in howProcess and turns the layer combo on or off. searchNode walks each dataset's records,
 * then the child projects, and marks hits or appends them to vecRecord. createDataset wraps
 * vecRecord into a TMM or GTM dataset named after searchKey and typed by layerType.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.T2MapDialog;
import jp.co.obnedor.t2map.data.DatasetException;
import jp.co.obnedor.t2map.data.DatasetGtm;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.DatasetTmm;
import jp.co.obnedor.t2map.data.Event;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.AnalizePlugin;
import jp.co.obnedor.t2map.plugin.LayerPlugin;
import jp.co.obnedor.t2map.plugin.PluginManager;
import jp.co.obnedor.t2map.plugin.PluginManagerException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.TimeAxisIF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * プロジェクト中のノードから文字列でレコードを検索するプラグイン。
 * 
 */
public class ProjectSearchPlugin extends AnalizePlugin implements ActionListener {
    /** ロガー */
    private static Log log = LogFactory.getLog(ProjectSearchPlugin.class);
    /** リソースマネージャ */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(ProjectSearchPlugin.class, T2Map.LOCALE);

    /** 検索文字列 */
    private String searchKey = null;
    
    /** 新しいレイヤを作ったときに検索結果をプロットするレイヤ。 */
	private String layerType = "";
	
	/** 返すべきデータセット **/
	private DatasetIF[] ds = null;

	//Layerを選択するコンボボックス
	JComboBox layerSelect = new JComboBox();
	//プラグインの一覧を表示するための配列の定義
	Map <String, String>  vecLayerName = new TreeMap <String, String>();
    
    /** 検索文字列を取得する */
    protected DatasetIF[] analize(final ProjectIF project) {
        final JDialog dialog = new T2MapDialog(getT2Map(), true);
        JLabel searchLabel = new JLabel(rmgr.getString("search.title"));
        final TextField searchText = new TextField(25);

        //条件を決定する文字列と、数字をセットにして設定
		final JRadioButton rb1 = new JRadioButton(rmgr.getString("highlight.title"), false);
		rb1.addActionListener(this);
		rb1.setFont(new Font("Dialog", Font.PLAIN, 12));
		rb1.setActionCommand(String.valueOf(HIGHLIGHT));//ハイライト表示
		// doClick fires actionPerformed right away, so howProcess starts as HIGHLIGHT and
		// layerSelect is disabled before the dialog appears.
		rb1.doClick();	//最初の選択肢をdoClickすることで、結果を都度設定せずに済む。
					
		final JRadioButton rb2 = new JRadioButton(rmgr.getString("new.layer.title"), false);
		rb2.addActionListener(this);
		rb2.setFont(new Font("Dialog", Font.PLAIN, 12));
		rb2.setActionCommand(String.valueOf(NEWLAYER));

			//LayerPluginのクラス名、プラグイン名を取得して配列に入れる
			PluginManager pm = getPluins();
			// Each entry maps "class" and "name"; an instance is made only to read its display
			// name, which keys the TreeMap so the combo lists names sorted, and a repeated display
			// name overwrites the earlier plugin name.
			ArrayList<Hashtable<String,String>> plugins = pm.getPlugins("LayerPlugin");
				for(int j=0;j<plugins.size();j++){					
					try{
						LayerPlugin p = (LayerPlugin)pm.newInstance(
							plugins.get(j).get("class"));	
						vecLayerName.put(p.getName(), plugins.get(j).get("name"));
						p = null;
					}catch(PluginManagerException e){
						// A plugin that cannot be instantiated is logged and left out of the
						// combo.
						log.fatal(e.getMessage(),e);
					}	
				}
			// The entry whose plugin name is "DefaultLayer" is preselected, but the combo listener
			// is attached only afterwards, so layerType stays "" until the user picks an entry.
			Iterator<String> vecI = vecLayerName.keySet().iterator();
				while (vecI.hasNext()) {	//コンボボックスに設定
					String name = vecI.next();
					layerSelect.addItem(name);
					if(vecLayerName.get(name).equals("DefaultLayer")){
						layerSelect.setSelectedItem(name);
					}
				}
			//プルダウンからレイヤ名を取得したとき
			layerSelect.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					JComboBox cb = (JComboBox)e.getSource();
					String layerName = (String)cb.getSelectedItem();
					log.debug("選択レイヤ： "+layerType);
					// Maps the shown name back to the plugin name; createDataset later passes it
					// as the layer type of the new dataset.
					setLayerType(vecLayerName.get(layerName));
				}
			});


		//「実行」ボタンクリックしたとき
        JButton btn_ok = new JButton(rmgr.getString("find.button"));
        btn_ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                searchKey = searchText.getText();
                // An empty entry leaves the dialog open so the user can type again.
                if (searchKey.length() == 0) {
                    log.info("検索文字列は未入力です");
                } else {
                    if (searchKey != null) {
                        log.info("検索文字列：" + searchKey);
                       if (project != null) {
                           // 0: TMM, 1: GTM
                           int ptype = T2Map.getProjectType();
                           if(ptype == 0){
                        	   ds = new DatasetTmm[1];
                           }else if (ptype == 1){
                        	   ds = new DatasetGtm[1];
                           }
                        	   // In highlight mode the search marks records as hit and the slot is
                        	   // then set to null; in new-layer mode it keeps the dataset built
                        	   // from the matches.
                        	   ds[0] = searchNode(project, searchKey);
							if(getHowProcess() == HIGHLIGHT){
								ds[0] = null;	//ハイライトにするときnullを返す
							}else if(getHowProcess() == NEWLAYER){

							}
                       }
                    } else {
                        dialog.dispose();
                    }
                    dialog.dispose();
                }
            }
        });

		//「キャンセル」ボタンクリック
        JButton btn_no = new JButton(rmgr.getString("cancel.button"));
        btn_no.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {    
				// Cancel returns a one-element array holding null, the same shape as the highlight
				// result.
				int ptype = T2Map.getProjectType();
                if(ptype == 0){
                	ds = new DatasetTmm[1];
                }else if (ptype == 1){
                	ds = new DatasetGtm[1];
                }
                ds[0] = null;
                dialog.dispose();
            }
        });

        // ボタングループを作ってraioボタンごとに追加
        ButtonGroup bg = new ButtonGroup(); // ボタンをまとめるグループを作成
        // The group keeps the two modes mutually exclusive.
        bg.add(rb1);
        bg.add(rb2);

        // Arrange the components inside the pane
        JPanel headPanel = new JPanel();
        headPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        headPanel.add(searchLabel);
        headPanel.add(searchText);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel,BoxLayout.X_AXIS));
		//コントロールパネル全体の枠線
        TitledBorder optionBoder = new TitledBorder(new LineBorder(Color.black), 
        rmgr.getString("display.option"));
        optionBoder.setTitleFont(new Font("Dialog", Font.PLAIN, 12));
        optionBoder.setTitleColor(Color.black);
		centerPanel.setBorder(optionBoder);
		
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BoxLayout(innerPanel,BoxLayout.X_AXIS));
        innerPanel.add(rb1);
        innerPanel.add(rb2);
        innerPanel.add(layerSelect);

        centerPanel.add(innerPanel);

        JPanel underPanel = new JPanel();
        underPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        underPanel.add(btn_ok);
        underPanel.add(btn_no);

        JPanel mainPanel = new JPanel();
        // Three rows with columns derived from the count, so the three panels stack in one column.
        mainPanel.setLayout(new GridLayout(3, 0));//縦×横の要素の数
        mainPanel.add(headPanel);
        mainPanel.add(centerPanel);
        mainPanel.add(underPanel);	
        dialog.add(mainPanel);
        dialog.setSize(new Dimension(320, 170));
        dialog.setLocation(getT2Map().getX(), getT2Map().getY());
        dialog.setTitle(rmgr.getString("search.condition.input.title"));
        // ds is returned right after this call, so it holds whatever a button listener stored
        // before the dialog closed.
        dialog.setVisible(true);

        return ds;
    }
    
//検索方法選択
    public void actionPerformed(ActionEvent e){
    	log.debug("検索機能選択： "+e.getActionCommand()+ " です");
		// The command is the "0" or "1" set on the radio buttons, parsed back into HIGHLIGHT or
		// NEWLAYER.
		setHowProcess(Integer.parseInt(e.getActionCommand()));
		//「新レイヤ作成」選択時→新しいレイヤを選択できるようにする
		if(getHowProcess() == NEWLAYER){
			layerSelect.setEnabled(true);
		}else if(getHowProcess() == HIGHLIGHT){
			layerSelect.setEnabled(false);
		}
	}
	
	/**
	 * ラジオボタンの状態を投げる
	 */
	private void setHowProcess(int howProcess) {
		this.howProcess = howProcess;
	}
	private int getHowProcess(){
		return howProcess;
	}

	/**
	 * コンボボックスで選ばれたレイヤーの種類を設定する
	 */
	private void setLayerType(String layerType){
		this.layerType = layerType;
	}

    /** 新レイヤ作成時に条件に合ったレコード */
    private ArrayList<Record> vecRecord = new ArrayList<Record>();
	private static final int HIGHLIGHT = 0;
	private static final int NEWLAYER = 1;

    /**
     * Searches one project node and its descendants; in highlight mode it returns null, in
     * new-layer mode a dataset holding every record collected so far.
     */
    private DatasetIF searchNode(ProjectIF project, String searchKey) {
        int matchNum = 0;
        log.debug("Search Key : " + searchKey);
        DatasetIF ds = null;
        // Only records that getRecords returns for the time axis's full min..max range are
        // searched.
        TimeAxisIF data = getT2Map().getTimeAxisData();
        BigDecimal sd = data.getMin();
        BigDecimal ed = data.getMax();
        
        DatasetIF[] dss = project.getDatasets();
        // The key is a regular expression and find matches anywhere in the event data, so "ab"
        // hits "xaby".
        Pattern p = Pattern.compile(searchKey);
        for (int i = 0; i < dss.length; i++) {
            log.debug("Layer Title : " + dss[i].getTitle());
            Record[] records = dss[i].getRecords(sd, ed);
            for (int j = 0; j < records.length; j++) {
                Event[] event = records[j].getEvents();
                for (int k = 0; k < event.length; k++) {
                    Matcher m = p.matcher(event[k].getData());
                    if (m.find()) {
                        matchNum++;
                        if(getHowProcess() == HIGHLIGHT){//処理結果がハイライトのとき
                            records[j].setHit(true);
                            // Leaving the event loop after the first matching event counts and
                            // collects each record once, even if several of its events match.
                            break;
                        }else if(getHowProcess() == NEWLAYER){//処理結果が新レイヤのとき
                        	vecRecord.add(records[j]);
                            break;
                        }
                    }
                }
            }
            // matchNum adds up over this node's datasets only; each child call logs its own count.
            log.debug("Number of Hit Records : " + matchNum);
        }
       
         ProjectIF[] projects = project.getProjects();
         if (projects != null) {
             for (int a = 0; a < projects.length; a++) {
                // Child nodes add to the same vecRecord before this level builds its dataset, so
                // the result here includes their matches.
                searchNode(projects[a], searchKey);
             }
         }
        if(getHowProcess() == NEWLAYER){
        	try{
				ds = createDataset();
			}catch(DatasetException e){
				// On failure the error is also passed to procError, and ds stays null.
				log.fatal(e.getMessage(),e);	
				getT2Map().procError(e);
			}
        }
        return ds;

    }


        /**
         * 新しいdatasetを作成するメソッド
         * @return 新しいdataset
         * @throws DatasetException
         */
	private DatasetIF createDataset() throws DatasetException {
	// Records keep the order they were found: this node's datasets first, then its child projects.
	Record[] arrRecord = new Record[vecRecord.size()];
	arrRecord = vecRecord.toArray(arrRecord);
					
	DatasetIF ds = null;
	int ptype = T2Map.getProjectType();
	if(ptype == 0){
		// The search text becomes the dataset's first argument and the chosen layer type its
		// second.
		ds = new DatasetTmm(searchKey,layerType,arrRecord);
	}else if (ptype == 1){
		ds = new DatasetGtm(searchKey,layerType,arrRecord);	
	}
	return ds;
	  }
   /**
    * Holds HIGHLIGHT until a radio button reports otherwise.
    */
   private int howProcess = HIGHLIGHT;
}
