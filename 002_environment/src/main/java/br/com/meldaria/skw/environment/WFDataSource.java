package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The data source of a WildFly server: mge-ds.xml under standalone/deployments holds a
 * &lt;datasources&gt;&lt;datasource&gt; element (pool and security as child elements, the driver
 * named by its deployed jar) instead of JBoss's &lt;local-tx-datasource&gt;.
 */
public class WFDataSource extends DataSource {

	public WFDataSource() {
		super();
	}

	private WFDataSource(MsgHandler msgHndl) {
		super(msgHndl);
	}

	@Override
	public void save(File mgedsXmlFile, String comentario, boolean isJivaProfile) throws Exception {
		// As in DataSource.save, pool sizes already in the file win when above the default.
		try {
			if (mgedsXmlFile.exists()) {
				DataSource exists = fromMgeDsXml(mgedsXmlFile, msgHndl);
				if (exists.poolSizeMin > DEFAULT_POOL_SIZE) {
					poolSizeMin = exists.poolSizeMin;
				}
				if (exists.poolSizeMax > DEFAULT_POOL_SIZE) {
					poolSizeMax = exists.poolSizeMax;
				}
			}
		} catch (Exception ignored) {}

		Element dsElem = new Element("datasource");
		dsElem.setAttribute("jndi-name", "java:/" + JNDI_NAME);
		dsElem.setAttribute("pool-name", JNDI_NAME);
		dsElem.setAttribute("enabled", "true");
		XMLUtils.addContentElement(dsElem, "connection-url", buildJdbcString());
		XMLUtils.addContentElement(dsElem, "driver-class", dbType.getDriverClass());
		XMLUtils.addContentElement(dsElem, "driver", dbType.getDefaultJarName());
		XMLUtils.addContentElement(dsElem, "transaction-isolation", TRANSACTION_ISOLATION);

		Element poolElem = new Element("pool");
		XMLUtils.addContentElement(poolElem, "min-pool-size", String.valueOf(poolSizeMin));
		XMLUtils.addContentElement(poolElem, "max-pool-size", String.valueOf(poolSizeMax));
		dsElem.addContent(poolElem);

		Element securityElem = new Element("security");
		XMLUtils.addContentElement(securityElem, "user-name", user);
		XMLUtils.addContentElement(securityElem, "password", pass);
		dsElem.addContent(securityElem);

		Element validationElem = new Element("validation");
		XMLUtils.addContentElement(validationElem, "check-valid-connection-sql", isOracleType() ? "select 1 from dual" : "select 1");
		if (isOracleType()) {
			Element sorterElem = new Element("exception-sorter");
			sorterElem.setAttribute("class-name", "org.jboss.jca.adapters.jdbc.extensions.oracle.OracleExceptionSorter");
			validationElem.addContent(sorterElem);
		}
		dsElem.addContent(validationElem);

		Element mgedsElem = new Element("datasources");
		mgedsElem.addContent(dsElem);
		FileUtil.storeXml(mgedsElem, mgedsXmlFile, comentario);
	}

	/**
	 * Missing files throw FileNotFoundException. Pool sizes absent from the file are read as 0.
	 */
	public static WFDataSource fromMgeDsXml(File mgeDs, MsgHandler msgHndl) throws Exception {
		if (!mgeDs.exists()) {
			throw new FileNotFoundException("Arquivo de configuração de conexão com o banco de dados não encontrado");
		}
		WFDataSource ds = new WFDataSource(msgHndl);
		Element dsElem = new SAXBuilder().build(mgeDs).getRootElement().getChild("datasource");
		parseDataSourceElem(dsElem, ds);

		Element poolElem = dsElem.getChild("pool");
		ds.poolSizeMin = readPoolSize(poolElem, "min-pool-size");
		ds.poolSizeMax = readPoolSize(poolElem, "max-pool-size");

		Element securityElem = dsElem.getChild("security");
		ds.setUser(XMLUtils.getContentChildAsString(securityElem, "user-name"));
		ds.setPass(XMLUtils.getContentChildAsString(securityElem, "password"));
		if (ds.getUser() == null) {
			throw new IllegalStateException("Não foi possível carregar o nome do usuário da conexão com o banco de dados do arquivo " + mgeDs.getAbsolutePath());
		}
		return ds;
	}

	private static int readPoolSize(Element poolElem, String elementName) {
		try {
			return XMLUtils.getContentChildAsBigDecimal(poolElem, elementName).intValue();
		} catch (Exception ignored) {}
		return 0;
	}
}
