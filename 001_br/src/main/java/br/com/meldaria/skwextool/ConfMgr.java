/*
 * Singleton holding the tool's settings: named data sources, a dev-base data source, a default
 * JBoss path, the workspace and export directories, and two flags. They persist as mainconf.xml
 * inside the workspace's ext-conf directory. setWorkspace points extConfDir at the workspace and
 * loads the file when that directory exists. save and load both lock CFG_MONITOR; save writes
 * every field to XML, and load reads them back and then hands the data-source map to each
 * registered DataSourceModifyListner. Setters change memory only, until save is called.
 */
package br.com.meldaria.skwextool;

import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ConfMgr
{
	public static final String EXTENSION_XML_NAME = "extension.xml";
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private static final String XML_EXPFORM_PATH = "expform.xml";
	private static final String DIR_EXT_CONF = "ext-conf";
	private static final String XML_MAINCONF_PATH = "mainconf.xml";
	/**
	 * Resolved against the process working directory, not the workspace.
	 */
	private static final File PKG_DIR = new File("./pkgs");
	private static ConfMgr instance;
	/**
	 * Keyed by data-source name; save writes each key as the name attribute of a DataSource
	 * element, and load reads it back from there.
	 */
	private Map<String, DataSource> dataSources;
	private DataSource dsDevBase;
	private String defaultJbossPath;
	private File workspace;
	private File extConfDir;
	private File exportDir;
	private boolean recriaDefault;
	private boolean cleanJboss;
	/**
	 * Guards save and load against each other; the setters and the map methods do not take it.
	 */
	private final Object CFG_MONITOR = new Object();
	/**
	 * Insertion-ordered, so listeners are called in the order they were added, and adding an equal
	 * listener again keeps a single entry.
	 */
	private Collection<DataSourceModifyListner> dataSourceListeners;

	public File getWorkspace()
	{
		return workspace;
	}

	public File getExportFormFile()
	{
		return new File(extConfDir, XML_EXPFORM_PATH);
	}

	public File getExportDir()
	{
		return exportDir;
	}

	public void setExportDir(File exportDir)
	{
		this.exportDir = exportDir;
	}

	/**
	 * If ext-conf exists, its file is loaded. When the stored buildDir differs from the given
	 * workspace, the new workspace is adopted and the file is rewritten. Errors are rethrown as
	 * IllegalStateException, after whatever load set. Without ext-conf, the directory is created and nothing is
	 * loaded.
	 */
	public void setWorkspace(File workspace)
	{
		File currExtConfDir = new File(workspace, DIR_EXT_CONF);
		// Set before load, which reads mainconf.xml from extConfDir.
		extConfDir = currExtConfDir;
		if (currExtConfDir.exists())
		{
			try
			{
				load();
				// load sets workspace and extConfDir from the stored buildDir. For example, with
				// /old stored and /new given, load leaves /old, this test is true, and /new is
				// restored and saved.
				if (!workspace.equals(this.workspace))
				{
					this.workspace = workspace;
					extConfDir = currExtConfDir;
					save();
				}
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Não foi possível carregar ou salvar " + new File(currExtConfDir, XML_MAINCONF_PATH), e);
			}

		}
		else
		{
			// Fields from any earlier workspace stay in memory; nothing is cleared here.
			extConfDir.mkdirs();
			this.workspace = workspace;
		}
	}

	public DataSource getDsDevBase()
	{
		return dsDevBase;
	}

	public void setDsDevBase(DataSource dsDevBase)
	{
		this.dsDevBase = dsDevBase;
	}

	public boolean isRecriaDefault()
	{
		return recriaDefault;
	}

	public boolean isCleanJboss()
	{
		return cleanJboss;
	}

	public void setRecriaDefault(boolean recriaDefault)
	{
		this.recriaDefault = recriaDefault;
	}

	public void setCleanJboss(boolean cleanJboss)
	{
		this.cleanJboss = cleanJboss;
	}

	public void setDefaultJbossPath(String defaultJbossPath)
	{
		this.defaultJbossPath = defaultJbossPath;
	}

	private ConfMgr()
	{
		dataSources = new HashMap<String, DataSource>();
		dataSourceListeners = new LinkedHashSet<DataSourceModifyListner>();
		defaultJbossPath = "";
	}

	public static ConfMgr getInstance()
	{
		// Created on the first call; every later call returns the same object.
		if (instance == null)
			instance = new ConfMgr();
		return instance;
	}

	public void removeDS(String dsName)
	{
		dataSources.remove(dsName);
	}

	public String getDefaultJbossPath()
	{
		return defaultJbossPath;
	}

	public boolean containsDS(String dsName)
	{
		return dataSources.containsKey(dsName);
	}

	public void putDS(String dsName, DataSource ds)
	{
		dataSources.put(dsName, ds);
	}

	public void addDataSourceModifyListner(DataSourceModifyListner listener)
	{
		dataSourceListeners.add(listener);
		// The new listener is called at once with the current map and again after each load; it
		// gets the live map, not a copy.
		listener.onModify(dataSources);
	}

	public void save() throws Exception
	{
		synchronized (CFG_MONITOR)
		{
			File confFile = new File(extConfDir, XML_MAINCONF_PATH);
			if (!confFile.getParentFile().exists())
				confFile.getParentFile().mkdirs();

			// Root children appear in this order: dataSources, defaultJbossPath, buildDir,
			// exportDir, recriaDefault, cleanJboss, devEnvironment; dataSources is filled last.
			Element cElem = new Element("configs");
			Element dataSourcesElem = new Element("dataSources");
			cElem.addContent(dataSourcesElem);
			// Null fields are left out of the file, so load keeps whatever value is in memory for
			// them.
			if (defaultJbossPath != null)
				XMLUtils.addContentElement(cElem, "defaultJbossPath", defaultJbossPath);
			if (workspace != null)
				XMLUtils.addContentElement(cElem, "buildDir", workspace);
			if (exportDir != null)
				XMLUtils.addContentElement(cElem, "exportDir", exportDir);
			XMLUtils.addContentElement(cElem, "recriaDefault", recriaDefault);
			XMLUtils.addContentElement(cElem, "cleanJboss", cleanJboss);
			Element devEnv = new Element("devEnvironment");
			cElem.addContent(devEnv);
			if (dsDevBase != null)
			{
				// Written as a DataSource element named dsDevBase, which load finds under
				// devEnvironment by its element name.
				devEnv.addContent(buildElem("dsDevBase", dsDevBase));
			}

			// HashMap order, so the order of DataSource elements can differ between saves.
			for (String dsName : dataSources.keySet())
			{
				dataSourcesElem.addContent(buildElem(dsName, dataSources.get(dsName)));
			}

			XMLOutputter xout = new XMLOutputter(Format.getPrettyFormat());
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(confFile);
				xout.output(cElem, fos);
			}
			finally
			{
				EnvironmentUtil.close(fos);
			}
		}
	}

	public void load() throws Exception
	{
		synchronized (CFG_MONITOR)
		{

			File confFile = new File(extConfDir, XML_MAINCONF_PATH);
			if (!confFile.exists())
				return;
			SAXBuilder sax = new SAXBuilder();
			// Stops the parser from resolving external entities named in the file.
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element conf = sax.build(confFile).getRootElement();
			Element jbDefaultElem = conf.getChild("defaultJbossPath");
			if (jbDefaultElem != null)
				defaultJbossPath = jbDefaultElem.getText();

			Element buildDirElem = conf.getChild("buildDir");
			if (buildDirElem != null)
			{
				// A stored buildDir overrides workspace and moves extConfDir under it, creating
				// ext-conf when it is absent.
				workspace = new File(buildDirElem.getText());
				extConfDir = new File(workspace, DIR_EXT_CONF);
				if (!extConfDir.exists())
					extConfDir.mkdirs();
			}
			Element exportDirElem = conf.getChild("exportDir");
			if (exportDirElem != null)
				exportDir = new File(exportDirElem.getText());
			Element recriaDefaultElem = conf.getChild("recriaDefault");
			if (recriaDefaultElem != null)
				recriaDefault = Boolean.parseBoolean(recriaDefaultElem.getText());
			Element cleanJbosstElem = conf.getChild("cleanJboss");
			if (cleanJbosstElem != null)
				cleanJboss = Boolean.parseBoolean(cleanJbosstElem.getText());
			Element devDsElem = conf.getChild("devEnvironment");
			if (devDsElem != null && devDsElem.getChild("DataSource") != null)
			{
				dsDevBase = parseDsElement(devDsElem.getChild("DataSource"));
			}

			// The file must have a dataSources element; save always writes one, even when the map
			// is empty.
			List<Element> dsList = conf.getChild("dataSources").getChildren("DataSource");

			for (Element dsElem : dsList)
			{
				// An entry with the same name is replaced, and names not in the file stay in the
				// map.
				dataSources.put(dsElem.getAttributeValue("name"), parseDsElement(dsElem));
			}

			for (DataSourceModifyListner l : dataSourceListeners)
				l.onModify(dataSources);

		}
	}

	/**
	 * Returns bare file names ending in ".pkg" (case-sensitive) inside ./pkgs, or an empty array
	 * when that directory is absent.
	 */
	public static String[] loadPkgs()
	{
		if (PKG_DIR.exists() && PKG_DIR.isDirectory())
		{
			return PKG_DIR.list(new FilenameFilter()
			{

				@Override
				public boolean accept(File dir, String name)
				{
					return name.endsWith(".pkg");
				}
			});

		}
		return new String[0];

	}

	/**
	 * Builds a DataSource from the element's children and fills defaults where text is missing or
	 * bad. The port starts at the ORACLE default for ORACLE and at the MS_SQLSERVER default for
	 * every other type, then a parseable port child overwrites it. The pool sizes default to 3 and
	 * 5: a missing child makes parseInt throw NumberFormatException, so a poolSizeMax that is
	 * absent or "abc" gives 5.
	 */
	private DataSource parseDsElement(Element dsElem)
	{
		DataSource ds = new DataSource();

		ds.setDbType(parseDBType(dsElem.getChildText("dataBase")));
		ds.setHost(StringUtils.getNullAsEmpty(dsElem.getChildText("host")));
		if (ds.getDbType() == DBType.ORACLE)
			ds.setPort(DBType.ORACLE.getDefaultPort());
		else
			ds.setPort(DBType.MS_SQLSERVER.getDefaultPort());

		String portStr = dsElem.getChildText("port");
		if (portStr != null)
		{
			try
			{
				// Any parse failure keeps the type's default port.
				ds.setPort(Integer.parseInt(portStr));
			}
			catch (Exception e)
			{
			}
		}

		ds.setSidInstance(StringUtils.getNullAsEmpty(dsElem.getChildText("sidInstance")));
		ds.setDatabaseName(StringUtils.getNullAsEmpty(dsElem.getChildText("baseName")));
		ds.setUser(StringUtils.getNullAsEmpty(dsElem.getChildText("user")));
		ds.setPass(StringUtils.getNullAsEmpty(dsElem.getChildText("pass")));

		int poolSizeMin = 3;

		try
		{
			poolSizeMin = Integer.parseInt(dsElem.getChildText("poolSizeMin"));
		}
		catch (NumberFormatException e)
		{
		}

		ds.setPoolSizeMin(poolSizeMin);

		int poolSizeMax = 5;

		try
		{
			poolSizeMax = Integer.parseInt(dsElem.getChildText("poolSizeMax"));
		}
		catch (NumberFormatException e)
		{
		}
		ds.setPoolSizeMax(poolSizeMax);
		return ds;
	}

	private DBType parseDBType(String text)
	{

		// The name of a type, after trimming, maps to that type; any other text, including
		// unknown types, maps to MS_SQLSERVER.
		if (DBType.ORACLE.toString().equals(text.trim()))
			return DBType.ORACLE;
		for (DBType type : DBType.values())
		{
			if (type.name().equals(text.trim()))
			{
				return type;
			}
		}

		return DBType.MS_SQLSERVER;

	}

	/**
	 * The child names match those parseDsElement reads, so a saved DataSource loads back with the
	 * same fields; dataBase holds the type's toString.
	 */
	private Element buildElem(String dsName, DataSource ds) throws Exception
	{
		Element dsElem = new Element("DataSource");
		dsElem.setAttribute("name", dsName);
		XMLUtils.addContentElement(dsElem, "dataBase", String.valueOf(ds.getDbType()));
		XMLUtils.addContentElement(dsElem, "host", ds.getHost());
		XMLUtils.addContentElement(dsElem, "sidInstance", ds.getSidInstance());
		XMLUtils.addContentElement(dsElem, "port", ds.getPort());
		XMLUtils.addContentElement(dsElem, "user", ds.getUser());
		XMLUtils.addContentElement(dsElem, "pass", ds.getPass());
		XMLUtils.addContentElement(dsElem, "baseName", ds.getDatabaseName());
		XMLUtils.addContentElement(dsElem, "poolSizeMin", ds.getPoolSizeMin());
		XMLUtils.addContentElement(dsElem, "poolSizeMax", ds.getPoolSizeMax());

		return dsElem;
	}

}
