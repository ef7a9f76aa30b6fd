package jp.co.obnedor.t2map.data;

import jp.co.obnedor.t2map.T2Map;

/**
 * Project of a .gts file. The document has the Mapspace layout of ProjectTms; its datasets are
 * .gtm files (DatasetGtm) and its child projects .gts files.
 */
public class ProjectGts extends ProjectTms {

	public ProjectGts() {
		T2Map.setProjectType(1);
	}

	public ProjectGts(DatasetIF datasets[]) {
		super(datasets);
		T2Map.setProjectType(1);
	}

	@Override
	protected DatasetIF newDataset() {
		return new DatasetGtm();
	}

	@Override
	protected ProjectIF newProject() {
		return new ProjectGts();
	}

	@Override
	protected String getSuffix() {
		return ".gts";
	}
}
