/*
 * Base for analysis plugins. init stores the map, clears the hit flag on every record within the
 * time axis range across the project and its subprojects, and passes the project to the subclass's
 * analize. Each dataset it returns is added to the project and the map is updated with it. When
 * nothing comes back, the map is only repainted and the layer list rebuilt.
 */
package jp.co.obnedor.t2map.plugin;

import java.math.BigDecimal;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.data.DatasetIF;
import jp.co.obnedor.t2map.data.ProjectException;
import jp.co.obnedor.t2map.data.ProjectIF;
import jp.co.obnedor.t2map.data.Record;
import jp.co.obnedor.t2map.time.TimeAxisIF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AnalizePlugin implements Plugin {
	private static Log log = LogFactory.getLog(AnalizePlugin.class);
	private T2Map t2map;
	
	public void init(T2Map t2map, ProjectIF project) {
		// Must be set before removeHit, which reads the time axis from this field.
		this.t2map = t2map;
		DatasetIF[] ds = analize(removeHit(project));
		// A null or empty result or null first entry means nothing to add, so the map is only
		// repainted and the project is left unchanged.
		if (ds == null || ds.length == 0 || ds[0] == null) {
			if (t2map != null && getT2Map().getTree() != null) {
				t2map.setForcePaint();
				t2map.getTree().rebuildLayerList();
			}
			return;
		}
		for (int i = 0; i < ds.length; i++) {
			try {
				// A failure on one dataset is logged and the loop goes on with the rest.
				project.addDataset(ds[i]);
			} catch (ProjectException e) {
				log.fatal(e.getMessage(), e);
			}
		}
		getT2Map().updateProject(project);
	}
	
	protected T2Map getT2Map() {
		return t2map;
	}
	
	protected PluginManager getPluins() {
		return T2Map.getPluginManager();
	}
	
	protected abstract DatasetIF[] analize(ProjectIF project);
	
	/**
	 * Only records between the time axis minimum and maximum are cleared, and subprojects are
	 * handled by recursion; a null project is returned as it is.
	 */
	protected ProjectIF removeHit(ProjectIF project) {
		log.debug("Remove hit flags.");
		if (project == null) {
			return project;
		}
		
		TimeAxisIF data = t2map.getTimeAxisData();
		BigDecimal sd = data.getMin();
		BigDecimal ed = data.getMax();
		
		DatasetIF[] ds = project.getDatasets();
		for (int i = 0; i < ds.length; i++) {
			Record[] records = ds[i].getRecords(sd, ed);
			for (int j = 0; j < records.length; j++) {
				records[j].setHit(false);
			}
		}
		
		ProjectIF[] projects = project.getProjects();
		if (projects != null) {
			for (int i = 0; i < projects.length; i++) {
				removeHit(projects[i]);
			}
		}
		return project;
	}
}
