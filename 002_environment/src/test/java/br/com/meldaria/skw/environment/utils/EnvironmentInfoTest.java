/*
 * Exercises EnvironmentUtil and related helpers on a database and a server folder built per test.
 * The tests cover TSIPAR parameters read and written, the TDDPER access bitmap migration, binary
 * and i18n info stored as TSIPAR text, and the server ID JSON built from MBeans and system
 * properties. They also cover DataDictonaryHelper's checks of tables, keys and columns. Every test
 * uses the same WFDataSource for user ENVUSER, and setUp sets stubs.db.dir before the first
 * connection. The MBean test registers beans and sets JVM properties, then removes them in
 * finally.
 */
package br.com.meldaria.skw.environment.utils;

import static br.com.meldaria.skw.environment.upd.db.ScriptRunnerTest.standIn;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.SystemI18nInfo;
import br.com.meldaria.skw.environment.WFDataSource;
import br.com.meldaria.skw.environment.servers.ServerFolders;
import br.com.meldaria.skw.environment.servers.WildFlyServer;
import br.com.meldaria.skw.environment.utils.mbean.ServerMBeanAdapter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Environment and version info on the database stand-in (stubs/, H2 in a folder the test makes),
 * on a WildFly-like folder (ServerFolders) and on MBeans registered in the platform MBeanServer.
 */
public class EnvironmentInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built at construction, before setUp runs; it only holds settings, and connections are opened
	 * inside the tests after stubs.db.dir is set.
	 */
	private DataSource ds = standIn(new WFDataSource(), "ENVUSER");

	@Before
	public void setUp() throws Exception {
		// Overwritten with a fresh folder before each test, so no test sees another's rows.
		System.setProperty("stubs.db.dir", tmp.newFolder("db").getPath());
	}

	@Test
	public void parametrosDoTsipar() throws Exception {
		try (Connection c = ds.getConnection()) {
			// A new base has no version yet, and the getter gives zero rather than null.
			assertThat(EnvironmentUtil.getMGEDBScriptVersion(c), is(BigDecimal.ZERO));
			// The return value is the row count: 0 for a key with no TSIPAR row, so the key is not
			// created, and 1 for VERSAOATUALDB.
			assertThat(EnvironmentUtil.updateMGEParamField(c, "NAOEXISTE", EnvironmentUtil.TSIPARField.INTEIRO, 2010005), is(0));
			assertThat(EnvironmentUtil.updateMGEParamField(c, EnvironmentUtil.TSIPAR_VERSAOATUALDB, EnvironmentUtil.TSIPARField.INTEIRO, 2010005), is(1));
			assertThat(EnvironmentUtil.getMGEDBScriptVersion(c), is(new BigDecimal(2010005)));
			// A key with no row reads back as null.
			assertThat(EnvironmentUtil.getMGEParamField(c, "NAOEXISTE", EnvironmentUtil.TSIPARField.TEXTO), nullValue());

			// The root has no ver_exportador attribute, which is reported as NÃO INFORMADO.
			Element ddRoot = new Element("dicionario").setAttribute("usuario", "BASEORIGEM").setAttribute("skwFullVersion", "2.1.0b5");
			EnvironmentUtil.setDataDictionaryInfo(c, ddRoot);
			// Written a second time over the existing value, and the read below must still give
			// one text with the expected lines.
			EnvironmentUtil.setDataDictionaryInfo(c, ddRoot);
			String ddInfo = EnvironmentUtil.getMGEParamText(c, EnvironmentUtil.TSIPAR_VERSAOSKWDD);
			assertThat(ddInfo, containsString("Base de Origem: BASEORIGEM"));
			assertThat(ddInfo, containsString("Versao sistema: 2.1.0b5"));
			assertThat(ddInfo, containsString("Versao do Exportador: NÃO INFORMADO"));
		}
	}

	@Test
	public void mapaDeAcessoMigraParaDominiosDeQuatroBits() throws Exception {
		// TDDPER.ACESSO of VERSAO 1 (3-bit domains, in hex) to VERSAO 2 (one hex digit a domain)
		Object[][] rows = { { "tela.a", "38015", null }, { "tela.b", "78015", 1 }, { "tela.c", null, null }, { "tela.d", "38015", 2 } };
		try (Connection c = ds.getConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO TDDPER (IDACESSO, ACESSO, VERSAO) VALUES (?, ?, ?)")) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					ps.setObject(i + 1, row[i]);
				}
				ps.executeUpdate();
			}
			// Runs on the same connection after all four inserts.
			EnvironmentUtil.updateAccessBitMap(c);
		}
		List<String> migrated = new ArrayList<>();
		try (Connection c = ds.getConnection(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT ACESSO, VERSAO FROM TDDPER ORDER BY IDACESSO")) {
			while (rs.next()) {
				// getInt returns 0 for a null VERSAO, so a row left unmigrated without a version
				// would show as /0.
				migrated.add(rs.getString(1) + "/" + rs.getInt(2));
			}
		}
		// a row already at VERSAO 2 is left as it is
		assertThat(migrated, contains("700025/2", "1700025/2", "0/2", "38015/2"));
	}

	@Test
	public void infoBinariaEI18nIdaEVoltaPeloTsipar() throws Exception {
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		SystemBinaryInfo bin = new SystemBinaryInfo();
		bin.setSkwVersion("desenvolvimentob3640");
		bin.setSkwNumericVersion("3.14.0");
		bin.setRevisionNumber(85620);
		bin.setBuildId(1480);
		bin.setBuildDate(fmt.parse("30/03/2016 10:21"));
		SystemI18nInfo i18n = new SystemI18nInfo();
		i18n.setSkwVersion("2.1.0b5");
		i18n.setLocale("pt_br");
		i18n.setRevionNumber(7);
		i18n.setBuildId(11);
		i18n.setBuildDate(fmt.parse("01/02/2024 08:30"));
		try (Connection c = ds.getConnection()) {
			// A new base has no binary info stored.
			assertThat(EnvironmentUtil.getSystemBinaryInfo(c), nullValue());
			// An empty SystemBinaryInfo is written first and then the filled one; the read must
			// return the later.
			EnvironmentUtil.setSkwBinaryInfo(c, new SystemBinaryInfo());
			EnvironmentUtil.setSkwBinaryInfo(c, bin);
			SystemBinaryInfo back = EnvironmentUtil.getSystemBinaryInfo(c);
			// Compared through their TSIPAR text rather than object equality.
			assertThat(back.getContentAsTsiparText(), is(bin.getContentAsTsiparText()));

			// The same locale is written in lower case and then upper case; the map below has the
			// single key PT_BR, so both writes share one entry.
			EnvironmentUtil.setSytemI18nInfo(c, "pt_br", i18n);
			EnvironmentUtil.setSytemI18nInfo(c, "PT_BR", i18n);
			Map<String, SystemI18nInfo> byLocale = EnvironmentUtil.getSystemI18nInfoByLocales(c, new DefaultMsgHandler());
			assertThat(byLocale.keySet(), contains("PT_BR"));
			SystemI18nInfo i18nBack = byLocale.get("PT_BR");
			assertThat(i18nBack.getSkwVersion(), is("2.1.0b5"));
			assertThat(i18nBack.getLocale(), is("PT_BR"));
			// The build id comes back as a long.
			assertThat(i18nBack.getBuildId(), is(11L));
			assertThat(fmt.format(i18nBack.getBuildDate()), is("01/02/2024 08:30"));
		}
	}

	@Test
	public void idDoServidorPelosMBeansDoWildFly() throws Exception {
		File home = ServerFolders.wildFly(tmp.newFolder("wildfly"), "10.1.0.Final");
		// Writes this data source into the WildFly deployment folder; the JSON's database fields
		// below match it.
		ds.save(new File(home, WildFlyServer.PATH_DEPLOYMENT_DIR + "/mge-ds.xml"), null);
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Names under which the server version, the HTTP port and the home folder are read.
		ObjectName[] names = { new ObjectName("jboss.as:management-root=server"),
				new ObjectName("jboss.as:socket-binding-group=standard-sockets,socket-binding=http"),
				new ObjectName("jboss.as.expr:path=jboss.home.dir") };
		// Each bean answers only its one attribute name.
		mbs.registerMBean(new Attr("productVersion", "10.1.0.Final"), names[0]);
		mbs.registerMBean(new Attr("port", 8180), names[1]);
		mbs.registerMBean(new Attr("path", home.getAbsolutePath()), names[2]);
		// Read back as the JSON's host.
		System.setProperty("jboss.host.name", "srv-homologacao");
		try {
			// The version is the productVersion attribute registered above.
			assertThat(ServerMBeanAdapter.fromEnvironment().getServerVersion(), is("10.1.0.Final"));
			// The extra map's entry appears in the JSON as build 7.
			JsonObject json = JsonParser.parseString(EnvironmentUtil.buildApplicationServerID(Collections.singletonMap("build", "7"))).getAsJsonObject();
			assertThat(json.get("host").getAsString(), is("srv-homologacao"));
			assertThat(json.get("port").getAsInt(), is(8180));
			assertThat(json.get("home").getAsString(), is(home.getAbsolutePath()));
			// Built from host localhost, port 1521 and service xxx.
			assertThat(json.get("jdbcUrl").getAsString(), is("jdbc:oracle:thin:@localhost:1521/xxx"));
			assertThat(json.get("dbUser").getAsString(), is("ENVUSER"));
			assertThat(json.get("SID").getAsString(), is("xxx"));
			assertThat(json.get("build").getAsString(), is("7"));

			// without the MBeans the home comes from jboss.home.dir, and there is no port
			for (ObjectName name : names) {
				mbs.unregisterMBean(name);
			}
			// Set only now, so the first call took the home from the MBean.
			System.setProperty("jboss.home.dir", home.getAbsolutePath());
			json = JsonParser.parseString(EnvironmentUtil.buildApplicationServerID()).getAsJsonObject();
			assertThat(json.has("port"), is(false));
			assertThat(json.get("home").getAsString(), is(home.getAbsolutePath()));
			assertThat(json.get("dbUser").getAsString(), is("ENVUSER"));
		} finally {
			// Unregisters only what is still registered, because the try body may already have
			// removed the beans or failed part way.
			for (ObjectName name : names) {
				if (mbs.isRegistered(name)) {
					mbs.unregisterMBean(name);
				}
			}
			// Both properties are cleared so later tests in this JVM do not see them.
			System.clearProperty("jboss.host.name");
			System.clearProperty("jboss.home.dir");
		}
	}

	@Test
	public void diagnosticoDoDicionarioPelasVisoesDoCatalogo() throws Exception {
		try (Connection c = ds.getConnection()) {
			DataDictonaryHelper helper = DataDictonaryHelper.getInstance();
			// On a new base both checks report nothing.
			assertThat(helper.getTabelasInexistentes(c, true).isEmpty(), is(true));
			assertThat(helper.getTabelasSemPk(c, true).isEmpty(), is(true));

			// Dropping TSISNK makes it the one missing table.
			exec(c, "DROP TABLE TSISNK");
			Map<String, DiagnosticObjError> semTabela = helper.getTabelasInexistentes(c, true);
			assertThat(semTabela.keySet(), contains("TSISNK"));
			assertThat(semTabela.get("TSISNK").getDetails().iterator().next().getProblem(), is("Tabela não existe"));

			// Recreated without a primary key, so TSISNK moves from missing to lacking a PK.
			exec(c, "CREATE TABLE TSISNK (OBJETO VARCHAR2(100))");
			Map<String, DiagnosticObjError> semPk = helper.getTabelasSemPk(c, true);
			assertThat(semPk.keySet(), contains("TSISNK"));
			assertThat(semPk.get("TSISNK").getDetails().iterator().next().getProblem(), is("Tabela não possui PK"));

			// a dictionary field without a column is reported; calculated and customer-added ones are not
			exec(c, "INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB) VALUES (901, 'Usuario', 'TSIUSU')");
			exec(c, "INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, CALCULADO) VALUES (901, 'TSIUSU', 'CODUSU', 'N')");
			exec(c, "INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, CALCULADO) VALUES (902, 'TSIUSU', 'NAOEXISTE', 'N')");
			exec(c, "INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, CALCULADO) VALUES (903, 'TSIUSU', 'CALCULADO', 'S')");
			exec(c, "INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, CALCULADO, ADICIONAL) VALUES (904, 'TSIUSU', 'ADICIONAL', 'N', 'S')");
			Map<String, DiagnosticObjError> semCampo = helper.getCamposInexistentes(c, true);
			assertThat(semCampo.keySet(), contains("TSIUSU"));
			DiagnosticObjError.DiagnosticObjDetail detail = semCampo.get("TSIUSU").getDetails().iterator().next();
			assertThat(semCampo.get("TSIUSU").getDetails().size(), is(1));
			assertThat(detail.getProblem(), is("Coluna: NAOEXISTE"));
			assertThat(detail.getDescription(), is("É necessário criar, na tabela TSIUSU, a coluna NAOEXISTE"));
		}
	}

	private static void exec(Connection c, String sql) throws Exception {
		try (Statement st = c.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/** An MBean with one read-only attribute, as WildFly exposes the values the code reads. */
	public static class Attr implements DynamicMBean {
		/**
		 * The only attribute this bean answers to.
		 */
		private final String name;
		private final Object value;

		Attr(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		public Object getAttribute(String attribute) {
			// Gives null for any other name rather than throwing AttributeNotFoundException.
			return name.equals(attribute) ? value : null;
		}

		/**
		 * Writes are ignored, so the attribute stays read-only.
		 */
		public void setAttribute(Attribute attribute) {
		}

		public AttributeList getAttributes(String[] attributes) {
			// Bulk reads give an empty list, so only getAttribute returns the value.
			return new AttributeList();
		}

		public AttributeList setAttributes(AttributeList attributes) {
			// Returns the input unchanged, although nothing is set.
			return attributes;
		}

		public Object invoke(String actionName, Object[] params, String[] signature) {
			// No operations; every invoke returns null.
			return null;
		}

		public MBeanInfo getMBeanInfo() {
			// Class name, with the attribute name as description, and no attributes, constructors,
			// operations or notifications declared.
			return new MBeanInfo(Attr.class.getName(), name, null, null, null, null);
		}
	}
}
