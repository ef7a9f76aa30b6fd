/*
 * Declares a project as a DOM-backed container of datasets and nested projects, with operations to
 * add, remove and move either kind and to load a project through an OpenPlugin. It also exposes
 * title, path, time range, and visible and open flags.
 */
package jp.co.obnedor.t2map.data;

import java.math.BigDecimal;

import jp.co.obnedor.t2map.plugin.OpenPlugin;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface ProjectIF {

	public Node removeNode(int index);
	
	public Node removeDataset(DatasetIF ds);

	public void removeDataset(Node nd);
	
	public void moveDataset(DatasetIF dataset, Node nd, int ix);
	
	public Node removeProject(ProjectIF pr);

	public void removeProject(Node nd);

	public void moveProject(ProjectIF project, Node nd, int ix);
	
	public Document getDomProject();

	public void addDataset(DatasetIF dataset) throws ProjectException;

	public void loadProject(OpenPlugin op, String path, String base)
			throws ProjectException;

	public String getTitle();

	public void setTitle(String title);

	public DatasetIF[] getDatasets();

	public void setDatasets(DatasetIF[] datasets);

	public ProjectIF[] getProjects();

	public void setProjects(ProjectIF[] projects);

	public String getPath();

	/**
	 * Unlike DatasetIF's date getters, these also declare ISO8601Exception.
	 */
	public BigDecimal getStartDatetime() throws DatasetException, ISO8601Exception;

	public BigDecimal getEndDatetime() throws DatasetException, ISO8601Exception;

	public String toString();
	
	/**
	 * The visible and open states are independent boolean flags, each with its own getter and
	 * setter.
	 */
	public boolean isVisible();
	public void setVisible(boolean visible);

	public boolean isOpen();
	public void setOpen(boolean open);
}
