/*
 * Holds a project as an XML DOM document whose root Mapspace element lists Dataset entries and
 * MapspaceFile entries for child projects, alongside Java lists of the loaded DatasetIF and
 * ProjectIF objects. A project is built in one of two ways. It can be made in memory from
 * datasets, where a generated skeleton document receives each dataset's imported XML. It can also
 * be read from a file through an OpenPlugin, which loads each LocalFilePath and MapspaceFile entry
 * in turn, child projects recursively. The remove and move methods keep the i-th list entry paired
 * with the i-th matching element, and the time range is the earliest start and latest end over the
 * document, child projects and datasets.
 */
package jp.co.obnedor.t2map.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.obnedor.t2map.T2Map;
import jp.co.obnedor.t2map.plugin.OpenPlugin;
import jp.co.obnedor.t2map.plugin.OpenPluginException;
import jp.co.obnedor.t2map.plugin.PluginResourceManager;
import jp.co.obnedor.t2map.time.utility.ISO8601Exception;
import jp.co.obnedor.t2map.time.utility.JulianGregorianDate;
import jp.co.obnedor.t2map.utility.Utilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProjectTms implements ProjectIF {

	private static Log log = LogFactory.getLog(ProjectTms.class);
	/**
	 * Source of the localized error messages that addDataset and loadProject put into
	 * ProjectException.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(ProjectTms.class, T2Map.LOCALE);

	/**
	 * Parsed project document; null until the datasets constructor or loadProject parses one, and
	 * the DOM methods below expect it to be set.
	 */
	private Document domTms = null;
	/**
	 * Datasets in the same order as the Dataset elements; null until set, loaded or added.
	 */
	private ArrayList<DatasetIF> datasets = null;
	/**
	 * Child projects in the same order as the MapspaceFile elements; only loadProject and
	 * setProjects create this list.
	 */
	private ArrayList<ProjectIF> projects = null;
	/**
	 * The path as passed to loadProject, or a generated file name in the working directory for a
	 * project built from datasets.
	 */
	private String path = "UNKNOWN";
	private String title = null;

	private boolean visible = true;
	private boolean open = true;

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	/**
	 * Every construction, including each child made by newProject, calls T2Map.setProjectType(0).
	 */
	public ProjectTms() {
		T2Map.setProjectType(0);
	}

	/**
	 * Builds an unsaved project whose skeleton takes its time range from all given datasets before
	 * addDataset imports each one. A null or empty array leaves the document, lists and path at
	 * their defaults, and failures are logged rather than thrown.
	 */
	public ProjectTms(DatasetIF datasets[]) {
		this();
		if ((datasets != null) && (datasets.length > 0)) {

			try {
				// Encoded as UTF-8 to match the declaration in the generated XML; a parse failure
				// is logged and leaves domTms null.
				setDomTms(new ByteArrayInputStream(getProjectXML(datasets).getBytes("UTF-8")));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			// The extension comes from getSuffix, so a subclass gets its own file type.
			this.path = System.getProperty("user.dir") + File.separatorChar + Utilities.getUniqueString() + getSuffix();

			for (int i = 0; i < datasets.length; i++) {
				try {
					// addDataset silently skips datasets that have no records.
					addDataset(datasets[i]);
				} catch (ProjectException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Changes nothing and always returns null.
	 */
	public Node removeNode(int pos) {
		return null;
	}

	/**
	 * Takes the dataset out of the list and returns the Dataset element at its former index
	 * without detaching it, leaving that to removeDataset(Node) or moveDataset. Returns null if
	 * the dataset was not listed.
	 */
	public Node removeDataset(DatasetIF childDataset) {

		Node node = null;

		// The index must be read before remove, which shifts later entries down.
		int pos = this.datasets.indexOf(childDataset);
		boolean removed = this.datasets.remove(childDataset);

		if (removed) {
			// Searched over the whole document, so the index matches only while the Dataset
			// elements follow the list order.
			NodeList nl = this.domTms.getElementsByTagName("Dataset");
			node = nl.item(pos);
		} else {
			log.error("can not remove: " + childDataset.getTitle() + " dataset");
			return null;
		}

		return node;
	}

	/**
	 * adoptNode on a node of this document detaches it from its parent, which is how the element
	 * leaves the tree.
	 */
	public void removeDataset(Node datasetNode) {

		Node node = domTms.adoptNode(datasetNode);

		if (node != null) {
			log.debug("dataset node removed.");
		} else {
			log.error("dataset node could not removed.");
		}
	}

	/**
	 * Reinserts a detached Dataset element and its dataset at pos. When pos equals the Dataset
	 * count, the element goes before the first MapspaceFile element, or is appended to the root if
	 * there is none.
	 */
	public void moveDataset(DatasetIF dataset, Node node, int pos) {

		// Detaches the node if it is still attached, so nl below does not count it.
		Node inode = domTms.adoptNode(node);
		Element root = this.domTms.getDocumentElement();
		NodeList nl = root.getElementsByTagName("Dataset");

		if (nl.getLength() == pos) {
			NodeList nlp = root.getElementsByTagName("MapspaceFile");
			if ((nlp == null) || (nlp.getLength() < 1)) {
				root.appendChild(inode);
			} else {
				root.insertBefore(inode, nlp.item(0));
			}
			this.datasets.add(dataset);
		} else {
			// Inserting before the element now at pos gives the moved one index pos; e.g. pos 1
			// with three Datasets places it between the first and the old second.
			root.insertBefore(inode, nl.item(pos));
			this.datasets.add(pos, dataset);
		}

	}

	/**
	 * Same pairing rule as removeDataset(DatasetIF), applied to child projects and MapspaceFile
	 * elements.
	 */
	public Node removeProject(ProjectIF childProject) {

		Node node = null;

		int pos = this.projects.indexOf(childProject);
		boolean removed = this.projects.remove(childProject);

		if (removed) {
			NodeList nl = this.domTms.getElementsByTagName("MapspaceFile");
			node = nl.item(pos);
		} else {
			log.error("can not remove: " + childProject.getTitle() + " project");
			return null;
		}

		return node;
	}

	public void removeProject(Node projectNode) {

		Node node = domTms.adoptNode(projectNode);

		if (node != null) {
			log.debug("project node removed.");
		} else {
			log.error("project node could not removed.");
		}
	}

	/**
	 * Reinserts a detached MapspaceFile element and its project. For example, with 2 datasets, pos
	 * 3 becomes index 1 among the MapspaceFile elements, and the count index appends the element
	 * to the root.
	 */
	public void moveProject(ProjectIF project, Node node, int pos) {

		// pos counts datasets first, then projects
		pos -= this.datasets.size();

		Node inode = domTms.adoptNode(node);
		Element root = this.domTms.getDocumentElement();
		NodeList nl = root.getElementsByTagName("MapspaceFile");

		if (nl.getLength() == pos) {
			root.appendChild(inode);
			this.projects.add(project);
		} else {
			root.insertBefore(inode, nl.item(pos));
			this.projects.add(pos, project);
		}

	}

	@Override
	public Document getDomProject() {
		return domTms;
	}

	/**
	 * Does nothing unless the dataset is non-null and has records. Otherwise it appends the
	 * dataset to the list, parses its generated XML into a separate document, and imports that
	 * Dataset element under the last Mapspace element.
	 */
	public void addDataset(DatasetIF dataset) throws ProjectException {

		Record records[] = null;

		if (dataset != null) {
			records = dataset.getRecords();
		}

		if ((records != null) && (records.length > 0)) {

			// getDatasets returns a copy, so the list is rebuilt through setDatasets with the old
			// entries plus the new one; with no list yet, a one-element array is used.
			DatasetIF currentDs[] = getDatasets();
			DatasetIF newDs[] = null;

			if (currentDs != null) {
				newDs = new DatasetIF[currentDs.length + 1];
				System.arraycopy(currentDs, 0, newDs, 0, currentDs.length);
			} else {
				newDs = new DatasetIF[1];
			}

			newDs[newDs.length - 1] = dataset;

			setDatasets(newDs);

			String datasetXml = getDatasetXML(dataset);

			Document addDoc = null;

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;

			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new ProjectException(rmgr.format("error.parser.configuration", rmgr.getString("word.kensaku")),
						e);
			}

			try {
				addDoc = db.parse(new InputSource(new StringReader(datasetXml)));
			} catch (SAXException e) {
				throw new ProjectException(rmgr.format("error.sax", rmgr.getString("word.kensaku")), e);
			} catch (IOException e) {
				throw new ProjectException(rmgr.format("error.io", rmgr.getString("word.kensaku")), e);
			}

			Node newNode = addDoc.getElementsByTagName("Dataset").item(0);
			// In the generated skeleton the root is the only Mapspace, so the element lands
			// directly under it.
			int len = domTms.getElementsByTagName("Mapspace").getLength();
			Node dataNode = domTms.getElementsByTagName("Mapspace").item(len - 1);
			// importNode copies the element into this document, because a node owned by addDoc
			// cannot be appended here.
			Node addNode = domTms.importNode(newNode, true);
			dataNode.appendChild(addNode);

		}
	}

	/**
	 * Turns a Julian start and end into a Gregorian pair, earliest first. For example, start 100
	 * and end 50 are swapped to give the text for 50 and then for 100. A missing end becomes start
	 * plus 10 and a missing start becomes end minus 10, while two missing values keep the fixed
	 * defaults.
	 */
	private String[] getDate(BigDecimal start, BigDecimal end) {

		String date[] = { "0000-01-01T00:00:00", "2004-01-01T00:00:00" };

		if ((start != null) && (end != null)) {

			if (start.compareTo(end) < 0) {
				date[0] = JulianGregorianDate.toGregorian(start, "Z");
				date[1] = JulianGregorianDate.toGregorian(end, "Z");
			} else {
				date[1] = JulianGregorianDate.toGregorian(start, "Z");
				date[0] = JulianGregorianDate.toGregorian(end, "Z");
			}

		} else if ((start != null) && (end == null)) {
			date[0] = JulianGregorianDate.toGregorian(start, "Z");
			date[1] = JulianGregorianDate.toGregorian(start.add(BigDecimal.TEN), "Z");
		} else if ((start == null) && (end != null)) {
			date[0] = JulianGregorianDate.toGregorian(end.subtract(BigDecimal.TEN), "Z");
			date[1] = JulianGregorianDate.toGregorian(end, "Z");
		}

		return date;
	}

	/**
	 * Builds the skeleton document for the constructor, with a range of the earliest start and
	 * latest end over the datasets. It keeps the defaults when reading a dataset's dates throws
	 * DatasetException, and the first two Domain elements carry that range.
	 */
	private String getProjectXML(DatasetIF datasets[]) {

		String sdate = "0000-01-01T00:00:00";
		String edate = "2004-01-01T00:00:00";
		try {
			BigDecimal start = getStartDatetime(datasets);
			BigDecimal end = getEndDatetime(datasets);

			String date[] = getDate(start, end);
			sdate = date[0];
			edate = date[1];

		} catch (DatasetException e) {
			log.error(e.getMessage(), e);
		}

		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<Mapspace>\n");
		sb.append("<TMSVersion>3.0</TMSVersion>\n");
		sb.append("<TMVersion>2.2.0.70</TMVersion>\n");
		// This Name comes before every Domain Name, so getTitle, which reads the first Name
		// element, returns it until setTitle changes it.
		sb.append("<Name>New Project</Name>\n");
		sb.append("<DatasetType>Dataset</DatasetType>\n");
		sb.append("<DatasetFormat>Timemap Dataset</DatasetFormat>\n");
		sb.append("<CoordSys>Latitude/Longitude</CoordSys>\n");
		sb.append("<TimeEnabled>Yes</TimeEnabled>\n");
		// Domain1
		sb.append("<Domain>\n");
		sb.append("<Name>MapSpace domain</Name>\n");
		sb.append("<MinX>-180</MinX>\n");
		sb.append("<MaxX>180</MaxX>\n");
		sb.append("<MinY>-90</MinY>\n");
		sb.append("<MaxY>90</MaxY>\n");
		// The first StartT and EndT in the document are the values getStartDatetime and
		// getEndDatetime read back.
		sb.append("<StartT>" + sdate + "</StartT>\n");
		sb.append("<EndT>" + edate + "</EndT>\n");
		sb.append("<TimeDetail>0</TimeDetail>\n");
		sb.append("</Domain>\n");
		// Domain2
		sb.append("<Domain>\n");
		sb.append("<Name>Startup extent</Name>\n");
		sb.append("<MinX>122.933</MinX>\n");
		sb.append("<MaxX>153.986</MaxX>\n");
		sb.append("<MinY>24.041</MinY>\n");
		sb.append("<MaxY>45.555</MaxY>\n");
		sb.append("<StartT>" + sdate + "</StartT>\n");
		sb.append("<EndT>" + edate + "</EndT>\n");
		sb.append("<TimeDetail>0</TimeDetail>\n");
		sb.append("</Domain>\n");
		// AutoLayerAdd
		sb.append("<AutoLayerAdd>\n");
		sb.append("<Enabled>No</Enabled>\n");
		sb.append("<SearchAlways>Yes</SearchAlways>\n");
		sb.append("</AutoLayerAdd>\n");
		// Domain3
		sb.append("<Domain>\n");
		sb.append("<Name>New Domain</Name>\n");
		sb.append("</Domain>\n");
		sb.append("</Mapspace>\n");

		return sb.toString();
	}

	/**
	 * Replaces domTms with the document parsed from in; configuration and parse errors propagate
	 * to the caller.
	 */
	private void setDomTms(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs are resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);

		DocumentBuilder builder = factory.newDocumentBuilder();
		domTms = builder.parse(in);

	}

	private static String escapeXml(String value) {
		// & is replaced first so the entities added next are not escaped again. e.g. "a&b<c"
		// becomes "a&amp;b&lt;c". A null value becomes the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Builds one Dataset element for addDataset. Only the path comes from the dataset, escaped;
	 * title, handle, draw order and symbol are fixed, and DateMin/DateMax come from getDate over
	 * the dataset's own start and end.
	 */
	private String getDatasetXML(DatasetIF ds) {

		String sdate = "0000-01-01T00:00:00";
		String edate = "2004-01-01T00:00:00";
		try {
			BigDecimal start = ds.getStartDatetime();
			BigDecimal end = ds.getEndDatetime();

			String date[] = getDate(start, end);
			sdate = date[0];
			edate = date[1];

		} catch (DatasetException e) {
			log.error(e.getMessage(), e);
		}

		StringBuffer sb = new StringBuffer();

		sb.append("<Dataset>\n");
		sb.append("<LocalFilePath>" + escapeXml(ds.getPath()) + "</LocalFilePath>\n");
		sb.append("<Layer>");
		sb.append("<Title>search result" + "</Title>\n");
		sb.append("<Handle>" + "search result" + "</Handle>\n");
		sb.append("<DrawOrder>" + "1" + "</DrawOrder>\n");
		sb.append("<DateMin>" + sdate + "</DateMin>\n");
		sb.append("<DateMax>" + edate + "</DateMax>\n");
		sb.append("<Symbol>\n");

		sb.append("<MapObjectTypeCode>0</MapObjectTypeCode>\n");
		sb.append("<FlagDefault>Yes</FlagDefault>\n");
		sb.append("<Fitted>No</Fitted>\n");
		sb.append("<Size>10</Size>\n");
		sb.append("<ForeColor>0:0:255</ForeColor>\n");
		sb.append("<ForeColorDis>0:0:0</ForeColorDis>\n");
		sb.append("<StyleCode>3</StyleCode>\n");
		sb.append("<UseOutline>Yes</UseOutline>\n");
		sb.append("<OutlineColor>0:0:255</OutlineColor>\n");

		sb.append("</Symbol>\n");

		sb.append("<Renderer/>\n");
		sb.append("</Layer>\n");
		sb.append("</Dataset>\n");

		return sb.toString();
	}

	/**
	 * Stores path as given, lets the plugin resolve and open it, and parses it; datasets and then
	 * child projects are loaded next. Parse and plugin errors become ProjectException, and a
	 * failing child project also propagates, while failing datasets are only logged.
	 */
	public void loadProject(OpenPlugin op, String path, String base) throws ProjectException {
		this.path = path;
		String realPath = op.getAbsolutePath(path, base);
		try {
			setDomTms(op.getProjectInputStream(realPath));
		} catch (ParserConfigurationException e) {
			throw new ProjectException(rmgr.format("error.parser.configuration", ""), e);
		} catch (SAXException e) {
			throw new ProjectException(rmgr.format("error.sax", realPath), e);
		} catch (IOException e) {
			throw new ProjectException(rmgr.format("error.io", realPath), e);
		} catch (OpenPluginException e) {
			throw new ProjectException(e.getMessage(), e);
		}
		// Child entries resolve against the base path the plugin reports for this file, not the
		// caller's base.
		base = op.getBasePath(realPath);
		loadChildDataset(op, base);
		loadChildProject(op, base);
	}

	/**
	 * Datasets that fail to load or hold no records are left out of the list, and their Dataset
	 * elements out of the document, so the i-th entry still pairs with the i-th element.
	 */
	private void loadChildDataset(OpenPlugin op, String base) throws ProjectException {
		NodeList nl = this.domTms.getElementsByTagName("LocalFilePath");
		Element elem;
		String tmmPath;
		DatasetIF dataset = null;
		this.datasets = new ArrayList<>();
		for (int i = 0; i < nl.getLength(); i++) {
			elem = (Element) nl.item(i);
			// Trimmed so whitespace around the path text in the file does not reach the plugin.
			tmmPath = elem.getTextContent().trim();
			dataset = newDataset();
			boolean loaded = false;
			try {
				dataset.loadDataset(op, tmmPath, base);
				loaded = dataset.hasRecords();
				if (loaded) {
					this.datasets.add(dataset);
				}
			} catch (DatasetException e) {
				// Logged and treated as not loaded, so the loop goes on to the next entry.
				log.fatal(e.getMessage(), e);
			}
			if (!loaded) {
				// nl is live: the next path moves down to index i
				removeDataset(elem.getParentNode());
				i--;
			}
		}
	}

	private void loadChildProject(OpenPlugin op, String base) throws ProjectException {
		NodeList nl = this.domTms.getElementsByTagName("MapspaceFile");
		Element elem;
		String tmsPath;
		ProjectIF project = null;
		this.projects = new ArrayList<>();
		// Each child fills its own lists the same way, so nested project files load depth first.
		for (int i = 0; i < nl.getLength(); i++) {
			elem = (Element) nl.item(i);
			tmsPath = elem.getTextContent().trim();
			project = newProject();
			project.loadProject(op, tmsPath, base);
			projects.add(project);
		}
	}

	/**
	 * The dataset and child project classes and the file suffix; ProjectGts overrides them.
	 */
	protected DatasetIF newDataset() {
		return new DatasetTmm();
	}

	protected ProjectIF newProject() {
		return new ProjectTms();
	}

	protected String getSuffix() {
		return ".tms";
	}

	@Override
	public String getTitle() {
		// Cached after the first read, so later document changes show only through setTitle; null
		// while there is no document.
		if ((this.title == null) && (this.domTms != null)) {
			NodeList nl = this.domTms.getElementsByTagName("Name");
			Element elem = (Element) nl.item(0);
			this.title = elem.getTextContent();
		}
		return this.title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile("/Mapspace/Name");
			// /Mapspace/Name selects only the root's Name child, not the Name elements inside
			// Domain.
			Element name = (Element) expr.evaluate(domTms, XPathConstants.NODE);
			name.setTextContent(title);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.", e);
		}
	}

	@Override
	public DatasetIF[] getDatasets() {
		if (this.datasets != null) {
			// A fresh copy each call. It is null until datasets are loaded or set.
			DatasetIF[] ds = new DatasetIF[this.datasets.size()];
			ds = this.datasets.toArray(ds);
			return ds;
		}
		return null;
	}

	@Override
	public void setDatasets(DatasetIF[] ds) {
		// Copies the entries into a new list; ds must not be null.
		this.datasets = new ArrayList<>();
		for (int i = 0; i < ds.length; i++) {
			this.datasets.add(ds[i]);
		}
	}

	@Override
	public ProjectIF[] getProjects() {
		if (this.projects != null) {
			ProjectIF[] ps = new ProjectTms[this.projects.size()];
			ps = this.projects.toArray(ps);
			return ps;
		}
		return null;
	}

	@Override
	public void setProjects(ProjectIF[] ps) {
		// Copies the entries into a new list; ps must not be null.
		this.projects = new ArrayList<>();
		for (int i = 0; i < ps.length; i++) {
			this.projects.add(ps[i]);
		}
	}

	@Override
	public String getPath() {
		return this.path;
	}

	/**
	 * Earliest of the document's first StartT, each child project's start and the earliest dataset
	 * start, in Julian form, with nulls ignored. For example, StartT 100, projects 90 and 120 and
	 * datasets 95 give 90.
	 */
	@Override
	public BigDecimal getStartDatetime() throws DatasetException, ISO8601Exception {
		BigDecimal jdate = null;
		if (this.domTms != null) {
			NodeList nl = this.domTms.getElementsByTagName("StartT");
			if (nl.getLength() > 0) {
				Element elem = (Element) nl.item(0);
				String date = elem.getTextContent();
				jdate = JulianGregorianDate.toJulian(date);
			}
		}
		ProjectIF[] projects = getProjects();
		if (projects != null) {
			for (int i = 0; i < projects.length; i++) {
				BigDecimal date = projects[i].getStartDatetime();
				// BigDecimal.compareTo returns only -1, 0 or 1, so -1 means earlier.
				if ((date != null) && ((jdate == null) || (date.compareTo(jdate) == -1))) {
					jdate = date;
				}
			}
		}
		DatasetIF[] datasets = getDatasets();
		if (datasets != null) {
			BigDecimal date = getStartDatetime(datasets);
			if ((date != null) && ((jdate == null) || (date.compareTo(jdate) == -1))) {
				jdate = date;
			}
		}
		return jdate;
	}

	/**
	 * Earliest start over the array, or null for an empty array; every dataset is expected to
	 * report a start.
	 */
	private BigDecimal getStartDatetime(DatasetIF datasets[]) throws DatasetException {
		BigDecimal jdate = null;
		for (int i = 0; i < datasets.length; i++) {
			BigDecimal date = datasets[i].getStartDatetime();
			if ((jdate == null) || (date.compareTo(jdate) == -1)) {
				jdate = date;
			}
		}
		return jdate;
	}

	@Override
	public BigDecimal getEndDatetime() throws DatasetException, ISO8601Exception {
		BigDecimal jdate = null;
		if (this.domTms != null) {
			NodeList nl = this.domTms.getElementsByTagName("EndT");
			if (nl.getLength() > 0) {
				Element elem = (Element) nl.item(0);
				String date = elem.getTextContent();
				jdate = JulianGregorianDate.toJulian(date);
			}
		}
		ProjectIF[] projects = getProjects();
		if (projects != null) {
			for (int i = 0; i < projects.length; i++) {
				BigDecimal date = projects[i].getEndDatetime();
				if ((date != null) && ((jdate == null) || (date.compareTo(jdate) == 1))) {
					jdate = date;
				}
			}
		}
		DatasetIF[] datasets = getDatasets();
		if (datasets != null) {
			BigDecimal date = getEndDatetime(datasets);
			if ((date != null) && ((jdate == null) || (date.compareTo(jdate) == 1))) {
				jdate = date;
			}
		}
		return jdate;
	}

	/**
	 * Latest end over the array, or null for an empty array.
	 */
	private BigDecimal getEndDatetime(DatasetIF datasets[]) throws DatasetException {
		BigDecimal jdate = null;
		for (int i = 0; i < datasets.length; i++) {
			BigDecimal date = datasets[i].getEndDatetime();
			if ((jdate == null) || (date.compareTo(jdate) == 1)) {
				jdate = date;
			}
		}
		return jdate;
	}

	@Override
	public String toString() {
		// May be null when no document is loaded and no title has been set.
		return this.getTitle();
	}
}
