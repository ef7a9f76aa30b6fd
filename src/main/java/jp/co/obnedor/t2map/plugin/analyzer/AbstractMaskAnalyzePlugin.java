/*
 * Shared base for mask analysis plugins. initPlugin must run first, storing the T2Map that every
 * other method reads. analyze() clears the dataset field and shows the subclass dialog when a
 * project is open. It returns the field afterwards, so a result appears only if createDataset or
 * setDataset ran before setVisible returned. addDataset registers a non-empty result with the
 * project, and the layer helpers split project layers by whether their type equals the mask type
 * read from resources.
 */
package jp.co.obnedor.t2map.plugin.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetException;
import jp.co.obnedor.t2map.data.DatasetGtm;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.DatasetTmm;
import jp.co.obnedor.t2map.data.ProjectException;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.plugin.LayerData;
import jp.co.obnedor.t2map.plugin.MaskAnalyzePlugin;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractMaskAnalyzePlugin implements MaskAnalyzePlugin {

	private static Log log = LogFactory.getLog(AbstractMaskAnalyzePlugin.class);

	/** リソースマネージャ */
	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(AbstractMaskAnalyzePlugin.class, T2Map.LOCALE);

	private static final String LAYER_MASK_TYPE = rmgr
			.getString("layer.mask.type");

	private T2Map t2map;

	private DatasetIF dataset;

	@Override
	public void initPlugin(T2Map t2map) {

		this.t2map = t2map;
	}

	protected T2Map getT2Map() {

		return t2map;
	}

	@Override
	public String getMaskLayerType() {

		return LAYER_MASK_TYPE;
	}

	protected DatasetIF getDataset() {

		return dataset;
	}

	protected void setDataset(DatasetIF dataset) {

		this.dataset = dataset;
	}

	protected DatasetIF createDataset(String title, Record[] records) {

		return createDataset(title, getMaskLayerType(), records);
	}

	/**
	 * Sorts the caller's records array in place before building. Project type 0 builds a
	 * DatasetTmm and type 1 a DatasetGtm. For any other type, or when construction throws
	 * DatasetException, the field keeps its previous value, which after analyze() is null.
	 */
	protected DatasetIF createDataset(String title, String type, Record[] records) {

		if (records != null) {

			Arrays.sort(records,  new RecordComparator());
		}

		try {

			int ptype = T2Map.getProjectType();

			// 0: T2プロジェクト, 1: GTMプロジェクト
			if (ptype == 0) {

				setDataset(new DatasetTmm(title, type, records));
			} else if (ptype == 1) {

				setDataset(new DatasetGtm(title, type, records));
			}

		} catch (DatasetException e) {

			log.error("Dataset instance creation error.", e);
		}

		return getDataset();
	}

	public DatasetIF analyze() {

		setDataset(null);

		if (getT2Map().getProject() != null) {

			JDialog dialog = getDialog();
			dialog.setVisible(true);
		} else {

			JOptionPane.showMessageDialog(getT2Map(),
					rmgr.getString("mask.noproject.message"),
					rmgr.getString("mask.title"), JOptionPane.WARNING_MESSAGE);
		}

		return getDataset();
	}

	public abstract int analyze(Object... params);

	@Override
	public void addDataset(DatasetIF dataset) {

		// Nothing is registered for a null or empty dataset, and a ProjectException is logged, not
		// rethrown.
		if (dataset != null && dataset.hasRecords()) {

			try {

				//プロジェクトにデータセットを登録し、更新します。
				getT2Map().getProject().addDataset(dataset);
				getT2Map().updateProject(getT2Map().getProject());
			} catch (ProjectException e) {

				log.error(e, e);
			}
		}
	}

	protected abstract JDialog getDialog();

	/**
	 * すべてのレイヤーの情報をリストにして返します。
	 *
	 * @return すべてのレイヤーの情報
	 */
	public LayerData[] getLayerDatas() {

		return DatasetList.getArray(getT2Map().getProject(), getT2Map()
				.getLayerPanel());
	}

	public LayerData[] getNomalLayerDatas() {

		return getOptionLayerDatas(getMaskLayerType(), false);
	}

	public LayerData[] getMaskLayerDatas() {

		return getOptionLayerDatas(getMaskLayerType(), true);
	}

	private LayerData[] getOptionLayerDatas(String type, boolean matchType) {

		List<LayerData> list = new ArrayList<LayerData>();

		if (type != null) {

			for (LayerData d : getLayerDatas()) {

				// true keeps layers whose type equals the mask type, and false keeps all others,
				// including layers with a null type. A null type argument returns an empty array.
				if (matchType == type.equals(d.getType())) {

					list.add(d);
				}
			}
		}

		return list.toArray(new LayerData[0]);
	}
}
