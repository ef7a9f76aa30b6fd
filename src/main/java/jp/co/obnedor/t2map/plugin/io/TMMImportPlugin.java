package jp.co.obnedor.t2map.plugin.io;

import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.DatasetTmm;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.ProjectTms;

/**
 * Import a .tmm dataset: the .tmm twin of GTMImportPlugin. The records file lies beside the .tmm.
 */
public class TMMImportPlugin extends GTMImportPlugin {

    protected DatasetIF newDataset() {
        return new DatasetTmm();
    }

    protected String newDatasetName() {
        return "TM" + System.currentTimeMillis() + ".tmm";
    }

    protected ProjectIF newProject(DatasetIF ds) {
        return new ProjectTms(new DatasetIF[] { ds });
    }
}
