/*
 * Base for plugins whose search returns datasets. setDatasets2Project adds them to the T2Map's
 * current project, or builds a new project from them if there is none. init must be called first,
 * because both paths use the stored T2Map.
 */
package jp.co.obnedor.t2map.plugin;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetGtm;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectException;
import jp.co.obnedor.t2map.data.ProjectGts;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.ProjectTms;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * プロジェクトに追加するためのデータセットを検索するためのプラグインクラス
 */
public abstract class SearchPlugin implements Plugin {
	private static Log log = LogFactory.getLog(SearchPlugin.class);
	private T2Map t2map;

	public abstract DatasetIF[] search();

	public void init(T2Map t2map) {
		this.t2map = t2map;
	}

	protected T2Map getT2Map() {
		return t2map;
	}

	/**
	 * Null or empty input changes nothing. A dataset the project rejects is logged and skipped,
	 * and the rest are still added.
	 */
	public void setDatasets2Project(DatasetIF[] datasets) {
		if (datasets != null && datasets.length > 0) {
			ProjectIF project = this.t2map.getProject();
			if (project != null) {
				for (int i = 0; i < datasets.length; i++) {
					try {
						project.addDataset(datasets[i]);
					} catch (ProjectException e) {
						log.error(e.getMessage(), e);
						e.printStackTrace();
					}
				}
			} else {
				int type = T2Map.getProjectType();
				// 0: TMS, 1: GTS; before any project (-1) the datasets' own kind decides
				if (type == 0 || type == -1 && !(datasets[0] instanceof DatasetGtm)) {
					project = new ProjectTms(datasets);
				} else {
					project = new ProjectGts(datasets);
				}
			}

			this.t2map.setProject(project);
		}
	}

}
